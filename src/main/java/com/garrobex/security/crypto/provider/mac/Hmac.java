/*
 * Implements the JCA Mac engine on top of a native MAC context. engineInit stores the encoded key
 * and starts a context, updates feed bytes to it, and engineDoFinal ends it and returns the tag.
 * The native handle hCtx is shared by every method, and zero means no live context. ensureContext
 * begins a context from the stored key before any update or final. The nested subclasses only pick
 * a name and a numeric algorithm id, and the id alone decides the tag length.
 */
package com.garrobex.security.crypto.provider.mac;

import com.garrobex.security.crypto.provider.errors.CryptoException;
import com.garrobex.security.crypto.provider.errors.NativeStatus;
import com.garrobex.security.crypto.provider.util.ArrayChecks;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.headers.HmacAlgID;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

public abstract class Hmac extends MacSpi implements HmacAlgID {

  private native int hmacBegin(int algId, int keyLength, byte[] key,
      long globalCtx);

  private static native int hmacHash(int algId, long ctxHandle,
      byte[] input, int offset, int len, long globalCtx);

  private static native int hmacEnd(int algId, int macBits, long ctxHandle,
      byte[] digest, long key, long globalCtx);

  private static native int hmacCtxReset(int algId, long ctxHandle, long globalCtx);

  public static class CMACSpi extends Hmac {
    public CMACSpi() {
      super("CMAC", 516);
    }
  }

  public static class HmacMD5Spi extends Hmac {
    public HmacMD5Spi() {
      super("MD5", 3);
    }
  }

  public static class HmacSHA1Spi extends Hmac {
    public HmacSHA1Spi() {
      super("SHA-1", 4);
    }
  }

  public static class HmacSHA224Spi extends Hmac {
    public HmacSHA224Spi() {
      super("SHA-224", 5);
    }
  }

  public static class HmacSHA256Spi extends Hmac {
    public HmacSHA256Spi() {
      super("SHA-256", 6);
    }
  }

  public static class HmacSHA384Spi extends Hmac {
    public HmacSHA384Spi() {
      super("SHA-384", 7);
    }
  }

  public static class HmacSHA512Spi extends Hmac {
    public HmacSHA512Spi() {

      super("SHA-512", 8);
    }
  }

  public static class HmacXCBCAESSpi extends Hmac {
    public HmacXCBCAESSpi() {
      super("XCBC-AES", 260);
    }
  }

  private String name;
  /**
   * Passed to every native call and used by engineGetMacLength; for CMAC, engineInit replaces it
   * according to the key length.
   */
  private int algorithmId;
  /**
   * Encoded key kept after init so that a new native context can be begun whenever the previous
   * one has been finished; clone copies it.
   */
  private byte[] keyBytes = null;
  private long macKey;
  // set by the native code
  private long hCtx = 0;

  /**
   * Returns zero while no native context is live, for example before init or right after doFinal.
   */
  public final long getContextHandle() {
    return hCtx;
  }

  Hmac(String name, int algorithmId) {
    this.name = name;
    this.algorithmId = algorithmId;
  }

  @Override
  public synchronized Object clone() throws CloneNotSupportedException {
    try {
      // Only an idle MAC can be cloned. The copy is a fresh instance with the same key and id, and
      // a live context makes clone throw.
      if (hCtx == 0) {
        Hmac copy = (Hmac) this.getClass().newInstance();
        copy.keyBytes = (keyBytes == null) ? null : keyBytes.clone();
        copy.algorithmId = algorithmId;
        return copy;
      }
    } catch (Exception e) {
      // Failures while creating the copy, such as a subclass without an accessible no-argument
      // constructor, are reported as CloneNotSupportedException.
      throw new CloneNotSupportedException(e.getMessage());
    }
    throw new CloneNotSupportedException();
  }

  /**
   * With forceReset, a live context is first finished and its tag discarded, so the next context
   * starts from the current key. Begin is expected to store a nonzero handle in hCtx; a failure
   * status and a handle that stays zero both end in IllegalStateException. When no key is stored,
   * the method returns without starting anything.
   */
  private synchronized void ensureContext(boolean forceReset) {
    if ((hCtx != 0) && forceReset) {
      engineDoFinal();
    }
    if ((hCtx == 0) && (keyBytes != null)) {
      try {
        NativeStatus.check(hmacBegin(algorithmId, keyBytes.length, keyBytes, GlobalContext.getContext()));
      } catch (CryptoException ce) {
        throw new IllegalStateException("MAC not initialized");
      }
      if (hCtx == 0) {
        throw new IllegalStateException("MAC not initialized");
      }
    }
  }

  @Override
  protected synchronized byte[] engineDoFinal() {
    ensureContext(false);
    int macBits = engineGetMacLength();
    byte[] mac = new byte[macBits];
    long tmpContextHandle = hCtx;
    // The field is cleared before the native end call, so even if that call reports failure, the
    // next use begins a new context instead of reusing the ended handle.
    hCtx = 0;
    NativeStatus.check(hmacEnd(algorithmId, macBits, tmpContextHandle, mac, macKey, GlobalContext.getContext()));
    return mac;
  }

  @Override
  protected synchronized int engineGetMacLength() {
    final int len;

    // The tag length in bytes depends only on the id: for example, HmacSHA256Spi passes 6, which
    // gives 32. An id not listed yields 0.
    switch (algorithmId) {
      case 3:
        len = 16;
        break;
      case 4:
        len = 20;
        break;
      case 5:
        len = 28;
        break;
      case 6:
        len = 32;
        break;
      case 7:
        len = 48;
        break;
      case 8:
        len = 64;
        break;
      case 260:
      case 516:
      case 521:
      case 522:
        // The CMAC and XCBC-AES MACs are AES based, so they are always 16 bytes.
        len = 16;
        break;
      default:
        len = 0;
        break;
    }

    return len;
  }

  @Override
  protected synchronized void engineInit(Key key, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    if (params != null) {
      throw new InvalidAlgorithmParameterException("HMAC does not use parameters");
    }
    try {
      byte[] val = key.getEncoded();
      if (val == null) {
        throw new InvalidKeyException("init() failed - getEncoded()");
      }
      keyBytes = val;
      // CMAC picks its id from the AES key size: 16 bytes give 516, 24 give 521 and 32 give 522,
      // and any other length leaves the id unchanged. A 24-byte key therefore uses 521, and the
      // tag stays 16 bytes.
      if (name.equals("CMAC")) {
        if (val.length == 16) {
          algorithmId = 516;
        } else if (val.length == 24) {
          algorithmId = 521;
        } else if (val.length == 32) {
          algorithmId = 522;
        }
      }
      // Finishes any context started with an earlier key, then begins one with the new key.
      ensureContext(true);
    } catch (CryptoException ce) {
      throw new InvalidKeyException("init() failed", ce);
    }
  }

  @Override
  protected synchronized void engineReset() {
    // Ends any live context and begins a new one, then asks the native side to reset that fresh
    // context, so after a reset a keyed instance always holds a live context.
    ensureContext(true);
    if (hCtx != 0) {
      NativeStatus.check(hmacCtxReset(algorithmId, hCtx, GlobalContext.getContext()));
    }
  }

  @Override
  protected final synchronized void engineUpdate(byte input) {
    this.engineUpdate(new byte[] { input }, 0, 1);
  }

  @Override
  protected final synchronized void engineUpdate(byte[] input, int offset, int len) {
    ensureContext(false);
    ArrayChecks.checkBounds(input, offset, len);
    NativeStatus.check(hmacHash(algorithmId, hCtx, input, offset, len, GlobalContext.getContext()));
  }

  @Override
  protected final synchronized void engineUpdate(ByteBuffer input) {
    ensureContext(false);
    // Copies exactly the remaining bytes, which moves the buffer position to its limit; no bounds
    // check is needed because the array is sized to fit.
    int count = input.remaining();
    byte[] buf = new byte[count];
    input.get(buf);
    NativeStatus.check(hmacHash(algorithmId, hCtx, buf, 0, buf.length, GlobalContext.getContext()));
  }

  @Override
  protected synchronized void finalize() throws Throwable {
    super.finalize();
    // Any tag produced here is discarded; the call serves only to end the native context.
    if (hCtx != 0) {
      // if this context has not been closed then close it.
      engineDoFinal();
    }
  }
}
