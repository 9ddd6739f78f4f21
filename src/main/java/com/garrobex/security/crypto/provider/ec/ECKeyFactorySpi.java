/*
 * Converts between EC key specifications and the native-backed ECJNIPublicKey and ECJNIPrivateKey
 * types. Encoded input is first decoded into a parameter-and-value spec: PKCS#8 through
 * Pkcs8Decoder and X.509 through X509KeyDecoder. That spec is then resolved to a
 * NamedECParameterSpec curve by fromSpecOrDefault. Public-key export goes through encodePublicKey,
 * which builds a short-lived native key to get the point bytes in either form and destroys it with
 * its curve parameters. engineTranslateKey re-imports foreign EC keys from their encodings, and
 * engineGetKeySpec translates before exporting; each engine method is synchronized on the factory
 * instance.
 */
package com.garrobex.security.crypto.provider.ec;

import com.garrobex.security.crypto.provider.asn1.keys.CurveIdentifier;
import com.garrobex.security.crypto.provider.asn1.keys.CurveIdentifiers;
import com.garrobex.security.crypto.provider.asn1.keys.EcPrivateKeyInfo;
import com.garrobex.security.crypto.provider.asn1.keys.Pkcs8Decoder;
import com.garrobex.security.crypto.provider.asn1.keys.Pkcs8Encoder;
import com.garrobex.security.crypto.provider.asn1.keys.X509KeyDecoder;
import com.garrobex.security.crypto.provider.asn1.der.x509.AlgorithmId;
import com.garrobex.security.crypto.provider.asn1.der.x509.SubjectPublicKeyInfo;
import com.garrobex.security.crypto.provider.spec.CompressedRawECPublicKeySpec;
import com.garrobex.security.crypto.provider.spec.CompressedX509EncodedPublicKeySpec;
import com.garrobex.security.crypto.provider.spec.RawECPrivateKeySpec;
import com.garrobex.security.crypto.provider.spec.RawECPublicKeySpec;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * KeyFactorySpi for EC key types.
 */
public class ECKeyFactorySpi extends KeyFactorySpi {

  /**
   * Returns the public point bytes of key, wrapped in a DER SubjectPublicKeyInfo when encode is
   * true and bare otherwise, with compressed choosing the point form passed to the native key. The
   * nested finally blocks free the native key and then the curve parameters even when encoding
   * throws, and exceptions raised after the native key exists are rethrown as
   * InvalidKeySpecException.
   */
  private static byte[] encodePublicKey(ECJNIPublicKey key, boolean encode,
      boolean compressed) throws InvalidKeySpecException {
    NamedECParameterSpec.ECCParams params = key.curve.createParams();
    try {
      // Native key used to export the point bytes.
      ECJNIKey kpair = new ECJNIKey(params, key, true, compressed);
      byte[] bytes = null;
      try {
        bytes = kpair.keyBytes;
        if (encode) {
          return new SubjectPublicKeyInfo(new AlgorithmId(
              "1.2.840.10045.2.1", CurveIdentifiers
                  .identifierFor(key.curve)),
              bytes).getEncoded();
        }
        // The raw path returns a clone, so the caller's array is independent of kpair.keyBytes,
        // whose owner is destroyed in the finally below.
        return bytes.clone();
      } catch (Exception e1) {
        throw new InvalidKeySpecException(e1);
      } finally {
        kpair.destroy();
      }
    } finally {
      params.destroy();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * java.security.KeyFactorySpi#engineGeneratePrivate(java.security.spec.KeySpec
   * )
   */
  @Override
  protected synchronized PrivateKey engineGeneratePrivate(KeySpec keySpec)
      throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new InvalidKeySpecException("keySpec==null");
    }
    try {
      // A PKCS8EncodedKeySpec is replaced by whatever Pkcs8Decoder returns and then falls through
      // to the type checks below, so it only succeeds when the decoded spec is an ECPrivateKeySpec
      // or a RawECPrivateKeySpec.
      if (keySpec instanceof PKCS8EncodedKeySpec) {
        keySpec =
            Pkcs8Decoder.decode(((PKCS8EncodedKeySpec) keySpec).getEncoded());
      }

      if (keySpec instanceof ECPrivateKeySpec) {
        ECPrivateKeySpec keySpec1 = (ECPrivateKeySpec) keySpec;
        // encodeScalar turns the BigInteger S into the byte form the curve uses, and a rejected
        // scalar surfaces as InvalidKeySpecException.
        NamedECParameterSpec namedCurve =
            NamedECParameterSpec.fromSpecOrDefault(keySpec1.getParams());
        try {
          return new ECJNIPrivateKey(namedCurve,
              namedCurve.encodeScalar(keySpec1.getS()));
        } catch (InvalidKeyException e) {
          throw new InvalidKeySpecException(e);
        }
      } else if (keySpec instanceof RawECPrivateKeySpec) {
        RawECPrivateKeySpec keySpec3 = (RawECPrivateKeySpec) keySpec;
        NamedECParameterSpec namedCurve =
            NamedECParameterSpec.fromSpecOrDefault(keySpec3.getParams());
        // Raw scalar bytes are used as given, with no encodeScalar step.
        return new ECJNIPrivateKey(namedCurve, keySpec3.getScalarBytes());
      } else {
        throw new InvalidKeySpecException(keySpec.getClass()
            + " is not supported.");
      }
    } catch (RuntimeException e) {
      // Runtime failures from decoding, curve lookup or key construction are wrapped, so callers
      // only see the checked InvalidKeySpecException.
      throw new InvalidKeySpecException(e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * java.security.KeyFactorySpi#engineGeneratePublic(java.security.spec.KeySpec
   * )
   */
  @Override
  protected synchronized PublicKey engineGeneratePublic(KeySpec keySpec)
      throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new InvalidKeySpecException("keySpec==null");
    }
    try {
      // The two EC specs build the key directly; X.509 input is decoded and passed back into this
      // method, so the decoded spec goes through these same branches.
      if (keySpec instanceof ECPublicKeySpec) {
        ECPublicKeySpec keySpec1 = (ECPublicKeySpec) keySpec;
        NamedECParameterSpec namedCurve =
            NamedECParameterSpec.fromSpecOrDefault(keySpec1.getParams());
        try {
          return new ECJNIPublicKey(namedCurve, namedCurve
              .encodePoint(keySpec1.getW()));
        } catch (InvalidKeyException e1) {
          throw new InvalidKeySpecException(e1);
        }
      } else if (keySpec instanceof RawECPublicKeySpec) {
        RawECPublicKeySpec keySpec3 = (RawECPublicKeySpec) keySpec;
        NamedECParameterSpec namedCurve =
            NamedECParameterSpec.fromSpecOrDefault(keySpec3.getParams());
        return new ECJNIPublicKey(namedCurve, keySpec3.getPointBytes());
      } else if (keySpec instanceof X509EncodedKeySpec) {
        return engineGeneratePublic(X509KeyDecoder
            .decode(((X509EncodedKeySpec) keySpec).getEncoded()));
      } else {
        // Any other spec is tried as a private key spec; if that works, ECJNIPublicKey builds the
        // public key from the private key, so a PKCS8EncodedKeySpec holding an EC private key also
        // yields a public key here.
        ECJNIPrivateKey key = null;
        try {
          key = (ECJNIPrivateKey) engineGeneratePrivate(keySpec);
        } catch (InvalidKeySpecException e) {
          // Do nothing
        }
        // key stays null only when engineGeneratePrivate threw; that cause is dropped in favour of
        // a message naming the spec class.
        if (key == null) {
          throw new InvalidKeySpecException(
              "Invalid key spec: " + keySpec.getClass());
        }
        return new ECJNIPublicKey(key);
      }
    } catch (RuntimeException e) {
      throw new InvalidKeySpecException(e);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see java.security.KeyFactorySpi#engineGetKeySpec(java.security.Key,
   * java.lang.Class)
   */
  @Override
  protected synchronized <T extends KeySpec> T engineGetKeySpec(Key key,
      Class<T> keySpec) throws InvalidKeySpecException {
    // Null arguments raise NullPointerException here, not the InvalidKeySpecException used by the
    // generate methods.
    if (key == null) {
      throw new NullPointerException("key == null");
    }
    if (keySpec == null) {
      throw new NullPointerException("keyspec == null");
    }
    try {
      // Translation turns any accepted EC key into an ECJNISuperKey type, so the branches below
      // only handle native keys; a translation failure is reported as InvalidKeySpecException.
      key = engineTranslateKey(key);
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(e);
    }
    KeySpec spec;
    // X.509 variants wrap the point in SubjectPublicKeyInfo, raw variants carry bare point bytes
    // with the curve parameters, and the Compressed classes request the compressed point form.
    if (key instanceof ECJNIPublicKey) {
      ECJNIPublicKey ecPublicKey = (ECJNIPublicKey) key;
      if (keySpec.equals(ECPublicKeySpec.class)) {
        spec = new ECPublicKeySpec(ecPublicKey.getW(), ecPublicKey.getParams());
      } else if (keySpec.equals(X509EncodedKeySpec.class)) {
        spec = new X509EncodedKeySpec(
            encodePublicKey(ecPublicKey, true, false));
      } else if (keySpec.equals(CompressedX509EncodedPublicKeySpec.class)) {
        spec = new CompressedX509EncodedPublicKeySpec(
            encodePublicKey(ecPublicKey, true, true));
      } else if (keySpec.equals(RawECPublicKeySpec.class)) {
        spec = new RawECPublicKeySpec(ecPublicKey.getParams(),
            encodePublicKey(ecPublicKey, false, false));
      } else if (keySpec.equals(CompressedRawECPublicKeySpec.class)) {
        spec = new CompressedRawECPublicKeySpec(ecPublicKey.getParams(),
            encodePublicKey(ecPublicKey, false, true));
      } else {
        throw new InvalidKeySpecException("No support for "
            + ecPublicKey.getClass() + " with " + keySpec);
      }
    } else {
      // Keys that are not public are handed to getPrivateKeySpec as ECJNIPrivateKey.
      spec = getPrivateKeySpec((ECJNIPrivateKey) key, keySpec);
    }
    // Each branch builds exactly the requested class, so this cast matches the spec to the
    // caller's type.
    return keySpec.cast(spec);
  }

  /*
   * (non-Javadoc)
   *
   * @see java.security.KeyFactorySpi#engineTranslateKey(java.security.Key)
   */
  @Override
  protected synchronized Key engineTranslateKey(Key key)
      throws InvalidKeyException {
    if (key == null) {
      throw new InvalidKeyException("key==null");
    }
    if (key instanceof ECJNISuperKey) {
      // No translation necessary
      return key;
    }
    // A foreign key must report the algorithm EC in any letter case; only its getEncoded output is
    // carried over into the new key.
    if (!"EC".equalsIgnoreCase(key.getAlgorithm())) {
      throw new InvalidKeyException(key.getAlgorithm() + " not supported");
    }
    if (key instanceof PrivateKey) {
      // Private keys must report the PKCS#8 format and are rebuilt through engineGeneratePrivate.
      if (!"PKCS#8".equalsIgnoreCase(key.getFormat())) {
        throw new InvalidKeyException(
            "Not expecting " + key.getFormat() + " for PrivateKey");
      }
      PKCS8EncodedKeySpec keySpec =
          new PKCS8EncodedKeySpec(key.getEncoded());
      try {
        return engineGeneratePrivate(keySpec);
      } catch (InvalidKeySpecException e) {
        throw new InvalidKeyException(e);
      }
    }
    // Keys that are neither PrivateKey nor PublicKey are rejected before the format check.
    if (!(key instanceof PublicKey)) {
      throw new InvalidKeyException("Not a public or private key.");
    }
    // Public keys must report the X.509 format and are rebuilt through engineGeneratePublic.
    if (!"X.509".equalsIgnoreCase(key.getFormat())) {
      throw new InvalidKeyException(
          "Not expecting " + key.getFormat() + " for PublicKey");
    }
    X509EncodedKeySpec keySpec =
        new X509EncodedKeySpec(key.getEncoded());
    try {
      return engineGeneratePublic(keySpec);
    } catch (InvalidKeySpecException e) {
      throw new InvalidKeyException(e);
    }
  }

  /**
   * Exports a private key as ECPrivateKeySpec with S and the curve parameters, as a PKCS#8
   * encoding, or as raw scalar bytes; any other class is rejected.
   */
  private static <T extends KeySpec> T getPrivateKeySpec(
      ECJNIPrivateKey ecPrivateKey, Class<T> keySpec)
          throws InvalidKeySpecException {
    KeySpec spec;
    if (keySpec.equals(ECPrivateKeySpec.class)) {
      spec = new ECPrivateKeySpec(ecPrivateKey.getS(), ecPrivateKey.getParams());
    } else if (keySpec.equals(PKCS8EncodedKeySpec.class)) {
      NamedECParameterSpec curve = ecPrivateKey.curve;
      byte[] keyBytes = ecPrivateKey.keyBytes;
      CurveIdentifier curveId = CurveIdentifiers.identifierFor(curve);
      // The PKCS#8 path first encodes the inner EC private key structure from version 1, the
      // scalar bytes and the curve identifier, with null in the last position, then wraps it with
      // the same algorithm identifier OID used in encodePublicKey.
      final byte[] privateKeyBytes =
          new EcPrivateKeyInfo(1, keyBytes, curveId, null).getEncoded();
      curveId = CurveIdentifiers.identifierFor(curve);
      AlgorithmId aid = new AlgorithmId("1.2.840.10045.2.1",
          curveId);
      spec = Pkcs8Encoder.encode(aid, privateKeyBytes);
    } else if (keySpec.equals(RawECPrivateKeySpec.class)) {
      // Raw export clones keyBytes so the spec does not share the key's own array.
      spec = new RawECPrivateKeySpec(ecPrivateKey.getParams(),
          ecPrivateKey.keyBytes.clone());
    } else {
      throw new InvalidKeySpecException("No support for "
          + ecPrivateKey.getClass() + " with " + keySpec);
    }
    return keySpec.cast(spec);
  }

  /**
   * Offers the same five public-key exports as the public branch of engineGetKeySpec, but takes an
   * ECJNIPublicKey directly, with no translation step.
   */
  private static <T extends KeySpec> T getPublicKeySpec(
      ECJNIPublicKey ecPublicKey, Class<T> keySpec)
          throws InvalidKeySpecException {
    KeySpec spec;
    if (keySpec.equals(ECPublicKeySpec.class)) {
      spec = new ECPublicKeySpec(ecPublicKey.getW(), ecPublicKey.getParams());
    } else if (keySpec.equals(X509EncodedKeySpec.class)) {
      spec = new X509EncodedKeySpec(encodePublicKey(ecPublicKey, true, false));
    } else if (keySpec.equals(CompressedX509EncodedPublicKeySpec.class)) {
      spec = new CompressedX509EncodedPublicKeySpec(
          encodePublicKey(ecPublicKey, true, true));
    } else if (keySpec.equals(RawECPublicKeySpec.class)) {
      spec = new RawECPublicKeySpec(ecPublicKey.getParams(),
          encodePublicKey(ecPublicKey, false, false));
    } else if (keySpec.equals(CompressedRawECPublicKeySpec.class)) {
      spec = new CompressedRawECPublicKeySpec(ecPublicKey.getParams(),
          encodePublicKey(ecPublicKey, false, true));
    } else {
      throw new InvalidKeySpecException("No support for " + ecPublicKey.getClass()
          + " with " + keySpec);
    }
    return keySpec.cast(spec);
  }

}
