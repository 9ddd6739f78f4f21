/*
 * Adapts a hash function to the JCE Cipher SPI, so that "encrypting" data yields its digest. Input
 * given to either engineUpdate overload is fed into one HashFunction instance and produces no
 * output; engineDoFinal feeds any remaining input, takes the digest, and returns it or copies it
 * out. Init accepts only ENCRYPT_MODE and ignores keys, parameters and random sources, and any
 * attempt to set a mode or padding fails. The nested subclasses bind the adapter to MD5 and the
 * SHA-1/SHA-2 digests, each passing a name that engineGetParameters also uses.
 */
package com.garrobex.security.crypto.provider.cipher;

import com.garrobex.security.crypto.provider.md.HashFunction;

import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Cipher implementation for digest algorithms. This allows us to use message
 * digest algorithm like a block cipher algorithm.
 * 
 */
public abstract class MessageDigestAsCipherSpi extends CipherSpi {
	/**
	 * The one digest instance behind every update and doFinal call; all input accumulates here
	 * until doFinal takes the result.
	 */
	private HashFunction digest;
	protected String algorithm;
	/**
	 * Cached from the digest at construction; it is both the reported output size and the room
	 * doFinal demands in the caller's buffer.
	 */
	protected int digestLength;
	

	

	/**
	 * Generic Constructor instantiating this MessageDigestAsCipherSpi with the
	 * given algorithm name and instance of the correct digest type
	 * 
	 * @param algorithm
	 *            Name of the algorithm; used for getParameters
	 * @param digest
	 *            The digest instance all data is fed into
	 */
	protected MessageDigestAsCipherSpi(String algorithm, HashFunction digest) {
		this.algorithm = algorithm;
		this.digest = digest;
		this.digestLength = digest.engineGetDigestLength();
	}

	@Override
	protected int engineDoFinal(byte[] inbuf, int off, int len, byte[] outbuf,
			int outbufoff) throws ShortBufferException {
		// Room is checked before any input is fed, so a ShortBufferException leaves the digest
		// state as it was. For example, a 32-byte digest into a 40-byte buffer at offset 10 leaves
		// only 30 bytes and fails.
		if (outbuf.length - outbufoff < this.digestLength) {
			throw new ShortBufferException("Output buffer too small");
		}

		this.digest.engineUpdate(inbuf, off, len);
		byte[] out = this.digest.engineDigest();
		System.arraycopy(out, 0, outbuf, outbufoff, out.length);

		// The count written is always the full digest length.
		return out.length;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset,
			int inputLength) {
		// A null input means finishing with no extra data, so only what earlier updates fed is
		// digested.
		if (input != null) {
			this.digest.engineUpdate(input, inputOffset, inputLength);
		}
		return GenericCipher.nullToEmpty(this.digest.engineDigest());
	}

	@Override
	protected int engineGetBlockSize() {
		// A block size of zero reports that this cipher has no block structure.
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected int engineGetOutputSize(int i) {
		// The argument is ignored: whatever the pending input length, the output is exactly one
		// digest.
		return this.digestLength;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		try {
			// Parameters are looked up under the digest's algorithm name; any failure, including
			// an unknown name, surfaces as an IllegalStateException that keeps only the message.
			return AlgorithmParameters.getInstance(this.algorithm);
		} catch (Throwable aed) {
			throw new IllegalStateException(aed.getMessage());
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) {
		// Key, parameters and random are ignored; only the mode is validated, as in the other two
		// init overloads.
		checkEncryptMode(opmode);
	}

	private static void checkEncryptMode(int opmode) {
		// Decrypt, wrap and unwrap have no meaning for a one-way digest, so every mode but
		// ENCRYPT_MODE is rejected with an unchecked InvalidParameterException.
		if (opmode != Cipher.ENCRYPT_MODE) {
			throw new InvalidParameterException(
					"mode must always be Cipher.ENCRYPT_MODE");
		}
	}

	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random) {
		checkEncryptMode(opmode);
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) {
		checkEncryptMode(opmode);

	}

	@Override
	protected void engineSetMode(String parameter)
			throws NoSuchAlgorithmException {
		// Every mode name is rejected, since a digest has no modes.
		throw new NoSuchAlgorithmException("Unexpected mode: " + parameter);
	}

	@Override
	protected void engineSetPadding(String parameter)
			throws NoSuchPaddingException {
		throw new NoSuchPaddingException("Unexpected padding: " + parameter);

	}

	@Override
	public byte[] engineWrap(Key key) {
		return null;
	}

	@Override
	public Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) {
		return null;
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLength,
			byte[] output, int outputOffset) {
		this.digest.engineUpdate(input, inputOffset, inputLength);
		// Digest output only appears at doFinal, so update writes nothing and reports zero bytes.
		return 0;
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength) {
		this.digest.engineUpdate(input, inputOffset, inputLength);
		// Update has no output; the null result goes through GenericCipher.nullToEmpty, as the
		// doFinal result does.
		return GenericCipher.nullToEmpty(null);
	}

	/**
	 * Underlying MD5-as-MessageDigestAsCipher
	 * 
	 */
	public static class MD5 extends MessageDigestAsCipherSpi {
		/** Creates an MD5 instance. */
		public MD5() {
			super("MD5", new HashFunction.MD5());
		}
	}

	/**
	 * Underlying SHA1-as-MessageDigestAsCipher
	 * 
	 */
	public static class SHA1 extends MessageDigestAsCipherSpi {
		/** Creates an SHA1 instance. */
		public SHA1() {
			// The hyphenated standard name is what engineGetParameters uses for its lookup.
			super("SHA-1", new HashFunction.SHA1());
		}
	}

	/**
	 * Underlying SHA224-as-MessageDigestAsCipher
	 * 
	 */
	public static class SHA224 extends MessageDigestAsCipherSpi {
		/** Creates an SHA224 instance. */
		public SHA224() {
			super("SHA-224", new HashFunction.SHA224());
		}
	}

	/**
	 * Underlying SHA256-as-MessageDigestAsCipher
	 * 
	 */
	public static class SHA256 extends MessageDigestAsCipherSpi {
		/** Creates an SHA256 instance. */
		public SHA256() {
			super("SHA-256", new HashFunction.SHA256());
		}
	}

	/**
	 * Underlying SHA384-as-MessageDigestAsCipher
	 * 
	 */
	public static class SHA384 extends MessageDigestAsCipherSpi {
		/** Creates an SHA384 instance. */
		public SHA384() {
			super("SHA-384", new HashFunction.SHA384());
		}
	}

	/**
	 * Underlying SHA512-as-MessageDigestAsCipher
	 * 
	 */
	public static class SHA512 extends MessageDigestAsCipherSpi {
		/** Creates an SHA512 instance. */
		public SHA512() {
			super("SHA-512", new HashFunction.SHA512());
		}
	}
}
