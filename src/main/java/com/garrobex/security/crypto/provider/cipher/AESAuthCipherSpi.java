/*
 * Provides authenticated AES encryption (GCM or CCMSTAR) as a JCA cipher service by calling native
 * routines that work on long handles. The nested GCM and CCM classes only choose the mode via
 * engineSetMode. engineInit releases any earlier native state, builds AES parameters with a
 * wrapped random generator, loads the key, starts the authenticated operation with nonce, expected
 * message length and MAC length, and feeds associated data. engineUpdate and engineDoFinal send
 * data through processInput; on decrypt, bytes past the declared message length are collected in
 * decryptBuffer as the MAC, which finish passes to the native check. finish clears the initialized
 * flag, so each message needs a fresh init, and destroy and finalize release the native handles.
 */
package com.garrobex.security.crypto.provider.cipher;

import com.garrobex.security.crypto.provider.BlackBerryJCA;
import com.garrobex.security.crypto.provider.jni.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.random.RandomAdapter;
import com.garrobex.security.crypto.provider.spec.AuthALgorithmParameterSpec;
import com.garrobex.security.crypto.provider.spec.CCMSTARParameterSpec;
import com.garrobex.security.crypto.provider.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * All state and logic live here; subclasses differ only in the mode string handed to
 * engineSetMode.
 */
public abstract class AESAuthCipherSpi extends GenericCipherSpi {

	public static class GCM extends AESAuthCipherSpi {
		public GCM() throws NoSuchAlgorithmException {
			super("GCM");
		}
	}

	/**
	 * CCMSTAR and CCM both map to mode value 2 in engineSetMode.
	 */
	public static class CCM extends AESAuthCipherSpi {
		public CCM() throws NoSuchAlgorithmException {
			super("CCMSTAR");
		}
	}

	/**
	 * Fixed size passed to aesParamsCreate; the real key length is given later to aesKeySet from
	 * the key bytes.
	 */
	private static final int AES_KEY_BITS = 128;
	/**
	 * aesParamsCreate gets this value for both encryption and decryption.
	 */
	private static final int ENCRYPT_OP = 1;
	/**
	 * Only used in engineGetParameters, where it equals the CCMSTAR mode value 2.
	 */
	private static final int DECRYPT_OP = 2;
	private static final int GCM_MODE = 3;
	/**
	 * Native handles: the Java code here only reads them and resets them to 0 in destroy, which
	 * treats a nonzero aesParams as live native state.
	 */
	private long aesParams;
	private long aesKey;
	private long authEncKey;
	private long authEncCtx;
	private long authHandle;
	private int mode;
	/**
	 * Ciphertext bytes decrypted so far, compared with the spec's input length to find where the
	 * MAC starts.
	 */
	private int bytesProcessed;
	private AuthALgorithmParameterSpec authParams;
	private byte[] mac;
	private byte[] iv;
	private SecureRandom secureRandom;
	private ExtendedSecureRandomSpi rng;
	/**
	 * Holds the decrypt-side bytes beyond the declared message length; finish expects exactly the
	 * MAC length here.
	 */
	private ByteArrayOutputStream decryptBuffer;

	/**
	 * Leaves mode at 0, which engineInit rejects as a wrong block cipher mode unless engineSetMode
	 * runs first.
	 */
	protected AESAuthCipherSpi() {
	}

	protected AESAuthCipherSpi(String mode) throws NoSuchAlgorithmException {
		engineSetMode(mode);
	}

	/**
	 * The padding argument is ignored, as in engineSetPadding.
	 */
	protected AESAuthCipherSpi(String mode, String padding)
			throws NoSuchAlgorithmException {
		engineSetMode(mode);
	}

	/**
	 * Builds native CCMSTAR state from a key and spec with the same steps as the CCMSTAR branch of
	 * engineInit: AES params, key bits, key mode 2, begin with nonce and lengths, then optional
	 * associated data.
	 */
	private void initCcm(final Key key, final CCMSTARParameterSpec algSpec)
				 throws InvalidAlgorithmParameterException {
		byte[] keyBytes = key.getEncoded();

		if (rng == null) {
			rng = RandomAdapter.wrap(secureRandom);
		}

		// create aes params using the random generator
		try {
			rng.acquireLock();
			NativeStatus.checkStatus(aesParamsCreate(ENCRYPT_OP, AES_KEY_BITS,
					rng.rngCtx, GlobalContext.getContext()));
		} finally {
			rng.releaseLock();
		}

		// set key bits
		NativeStatus.checkStatus(aesKeySet(aesParams, keyBytes.length << 3,
				keyBytes, GlobalContext.getContext()));

		byte[] aad = null;
		byte[] nonce = null;
		nonce = algSpec.getNonce();
		if (nonce == null) {
			throw new InvalidAlgorithmParameterException("nonce is null");
		}
		iv = nonce;
		aad = algSpec.getAssociatedData();
		int aadLen = (aad != null) ? aad.length : 0;

		NativeStatus.checkStatus(authEncKeySet(aesParams, aesKey, 2, GlobalContext.getContext()));
		final int messageLength = algSpec.getInputLength();
		final int macLen = algSpec.getMacLength();
		authEncBegin(aesParams, authEncKey, nonce.length, nonce, aadLen, messageLength, macLen, GlobalContext.getContext());

		if (aad != null) {
			NativeStatus.checkStatus(authEncAuthenticate(authEncCtx, aadLen, aad, GlobalContext.getContext()));
		}
	}

	@Override
	protected byte[] engineDoFinal(final byte[] input, final int inputOffset,
								   final int inputLen) {
		checkInitialized();
		byte[] rv = null;
		if (input == null) {
			rv = finish(null);
		} else {
			// A partial slice is copied into its own array because processInput always works on
			// the whole array it receives.
			if (inputOffset != 0 || input.length != inputLen) {
				final byte[] nb = new byte[inputLen];
				System.arraycopy(input, inputOffset, nb, 0, inputLen);
				rv = finish(nb);
			} else {
				rv = finish(input);
			}
		}
		return rv;
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
								byte[] output, int outputOffset) throws ShortBufferException {
		checkInitialized();
		int rv = 0;
		// The output room is checked against the result length before the data is processed.
		final int len = (input == null) ? 0 : inputLen;
		// Room is checked before any data is processed, so a short buffer leaves the stream
		// untouched; e.g. encrypting 20 bytes with a 16-byte MAC needs 36 bytes of output.
		final int needed = outputLength(len) + ((opMode == Cipher.ENCRYPT_MODE) ? authParams.getMacLength() : 0);
		if (output == null || output.length - outputOffset < needed) {
			throw new ShortBufferException("unsufficient output length");
		}
		// The array overload does the work, and its result is then copied into the caller's
		// buffer.
		byte[] b = engineDoFinal(input, inputOffset, inputLen);
		if (b != null) {
			System.arraycopy(b, 0, output, outputOffset, b.length);
			rv = b.length;
		}
		return rv;
	}

	@Override
	protected int engineGetBlockSize() {
		// authenticated encryption works as a stream function, so the block size is always 0
		return 0;
	}

	/**
	 * Returns the nonce stored by the last init; null if the cipher has never been initialized.
	 */
	@Override
	protected byte[] engineGetIV() {
		return iv;
	}

	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if (!(key instanceof SecretKey)) {
			throw new InvalidKeyException("key ! instanceof SecretKey");
		}
		final byte[] encoded = key.getEncoded();
		if (encoded == null) {
			throw new InvalidKeyException("getEncoded()==null");
		}
		// Key size in bits from the encoded length, e.g. 16 bytes give 128.
		return encoded.length * 8;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		checkInitialized();
		// Decrypt returns inputLen unchanged, which is an upper bound because the trailing MAC
		// bytes are held back.
		return (opMode == Cipher.ENCRYPT_MODE) ? inputLen + authParams.getMacLength()
				: inputLen;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		checkInitialized();
		AlgorithmParameters rv = null;

		if (authParams != null) {
			// Mode 2 is the CCMSTAR value set by engineSetMode, so each mode gets its matching
			// parameters type.
			if (mode == GCM_MODE) {
				// AlgorithmParameters has a protected constructor, so an empty anonymous subclass
				// is created to call it.
				rv = new AlgorithmParameters(new GCMParamsSpi(), BlackBerryJCA.getInstance(), "GCM") {
				};
			} else if (mode == DECRYPT_OP) {
				rv = new AlgorithmParameters(new CCMSTARParamsSpi(), BlackBerryJCA.getInstance(), "CCMSTAR") {
				};
			}
			try {
				rv.init(authParams);
			} catch (final InvalidParameterSpecException e) {
				throw new IllegalStateException(e);
			}
		}
		return rv;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
							  SecureRandom random) throws InvalidAlgorithmParameterException,
			InvalidKeyException {
		try {
			AlgorithmParameterSpec algSpec = null;
			if (params != null) {
				// Any other algorithm name leaves algSpec null, which the spec overload then
				// rejects for every mode.
				if (params.getAlgorithm().equalsIgnoreCase("CCMSTAR")) {
					algSpec = params.getParameterSpec(CCMSTARParameterSpec.class);
				} else if (params.getAlgorithm().equalsIgnoreCase("GCM")) {
					algSpec = params.getParameterSpec(GCMParameterSpec.class);
				}
			}
			engineInit(opmode, key, algSpec, random);
		} catch (final InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e);
		}

	}

	@Override
	protected void engineInit(int opmode, Key key,
							  AlgorithmParameterSpec algSpec, SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		// Frees native state from an earlier init first, so re-initializing does not leak handles.
		destroy();

		// Only encrypt and decrypt are supported; wrap and unwrap modes are rejected here.
		if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.ENCRYPT_MODE) {
			throw new InvalidKeyException(
					"Invalid operation mode, must be Cipher.DECRYPT_MODE or Cipher.ENCRYPT_MODE");
		}
		opMode = opmode;
		if (!(key instanceof SecretKey))
			throw new InvalidKeyException("invalid key");
		secureRandom = random;

		byte[] keyBytes;
		switch (mode) {
			case 2: {
				if (algSpec == null
						|| !(algSpec instanceof CCMSTARParameterSpec)) {
					throw new InvalidAlgorithmParameterException(
							"use CCMSTARParameterSpec params for CCMSTAR mode");
				}

				final CCMSTARParameterSpec spec = (CCMSTARParameterSpec) algSpec;

				keyBytes = key.getEncoded();

				// destroy above has set rng to null, so this always wraps the SecureRandom given
				// to this call.
				if (rng == null) {
					rng = RandomAdapter.wrap(secureRandom);
				}

				// create aes params using the random generator
				try {
					// The lock is held while aesParamsCreate reads rng.rngCtx and is released in
					// finally even if the status check throws.
					rng.acquireLock();
					NativeStatus.checkStatus(aesParamsCreate(ENCRYPT_OP, AES_KEY_BITS,
							rng.rngCtx, GlobalContext.getContext()));
				} finally {
					rng.releaseLock();
				}

				// set key bits
				NativeStatus.checkStatus(aesKeySet(aesParams, keyBytes.length << 3,
						keyBytes, GlobalContext.getContext()));

				byte[] aad = null;
				byte[] nonce = null;
				// A null nonce is rejected before any native operation begins.
				nonce = spec.getNonce();
				if (nonce == null) {
					throw new InvalidAlgorithmParameterException("nonce is null");
				}
				iv = nonce;
				aad = ((CCMSTARParameterSpec) spec).getAssociatedData();
				int aadLen = (aad != null) ? aad.length : 0;

				// Key mode 2 selects CCMSTAR, matching the mode value; the GCM branch passes
				// GCM_MODE instead.
				NativeStatus.checkStatus(authEncKeySet(aesParams, aesKey, 2, GlobalContext.getContext()));
				final int messageLength = spec.getInputLength();
				final int macLen = spec.getMacLength();
				// The expected message length given here is the same getInputLength that
				// processInput later uses to split ciphertext from MAC.
				NativeStatus.checkStatus(authEncBegin(aesParams, authEncKey, nonce.length, nonce, aadLen, messageLength, macLen, GlobalContext.getContext()));

				// Associated data is authenticated once at init, before any message bytes.
				if (aad != null) {
					NativeStatus.checkStatus(authEncAuthenticate(authEncCtx, aadLen, aad, GlobalContext.getContext()));
				}
				break;
			}
			case GCM_MODE: {
				if (algSpec == null || !(algSpec instanceof GCMParameterSpec)) {
					throw new InvalidAlgorithmParameterException("use GCMParameterSpec params for GCM mode");
				}
				final GCMParameterSpec gcmParams = (GCMParameterSpec) algSpec;

				iv = gcmParams.getIV();
				keyBytes = key.getEncoded();

				if (rng == null) {
					rng = RandomAdapter.wrap(secureRandom);
				}

				// create aes params using the random generator
				try {
					rng.acquireLock();
					NativeStatus.checkStatus(aesParamsCreate(ENCRYPT_OP, AES_KEY_BITS, rng.rngCtx, GlobalContext.getContext()));
				} finally {
					rng.releaseLock();
				}

				// set key bits
				NativeStatus.checkStatus(aesKeySet(aesParams, keyBytes.length << 3, keyBytes, GlobalContext.getContext()));
				NativeStatus.checkStatus(authEncKeySet(aesParams, aesKey, GCM_MODE, GlobalContext.getContext()));
				byte[] nonce = gcmParams.getIV();
				if (nonce == null) {
					throw new IllegalArgumentException("nonce input is not provided");
				}

				byte[] aad = gcmParams.getAssociatedData();
				int aadLen = (aad != null) ? aad.length : 0;
				int macLen = gcmParams.getMacLengthInteger();

				// The MAC length must be 4 to 16 bytes: 16 passes, while 3 or 17 throw before the
				// native begin call.
				if (macLen < 4 || macLen > 16) {
					throw new IllegalArgumentException("invalid mac len: " + macLen);
				}

				final int messageLength = gcmParams.getInputLength();
				NativeStatus.checkStatus(authEncBegin(aesParams, authEncKey, nonce.length, nonce, aadLen, messageLength, macLen, GlobalContext.getContext()));

				if (aad != null) {
					NativeStatus.checkStatus(authEncAuthenticate(authEncCtx, aadLen, aad, GlobalContext.getContext()));
				}
				break;
			}
			default: {
				throw new InvalidAlgorithmParameterException(
						"wrong block cipher mode");
			}
		}

		// Kept for the MAC and message lengths used later; bytesProcessed and decryptBuffer are
		// reset so a new message starts clean.
		this.authParams = (AuthALgorithmParameterSpec) algSpec;
		bytesProcessed = 0;
		decryptBuffer = new ByteArrayOutputStream();
		setInitialized(true);
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		try {
			// Every mode branch rejects a null spec, so init without parameters always ends in
			// InvalidKeyException.
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (final InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e);
		}
	}

	/**
	 * Finishes the message: on encrypt it processes the last input, ends the native operation and
	 * appends mac if set; on decrypt it decrypts the last input and checks the buffered MAC.
	 */
	protected byte[] finish(final byte[] input) {
		byte[] rv = null;

		if (opMode == Cipher.ENCRYPT_MODE) {
			rv = processInput(input);
			final int macLength = authParams.getMacLength();
			NativeStatus.checkStatus(authEncEncryptEnd(authEncCtx, macLength, GlobalContext.getContext()));

			// With no mac only the ciphertext is returned; with no final input only the mac is
			// returned.
			if (this.mac == null) {
				rv = rv;
			} else if (rv == null) {
				rv = this.mac;
			} else {
				byte[] extendedRv = new byte[rv.length + this.mac.length];
				System.arraycopy(rv, 0, extendedRv, 0, rv.length);
				System.arraycopy(this.mac, 0, extendedRv, rv.length,
						this.mac.length);
				rv = extendedRv;
			}

		} else if (opMode == Cipher.DECRYPT_MODE) {
			final int macLength = authParams.getMacLength();
			rv = processInput(input);
			// E.g. with input length 10 and MAC length 8, 17 total bytes leave 7 in the buffer and
			// fail here, while 18 leave 8 and pass.
			if (decryptBuffer.size() != macLength)
				throw new IllegalStateException("insufficient length of mac or provided plaintext does not match the defined length");

			// The buffered tail becomes the MAC handed to the native decrypt end.
			mac = decryptBuffer.toByteArray();

			NativeStatus.checkStatus(authEncDecryptEnd(authEncCtx, mac.length, this.mac, GlobalContext.getContext()));
		} else {
			throw new IllegalStateException("wrong operation mode");
		}

		// The flag is cleared after any successful finish, so checkInitialized and finalize see
		// the message as done.
		setInitialized(false);
		return rv;
	}

	/**
	 * Encrypts the whole array, or on decrypt decrypts only up to the declared message length and
	 * buffers the rest as MAC; returns null for null input.
	 */
	private byte[] processInput(final byte[] input) {
		byte[] rv = null;
		if (input != null) {
			int len = input.length;
			if (input != null) {
				rv = new byte[len];
				if (opMode == Cipher.ENCRYPT_MODE) {
					NativeStatus.checkStatus(authEncEncrypt(authEncCtx, len, input, rv, GlobalContext.getContext()));
				} else {
					// in decrypt mode we are looking for len of mac; we append
					// the mac to the stream and store the last mac_len bytes
					// using finish
					final int mLen = authParams.getInputLength();
					// E.g. input length 10, 4 already decrypted, 12 bytes arriving: 6 are
					// decrypted and the last 6 go to decryptBuffer.
					if (len > mLen - bytesProcessed) {
						final int inputLength = mLen - bytesProcessed;
						rv = new byte[inputLength];
						decryptBuffer.write(input, inputLength, len
								- inputLength);
						len = inputLength;
					}
					// Zero happens once the full message is decrypted; then all bytes are buffered
					// and an empty array is returned.
					if (len > 0) {
						NativeStatus.checkStatus(authEncDecrypt(authEncCtx, len, input, rv, GlobalContext.getContext()));
						bytesProcessed += len;
					}
				}
			}

		}
		return rv;
	}

	/**
	 * Same split as processInput, but on the first len bytes of input instead of its whole length.
	 */
	private byte[] processInputLength(final byte[] input, final int len) {
		byte[] rv = null;
		if (input == null) {
			rv = null;
		} else {
			rv = new byte[len];
			if (opMode == Cipher.ENCRYPT_MODE) {
				NativeStatus.checkStatus(authEncEncrypt(authEncCtx, len, input, rv, GlobalContext.getContext()));
			} else {
				// in decrypt mode we are looking for len of mac; we append the
				// mac to the stream and store the last mac_len bytes using
				// finish
				final int mLen = authParams.getInputLength();
				int inputLen = len;
				if (len > mLen - bytesProcessed) {
					inputLen = mLen - bytesProcessed;
					rv = new byte[inputLen];
					decryptBuffer.write(input, inputLen, len - inputLen);
				}
				if (inputLen > 0) {
					NativeStatus.checkStatus(authEncDecrypt(authEncCtx, inputLen, input, rv, GlobalContext.getContext()));
					bytesProcessed += inputLen;
				}
			}
		}
		return rv;
	}

	/**
	 * Maps mode names case-insensitively: GCM to 3, CCM or CCMSTAR to 2; anything else, or null,
	 * throws.
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode == null) {
			throw new NoSuchAlgorithmException("mode=null");
		}
		if (mode.equalsIgnoreCase("GCM")) {
			this.mode = GCM_MODE;
		} else if (mode.equalsIgnoreCase("CCM") || mode.equalsIgnoreCase("CCMSTAR")) {
			this.mode = 2;
		} else {
			throw new NoSuchAlgorithmException("wrong mode: " + mode);
		}
	}

	/**
	 * No padding applies, since these modes handle any input length.
	 */
	@Override
	protected void engineSetPadding(String padding) {
	}

	@Override
	protected byte[] engineUpdate(final byte[] input, final int inputOffset,
								  final int inputLen) {
		checkInitialized();
		byte[] rv = null;
		if (input == null) {
			rv = null;
		} else {
			// Slices are copied because processInput works on whole arrays.
			if (input.length != inputLen || inputOffset != 0) {
				final byte[] nb = new byte[inputLen];
				System.arraycopy(input, inputOffset, nb, 0, inputLen);
				rv = processInput(nb);
			} else {
				rv = processInput(input);
			}
		}
		return rv;
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
							   byte[] output, int outputOffset) throws ShortBufferException {
		checkInitialized();
		int rv = 0;
		// Null input needs no room, but output must still be non-null.
		if (output == null || output.length - outputOffset < ((input == null) ? 0 : outputLength(inputLen))) {
			throw new ShortBufferException("unsufficient output length");
		}
		byte[] b = engineUpdate(input, inputOffset, inputLen);
		if (b != null) {
			System.arraycopy(b, 0, output, outputOffset, b.length);
			rv = b.length;
		}
		return rv;
	}

	/**
	 * Builds native GCM state from a key and spec with the same steps as the GCM branch of
	 * engineInit, including the 4 to 16 byte MAC check.
	 */
	private void initGcm(final Key key, final GCMParameterSpec gcmParamSpec) {
		iv = gcmParamSpec.getIV();
		final byte[] keyBytes = key.getEncoded();

		if (rng == null) {
			rng = RandomAdapter.wrap(secureRandom);
		}

		// create aes params using the random generator
		try {
			rng.acquireLock();
			NativeStatus.checkStatus(aesParamsCreate(ENCRYPT_OP, AES_KEY_BITS, rng.rngCtx, GlobalContext.getContext()));
		} finally {
			rng.releaseLock();
		}

		// set key bits
		NativeStatus.checkStatus(aesKeySet(aesParams, keyBytes.length << 3, keyBytes, GlobalContext.getContext()));
		NativeStatus.checkStatus(authEncKeySet(aesParams, aesKey, GCM_MODE, GlobalContext.getContext()));
		byte[] nonce = gcmParamSpec.getIV();
		if (nonce == null) {
			throw new IllegalArgumentException("nonce input is not provided");
		}

		byte[] aad = gcmParamSpec.getAssociatedData();
		int aadLen = (aad != null) ? aad.length : 0;
		int macLen = gcmParamSpec.getMacLengthInteger();

		if (macLen < 4 || macLen > 16) {
			throw new IllegalArgumentException("invalid mac len: " + macLen);
		}

		final int messageLength = gcmParamSpec.getInputLength();
		authEncBegin(aesParams, authEncKey, nonce.length, nonce, aadLen, messageLength, macLen, GlobalContext.getContext());

		if (aad != null) {
			NativeStatus.checkStatus(authEncAuthenticate(authEncCtx, aadLen, aad, GlobalContext.getContext()));
		}
	}

	/**
	 * Joins two arrays; if either one is null the other is returned as is, with no copy.
	 */
	private static byte[] concat(byte[] b1, byte[] b2) {
		byte[] rv = b1;
		if (b2 != null) {
			if (b1 == null) {
				rv = b2;
			} else {
				rv = new byte[b1.length + b2.length];
				System.arraycopy(b1, 0, rv, 0, b1.length);
				System.arraycopy(b2, 0, rv, b1.length, b2.length);
			}
		}
		return rv;
	}

	/**
	 * Decrypt output stops at the declared message length, e.g. 12 bytes with 6 left give 6.
	 */
	private int outputLength(final int inputLen) {
		if (opMode == Cipher.ENCRYPT_MODE) {
			return inputLen;
		}
		return Math.min(inputLen, authParams.getInputLength() - bytesProcessed);
	}

	protected void destroy() {
		if (aesParams != 0) {
			// Handles are copied to locals and the fields zeroed before the native call, so a
			// failing status never leaves stale handles for a later destroy.
			final long authEncKey = this.authEncKey;
			final long aesParams = this.aesParams;
			final long aesKey = this.aesKey;
			final long authHandle = this.authHandle;

			this.authHandle = 0;
			this.aesKey = 0;
			this.aesParams = 0;
			this.authEncKey = 0;

			NativeStatus.checkStatus(aesAuthDestroy(authEncKey, aesParams, aesKey, authHandle, GlobalContext.getContext()));
		}

		// Cleared even when no native state existed, so the next init always wraps a fresh
		// generator.
		rng = null;
	}

	/**
	 * If a message is still open, finishes it with zero bytes of the declared input length before
	 * releasing native state.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (initialized) {
				byte[] input = new byte[authParams.getInputLength()];
				finish(input);
			}
		} finally {
			destroy();
			super.finalize();
		}
	}

	/**
	 * Each native call returns a status code, which callers pass to NativeStatus.checkStatus.
	 */
	private native int aesKeySet(long aesParams, int keybits, byte[] keyb, long ctx);

	private native int aesParamsCreate(int operation, int keybits, long rngCtx, long ctx);

	private native int aesAuthDestroy(long authEncKey, long parameters, long aesKey, long authHandle, long ctx);

	private native int authEncKeySet(long aesParams, long aesKey, int mode, long ctx);

	private native int authEncBegin(long aesParams, long aesKey, int encBlockLen, byte[] iv, int aadLen, int messageLength,
											int macLen, long ctx);

	private native int authEncAuthenticate(long authEnc, int aadLen, byte[] aad, long ctx);

	private native int authEncEncryptEnd(long authEnc, int macLen, long ctx);

	private native int authEncDecryptEnd(long authEnc, int macLen, byte[] mac, long ctx);

	private native int authEncEncrypt(long authEnc, int len, final byte[] src, byte[] dest, long ctx);

	private native int authEncDecrypt(long authEnc, int len, final byte[] src, byte[] dest, long ctx);

}
