/*
 * Owns one native RSA parameter handle, created for a key size and a random context. getRsaParams
 * hands out the handle until destroy releases it. destroy may be called more than once, and
 * finalize calls it as a last resort.
 */
package com.garrobex.security.crypto.provider.rsa;

import com.garrobex.security.crypto.provider.jni.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.random.RandomAdapter;

import java.security.SecureRandom;

class RSAParams {
	private long rsaParams;
	private int keySize;
	private long rngContext;

	public RSAParams(int keysize) {
		this(keysize, RandomAdapter.adapt((SecureRandom) null).rngCtx);
	}

	public RSAParams(int keysize, long rngContext) {
		this.keySize = keysize;
		this.rngContext = rngContext;
		// A zero random context is refused before any native call.
		if(rngContext == 0L) {
			throw new NullPointerException("rng null: "+(rngContext==0L));
		}

		NativeStatus.check(rsaParamsCreate(keysize, 
				rngContext,
				GlobalContext.getContext()));
	}

	protected synchronized void destroy() {
		if(rsaParams != 0L) {
			try {
				NativeStatus.check(rsaParamsDestroy(rsaParams,GlobalContext.getContext()));
			} finally {
				// Zeroed even when the native destroy fails, so a repeated destroy or finalize
				// never frees the same handle twice.
				rsaParams = 0L;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	public long getRsaParams() {
		if(rsaParams == 0L) {
			throw new IllegalStateException("Already destroyed.");
		}
		return rsaParams;
	}

	private native int rsaParamsCreate(int keysize,
			long rng, long context);

	private static native int rsaParamsDestroy(long rsaParams, long context);
}
