/*
 * Performs elliptic-curve Diffie-Hellman key agreement as a KeyAgreementSpi, with the curve
 * arithmetic done in native code on handles held by ECJNIKey and ECCParams objects. engineInit
 * loads the local private key and builds curve parameters from it, engineDoPhase must then be
 * called once with lastPhase true to attach the peer public key, and only then can a secret be
 * generated. The secret is the raw shared value, plain or cofactor, or that value run through an
 * ANSI KDF named by kdfName. The SHA-1 KDF runs inside one native call, while the other KDFs run
 * in Java on the raw secret. The nested subclasses fix the KDF name and the cofactor flag for each
 * variant.
 */
package com.garrobex.security.crypto.provider.ec;

import com.garrobex.security.crypto.provider.error.CryptoException;
import com.garrobex.security.crypto.provider.error.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.kdf.KDFJNI;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Subclasses choose only kdfName and cofactorMode, through the protected constructor; the state
 * for each use lives in the fields below, and every engine method is synchronized on the instance.
 */
public abstract class ECDHKeyAgreementSpi extends KeyAgreementSpi {

   /**
    * null returns the raw secret, "KDF_ANSI_SHA1" selects the native KDF path, and any other name
    * adds a Java KDF step after the raw secret.
    */
   protected String kdfName;
   protected SecureRandom appRandom = null;
   /**
    * Output length in bytes of the SHA-1 KDF path, equal to the SHA-1 digest size; both
    * byte-returning engineGenerateSecret overloads size or check buffers against it.
    */
   private static int sha1SecretLength = 20;

   protected boolean cofactorMode = false;
   /**
    * Set by engineDoPhase; cleanUp does not reset it, but ready() also needs peerKey, which
    * cleanUp nulls, so a new init still requires a new doPhase.
    */
   protected boolean phaseDone = false;
   /**
    * First element of the byte[][] from the init spec's getSharedInfo; it goes to the Java KDF, or
    * to the native SHA-1 path with length 0 when null.
    */
   protected byte[] sharedInfo;

   /**
    * Native curve parameters built from the local key's curve; both keys are bound to them, and
    * they are destroyed and rebuilt on every engineInit.
    */
   protected NamedECParameterSpec.ECCParams ecParams;

   protected ECJNIKey localKey;
   protected ECJNIKey peerKey;

   /**
    * Destroys any earlier peer key first, so calling doPhase again before generating replaces the
    * peer. Only one final phase is accepted: lastPhase false is rejected, and null is returned
    * because two-party ECDH has no intermediate key. The peer key is bound to ecParams from the
    * local key, which is why the localKey check comes first.
    */
   protected synchronized Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
      if (!(key instanceof PublicKey)) {
         throw new InvalidKeyException("Public key required");
      }
      if (localKey==null) {
         throw new IllegalStateException("Not initialized");
      }
      if (!lastPhase) {
         throw new IllegalStateException("Not last phase as expected");
      }
      clearPeerKey();
      ECJNIPublicKey jniPublic = ECJNIKey.fromPublic((PublicKey) key);
      peerKey = new ECJNIKey(ecParams, jniPublic);
      phaseDone = lastPhase;
      return null;
   }

   protected synchronized byte[] engineGenerateSecret()
   {
      if (localKey==null || !ready()) {
         throw new IllegalStateException("Not initialized or not ready");
      }
      try {
         byte[] result;
         // The SHA-1 path allocates exactly 20 bytes and lets the buffer overload run key
         // agreement and KDF in one native call; its ShortBufferException is wrapped because this
         // method sized the buffer itself.
         if (kdfName!=null && kdfName.equals("KDF_ANSI_SHA1")) {
            result = new byte[sha1SecretLength];
            try {
               engineGenerateSecret(result, 0);
            } catch (ShortBufferException e) {
               throw new IllegalStateException(e);
            }
         } else {
            int status;
            // Native code first reports the secret length for these two keys, the array is sized
            // to it, and a second call fills it; cofactor mode uses the cofactor variant of both
            // calls.
            if (cofactorMode) {
               int secretLenCF = getSecretLenCF(ecParams.getEccParams(), localKey.ecjKey, peerKey.ecjKey, GlobalContext.getContext());
               result = new byte[secretLenCF];
               status = ecdhCofacRawSharedGen(ecParams.getEccParams(), localKey.ecjKey, peerKey.ecjKey, secretLenCF, result, GlobalContext.getContext());
            } else {
               int secretLen = getSecretLen(ecParams.getEccParams(), localKey.ecjKey, peerKey.ecjKey, GlobalContext.getContext());
               result = new byte[secretLen];
               status = ecdhRawSharedGen(ecParams.getEccParams(), localKey.ecjKey, peerKey.ecjKey, secretLen, result, GlobalContext.getContext());
            }
            // A failing status throws CryptoException, which the outer catch rethrows as
            // IllegalStateException.
            NativeStatus.checkStatus(status);

            // SHA-1 was handled above, so only the other KDF names get here; a null kdfName
            // (RawECDH) returns the raw secret unchanged.
            if (kdfName!=null && !kdfName.equals("KDF_ANSI_SHA1")) {
               // digLen is the digest size in bytes of the named hash, e.g. 32 for
               // KDF_ANSI_SHA256; it goes to the named KDF with the raw secret and sharedInfo, and
               // the KDF output replaces the raw secret as the return value.
               int digLen;
               if (kdfName.equals("KDF_ANSI_SHA224")) {
                  digLen = 28;
               } else if (kdfName.equals("KDF_ANSI_SHA256")) {
                  digLen = 32;
               } else if (kdfName.equals("KDF_ANSI_SHA384")) {
                  digLen = 48;
               } else if (kdfName.equals("KDF_ANSI_SHA512")) {
                  digLen = 64;
               } else {
                  digLen = 0;
               }
               // An unsupported digest name gives a length of 0 rather than an error.
               result = KDFJNI.getKdf(kdfName).deriveKey(result, digLen, sharedInfo);
            }
         }
         return result;
      } catch (CryptoException se) {
         throw new IllegalStateException(se);
      }
   }

   /**
    * Checks run in a fixed order: null buffer, offset past the end, offset exactly at the end
    * (returns 0 with no secret computed), then negative offset. Every mode other than SHA-1 builds
    * the secret with the no-arg overload and copies it in, returning its length.
    */
   protected synchronized int engineGenerateSecret(byte[] sharedSecret, int offset)
           throws ShortBufferException {
      if (!ready()) {
         throw new IllegalStateException();
      }

      if (sharedSecret == null) {
         throw new NullPointerException("buffer == null");
      }
      if (offset > sharedSecret.length) {
         throw new ShortBufferException("offset > buffer.length");
      }
      if (offset == sharedSecret.length) {
         return 0;
      }
      if (offset < 0) {
         throw new IllegalArgumentException("offset < 0");
      }
      if (kdfName!=null && kdfName.equals("KDF_ANSI_SHA1")) {
         // The remaining room must hold the fixed 20-byte output, which is the length passed and
         // returned. For example, a 32-byte buffer at offset 4 gives 20.
         int result = sharedSecret.length - offset;
         if (result < sha1SecretLength) {
            throw new ShortBufferException(
                    "not enough room in buffer for secret with specified offset");
         }
         result = sha1SecretLength;
         try {
            // One native call covers both modes because cofactorMode is passed as a flag; the
            // output is written straight into the caller's buffer at offset.
            int status = ecdhSharedGen(ecParams.getEccParams(), cofactorMode, localKey.ecjKey, peerKey.ecjKey, sharedInfo==null?0:sharedInfo.length, sharedInfo, sharedSecret, offset, result, GlobalContext.getContext());
            if (status == 0xE123) {
               // native status for an output buffer that is too small
               throw new ShortBufferException("not enough room in buffer for secret with specified offset");
            }
            NativeStatus.checkStatus(status);
         } catch (CryptoException se) {
            throw new IllegalStateException(se);
         }
         return result;
      } else {
         // The whole secret is built before the room check, e.g. a 32-byte secret needs
         // sharedSecret.length - offset of at least 32.
         byte[] secret = engineGenerateSecret();
         if (sharedSecret.length - offset < secret.length) {
            throw new ShortBufferException(
                    "not enough room in buffer for secret with specified offset");
         }
         System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
         return secret.length;
      }
   }

   protected synchronized SecretKey engineGenerateSecret(String algorithm) {
      if (!ready()) {
         throw new IllegalStateException();
      }
      // The algorithm argument only names the resulting key; its bytes are those of the no-arg
      // overload.
      return new SecretKeySpec(engineGenerateSecret(), algorithm);
   }

   /**
    * The key is processed first, so a bad key fails before params are read. The spec needs a
    * public no-arg getSharedInfo returning byte[][], and any reflective or cast failure becomes
    * InvalidAlgorithmParameterException. With params null, sharedInfo keeps the value from an
    * earlier init, since cleanUp leaves it alone.
    */
   protected synchronized void engineInit(Key key, AlgorithmParameterSpec params,
                                        SecureRandom random)
           throws InvalidAlgorithmParameterException, InvalidKeyException {
      engineInit(key, random);
      if (params != null) {
         try {
            // the shared info is read reflectively from the spec's getSharedInfo()
            final byte[][] sharingFanInfo = (byte[][]) params.getClass().getMethod("getSharedInfo").invoke(params);
            if (sharingFanInfo!=null && sharingFanInfo.length>0) {
               sharedInfo = sharingFanInfo[0];
            } else {
               sharedInfo = null;
            }
         } catch (Exception e) {
            throw new InvalidAlgorithmParameterException(e);
         }
      }
   }

   /**
    * Destroys all native state from the previous use, then derives ecParams from the new key's
    * curve and binds the local key to them; the peer key must then be supplied again through
    * engineDoPhase.
    */
   protected synchronized void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
      if (!(key instanceof PrivateKey)) {
         throw new InvalidKeyException("not a privateKey");
      }
      cleanUp();
      ECJNIPrivateKey jniPrivate = ECJNIKey.fromPrivate((PrivateKey) key);
      ecParams = jniPrivate.curve.createParams();
      localKey = new ECJNIKey(ecParams, jniPrivate);
   }

   private boolean ready() {
      return localKey != null && peerKey != null && phaseDone;
   }

   /**
    * Destroys the keys before the parameters they were built with.
    */
   private void cleanUp() {
      if (localKey != null) {
         localKey.destroy();
         localKey = null;
      }
      clearPeerKey();
      if (ecParams != null) {
         ecParams.destroy();
         ecParams = null;
      }
   }

   private void clearEcParams() {
      if (ecParams != null) {
         ecParams.destroy();
         ecParams = null;
      }
   }

   private void clearLocalKey() {
      if (localKey != null) {
         localKey.destroy();
         localKey = null;
      }
   }

   private void clearPeerKey() {
      if (peerKey != null) {
         peerKey.destroy();
         peerKey = null;
      }
   }

   @Override
   protected synchronized void finalize() throws Throwable {
      // Releases the native handles still held when the object is collected.
      cleanUp();
      super.finalize();
   }

   protected ECDHKeyAgreementSpi(String kdf, boolean cofactor) {
      kdfName = kdf;
      cofactorMode = cofactor;
   }

   /**
    * Returns the shared value with no KDF; the CF subclass switches on cofactor mode, as it does
    * in each variant below.
    */
   public static class RawECDH extends ECDHKeyAgreementSpi {
      public RawECDH(boolean cofactor){
         super(null, cofactor);
      }

      public RawECDH() {
         this(false);
      }

      public static class CF extends RawECDH {
         public CF() {
           super(true);
         }
      }
   }

   /**
    * SHA-1 KDF computed natively, with a fixed 20-byte output.
    */
   public static class ECDHWithKDFSHA1 extends ECDHKeyAgreementSpi {
      public ECDHWithKDFSHA1(boolean cofactor){
         super("KDF_ANSI_SHA1", cofactor);
      }

      public ECDHWithKDFSHA1() {
         this(false);
      }

      public static class CF extends ECDHWithKDFSHA1 {
         public CF() {
           super(true);
         }
      }
   }

   /**
    * SHA-224 KDF applied in Java to the raw secret.
    */
   public static class ECDHWithKDFSHA224 extends ECDHKeyAgreementSpi {
      public ECDHWithKDFSHA224(boolean cofactor){
         super("KDF_ANSI_SHA224", cofactor);
      }

      public ECDHWithKDFSHA224() {
         this(false);
      }

      public static class CF extends ECDHWithKDFSHA224 {
         public CF() {
           super(true);
         }
      }
   }

   public static class ECDHWithKDFSHA256 extends ECDHKeyAgreementSpi {
      public ECDHWithKDFSHA256(boolean cofactor){
         super("KDF_ANSI_SHA256", cofactor);
      }

      public ECDHWithKDFSHA256() {
         this(false);
      }

      public static class CF extends ECDHWithKDFSHA256 {
         public CF() {
           super(true);
         }
      }
   }

   public static class ECDHWithKDFSHA384 extends ECDHKeyAgreementSpi {
      public ECDHWithKDFSHA384(boolean cofactor){
         super("KDF_ANSI_SHA384", cofactor);
      }

      public ECDHWithKDFSHA384() {
         this(false);
      }

      public static class CF extends ECDHWithKDFSHA384 {
         public CF() {
           super(true);
         }
      }
   }

   public static class ECDHWithKDFSHA512 extends ECDHKeyAgreementSpi {
      public ECDHWithKDFSHA512(boolean cofactor){
         super("KDF_ANSI_SHA512", cofactor);
      }

      public ECDHWithKDFSHA512() {
         this(false);
      }

      public static class CF extends ECDHWithKDFSHA512 {
         public CF() {
           super(true);
         }
      }
   }

   /**
    * Each call takes native handles as longs plus the global context; the two length calls return
    * a byte count, and the others return a status checked by NativeStatus.
    */
   private native int getSecretLen(long ecParams, long localKey, long peerKey, long context);
   private native int getSecretLenCF(long ecParams, long localKey, long peerKey, long context);
   private native int ecdhRawSharedGen(long ecParams, long localKey, long peerKey, int secretLen, byte[] secret, long context);
   private native int ecdhCofacRawSharedGen(long ecParams, long localKey, long peerKey, int secretLen, byte[] secret, long context);
   private native int ecdhSharedGen(long ecParams, boolean CfactorEnabled, long localKey, long peerKey, int sharedInfoLen, byte[] sharedInfo, byte[] buffer, int offset, int length, long context);
}
