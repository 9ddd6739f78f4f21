package com.garrobex.security.crypto.provider.ec;

import com.garrobex.security.crypto.provider.jni.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.kdf.KDFJNI;
import com.garrobex.security.crypto.provider.spec.AdditionalInfoParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyAgreementSpi for ECMQV, optionally followed by a key derivation function.
 *
 * engineInit sets the first local private key. The following engineDoPhase
 * calls take, in order, a second local private key and three remote public
 * keys. After these phases the secret can be generated; with
 * {@link RawECMQV} the raw agreed secret is returned.
 */
public abstract class ECMQVKeyAgreementSpi extends
KeyAgreementSpi {

  /**
   * Nested class for a SHA512KDFNIST ECMQV provider.
   */
  public static class SHA512KDFNIST extends ECMQVKeyAgreementSpi {
    public SHA512KDFNIST() {
      super("KDF_NIST_ALT1_SHA512");
    }
  }

  /**
   * Nested class for a SHA384KDFNIST ECMQV provider.
   */
  public static class SHA384KDFNIST extends ECMQVKeyAgreementSpi {
    public SHA384KDFNIST() {
      super("KDF_NIST_ALT1_SHA384");
    }
  }

  /**
   * Nested class for a SHA256KDFNIST ECMQV provider.
   */
  public static class SHA256KDFNIST extends ECMQVKeyAgreementSpi {
    public SHA256KDFNIST() {
      super("KDF_NIST_ALT1_SHA256");
    }
  }

  /**
   * Nested class for a SHA224KDFNIST ECMQV provider.
   */
  public static class SHA224KDFNIST extends ECMQVKeyAgreementSpi {
    public SHA224KDFNIST() {
      super("KDF_NIST_ALT1_SHA224");
    }
  }

  /**
   * Nested class for a SHA1KDFNIST ECMQV provider.
   */
  public static class SHA1KDFNIST extends ECMQVKeyAgreementSpi {
    public SHA1KDFNIST() {
      super("KDF_NIST_ALT1_SHA1");
    }
  }

  /**
   * Nested class for a SHA512KDFANSI ECMQV provider.
   */
  public static class SHA512KDFANSI extends ECMQVKeyAgreementSpi {
    public SHA512KDFANSI() {
      super("KDF_ANSI_SHA512");
    }
  }

  /**
   * Nested class for a SHA384KDFANSI ECMQV provider.
   */
  public static class SHA384KDFANSI extends ECMQVKeyAgreementSpi {
    public SHA384KDFANSI() {
      super("KDF_ANSI_SHA384");
    }
  }

  /**
   * Nested class for a SHA256KDFANSI ECMQV provider.
   */
  public static class SHA256KDFANSI extends ECMQVKeyAgreementSpi {
    public SHA256KDFANSI() {
      super("KDF_ANSI_SHA256");
    }
  }

  /**
   * Nested class for a SHA224KDFANSI ECMQV provider.
   */
  public static class SHA224KDFANSI extends ECMQVKeyAgreementSpi {
    public SHA224KDFANSI() {
      super("KDF_ANSI_SHA224");
    }
  }

  /**
   * Nested class for a SHA1KDFANSI ECMQV provider.
   */
  public static class SHA1KDFANSI extends ECMQVKeyAgreementSpi {
    public SHA1KDFANSI() {
      super("KDF_ANSI_SHA1");
    }
  }

  /**
   * Nested class for a SHA1KDFIEEE ECMQV provider.
   */
  public static class SHA1KDFIEEE extends ECMQVKeyAgreementSpi {
    public SHA1KDFIEEE() {
      super("KDF_IEEE_KDF1_SHA1");
    }
  }

  /**
   * Nested class for a RawECMQV raw agreed secret ECMQV provider.
   */
  public static class RawECMQV extends ECMQVKeyAgreementSpi {
    public RawECMQV() {
      super(null);
    }
  }

  private ECJNIPrivateKey localPrivateKey, privateKey;
  private ECJNIPublicKey remotePublicKey, remoteStaticKey,
  remoteEphemeralKey;

  private AdditionalInfoParameterSpec additionalInfo;

  /**
   * 0 before engineInit and 1 after it. Each engineDoPhase call raises it by one, and at 5 all
   * keys are set and the secret can be generated.
   */
  private int phase;

  private String kdfName;

  ECMQVKeyAgreementSpi(String kdfName) {
    this.kdfName = kdfName;
  }

  @Override
  protected synchronized Key engineDoPhase(Key key, boolean last)
      throws InvalidKeyException {
    // The last flag is ignored. Only call order decides which key is set, so keys must arrive in
    // exactly this order, and a key of the wrong kind fails its cast.
    switch(phase) {
      case 0: {
        throw new IllegalStateException("first local private key not initialized");
      } case 1: {
        localPrivateKey = ECJNIKey.fromPrivateKey((PrivateKey)key);
        break;
      } case 2: {
        remotePublicKey = ECJNIKey.fromPublicKey((PublicKey)key);
        break;
      } case 3: {
        remoteStaticKey = ECJNIKey.fromPublicKey((PublicKey)key);
        break;
      } case 4: {
        remoteEphemeralKey = ECJNIKey.fromPublicKey((PublicKey)key);
        break;
      } default: {
        // A sixth key is refused and the phase stays at 5.
        throw new IllegalStateException("only 5 phases in ECMQV");
      }
    }
    // Reached only after the key was accepted, so a failed conversion leaves the phase unchanged.
    phase++;
    return null;
  }

  private native int ecmqvRawSharedSecret(long eccParams, long privKey,
      long localPrivKey, long remotePubKey, long remoteStaticPubKey,
      long remoteEphPubKey, Object secretArrayHolder, long randCtx);

  @Override
  protected synchronized byte[] engineGenerateSecret() {
    // Generating does not reset the phase, so later calls reuse the same five keys.
    if (phase != 5) {
      throw new IllegalStateException("not fully initialized");
    }

    byte[] agreedSecret;

    ECJNIKey keyPairA = null;
    ECJNIKey keyPairAP = null;
    ECJNIKey publicKeyB = null;
    ECJNIKey publicKeyBP = null;
    ECJNIKey keyPairB = null;

    // The curve of privateKey is used to wrap all five keys.
    NamedECParameterSpec.ECCParams eccParams =
        privateKey.curve.createParams();
    try {
      keyPairA = new ECJNIKey(eccParams, privateKey);

      keyPairAP = new ECJNIKey(eccParams, localPrivateKey);

      publicKeyB = new ECJNIKey(eccParams, remotePublicKey);

      publicKeyBP = new ECJNIKey(eccParams, remoteStaticKey);

      keyPairB = new ECJNIKey(eccParams, remoteEphemeralKey);

      // Receives the raw shared secret from the native call.
      class SecretHolder {
        byte[] secret;
      }

      SecretHolder sculker = new SecretHolder();
      // The native call takes the keys in this order: privateKey, localPrivateKey, then the three
      // remote keys in phase order.
      NativeStatus.check(ecmqvRawSharedSecret(eccParams.getEccParams(),
          keyPairA.ecjKey, keyPairAP.ecjKey, publicKeyB.ecjKey,
          publicKeyBP.ecjKey, keyPairB.ecjKey, sculker, GlobalContext.getContext()));

      if (kdfName == null) {
        agreedSecret = sculker.secret;
      } else {

        // sharedInfo stays null when no AdditionalInfoParameterSpec was given.
        byte[] sharedInfo = null;
        if (additionalInfo != null) {
          sharedInfo = additionalInfo.getAdditionalInfo();
        }
        final int secretByteSize;
        if (kdfName.equals("KDF_IEEE_KDF1_SHA1")) {
          // The IEEE KDF1 SHA-1 output is fixed at 160 bits.
          secretByteSize = 160 / 8;
        } else {
          // Every other KDF yields as many bytes as the raw secret; for example, a 32-byte raw
          // secret gives 32 bytes of output.
          secretByteSize = sculker.secret.length;
        }
        agreedSecret = KDFJNI.forName(kdfName)
            .derive(sculker.secret, secretByteSize, sharedInfo);
      }

    } finally {
      try {
        // N.B. We're destroying all 5 keys in case of failure to
        // destroy any of the component keys.
        destroyKeys(keyPairA, keyPairAP, publicKeyB,
            publicKeyBP,
            keyPairB);
      } finally {
        eccParams.destroy();
      }
    }

    return agreedSecret;
  }

  /**
   * Destroys every non-null key even if one fails, then rethrows the first failure. Exactly five
   * entries are read, so at least five must be passed.
   */
  private static void destroyKeys(ECJNIKey... keyPair) {
    RuntimeException t = null;
    int limit = 5;
    for (int i=0;i<limit;i++) {
      ECJNIKey key = keyPair[i];
      if (key != null) {
        try {
          key.destroy();
        } catch (RuntimeException e) {
          if (t == null) {
            t = e;
          }
        }
      }
    }
    if (t != null) {
      throw t;
    }
  }

  @Override
  protected synchronized int engineGenerateSecret(byte[] sharedSecret,
      int offset) {
    // A null output array gives IllegalStateException rather than NullPointerException.
    if (sharedSecret == null) {
      throw new IllegalStateException("output buffer is null");
    }
    final byte[] localSharedSecret = engineGenerateSecret();
    final int size = localSharedSecret.length;
    // required check before arraycopy, else ArrayIndexOutOfBounds Exception
    if (sharedSecret.length < offset + size) {
      throw new IllegalStateException("insufficient output buffer size");
    }
    // Example: a 32-byte secret written at offset 10 needs an array of at least 42 bytes.
    System.arraycopy(localSharedSecret, 0, sharedSecret, offset, size);
    return size;
  }

  @Override
  protected synchronized SecretKey engineGenerateSecret(String algorithm) {
    byte[] secret = engineGenerateSecret();
    return new SecretKeySpec(secret, algorithm);
  }

  @Override
  protected synchronized void engineInit(Key key, AlgorithmParameterSpec params,
      SecureRandom random) throws InvalidAlgorithmParameterException,
  InvalidKeyException {
    // The key is stored first, so if the parameter check below throws, the phase is already 1 and
    // additionalInfo is left null.
    engineInit(key, random);
    if (params != null &&
        !(params instanceof AdditionalInfoParameterSpec)) {
      throw new InvalidAlgorithmParameterException("invalid parameter spec");
    }
    additionalInfo = (AdditionalInfoParameterSpec) params;
  }

  @Override
  protected synchronized void engineInit(Key key, SecureRandom random)
      throws InvalidKeyException {
    // first local private key is initialized
    privateKey = ECJNIKey.fromPrivateKey((PrivateKey)key);
    // Re-initializing discards all earlier phases and any additional info.
    additionalInfo = null;
    phase = 1;
  }

}
