/*
 * Signs and verifies with RSA-PSS in native code. The input is either a digest computed by the
 * superclass's hash function or, for the NONE variant, a precomputed digest gathered in the
 * superclass buffer. The hash id picks the default salt length. engineSetParameter may replace
 * that salt length, and it checks the spec's hash name against the configured one. Sign and verify
 * both take the digest from getDigest, copy the key into temporary native parameters, call the
 * native routine, and free those temporaries in finally blocks. The nested public classes fix the
 * hash for each algorithm name.
 */
package com.garrobex.security.crypto.provider.rsa;

import com.garrobex.security.crypto.provider.jni.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.md.HashFunction;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.random.RandomAdapter;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;

public abstract class RSAPSSSignatureSpi extends RSASignatureSpi {

	/** salt length **/
	private int saltLength;
	/**
	 * Hash name without hyphens, as in SHA256; in the NONE variant it stays null until a digest
	 * length sets it.
	 */
	private String hashName;

	protected RSAPSSSignatureSpi() {
		//hashName == null => hash name not set
	}

	protected RSAPSSSignatureSpi(Class<? extends HashFunction> hashClass, String name, int digestType) {
		super(hashClass, digestType);

		//The default salt length is the hash length
		setSaltLengthForHashId(digestType);
		
		hashName = name;
	}
	
	
	/**
	 * Maps a hash id to a salt length equal to that hash's output size, matching the lengths
	 * getDigest accepts; for example, id 6 gives 32 bytes, the SHA-256 size.
	 */
	private void setSaltLengthForHashId(int digestType) {
		switch(digestType) {
		case 4:
			saltLength = 20;
			break;
		case 5:
			saltLength = 28;
			break;
		case 6:
			saltLength = 32;
			break;
		case 7:
			saltLength = 48;
			break;
		case 8:
			saltLength = 64;
			break;
		default:
			throw new IllegalArgumentException("hash ID is undefined");
		}
	}
	
	@Override
	protected synchronized void engineSetParameter(
			AlgorithmParameterSpec param)
			throws InvalidAlgorithmParameterException {
		if(!(param instanceof PSSParameterSpec)) {
			throw new InvalidAlgorithmParameterException("unsufficient paramster spec");
		}

		final PSSParameterSpec spec = (PSSParameterSpec)param;

		//Extracts salt length from PSS parameter spec
		saltLength = spec.getSaltLength();

		//We check hash type
		String paramHashName = spec.getDigestAlgorithm();

		// Only the first hyphen is removed, so SHA-256 becomes SHA256 and can be compared with
		// hashName.
		int index = paramHashName.indexOf('-');

		if(index != -1) {
			paramHashName = paramHashName.substring(0, index) + paramHashName.substring(index+1);
		}

		// While hashName is still null, as in the NONE variant before any signature, any digest
		// name is accepted.
		if(hashName != null && !paramHashName.equals(hashName)) {
			throw new InvalidAlgorithmParameterException("explicitely provided hash algorithm ("+paramHashName+") does not match the configured one ("+hashName+")");
		}

		// Only the MGF name is compared here; the spec's MGF parameters are not read.
		if(!spec.getMGFAlgorithm().equals("MGF1")) {
			throw new InvalidAlgorithmParameterException("only MGF1 is supported");
		}
	}

	private native int rsaPSSNoHashSign(long rsaParams, long rsaKey,
			int digestType, byte[] digest, int saltLength, Object sigHolder,
			long context);

	@Override
	protected synchronized byte[] engineSign() throws SignatureException {
		try {
			checkInit();
			
			if(privateKey == null) {
				throw new SignatureException("Not initialised for sign");
			}

			// The digest is taken before the key material is prepared, so in the NONE variant
			// digestType and saltLength already reflect the buffered digest length.
			byte[] digest = getDigest();
			// Signing uses the default random source obtained by adapting null; its context goes
			// into the parameters, and its lock is held until the finally block releases it.
			final ExtendedSecureRandomSpi rnd = RandomAdapter.adapt((SecureRandom)null);
			rnd.acquireLock();
			final RSAParams params = privateKey.getParams(rnd.rngCtx);
			
			// The native call works on a copy bound to these parameters; both the copy and the
			// parameters are destroyed in the finally block.
			final RSAJNIPrivateKey key = RSAJNIKey.copy(privateKey, params);
			try {
				// The native routine returns only a status code, so the signature comes back
				// through this holder's field.
				class SignatureHolder {
					byte [] signature;
				}

				final SignatureHolder sigHolder = new SignatureHolder();

				NativeStatus.check(rsaPSSNoHashSign(params.getRsaParams(), 
						key.privateKey,
						digestType, 
						digest,
						saltLength,
						sigHolder, 
						GlobalContext.getContext()));
				return sigHolder.signature;
			} finally {
				key.destroy();
				params.destroy();
				rnd.releaseLock();
			}
		}  catch (RuntimeException e) {
			throw new SignatureException(e); 
		}
	}

	private byte[] getDigest() throws SignatureException {
		final byte [] digest;
		// In buffered mode the bytes are treated as a finished digest, and their length decides
		// the hash. For example, 32 bytes gives type 6, name SHA256 and a salt length of 32,
		// replacing any salt length set by engineSetParameter, while 16 bytes is rejected as
		// unsupported.
		if(usesBuffer) {
			digest = buffer.toByteArray();
			final int digestLength = digest.length; 

			//The hash type is derived from the digest length
			if(digestLength > 64) {
				throw new SignatureException("Message digest is too long");
			} else if(digestLength == 20) { 
				digestType = 4;
				hashName = "SHA1";
			} else if(digestLength == 28) { 
				digestType = 5;
				hashName = "SHA224";
			} else if(digestLength == 32) { 
				digestType = 6;
				hashName = "SHA256";
			} else if(digestLength == 48) { 
				digestType = 7;
				hashName = "SHA384";
			} else if(digestLength == 64)  {
				digestType = 8;
				hashName = "SHA512";
			} else {
				throw new SignatureException("Message digest length is not supported");
			}
			
			setSaltLengthForHashId(digestType);

			// Clearing the buffer lets the next sign or verify start from empty input.
			buffer.reset();
		} else {
			digest = hashFunction.engineDigest();
		}
		
		return digest;
	}

	private static String removeHyphen(String digestAlgorithm) {
		int index;
		index = digestAlgorithm.indexOf('-');

		if(index != -1) {
			digestAlgorithm = digestAlgorithm.substring(0, index) + 
					digestAlgorithm.substring(index + 1);
		}
		return digestAlgorithm;
	}

	private native int rsaPSSNoHashVerify(long rsaParams, long rsaKey, 
			int digestType, byte[] digest, int saltLength,
			byte [] signature, Object verifiedHolder, long context);

	@Override
	protected synchronized boolean engineVerify(byte[] sigBytes)
			throws SignatureException {
		try {
			checkInit();
			
			if(publicKey == null) {
				throw new SignatureException("Not initialised for verify");
			}

			if(sigBytes == null) {
				throw new SignatureException("sigBytes==null");
			}

			byte[] digest = getDigest();
			// Verification needs no random source, so the parameters come from the public key
			// alone. The nested try blocks free the key copy and then the parameters, even if the
			// copy or the native call fails.
			final RSAParams params = publicKey.getParams();
			try {
				final RSAJNIPublicKey key = RSAJNIKey.copy(publicKey, params);
				try {
					// Carries the native verdict out, because the native return value is only a
					// status code checked by NativeStatus.
					class VerifiedHolder {
						boolean verified;
					}
					final VerifiedHolder verifiedHolder = new VerifiedHolder();
					NativeStatus.check(rsaPSSNoHashVerify(
							params.getRsaParams(), 
							key.publicKey,
							digestType, 
							digest,
							saltLength,
							sigBytes,
							verifiedHolder, 
							GlobalContext.getContext()));

					return verifiedHolder.verified;
				} finally {
					key.destroy();
				}
			} finally {
				params.destroy();
			}

		}  catch (RuntimeException e) {
			throw new SignatureException(e); 
		}
	}
	
	/**
	 * <p>A NONEwithRSAPSS Signature that signs and verifies a precomputed digest using RSAPSS-encoding with the MGF1 mask generation function; the hash type is derived from the digest length.</p>
	 */
	public static class NONEwithRSAPSS extends RSAPSSSignatureSpi {

		/**
		 * The no-argument superclass constructor leaves the hash name and salt length to be set
		 * later from the buffered digest's length.
		 */
		public NONEwithRSAPSS() {
			super();
		}
	}

	/**
	 * <p>A SHA512withRSAPSS Signature that can sign and verify messages using RSAPSS-encoding of SHA-512 hashes.</p>
	 */
	public static class SHA512withRSAPSS extends RSAPSSSignatureSpi {

		public SHA512withRSAPSS() {
			super(HashFunction.SHA512.class, "SHA512", 8);
		}
	}	

	/**
	 * <p>A SHA384withRSAPSS Signature that can sign and verify messages using RSAPSS-encoding of SHA-384 hashes.</p>
	 */
	public static class SHA384withRSAPSS extends RSAPSSSignatureSpi {

		public SHA384withRSAPSS() {
			super(HashFunction.SHA384.class, "SHA384", 7);
		}
	}

	/**
	 * <p>A SHA256withRSAPSS Signature that can sign and verify messages using RSAPSS-encoding of SHA-256 hashes.</p>
	 */
	public static class SHA256withRSAPSS extends RSAPSSSignatureSpi {

		public SHA256withRSAPSS() {
			super(HashFunction.SHA256.class, "SHA256", 6);
		}
	}

	/**
	 * <p>A SHA1withRSAPSS Signature that can sign and verify messages using RSAPSS-encoding of SHA-1 hashes.</p>
	 */
	public static class SHA1withRSAPSS extends RSAPSSSignatureSpi {
		public SHA1withRSAPSS() {
			super(HashFunction.SHA1.class, "SHA1", 4);
		}
	}
	
	/**
	 * <p>A SHA224withRSAPSS Signature that can sign and verify messages using RSAPSS-encoding of SHA-224 hashes.</p>
	 */
	public static class SHA224withRSAPSS extends RSAPSSSignatureSpi {
		public SHA224withRSAPSS() {
			super(HashFunction.SHA224.class, "SHA224", 5);
		}
	}
}
