/*
 * Abstract base for random engines backed by a native context held in rngCtx. It adds a reentrant
 * lock built from an owner thread and a depth count, plus hooks for subclasses to release native
 * state and report errors. finalize calls releaseNative before the superclass finalizer.
 */
package com.garrobex.security.crypto.provider.random;

import java.security.SecureRandomSpi;

public abstract class ExtendedSecureRandomSpi extends SecureRandomSpi {

  private static final long serialVersionUID = 2773106652135043369L;
  public long rngCtx;

  private Thread lockOwner = null;

  private Object lock = new Object();

  protected int depth;

  protected boolean initialized = false;

  @Override
  protected abstract byte[] engineGenerateSeed(int numBytes);

  @Override
  public abstract void engineNextBytes(byte[] bytes);

  @Override
  public abstract void engineSetSeed(byte[] seed);

  @Override
  protected void finalize() throws Throwable {
    releaseNative();
    super.finalize();
  }

  public final long getRngContext() {
    return this.rngCtx;
  }

  void clearRngContext(long ctx) {
    this.rngCtx = 0;
  }

  // Re-entrant lock: the owning thread may acquire it again.
  public void acquireLock() {
    boolean interrupted = false;
    synchronized (lock) {
      while (lockOwner != null) {
        if (lockOwner == Thread.currentThread())
          break;
        try {
          // An interrupt while waiting is remembered and re-asserted once the lock is held, so an
          // interrupt never makes acquisition give up.
          lock.wait();
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
      lockOwner = Thread.currentThread();
      // depth counts acquisitions by the owner: acquiring twice and then releasing twice takes it
      // through 1, 2, 1, 0, and the lock is freed only at 0.
      depth++;
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }

  }

  public void releaseLock() {
    synchronized (lock) {
      if (Thread.currentThread() != lockOwner) {
        throw new IllegalStateException("Unlock attempted from Thread which does not hold the lock");
      }
      depth--;
      if (depth == 0) {
        lockOwner = null;
        // Wakes one waiting thread, which checks the owner again in its loop before taking the
        // lock.
        lock.notify();
      }
    }

  }

  protected abstract void releaseNative();

  protected abstract void reportError(RandomContext context);

  protected abstract void reportFailure(RandomContext context);

}
