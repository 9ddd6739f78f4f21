/*
 * Base for password-based ciphers that wrap an underlying javax.crypto.Cipher and forward block
 * size, output size, IV, update and doFinal to it. Subclasses build that cipher in
 * initUnderlyingCipher from the algorithm, mode, padding and provider fields. engineSetMode and
 * engineSetPadding store the new value, rebuild the cipher, and turn lookup failures into the
 * exception type each setter may throw. The key-only engineInit passes null parameters to the
 * spec-based overload that subclasses supply, and byte-array results go through nullToEmpty.
 */
package com.garrobex.security.crypto.provider.cipher.pbe;

import com.garrobex.security.crypto.provider.cipher.GenericCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Base PBECipherSpi
 * 
 */
public abstract class PBECipherSpi extends GenericCipher {

	/** Padding (placed into the underlying Cipher) */
	protected String padding;
	/** Mode (placed into the underlying Cipher) */
	protected String mode;
	/** Underlying Cipher (all calls into this are forwarded). */
	protected Cipher cipher;
	/**
	 * Together with mode and padding, this builds the underlying cipher's transformation, and it
	 * also appears in the setters' error messages.
	 */
	protected String algorithm;
	protected String provider;
	protected byte[] salt;
	protected int count;

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		// The field is set before the rebuild, so a failed lookup still leaves the new padding
		// stored and named in the message.
		this.padding = padding;
		try {
			this.initUnderlyingCipher();
		} catch (NoSuchAlgorithmException nsae) {
			// Algorithm and provider lookup failures both become NoSuchPaddingException, the only
			// checked exception this method may throw. The cause is dropped and the message names
			// provider:algorithm/mode/padding.
			throw new NoSuchPaddingException(
					"Could not instantiate underlying cipher for "
							+ this.provider + ":" + this.algorithm + "/"
							+ this.mode + "/" + this.padding);
		} catch (NoSuchProviderException nspe) {
			throw new NoSuchPaddingException(
					"Could not instantiate underlying cipher for "
							+ this.provider + ":" + this.algorithm + "/"
							+ this.mode + "/" + this.padding);
		}
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		this.mode = mode;
		try {
			this.initUnderlyingCipher();
		} catch (NoSuchPaddingException nsae) {
			// This mirrors engineSetPadding: padding and provider failures become
			// NoSuchAlgorithmException.
			throw new NoSuchAlgorithmException(
					"Could not instantiate underlying cipher for "
							+ this.provider + ":" + this.algorithm + "/"
							+ this.mode + "/" + this.padding);
		} catch (NoSuchProviderException nspe) {
			throw new NoSuchAlgorithmException(
					"Could not instantiate underlying cipher for "
							+ this.provider + ":" + this.algorithm + "/"
							+ this.mode + "/" + this.padding);
		}

	}

	protected abstract void initUnderlyingCipher()
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException;

	@Override
	protected int engineGetBlockSize() {
		// These getters dereference cipher, so they assume a subclass built it before they are
		// called.
		return this.cipher.getBlockSize();
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		return this.cipher.getOutputSize(inputLen);
	}

	@Override
	protected byte[] engineGetIV() {
		return this.cipher.getIV();
	}

	int keySizeOf(Key key) throws InvalidKeyException {
		// Keys with the PBEWithMD5AndDES algorithm report 56 bits whatever their encoding. Other
		// secret keys report their encoded length times 8, so a 16-byte encoding gives 128, and
		// non-secret keys are rejected.
		if (key instanceof SecretKey && key.getAlgorithm().equals("PBEWithMD5AndDES")) {
			return 56;
		}

		if (key instanceof SecretKey) {
			return key.getEncoded().length * 8;
		}
		throw new InvalidKeyException("Invalid key.");
	}

	@Override
	protected final int engineGetKeySize(Key key) throws InvalidKeyException {
		// Delegates to keySizeOf(), which subclasses may override
		return keySizeOf(key);
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		try {
			// The cast picks the spec-based overload. Its InvalidAlgorithmParameterException is
			// reported as InvalidKeyException, the only checked exception this overload may throw.
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException iape) {
			throw new InvalidKeyException(iape.getMessage());
		}
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return nullToEmpty(this.cipher.update(input, inputOffset, inputLen));
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		return this.cipher.update(input, inputOffset, inputLen, output,
				outputOffset);
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws BadPaddingException, IllegalBlockSizeException {
		// A null input means finishing with no extra data, so the no-argument doFinal is used.
		return (input == null) ? nullToEmpty(this.cipher.doFinal()) : nullToEmpty(this.cipher
				.doFinal(input, inputOffset, inputLen));
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws BadPaddingException,
			IllegalBlockSizeException, ShortBufferException {
		// The same null rule applies to the buffer form; the result is the number of bytes the
		// underlying cipher wrote to output.
		return (input == null) ? this.cipher.doFinal(output, outputOffset) : this.cipher
				.doFinal(input, inputOffset, inputLen, output, outputOffset);
	}

}
