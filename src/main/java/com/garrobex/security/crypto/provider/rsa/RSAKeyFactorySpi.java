/*
 * Converts between RSA key specs and this provider's native-backed RSA key objects, in both
 * directions. engineGeneratePrivate and engineGeneratePublic build keys from raw-component specs.
 * They unwrap PKCS#8 or X.509 encodings into such specs through the converter classes, then call
 * themselves again on the result. engineGetKeySpec does the reverse for the JNI key classes, and
 * sends keys of other RSA implementations through engineTranslateKey first. The four engine
 * methods are synchronized on the instance, and no call stores state in the object.
 */
package com.garrobex.security.crypto.provider.rsa;

import com.garrobex.security.crypto.provider.encoding.keyspec.Pkcs8KeySpecConverter;
import com.garrobex.security.crypto.provider.encoding.keyspec.X509KeySpecConverter;
import com.garrobex.security.crypto.provider.encoding.asn1.der.DerException;
import com.garrobex.security.crypto.provider.encoding.asn1.pkcs.rsa.RsaPublicKeyEncoder;
import com.garrobex.security.crypto.provider.encoding.asn1.x509.AlgorithmId;
import com.garrobex.security.crypto.provider.encoding.asn1.x509.SubjectPublicKeyInfo;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RSAKeyFactorySpi extends KeyFactorySpi {
	
	/**
	 * Shared instance for other classes in this package; calls made through it are serialized by
	 * the synchronized engine methods.
	 */
	static RSAKeyFactorySpi INSTANCE = new RSAKeyFactorySpi();
	
	@Override
	protected synchronized PrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		
		// Without this check a null spec would fail every instanceof test, fall to the final
		// branch and throw on getClass().
		if(keySpec == null) {
			throw new InvalidKeySpecException("keySpec==null");
		}
		
		PrivateKey key;
		// The CRT spec is tested before RSAPrivateKeySpec because RSAPrivateCrtKeySpec extends it;
		// reversing the order would drop the primes and CRT values.
		if(keySpec instanceof RSAPrivateCrtKeySpec) {
			RSAPrivateCrtKeySpec crtSpec = (RSAPrivateCrtKeySpec)keySpec;
			try {
				key = new RSAJNIPrivateCrtKey(
						crtSpec.getModulus(),
						crtSpec.getPublicExponent(),
						crtSpec.getPrivateExponent(),
						crtSpec.getPrimeP(),
						crtSpec.getPrimeQ(),
						crtSpec.getPrimeExponentP(),
						crtSpec.getPrimeExponentQ(),
						crtSpec.getCrtCoefficient());
			} catch(IllegalArgumentException e) {
				// Component values that the key constructor rejects with IllegalArgumentException
				// surface as the checked exception this SPI method declares.
				throw new InvalidKeySpecException(e);
			}
		} else if(keySpec instanceof RSAPrivateKeySpec) {
			RSAPrivateKeySpec rsaSpec = (RSAPrivateKeySpec) keySpec;
			try {
				key = new RSAJNIPrivateKey(
						rsaSpec.getModulus(), 
						rsaSpec.getPrivateExponent());
			} catch(IllegalArgumentException e) {
				throw new InvalidKeySpecException(e);
			}
		} else if(keySpec instanceof PKCS8EncodedKeySpec) {
			
			try {
				// The DER contents are decoded into a component spec and the recursive call builds
				// the key, so the decoded spec must match one of the two branches above or it is
				// rejected as unsupported.
				KeySpec crtKey = Pkcs8KeySpecConverter.decode((PKCS8EncodedKeySpec)keySpec);
				key = engineGeneratePrivate(crtKey);
			} catch (DerException e) {
				throw new InvalidKeySpecException(e);
			}
			
		} else {
			throw new InvalidKeySpecException(keySpec.getClass() + " is not supported.");
		}
		return key;
	}

	@Override
	protected synchronized PublicKey engineGeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		
		if(keySpec == null) {
			throw new InvalidKeySpecException("keySpec==null");
		}
		
		PublicKey key;
		if(keySpec instanceof RSAPublicKeySpec) {
			try {
				key = new RSAJNIPublicKey(
						((RSAPublicKeySpec)keySpec).getModulus(),
						((RSAPublicKeySpec)keySpec).getPublicExponent());
			} catch(IllegalArgumentException e) {
				throw new InvalidKeySpecException(e);
			}
		} else if(keySpec instanceof RSAPrivateCrtKeySpec) {
			// A CRT private spec carries the public exponent, so the public half can be built from
			// it; this branch must stay ahead of the RSAPrivateKeySpec test because the CRT spec
			// is a subclass.
			key = new RSAJNIPublicKey(
					((RSAPrivateCrtKeySpec)keySpec).getModulus(),
					((RSAPrivateCrtKeySpec)keySpec).getPublicExponent());
		} else if(keySpec instanceof RSAPrivateKeySpec) {
			// A plain private spec holds only the modulus and private exponent, so no public
			// exponent is available.
			throw new InvalidKeySpecException(keySpec.getClass() + " does not contain enough information to find public key");
		} else if(keySpec instanceof X509EncodedKeySpec) {	
			try {
				// The X.509 SubjectPublicKeyInfo is decoded, and the recursive call dispatches on
				// whatever spec type the converter returns.
				KeySpec rawKeySpec = X509KeySpecConverter.decode((X509EncodedKeySpec)keySpec);
				key = engineGeneratePublic(rawKeySpec);
			} catch (DerException e) {
				throw new InvalidKeySpecException(e);
			}
		} else if(keySpec instanceof PKCS8EncodedKeySpec) {
			// A PKCS#8 private key becomes a public key in three steps: decode it to a private
			// key, read it back as a CRT spec, then build the public key from that spec's modulus
			// and public exponent. If the encoded key has no CRT values, engineGetKeySpec throws
			// InvalidKeySpecException at the second step.
			PrivateKey privKey = engineGeneratePrivate(keySpec);
			RSAPrivateCrtKeySpec spec = (RSAPrivateCrtKeySpec)engineGetKeySpec(privKey, RSAPrivateCrtKeySpec.class);
			key = engineGeneratePublic(spec);
		} else {
			throw new InvalidKeySpecException(keySpec.getClass() + " is not supported.");
		}
		
		return key;
	}
	

	@Override
	protected synchronized <T extends KeySpec> T engineGetKeySpec(Key key,
			Class<T> keySpecClass) throws InvalidKeySpecException {
		
		// Both arguments are checked first because the branches below call keySpecClass.equals and
		// key.getClass().
		if(key == null) {
			throw new InvalidKeySpecException("key==null");
		} else if(keySpecClass == null) {
			throw new InvalidKeySpecException("keySpec==null");
		}
		
		KeySpec keySpec;
		// JNI public keys can be exported as raw components or as an X.509 encoding; any other
		// requested spec class is rejected.
		if(key instanceof RSAJNIPublicKey) {
			RSAJNIPublicKey pubKey = (RSAJNIPublicKey) key;
			if(keySpecClass.equals(RSAPublicKeySpec.class)) {
				keySpec = new RSAPublicKeySpec(
						pubKey.getModulus(),
						pubKey.getPublicExponent());
			} else if(keySpecClass.equals(X509EncodedKeySpec.class)) {
				
				// The X.509 form is built inside out. The modulus and exponent are DER-encoded as
				// an RSA public key, that is wrapped in a SubjectPublicKeyInfo with the
				// rsaEncryption algorithm identifier, and the outer encoding becomes the spec
				// bytes.
				byte [] keyBytes = new RsaPublicKeyEncoder(
						pubKey.getModulus(),
						pubKey.getPublicExponent()).encode();
				
				AlgorithmId algId = new AlgorithmId("1.2.840.113549.1.1.1", 
						null);
				SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
						algId,
						keyBytes);
				keySpec = new X509EncodedKeySpec(spki.encode());
			} else {
				throw new InvalidKeySpecException(
						pubKey.getClass() + " is not supported for " + keySpecClass);
			}
		} else if(key instanceof RSAJNIPrivateKey) {
			RSAJNIPrivateKey privKey = (RSAJNIPrivateKey) key;
			// crtKey stays null for a plain private key, which lets the CRT branch refuse it while
			// the other branches still work.
			RSAJNIPrivateCrtKey crtKey = privKey instanceof RSAJNIPrivateCrtKey ? (RSAJNIPrivateCrtKey)privKey : null;
			
			if(keySpecClass.equals(RSAPrivateCrtKeySpec.class)) {
				if(crtKey == null) {
					throw new InvalidKeySpecException(
							keySpecClass + " not supported with " + privKey.getClass());
				}
				
				keySpec = new RSAPrivateCrtKeySpec(
						crtKey.getModulus(),
						crtKey.getPublicExponent(),
						crtKey.getPrivateExponent(),
						crtKey.getPrimeP(),
						crtKey.getPrimeQ(),
						crtKey.getPrimeExponentP(),
						crtKey.getPrimeExponentQ(),
						crtKey.getCrtCoefficient());
				
			} else if(keySpecClass.equals(RSAPrivateKeySpec.class)) {
				keySpec = new RSAPrivateKeySpec(
						privKey.getModulus(),
						privKey.getPrivateExponent());
				
			} else if(keySpecClass.equals(PKCS8EncodedKeySpec.class)) {
				
				// The PKCS#8 encoding keeps the CRT values when the key has them: the key is first
				// read back through this method as the richest spec it supports, then encoded.
				if(privKey instanceof RSAJNIPrivateCrtKey) {
					keySpec = Pkcs8KeySpecConverter.encode((RSAPrivateCrtKeySpec)engineGetKeySpec(privKey, RSAPrivateCrtKeySpec.class));
				} else {
					keySpec = Pkcs8KeySpecConverter.encode((RSAPrivateKeySpec)engineGetKeySpec(privKey, RSAPrivateKeySpec.class));
				}
				
			} else {
				throw new InvalidKeySpecException(
						privKey.getClass() + " is not supported for " + keySpecClass);
			}
			
		} else if(key instanceof RSAPrivateKey ||
				key instanceof RSAPublicKey) {
			// Keys from other RSA implementations are converted to the JNI classes, so the
			// recursive call lands in one of the branches above; a translation failure is
			// rewrapped as InvalidKeySpecException.
			try {
				Key translatedKey = engineTranslateKey(key);
				return engineGetKeySpec(translatedKey, keySpecClass);
			} catch(InvalidKeyException e) {
				throw new InvalidKeySpecException(e);
			} 
		} else {
			throw new InvalidKeySpecException(
					key.getClass() + " is not supported for " + keySpecClass);
		}
		
		// Each branch above builds an instance of the requested class, or the converter's result
		// for PKCS#8, so this unchecked cast relies on that pairing.
		return (T) keySpec;
	}

	@Override
	protected synchronized Key engineTranslateKey(Key key)
			throws InvalidKeyException {
		// JNI keys are returned as the same instance, with no copy.
		if(key == null) {
			throw new InvalidKeyException("key==null");
		} else if(key instanceof RSAJNIPublicKey ||
				key instanceof RSAJNIPrivateKey) {
			return key;
		}
				
		// Any RuntimeException from reading the components or from the key constructors is
		// rethrown as InvalidKeyException.
		try {
			if(key instanceof RSAPublicKey) {
				return new RSAJNIPublicKey(
						((RSAPublicKey)key).getModulus(), 
						((RSAPublicKey)key).getPublicExponent());
			} else if(key instanceof RSAPrivateCrtKey) {
				// RSAPrivateCrtKey is tested before RSAPrivateKey because it extends that
				// interface; this branch keeps the primes and CRT exponents.
				RSAPrivateCrtKey privCrt = (RSAPrivateCrtKey)key;
				return new RSAJNIPrivateCrtKey(
						privCrt.getModulus(),
						privCrt.getPublicExponent(),
						privCrt.getPrivateExponent(),
						privCrt.getPrimeP(),
						privCrt.getPrimeQ(),
						privCrt.getPrimeExponentP(),
						privCrt.getPrimeExponentQ(),
						privCrt.getCrtCoefficient());
			} else if(key instanceof RSAPrivateKey) {
				RSAPrivateKey priv = (RSAPrivateKey)key;
				return new RSAJNIPrivateKey(
						priv.getModulus(),
						priv.getPrivateExponent());
			}
		} catch(RuntimeException e) {
			throw new InvalidKeyException(e);
		}
		
		// Reached only when the key matches none of the RSA interfaces above, since every matching
		// branch returns.
		throw new InvalidKeyException("Cannot translate keys of type " + key.getClass());
	}
	
	private <T extends KeySpec> T getPrivateKeySpec(RSAJNIPrivateKey key, Class<T> keySpecClass) 
			throws InvalidKeySpecException {
		KeySpec keySpec;
		RSAJNIPrivateCrtKey crtKey = key instanceof RSAJNIPrivateCrtKey ? (RSAJNIPrivateCrtKey)key : null;
		
		if(keySpecClass.equals(RSAPrivateCrtKeySpec.class)) {
			if(crtKey == null) {
				throw new InvalidKeySpecException(
						keySpecClass + " not supported with " + key.getClass());
			}
			
			keySpec = new RSAPrivateCrtKeySpec(
					crtKey.getModulus(),
					crtKey.getPublicExponent(),
					crtKey.getPrivateExponent(),
					crtKey.getPrimeP(),
					crtKey.getPrimeQ(),
					crtKey.getPrimeExponentP(),
					crtKey.getPrimeExponentQ(),
					crtKey.getCrtCoefficient());
			
		} else if(keySpecClass.equals(RSAPrivateKeySpec.class)) {
			keySpec = new RSAPrivateKeySpec(
					key.getModulus(),
					key.getPrivateExponent());
			
		} else if(keySpecClass.equals(PKCS8EncodedKeySpec.class)) {
			
			if(key instanceof RSAJNIPrivateCrtKey) {
				keySpec = Pkcs8KeySpecConverter.encode((RSAPrivateCrtKeySpec)engineGetKeySpec(key, RSAPrivateCrtKeySpec.class));
			} else {
				keySpec = Pkcs8KeySpecConverter.encode((RSAPrivateKeySpec)engineGetKeySpec(key, RSAPrivateKeySpec.class));
			}
			
		} else {
			throw new InvalidKeySpecException(
					key.getClass() + " is not supported for " + keySpecClass);
		}
		return (T) keySpec;
	}
	
	private static <T extends KeySpec> T getPublicKeySpec(RSAJNIPublicKey key, Class<T> keySpecClass) 
			throws InvalidKeySpecException {
		KeySpec keySpec;
		
		if(keySpecClass.equals(RSAPublicKeySpec.class)) {
			keySpec = new RSAPublicKeySpec(
					key.getModulus(),
					key.getPublicExponent());
		} else if(keySpecClass.equals(X509EncodedKeySpec.class)) {
			
			byte [] keyBytes = new RsaPublicKeyEncoder(
					key.getModulus(),
					key.getPublicExponent()).encode();
			
			AlgorithmId algId = new AlgorithmId("1.2.840.113549.1.1.1", 
					null);
			SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(
					algId,
					keyBytes);
			keySpec = new X509EncodedKeySpec(spki.encode());
		} else {
			throw new InvalidKeySpecException(
					key.getClass() + " is not supported for " + keySpecClass);
		}
			
		return (T) keySpec;
	}

}
