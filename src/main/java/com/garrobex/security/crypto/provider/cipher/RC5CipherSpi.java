/*
 * Runs RC5 encryption through native calls, on top of BlockCipherSpi, which supplies the key
 * bytes, IV, direction and padding. A native context is created lazily when the first block is
 * processed, is reused for later blocks, and is released by resetCipher, which init also calls
 * before creating a new one. applyMode maps mode names to the native mode code and records whether
 * an IV is needed. Each native call receives the global context handle, and NativeStatus.check
 * validates the status it returns.
 */
package com.garrobex.security.crypto.provider.cipher;

import com.garrobex.security.crypto.provider.jni.NativeStatus;
import com.garrobex.security.crypto.provider.util.ArrayChecks;
import com.garrobex.security.crypto.provider.context.GlobalContext;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * Implementation of the RC5 cipher.
 */
public class RC5CipherSpi extends BlockCipherSpi {
	private static final int[] validKeySizes = { 16 };
	private final native int rc5CreateAndBegin(int mode, byte[] key, byte[] iv,
			long globalContext);

	private final native int rc5Transform(boolean encryptMode, byte[] input,
			int inputOffset, int inputLength, byte[] output, int outputOffset,
			long rc5Context, long globalContext);

	private final native int rc5Destroy(long dynamicParams, long staticParams,
			long staticParamsHeader, long rc5Context, long globalContext);

	// Native mode code: 1 = ECB, 2 = CBC, 3 = CFB, 4 = OFB
	private int mode = 1;

	/**
	 * Native handles, where zero means none; a nonzero rc5Context is what init and processBlock
	 * test for a live session.
	 */
	private long rc5Context, rc5Params, rc5Key, yieldCtx;

	public RC5CipherSpi() {
		super(8, validKeySizes);
		// Defaults match the ECB mode code: padding mode 1 and no IV, until applyMode changes
		// them.
		this.paddingMode = 1;
		this.ivNeeded = false;
	}

	protected void init() {
		// Any earlier session is released before a new one is created, so re-initialising does not
		// leave a native context behind.
		if (this.rc5Context != 0) {
			this.resetCipher();
		}
		NativeStatus.check(this.rc5CreateAndBegin(this.mode,
				this.keyBytes, this.iv, GlobalContext.getContext()));
	}

	@Override
	int processBlock(byte[] input, int offset, int len, byte[] output, int outOff) {
		// Lazy creation: the first block after construction or a reset triggers init with the
		// current mode, key and IV.
		if (this.rc5Context == 0) {
			this.init();
		}

		// Bounds are checked in Java before the native call, so a bad offset or length fails here
		// rather than inside native code.
		ArrayChecks.checkRange(input, offset, len);
		ArrayChecks.checkOffset(output, outOff);
		NativeStatus.check(this.rc5Transform(this.encryptMode, input,
				offset, len,
				output, outOff, this.rc5Context, GlobalContext.getContext()));

		// The output length is taken to equal the input length.
		return len;
	}

	@Override
	protected void resetCipher() {
		// Handles are copied and the fields zeroed before destruction, so even if rc5Destroy
		// reports an error and check throws, this object no longer holds the old handles and the
		// next block creates a fresh context.
		long tmpYc = this.yieldCtx;
		long tmpRc = this.rc5Context;
		long tmpKe = this.rc5Key;
		long tmpPa = this.rc5Params;
		this.rc5Params = 0;
		this.rc5Key = 0;
		this.rc5Context = 0;
		this.yieldCtx = 0;

		if (tmpRc != 0) {
			NativeStatus.check(this.rc5Destroy(tmpYc, tmpPa, tmpKe, tmpRc,
					GlobalContext.getContext()));
		}
	}

	@Override
	protected synchronized int engineGetKeySize(Key key) throws InvalidKeyException {
		if (!(key instanceof SecretKey)) {
			throw new InvalidKeyException("key ! instanceof SecretKey");
		}

		byte[] encoded = key.getEncoded();

		if (encoded == null) {
			throw new InvalidKeyException("getEncoded()==null");
		}

		// Any encoded length from 0 to 128 bytes passes, and the result is in bits; for example, a
		// 16-byte key gives 128.
		if (encoded.length > 128) {
			throw new InvalidKeyException("Invalid RC5 key length.");
		}

		return encoded.length * 8;
	}

	@Override
	protected void applyMode(String mode) {
		int curMode = 0;
		if (mode.equalsIgnoreCase("ECB")) {
			curMode = 1;
			this.ivNeeded = false;
		} else if (mode.equalsIgnoreCase("CBC")) {
			curMode = 2;
			this.ivNeeded = true;
		} else if (mode.equalsIgnoreCase("CFB")
				|| mode.equalsIgnoreCase("CFB64")) {
			// CFB and CFB64 share native code 3, and OFB and OFB64 share code 4; both need an IV.
			curMode = 3;
			this.ivNeeded = true;
		} else if (mode.equalsIgnoreCase("OFB")
				|| mode.equalsIgnoreCase("OFB64")) {
			curMode = 4;
			this.ivNeeded = true;
		}

		this.mode = curMode;
	}
}
