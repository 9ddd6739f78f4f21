/*
 * Generates EC key pairs through a native routine that writes the key bytes into this object's
 * publicKeyArray and privateKeyArray fields. Either initialize method picks the curve and adapts
 * the given SecureRandom through RandomAdapter. If neither was called, generateKeyPair falls back
 * to the default curve and to a random adapted from null. Generation holds the random's lock,
 * builds curve parameters from its rngCtx, and destroys them before releasing the lock.
 */
package com.garrobex.security.crypto.provider.ec;

import com.garrobex.security.crypto.provider.jni.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.random.RandomAdapter;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * KeyPairGeneratorSpi generates EC key pairs on the curves of
 * NamedECParameterSpec.
 */
public class ECKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

  public static final String SECP256R1_NAME = "secp256r1";

  private ExtendedSecureRandomSpi secureRandomSpi;
  private NamedECParameterSpec namedCurve;

  // Filled in by the native key generation.
  private byte[] privateKeyArray;
  private byte[] publicKeyArray;

  @Override
  public synchronized KeyPair generateKeyPair() {
    if (namedCurve == null) {
      namedCurve = NamedECParameterSpec.getDefault();
    }
    if (secureRandomSpi == null) {
      secureRandomSpi = RandomAdapter.adapt((SecureRandom) null);
    }

    secureRandomSpi.acquireLock();
    try {
      NamedECParameterSpec.ECCParams eccParams =
          namedCurve.createParams(secureRandomSpi.rngCtx);
      try {
        // Both fields are cleared before the native call, so bytes left from an earlier run cannot
        // be read as this run's output. They are cleared again after the keys are built, so the
        // generator holds no key bytes.
        publicKeyArray = null;
        privateKeyArray = null;

        eccParams.setMode(0, 2);

        NativeStatus.check(
          eccKeyGen(eccParams.getEccParams(), GlobalContext.getContext()));

        KeyPair kp = new KeyPair(
            new ECJNIPublicKey(namedCurve, publicKeyArray),
            new ECJNIPrivateKey(namedCurve, privateKeyArray));

        publicKeyArray = null;
        privateKeyArray = null;

        return kp;
      } finally {
        eccParams.destroy();
      }
    } finally {
      secureRandomSpi.releaseLock();
    }
  }

  /**
   * Returns a status for NativeStatus.check and fills the two key-array fields as a side effect.
   */
  private native int eccKeyGen(long eccParams, long randCtx);

  @Override
  public synchronized void initialize(AlgorithmParameterSpec params,
      SecureRandom random) throws InvalidAlgorithmParameterException {
    try {
      // Curve lookup errors become the checked exception this method declares; when the curve is
      // rejected, the random is left unchanged.
      this.namedCurve = NamedECParameterSpec.fromSpecOrDefault(params);
    } catch (IllegalArgumentException e) {
      throw new InvalidAlgorithmParameterException(e);
    }
    this.secureRandomSpi = RandomAdapter.adapt(random);
  }

  @Override
  public synchronized void initialize(int keySize, SecureRandom random) {
    // The curve is chosen from the key size in bits through getBySize.
    namedCurve = NamedECParameterSpec.getBySize(keySize);
    this.secureRandomSpi = RandomAdapter.adapt(random);
  }
}
