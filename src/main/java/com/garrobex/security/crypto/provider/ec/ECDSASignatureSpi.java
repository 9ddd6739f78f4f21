/*
 * Signs and verifies ECDSA as a SignatureSpi, with the curve arithmetic done by native calls on
 * handles from ECJNIKey and ECCParams. Input either collects unhashed in a byte buffer (public
 * no-arg constructor) or feeds a HashFunction (SHA subclasses), and getDigest turns it into the
 * bytes the native code signs or verifies as given. Init picks sign or verify mode and builds
 * native parameters and a key. engineSign and engineVerify need the matching mode and use up the
 * data collected so far, and signatures cross the native boundary as r and s arrays that
 * SignatureCodec encodes and decodes.
 */
package com.garrobex.security.crypto.provider.ec;

import com.garrobex.security.crypto.provider.error.CryptoException;
import com.garrobex.security.crypto.provider.error.NativeStatus;
import com.garrobex.security.crypto.provider.util.ArrayChecks;
import com.garrobex.security.crypto.provider.util.SignatureCodec;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.md.HashFunction;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.random.RandomAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

public class ECDSASignatureSpi extends SignatureSpi {

   // r, s and result are filled in by the native code
   byte[] r, s;
   private NamedECParameterSpec.ECCParams ecParams;
   private ECJNIKey key;
   private ExtendedSecureRandomSpi rng;
   /**
    * Set by native verification; nonzero means the signature matched, and it is read only after a
    * success status.
    */
   long result;
   private SignatureMode mode;
   /**
    * Collects message bytes only when useBuffer is true; it stays null in hash mode.
    */
   ByteArrayOutputStream buffer;
   private HashFunction hash;
   /**
    * Fixed by the constructor: true for raw buffering, false when a HashFunction produces the
    * digest.
    */
   private boolean useBuffer;

   public ECDSASignatureSpi() {
      useBuffer = true;
      buffer = new ByteArrayOutputStream();
   }

   ECDSASignatureSpi(HashFunction md) {
      useBuffer = false;
      hash = md;
   }
   private void checkInit() {
      if (key == null || mode == null) {
         throw new IllegalStateException("Not initialised");
      }
   }

   /**
    * Returns the object to the uninitialised state, destroying the key before the parameters it
    * was built with; mode null makes checkInit fail until the next init.
    */
   private void cleanUp() {
      if (buffer!=null) {
         buffer.reset();
      }
      if (hash != null) {
         // Taking a digest discards any data left from an earlier use.
         hash.engineDigest();
      }
      s = null;
      r = null;
      result = 0;
      mode = null;
      if (key != null) {
         key.destroy();
         key = null;
      }
      if (ecParams != null) {
         ecParams.destroy();
         ecParams = null;
      }
      rng = null;
   }

   @Deprecated
   @Override
   protected Object engineGetParameter(String param) {
      // Not supported
      throw new InvalidParameterException(param);
   }

   @Override
   protected AlgorithmParameters engineGetParameters() {
      return null;
   }

   @Override
   protected synchronized void engineInitSign(PrivateKey key) throws InvalidKeyException {
      engineInitSign(key, null);
   }

   @Override
   protected synchronized void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
      cleanUp();
      // The signing parameters are created with this random context, and engineSign holds its lock
      // around the native call that uses it.
      rng = RandomAdapter.wrap(random);
      try {
         ECJNIPrivateKey jniKey = ECJNIKey.fromPrivate(key);
         ecParams = jniKey.curve.createParams(rng.rngCtx);
         this.key = new ECJNIKey(ecParams, jniKey);
         mode = SignatureMode.sign;
      } catch (Throwable t) {
         cleanUp();
         throw t;
      }
   }

   @Override
   protected synchronized void engineInitVerify(PublicKey key) throws InvalidKeyException {
      cleanUp();
      try {
         ECJNIPublicKey jniKey = ECJNIKey.fromPublic(key);
         // Verification uses no random context, so the parameters are built without one.
         ecParams = jniKey.curve.createParams();
         this.key = new ECJNIKey(ecParams, jniKey);
         mode = SignatureMode.verify;
      } catch (Throwable t) {
         cleanUp();
         throw t;
      }
   }

   @Override
   protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
      // Not supported
      throw new InvalidAlgorithmParameterException();
   }

   @Deprecated
   @Override
   protected void engineSetParameter(String params, Object spec) {
      // Not supported
      throw new InvalidParameterException();
   }

   @Override
   protected synchronized byte[] engineSign() throws SignatureException {
      checkInit();
      if (SignatureMode.sign != mode) {
         throw new SignatureException("Not initialized for signing");
      }
      // In buffer mode getDigest empties the buffer, so signing again without new updates fails on
      // the empty-digest check.
      byte[] data = getDigest();
      if (data.length == 0) {
         throw new SignatureException("Cannot sign empty digest");
      }
      rng.acquireLock();
      try {
         // The native call writes r and s into the fields, and SignatureCodec then encodes them.
         NativeStatus.checkStatus(ecdsaNoHashSign(ecParams.getEccParams(), key.ecjKey, data, GlobalContext.getContext()));
      } catch (CryptoException se) {
         throw new SignatureException(se);
      } finally {
         rng.releaseLock();
      }
      return SignatureCodec.encode(r, s);
   }

   @Override
   protected synchronized void engineUpdate(byte b) {
      checkInit();
      if (useBuffer) {
         buffer.write(b);
      } else {
         hash.engineUpdate(b);
      }
   }

   @Override
   protected synchronized void engineUpdate(byte[] b, int off, int len) {
      checkInit();
      ArrayChecks.checkBounds(b, off, len);
      if (useBuffer) {
         buffer.write(b, off, len);
      } else {
         hash.engineUpdate(b, off, len);
      }
   }

   @Override
   protected synchronized boolean engineVerify(byte[] sigBytes) throws SignatureException {
      boolean result = false;
      checkInit();
      if (SignatureMode.verify != mode) {
         throw new SignatureException("Not initialized for verify");
      } else if (sigBytes == null) {
         throw new SignatureException("sigBytes==null");
      }
      // r and s are sized to the curve's byte length with bits rounded up, e.g. (256 + 7) / 8 = 32
      // for a 256-bit curve and 66 for 521 bits; decode fills them from the encoded signature.
      r = new byte[(key.curve.size + 7) / 8];
      s = new byte[r.length];
      try {
         SignatureCodec.decode(sigBytes, r, s);
      } catch (IOException ex) {
         throw new SignatureException(ex.getMessage(), ex);
      }
      byte[] data = getDigest();
      if (data.length == 0) {
         throw new SignatureException("Can not verify empty digest");
      }
      try {
         int status = ecdsaNoHashVerify(ecParams.getEccParams(), key.ecjKey, data, s, r, GlobalContext.getContext());
         if (status != 0xF503) {  // 0xF503 is treated as a failed verification rather than an error
            NativeStatus.checkStatus(status);
            // A success status alone is no match; the native code reports the outcome in the
            // result field.
            result = (this.result != 0);
         }
      } catch (CryptoException se) {
         throw new SignatureException(se);
      }
      return result;
   }

   @Override
   protected void finalize() throws Throwable {
      cleanUp();
      super.finalize();
   }

   /**
    * In buffer mode returns the collected bytes and resets the buffer; in hash mode finishes the
    * digest, which also clears the hash for the next message.
    */
   private byte[] getDigest() {
      byte[] data = null;
      if (useBuffer) {
         data = buffer.toByteArray();
         buffer.reset();
      } else {
         data = hash.engineDigest();
      }
      return data;
   }

   /**
    * Each subclass fixes the hash that updates pass through before signing or verifying.
    */
   public static class SHA1withECDSA extends ECDSASignatureSpi {
      public SHA1withECDSA() {
         super(new HashFunction.SHA1());
      }
   }

   public static class SHA224withECDSA extends ECDSASignatureSpi {
      public SHA224withECDSA() {
         super(new HashFunction.SHA224());
      }
   }

   public static class SHA256withECDSA extends ECDSASignatureSpi {
      public SHA256withECDSA() {
         super(new HashFunction.SHA256());
      }
   }

   public static class SHA384withECDSA extends ECDSASignatureSpi {
      public SHA384withECDSA() {
         super(new HashFunction.SHA384());
      }
   }
   
   public static class SHA512withECDSA extends ECDSASignatureSpi {
      public SHA512withECDSA() {
         super(new HashFunction.SHA512());
      }
   }
   
   enum SignatureMode {

      sign, verify;
   }

   /**
    * Fills the r and s fields from the digest and key; returns a status code.
    */
   native int ecdsaNoHashSign(long ecParams, long key, byte[] data, long ctx);

   /**
    * Sets the result field for the given r and s; returns a status code.
    */
   native int ecdsaNoHashVerify(long ecParams, long key, byte[] data, byte[] sigS, byte[] sigR, long ctx);
}
