/*
 * Converts between DSA keys and key specs, always producing the native-backed DSAJNIPrivateKey and
 * DSAJNIPublicKey types. Raw specs (x or y plus p, q, g) map directly to a value byte array and an
 * IDLCJNIParams. Encoded specs are DER-decoded: PKCS#8 for private keys and SubjectPublicKeyInfo
 * for public keys. For each, the algorithm identifier is checked, the DSA parameters are
 * extracted, and the inner integer is decoded. engineGetKeySpec does the reverse and first passes
 * any key through translateKey. DSAJNIPublicKey.getEncoded relies on this class for its X.509
 * bytes.
 */
package com.garrobex.security.crypto.provider.idlc;

import com.garrobex.security.crypto.provider.encoding.keys.DsaSpecHolder;
import com.garrobex.security.crypto.provider.encoding.asn1.der.DerException;
import com.garrobex.security.crypto.provider.encoding.asn1.der.DerInteger;
import com.garrobex.security.crypto.provider.encoding.asn1.der.DerObjectId;
import com.garrobex.security.crypto.provider.encoding.asn1.der.DerValue;
import com.garrobex.security.crypto.provider.encoding.asn1.pkcs.dsa.DsaParameters;
import com.garrobex.security.crypto.provider.encoding.asn1.pkcs.pkcs8.PrivateKeyInfoEncoder;
import com.garrobex.security.crypto.provider.encoding.asn1.x509.AlgorithmId;
import com.garrobex.security.crypto.provider.encoding.asn1.x509.SubjectPublicKeyInfo;
import com.garrobex.security.crypto.provider.util.BigIntegerBytes;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactorySpi extends KeyFactorySpi {

    /**
     * Native keys are returned as they are. Any other DSAPrivateKey or DSAPublicKey is rebuilt
     * from its parameters and its x or y value as bytes. Anything else, including null, is
     * rejected with the key's class in the message.
     */
    static Key translateKey(Key key) throws InvalidKeyException {
        if (key instanceof DSAJNIPrivateKey || key instanceof DSAJNIPublicKey) {
            return key;
        } else if (key instanceof DSAPrivateKey) {
            final DSAPrivateKey dsaKey = (DSAPrivateKey) key;
            return new DSAJNIPrivateKey(IDLCJNIParams.fromDSAParams(dsaKey.getParams()), BigIntegerBytes.toBytes(dsaKey
                .getX()));
        } else if (key instanceof DSAPublicKey) {
            return new DSAJNIPublicKey(IDLCJNIParams.fromDSAParams(((DSAPublicKey) key).getParams()),
                BigIntegerBytes.toBytes(((DSAPublicKey) key).getY()));
        } else {
            throw new InvalidKeyException("Key not supported " + (key != null ? key.getClass() : "null"));
        }
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof DSAPrivateKeySpec) {
            DSAPrivateKeySpec dsaKeySpec = (DSAPrivateKeySpec) keySpec;
            BigInteger value = dsaKeySpec.getX();
            // The parameters come from the spec's p, q and g, and x becomes the key's value bytes.
            return new DSAJNIPrivateKey(IDLCJNIParams.fromDSAPrivateKeySpec(dsaKeySpec), BigIntegerBytes.toBytes(value));
        } else if (keySpec instanceof PKCS8EncodedKeySpec) {
            byte[] octets = ((PKCS8EncodedKeySpec) keySpec).getEncoded();
            try {
                final PrivateKeyInfoEncoder encoder = new PrivateKeyInfoEncoder();

                encoder.decode(octets);

                final AlgorithmId algId = encoder.getAlgorithmId();
                final DerObjectId algOid = algId.getOid();
                final DerValue parms = algId.getParameters();

                // The only algorithm accepted is the one the message names as DSA; any other
                // identifier aborts the decode.
                if (!algOid.toString().equals("1.2.840.10040.4.1")) {
                    throw new IOException("Not DSA private key (" + algOid + ")");
                }

                // No instanceof check is made here. Parameters of another type throw
                // ClassCastException, which the catch-all below turns into
                // InvalidKeySpecException, as it does for any decode failure.
                final DsaParameters dsaParams = (DsaParameters) parms;
                final DsaSpecHolder.Values spec = new DsaSpecHolder.Values();
                spec.spec = new DSAParameterSpec(dsaParams.getP(), dsaParams.getQ(), dsaParams.getG());

                final DerInteger xInt = new DerInteger();
                // The PKCS#8 private key field holds a DER INTEGER, and its value is x.
                xInt.decode(encoder.getKeyBytes());
                spec.value = xInt.toBigInteger();

                return new DSAJNIPrivateKey(IDLCJNIParams.fromDSAParameterSpec(spec.spec), BigIntegerBytes.toBytes(spec.value));
            } catch (Exception ex) {
                throw new InvalidKeySpecException(ex.getMessage(), ex);
            }

        } else {
            throw new InvalidKeySpecException("Not supported: " + (keySpec != null ? keySpec.getClass() : "null"));
        }
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof DSAPublicKeySpec) {
            DSAPublicKeySpec dsaKeySpec = (DSAPublicKeySpec) keySpec;
            // The parameters come from the spec's p, q and g, and y becomes the key's value bytes.
            return new DSAJNIPublicKey(IDLCJNIParams.fromDSAPublicKeySpec(dsaKeySpec),
                BigIntegerBytes.toBytes(dsaKeySpec.getY()));
        } else if (keySpec instanceof X509EncodedKeySpec) {
            byte[] octets = ((X509EncodedKeySpec) keySpec).getEncoded();

            try {
                final SubjectPublicKeyInfo encoded = new SubjectPublicKeyInfo();
                encoded.decode(octets);

                final AlgorithmId algId = encoded.getAlgorithmId();

                // The public path checks both the identifier and the parameter type explicitly, so
                // each malformed case gets its own message before any cast.
                if (!algId.getOid().toString().equals("1.2.840.10040.4.1")) {
                    throw new DerException("No DSA public key (" + algId.getOid().toString() + ")");
                }

                if (!(algId.getParameters() instanceof DsaParameters)) {
                    throw new DerException("No DSA parameters in public key");
                }
                final DsaParameters dsaParams = (DsaParameters) algId.getParameters();
                final DsaSpecHolder.Values spec = new DsaSpecHolder.Values();
                spec.spec = new DSAParameterSpec(dsaParams.getP(), dsaParams.getQ(), dsaParams.getG());

                final DerInteger yInt = new DerInteger();
                // The subject public key bits hold a DER INTEGER whose value is y.
                yInt.decode(encoded.getKey());
                spec.value = yInt.toBigInteger();

                return new DSAJNIPublicKey(IDLCJNIParams.fromDSAParameterSpec(spec.spec), BigIntegerBytes.toBytes(spec.value));
            } catch (DerException ex) {
                throw new InvalidKeySpecException(ex.getMessage(), ex);
            }
        } else {
            throw new InvalidKeySpecException("Not supported: " + (keySpec != null ? keySpec.getClass() : "null"));
        }
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        // Returns a spec only for a supported pairing of key kind and requested class. Any other
        // pairing falls out of both branches to the final exception.
        try {
            if (keySpec == null) {
                throw new InvalidKeySpecException("null key spec");
            }

            // Foreign DSA keys are first converted to native ones, and a non-DSA key's
            // InvalidKeyException is caught below and rethrown as InvalidKeySpecException.
            final Key castedKey = translateKey(key);
            if (castedKey instanceof DSAJNIPrivateKey) {
                final DSAJNIPrivateKey jniKey = (DSAJNIPrivateKey) castedKey;

                // The test asks whether the requested class can hold a DSAPrivateKeySpec, so the
                // raw spec wins for supertypes too. For example, requesting KeySpec.class returns
                // a DSAPrivateKeySpec, not a PKCS#8 encoding.
                if (keySpec.isAssignableFrom(DSAPrivateKeySpec.class)) {
                    final BigInteger x = jniKey.getX();
                    final BigInteger p = jniKey.getParams().getP();
                    final BigInteger q = jniKey.getParams().getQ();
                    final BigInteger g = jniKey.getParams().getG();
                    return (T) new DSAPrivateKeySpec(x, p, q, g);
                } else if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
                    final DSAPrivateKey pk = (DSAPrivateKey) castedKey;
                    final BigInteger x = pk.getX();
                    // The PKCS#8 encoding wraps x as a DER INTEGER, paired with an algorithm
                    // identifier that carries p, q and g. This mirrors what engineGeneratePrivate
                    // decodes.
                    final DerInteger dx = new DerInteger(x);

                    final DSAParams params = pk.getParams();

                    final BigInteger p = params.getP();
                    final BigInteger q = params.getQ();
                    final BigInteger g = params.getG();
                    final DsaParameters dsaParams = new DsaParameters(p, q, g);
                    final AlgorithmId algId = new AlgorithmId("1.2.840.10040.4.1", dsaParams);

                    final byte[] keyBytes = dx.encode();

                    final PrivateKeyInfoEncoder encoder = new PrivateKeyInfoEncoder(algId, keyBytes);
                    final byte[] encoding = encoder.encode();

                    return (T) new PKCS8EncodedKeySpec(encoding);
                }
            } else if (castedKey instanceof DSAJNIPublicKey) {
                final DSAJNIPublicKey jniKey = (DSAJNIPublicKey) castedKey;

                // As with private keys, a request for a supertype such as KeySpec.class matches
                // here and returns the raw DSAPublicKeySpec.
                if (keySpec.isAssignableFrom(DSAPublicKeySpec.class)) {
                    final BigInteger y = jniKey.getY();
                    final BigInteger p = jniKey.getParams().getP();
                    final BigInteger q = jniKey.getParams().getQ();
                    final BigInteger g = jniKey.getParams().getG();
                    return (T) new DSAPublicKeySpec(y, p, q, g);
                } else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                    final DSAPublicKey pk = (DSAPublicKey) castedKey;
                    final DSAParams params = pk.getParams();

                    // The X.509 encoding places y as a DER INTEGER inside SubjectPublicKeyInfo,
                    // with the DSA identifier and p, q and g as parameters. This is the inverse of
                    // the X509EncodedKeySpec path in engineGeneratePublic.
                    final DerInteger encodedY = new DerInteger(pk.getY());
                    final byte[] keyBytes = encodedY.encode();

                    final BigInteger p = params.getP();
                    final BigInteger q = params.getQ();
                    final BigInteger g = params.getG();
                    final DsaParameters dsaParams = new DsaParameters(p, q, g);
                    final AlgorithmId algId = new AlgorithmId("1.2.840.10040.4.1", dsaParams);

                    final SubjectPublicKeyInfo encoder = new SubjectPublicKeyInfo(algId, keyBytes);
                    final byte[] encoding = encoder.encode();

                    return (T) new X509EncodedKeySpec(encoding);
                }

            }
        } catch (InvalidKeyException ex) {
            // convert to InvalidKeySpecException to normalize it
            throw new InvalidKeySpecException(ex.getMessage(), ex);
        }

        // Reached when the requested spec class matches neither form for the key's kind.
        throw new InvalidKeySpecException("Unsupported combination");
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        return translateKey(key);
    }
}
