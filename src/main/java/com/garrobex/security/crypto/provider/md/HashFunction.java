/*
 * Implements the JCA MessageDigest engine over a native hash context, with each nested subclass
 * fixing a display name, a numeric id and a digest length in bytes. getInstance resolves loosely
 * written algorithm names to those subclasses. ensureStarted creates the native handle hCtx on the
 * first update, reset or digest. engineDigest ends the context and clears the field, so the next
 * use begins afresh. Cloning an active digest asks the native side to copy its state into the new
 * instance.
 */
package com.garrobex.security.crypto.provider.md;

import com.garrobex.security.crypto.provider.errors.NativeStatus;
import com.garrobex.security.crypto.provider.util.ArrayChecks;
import com.garrobex.security.crypto.provider.context.GlobalContext;

import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public abstract class HashFunction extends MessageDigestSpi implements Cloneable {
  public static class MD5 extends HashFunction {
    public MD5() {
      super("MD5", MD5_ID, 16);
    }
  }

  public static class MMO extends HashFunction {
    public MMO() {
      super("MMO", MMO_ID, 16);
    }
  }

  public static class SHA1 extends HashFunction {
    public SHA1() {
      super("SHA-1", SHA1_ID, 20);
    }
  }

  public static class SHA224 extends HashFunction {
    public SHA224() {
      super("SHA-224", SHA224_ID, 28);
    }
  }

  public static class SHA256 extends HashFunction {
    public SHA256() {
      super("SHA-256", SHA256_ID, 32);
    }
  }

  public static class SHA384 extends HashFunction {
    public SHA384() {
      super("SHA-384", SHA384_ID, 48);
    }
  }

  public static class SHA512 extends HashFunction {
    public SHA512() {
      super("SHA-512", SHA512_ID, 64);
    }
  }

  private static final int MMO_ID = 6;

  private static final int SHA512_ID = 5;

  private static final int SHA384_ID = 4;

  private static final int SHA256_ID = 3;

  private static final int SHA224_ID = 2;

  private static final int SHA1_ID = 1;
  private static final int MD5_ID = 0;
  private static HashMap<String, Class<? extends HashFunction>> algorithmClasses = null;

  static {
    // Keys are upper case with no hyphens, matching the normalisation in getInstance; both SHA and
    // SHA1 select SHA-1.
    algorithmClasses = new HashMap<String, Class<? extends HashFunction>>();
    algorithmClasses.put("MD5", MD5.class);
    algorithmClasses.put("SHA", SHA1.class);
    algorithmClasses.put("SHA1", SHA1.class);
    algorithmClasses.put("SHA224", SHA224.class);
    algorithmClasses.put("SHA256", SHA256.class);
    algorithmClasses.put("SHA384", SHA384.class);
    algorithmClasses.put("SHA512", SHA512.class);
    algorithmClasses.put("MMO", MMO.class);
  }

  public static HashFunction getInstance(String hashAlgorithm)
      throws NoSuchAlgorithmException {
    // For example, "sha-256" becomes "SHA256" and selects SHA256; an unknown name is reported in
    // its normalised form.
    hashAlgorithm = hashAlgorithm.toUpperCase().replaceAll("-", "");
    Class<? extends HashFunction> hashClass = algorithmClasses.get(hashAlgorithm);
    HashFunction result = null;
    if (hashClass == null) {
      throw new NoSuchAlgorithmException(hashAlgorithm);
    }
    try {
      // Runs the subclass's public no-argument constructor, which fixes the name, id and digest
      // length.
      result = hashClass.newInstance();
    } catch (InstantiationException ie) {
      throw new NoSuchAlgorithmException(hashAlgorithm, ie);
    } catch (IllegalAccessException iae) {
      throw new NoSuchAlgorithmException(hashAlgorithm, iae);
    }
    return result;
  }

  private int algorithmId;

  private String name;
  // set by the native code
  private long hCtx = 0;
  private int digestLength;

  private HashFunction() {
    this("SHA-1", SHA1_ID, 20);
  }

  HashFunction(String name, int algorithmId, int digestLength) {
    this.name = name;
    this.algorithmId = algorithmId;
    this.digestLength = digestLength;
  }

  public final long getContextHandle() {
    return hCtx;
  }

  private native int hfBegin(int algId, int digestBytes, long globalContext);

  private static native int hfCtxReset(int algId, long ctxHandle, long globalContext);

  private static native int hfHash(int algId, long ctxHandle, byte in,
      long globalContext);

  private static native int hfHash(int algId, long ctxHandle,
      byte[] inArray, int offset, int len, long globalContext);

  private static native int hfEnd(int algId, long ctxHandle, byte[] out,
      long globalContext);

  private native int hfCtxDuplicate(int algId, long oldContextHandle,
      long globalContext);

  @Override
  public synchronized Object clone() throws CloneNotSupportedException {
    HashFunction duplicate = null;
    try {
      if (hCtx == 0) {
        // An idle digest holds no native state, so a fresh instance is a complete copy.
        duplicate = (HashFunction) this.getClass().newInstance();
      } else {
        duplicate = (HashFunction) this.getClass().newInstance();
        // Called on the duplicate so that the native side stores the copied context's handle in
        // the duplicate, leaving this instance's handle as it was.
        NativeStatus.check(duplicate.hfCtxDuplicate(algorithmId, hCtx, GlobalContext.getContext()));
      }
      return duplicate;
    } catch (InstantiationException ie) {
      throw new CloneNotSupportedException(ie.getMessage());
    } catch (IllegalAccessException iae) {
      throw new CloneNotSupportedException(iae.getMessage());
    }
  }

  private synchronized void ensureStarted() {
    if (hCtx == 0) {
      NativeStatus.check(hfBegin(algorithmId, digestLength, GlobalContext.getContext()));
    }
  }

  @Override
  public final synchronized byte[] engineDigest() {
    // Begins a context if none exists, so a digest with no prior update still runs begin and then
    // end.
    ensureStarted();
    byte[] digest = new byte[digestLength];
    NativeStatus.check(hfEnd(algorithmId, hCtx, digest, GlobalContext.getContext()));
    // Cleared only after the end call's status is checked; the next update, reset or digest then
    // begins a new context.
    hCtx = 0L;
    return digest;
  }

  @Override
  public final synchronized int engineGetDigestLength() {
    // The superclass result is discarded; the fixed length given to the constructor is returned.
    super.engineGetDigestLength();
    return digestLength;
  }

  @Override
  public final synchronized void engineReset() {
    // A reset always leaves a live context: one is begun if needed and then reset natively.
    ensureStarted();
    NativeStatus.check(hfCtxReset(algorithmId, hCtx, GlobalContext.getContext()));
  }

  @Override
  public final synchronized void engineUpdate(byte input) {
    this.engineUpdate(new byte[] { input }, 0, 1);
  }

  @Override
  public final synchronized void engineUpdate(byte[] input, int offset, int len) {
    // Bounds are checked before a context is begun, so a bad range starts no native state.
    ArrayChecks.checkBounds(input, offset, len);
    ensureStarted();
    NativeStatus.check(hfHash(algorithmId, hCtx, input, offset, len, GlobalContext.getContext()));
  }

  @Override
  protected final synchronized void finalize() throws Throwable {
    // A context still live at collection time is ended so that it is freed; the digest is
    // discarded.
    if (hCtx != 0L) {
      engineDigest();
    }
    super.finalize();
  }

  @Override
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(name);
    sb.append(" Message Digest from Blackberry ");
    // Shows whether a native context is currently live.
    sb.append(hCtx != 0L ? "in use" : "idle");
    return sb.toString();
  }

}
