/*
 * Converts Diffie-Hellman keys between the standard JCA forms and the provider's native-backed
 * DHJNIPrivateKey and DHJNIPublicKey. Raw specs (x or y with p and g) and DER encodings (PKCS#8
 * for private keys, X.509 SubjectPublicKeyInfo for public keys) are decoded to BigIntegers. Those
 * values are turned into byte arrays with BigIntegerBytes and wrapped with an IDLCJNIParams
 * holding p, g and the private value length L. engineGetKeySpec runs the reverse path: it first
 * normalises any DH key through translateKey, then rebuilds a raw spec or re-encodes DER under the
 * PKCS #3 Diffie-Hellman OID. Checked exceptions that the overrides do not declare are raised
 * through sneakyThrow.
 */
package com.garrobex.security.crypto.provider.idlc;

import com.garrobex.security.crypto.provider.encoding.keys.KeyParamsHolder;
import com.garrobex.security.crypto.provider.encoding.asn1.der.DerException;
import com.garrobex.security.crypto.provider.encoding.asn1.der.DerInteger;
import com.garrobex.security.crypto.provider.encoding.asn1.der.DerObjectId;
import com.garrobex.security.crypto.provider.encoding.asn1.der.DerValue;
import com.garrobex.security.crypto.provider.encoding.asn1.pkcs.params.DhParameters;
import com.garrobex.security.crypto.provider.encoding.asn1.pkcs.keys.PrivateKeyInfoEncoder;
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
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * This class implements <code>KeyFactorySpi</code> and is used internally
 * to implement <code>DiffieHellman</code>
 */
public class DHKeyFactorySpi extends KeyFactorySpi {
    /**
     * Translate a key if possible, if it's already a JNI key then pass
     * it through
     * 
     * @param key
     *            a key.
     *
     * @return a key suitable for JNI.
     *
     * @throws InvalidKeyException
     *             if this factory does not support the supplied key.
     */
    static Key translateKey(Key key) {
        // Native private keys pass through unchanged; any other DH private key is copied into a
        // native private key using x together with the p, g and L of its parameters.
        if (!(key instanceof DHJNIPrivateKey)) {
            if (key instanceof DHPrivateKey) {
                DHPrivateKey privKey = (DHPrivateKey) key;
                DHParameterSpec dhSpec = privKey.getParams();

                IDLCJNIParams params = new IDLCJNIParams(
                    BigIntegerBytes.toBytes(dhSpec.getP()),
                    BigIntegerBytes.toBytes(dhSpec.getG()),
                    dhSpec.getL());
                key = new DHJNIPrivateKey(params, BigIntegerBytes.toBytes(privKey.getX()));

            } else if (!(key instanceof DHJNIPublicKey)) {
                // A DH public key that is not already native is rebuilt from y and its parameters;
                // anything else, including null, is rejected.
                if (key instanceof DHPublicKey) {
                    DHPublicKey pubKey = (DHPublicKey) key;
                    DHParameterSpec dhSpec = pubKey.getParams();

                    IDLCJNIParams params = new IDLCJNIParams(
                        BigIntegerBytes.toBytes(dhSpec.getP()),
                        BigIntegerBytes.toBytes(dhSpec.getG()),
                        dhSpec.getL());
                    key = new DHJNIPublicKey(params, BigIntegerBytes.toBytes(pubKey.getY()));
                } else {
                    // InvalidKeyException is checked but not declared here, so it escapes through
                    // sneakyThrow; callers such as engineGetKeySpec must catch Exception to see
                    // it.
                    throw sneakyThrow(new InvalidKeyException("Key not supported " +
                            (key != null ? (Object)key.getClass() : "null")));
                }
            }
        }
        return key;
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) {
        DHJNIPrivateKey result;
        if (keySpec instanceof DHPrivateKeySpec) {
            DHPrivateKeySpec spec = (DHPrivateKeySpec)keySpec;

            BigInteger value = spec.getX();
            // L comes from the bit length of x and is never below 160: an x of 100 bits gives L =
            // 160, while an x of 256 bits gives L = 256.
            int l = value.bitLength();
            if (l < 160) {
                l = 160;
            }
            IDLCJNIParams params = new IDLCJNIParams(
                BigIntegerBytes.toBytes(spec.getP()),
                BigIntegerBytes.toBytes(spec.getG()),
                l);
            result = new DHJNIPrivateKey(params, BigIntegerBytes.toBytes(value));
        } else if (keySpec instanceof PKCS8EncodedKeySpec) {
            try {
                // PKCS#8 path: the outer structure is decoded first, then the algorithm OID and
                // its parameters are read from it.
                byte enc[] = ((PKCS8EncodedKeySpec)keySpec).getEncoded();
                PrivateKeyInfoEncoder p8key = new PrivateKeyInfoEncoder();
                p8key.decode(enc);
                AlgorithmId keyAlgorithmId = p8key.getAlgorithmId();
                DerObjectId keyAlgorithm = keyAlgorithmId.getOid();
                DerValue   keyParams = keyAlgorithmId.getParams();
                // Only the PKCS #3 Diffie-Hellman OID is accepted; this IOException is caught
                // below and rethrown as InvalidKeySpecException.
                if (!keyAlgorithm.toString().equals("1.2.840.113549.1.3.1")) {
                    throw new IOException("Not DH private key (" + keyAlgorithm + ")");
                }
                // A parameters field of another type fails this cast with ClassCastException,
                // which the catch of Exception also turns into InvalidKeySpecException.
                DhParameters asn1Params = (DhParameters)keyParams;

                DHParameterSpec spec = new DHParameterSpec(asn1Params.getP(),
                                                           asn1Params.getG(),
                                                           asn1Params.getL());
                // Now we get the private key
                DerInteger dhKey = new DerInteger();
                // The PKCS#8 private key octets hold a DER INTEGER x, which is decoded here.
                dhKey.decode(p8key.getPrivateKey());
                KeyParamsHolder.Values dhValues = new KeyParamsHolder.Values();
                dhValues.spec = spec;
                dhValues.value = dhKey.toBigInteger();
                // Unlike the raw-spec path, L is taken from the encoded parameters as it is, with
                // no 160-bit floor.
                IDLCJNIParams params = new IDLCJNIParams(
                    BigIntegerBytes.toBytes(dhValues.spec.getP()),
                    BigIntegerBytes.toBytes(dhValues.spec.getG()),
                    dhValues.spec.getL());
                result = new DHJNIPrivateKey(params, BigIntegerBytes.toBytes(dhValues.value));
            } catch (Exception e) {
                throw sneakyThrow(new InvalidKeySpecException(e.getMessage(), e));
            }
        } else {
            // The message names the class of the unsupported spec, or says null.
            throw sneakyThrow(new InvalidKeySpecException("Not supported: " + (keySpec != null ? (Object)keySpec.getClass() : "null")));
        }

        return result;
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) {
        DHJNIPublicKey result;
        if (keySpec instanceof DHPublicKeySpec) {
            DHPublicKeySpec spec = (DHPublicKeySpec)keySpec;
            // A raw public spec carries no private value length, so L is set to 0.
            IDLCJNIParams params = new IDLCJNIParams(
                BigIntegerBytes.toBytes(spec.getP()),
                BigIntegerBytes.toBytes(spec.getG()),
                0);
            result = new DHJNIPublicKey(params, BigIntegerBytes.toBytes(spec.getY()));
        } else if (keySpec instanceof X509EncodedKeySpec) {
            try {
                byte enc[] = ((X509EncodedKeySpec)keySpec).getEncoded();
                SubjectPublicKeyInfo x509key = new SubjectPublicKeyInfo();
                x509key.decode(enc);
                AlgorithmId keyAlgorithmId = x509key.getAlgorithmId();
                DerObjectId keyAlgorithm = keyAlgorithmId.getOid();
                // As on the private path, only the PKCS #3 Diffie-Hellman OID is accepted.
                if (!keyAlgorithm.toString().equals("1.2.840.113549.1.3.1")) {
                    throw new DerException("No DH public key (" + keyAlgorithmId.getOid().toString() + ")");
                }

                // The parameters are type-checked before the cast, so a wrong type surfaces as
                // DerException and therefore as InvalidKeySpecException.
                if (!(keyAlgorithmId.getParams() instanceof DhParameters)) {
                    throw new DerException("No DH parameters");
                }
                DhParameters asn1Params = (DhParameters)keyAlgorithmId.getParams();
                DHParameterSpec spec = new DHParameterSpec(asn1Params.getP(),
                                                           asn1Params.getG(),
                                                           asn1Params.getL());
                DerInteger dhKey = new DerInteger();
                // The subject public key bits hold a DER INTEGER y.
                dhKey.decode(x509key.getKey());
                KeyParamsHolder.Values dhValues = new KeyParamsHolder.Values();
                dhValues.spec = spec;
                dhValues.value = dhKey.toBigInteger();
                IDLCJNIParams params = new IDLCJNIParams(
                    BigIntegerBytes.toBytes(dhValues.spec.getP()),
                    BigIntegerBytes.toBytes(dhValues.spec.getG()),
                    dhValues.spec.getL());
                result = new DHJNIPublicKey(params, BigIntegerBytes.toBytes(dhValues.value));

            }catch (DerException e) {
                // Only DerException is wrapped here; other runtime exceptions raised during
                // decoding propagate unchanged.
                throw sneakyThrow(new InvalidKeySpecException(e.getMessage(), e));
            }
        } else {
            throw sneakyThrow(new InvalidKeySpecException("Not supported: " + (keySpec != null ? (Object)keySpec.getClass() : "null")));
        }
        return result;
    }
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
      throws InvalidKeySpecException {
        try {
            // After translation the key is always a DHJNIPrivateKey or a DHJNIPublicKey, which the
            // branches below rely on.
            key = translateKey(key);
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged instead of being wrapped by the next
            // catch.
            throw e;
        } catch (Exception e) {
            // translateKey reports an unsupported key with an undeclared InvalidKeyException
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
        if(null == keySpec)
            throw new InvalidKeySpecException("null key spec");

        // If this key is a BlackBerry DH private key
        if (key instanceof DHJNIPrivateKey) {
            DHJNIPrivateKey blckbrryKey = (DHJNIPrivateKey) key;
            // isAssignableFrom lets a caller ask for DHPrivateKeySpec or any supertype of it, such
            // as KeySpec; the returned raw spec carries x, p and g but not L.
            if (keySpec.isAssignableFrom(DHPrivateKeySpec.class)) {
                return (T) new DHPrivateKeySpec(
                        blckbrryKey.getX(),
                        blckbrryKey.getParams().getP(),
                        blckbrryKey.getParams().getG());
            } else if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
                // The PKCS#8 form encodes x as a DER INTEGER and wraps it with an AlgorithmId
                // holding the PKCS #3 OID and p, g and L.
                DHPrivateKey dhPrivKey = (DHPrivateKey) key;
                DerInteger privKey = new DerInteger(dhPrivKey.getX());

                DHParameterSpec dhSpec = dhPrivKey.getParams();
                DhParameters dhParams = new DhParameters(dhSpec.getP(), dhSpec.getG(), dhSpec.getL());
                AlgorithmId algId = new AlgorithmId("1.2.840.113549.1.3.1", dhParams);

                byte[] privKeyEncoded = privKey.getEncoded();
                return (T) new PKCS8EncodedKeySpec(
                        new PrivateKeyInfoEncoder(algId, privKeyEncoded).getEncoded());
            }
        } else {
            // translateKey returns only native private or public keys, so any key reaching this
            // branch is a DHJNIPublicKey.
            DHJNIPublicKey blckbrryKey = (DHJNIPublicKey) key;
            if (keySpec.isAssignableFrom(DHPublicKeySpec.class)) {
                return (T) new DHPublicKeySpec(
                        blckbrryKey.getY(),
                        blckbrryKey.getParams().getP(),
                        blckbrryKey.getParams().getG());
            } else if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
                DHPublicKey dhPubKey = (DHPublicKey) key;
                DHParameterSpec dhSpec = dhPubKey.getParams();
                // y is DER-encoded as an INTEGER, and those bytes become the subject public key of
                // the X.509 structure.
                byte[] derY = new DerInteger(dhPubKey.getY()).getEncoded();
                DhParameters dhParams = new DhParameters(dhSpec.getP(), dhSpec.getG(), dhSpec.getL());
                AlgorithmId algId = new AlgorithmId("1.2.840.113549.1.3.1", dhParams);

                return (T) new X509EncodedKeySpec(
                        new SubjectPublicKeyInfo(algId, derY).getEncoded());
            }
        }

        // This is reached when the requested class matches neither the raw form nor the encoded
        // form for the key's kind.
        throw new InvalidKeySpecException("Unsupported combination");
    }

    @Override
    protected Key engineTranslateKey(Key key) {
        // This uses the same translation that engineGetKeySpec applies, including the undeclared
        // InvalidKeyException.
        return translateKey(key);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to the inferred T, which call sites see as RuntimeException, lets a
        // checked Throwable be thrown without a throws clause; the return type only lets callers
        // write throw sneakyThrow(...) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
