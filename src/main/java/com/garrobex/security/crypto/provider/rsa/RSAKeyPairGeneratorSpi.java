/*
 * Generates RSA key pairs in native code and wraps the resulting handles in Java key objects.
 * initialize sets the key size and the random source. generateKeyPair falls back to the default
 * random source when initialize was never called, and locks it for the native call. It frees the
 * per-call native parameters and key handles before returning.
 */
package com.garrobex.security.crypto.provider.rsa;

import com.garrobex.security.crypto.provider.jni.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.random.RandomAdapter;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class RSAKeyPairGeneratorSpi extends KeyPairGeneratorSpi {
	
	private static final int DEFAULT_KEY_SIZE = 2048;
	private ExtendedSecureRandomSpi rng;
	private int keySize = DEFAULT_KEY_SIZE;
	/**
	 * Native handles for the generated pair; they are read after rsaKeyGen returns and passed to
	 * rsaKeyDestroy on every path.
	 */
	private long privateKey;
	private long publicKey;
	
	@Override
	public synchronized KeyPair generateKeyPair() {
		
		if(rng == null) {
			rng = RandomAdapter.adapt((SecureRandom) null);
		}
		
		final long randomContext = rng.rngCtx; 
				
		if(randomContext == 0L) {
			throw new NullPointerException("rng null: "+(randomContext==0L));
		}
		
		// The random source stays locked from parameter creation through cleanup, because the
		// native parameters carry its context.
		rng.acquireLock();
		try {
			final RSAParams params = new RSAParams(keySize, randomContext);
			try {
				// Reset so that a failed generation leaves zero here, rather than the previous
				// call's handles, which the finally block would otherwise pass to rsaKeyDestroy
				// again.
				privateKey = 0L;
				publicKey = 0L;
				
				NativeStatus.check(rsaKeyGen(params.getRsaParams(), GlobalContext.getContext()));
				
				return new KeyPair(
						new RSAJNIPublicKey(publicKey, params), 
						new RSAJNIPrivateCrtKey(privateKey, publicKey, params));
			} finally {
				RSAJNIPrivateCrtKey.rsaKeyDestroy(params.getRsaParams(), privateKey, publicKey, GlobalContext.getContext());
				params.destroy();
			}
		} finally {
			rng.releaseLock();
		}
	}

	private native int rsaKeyGen(long rsaParams, long javaContext);

	@Override
	public synchronized void initialize(AlgorithmParameterSpec params, 
			SecureRandom random) throws InvalidAlgorithmParameterException {
		if(params != null) {
			throw new InvalidAlgorithmParameterException("Not supported: " + params.getClass());
		}
		
		// Any accepted call resets the size to 2048, even after an earlier initialize(int) chose
		// another size.
		initialize(DEFAULT_KEY_SIZE, random);
		
	}
	
	@Override
	public synchronized void initialize(int keysize, SecureRandom random) {
		// Only a lower bound is enforced: 512 and 3072 pass, while 256 throws.
		if(keysize < 512) {
			throw new IllegalArgumentException("keysize<512");
		}
		this.keySize = keysize;
		this.rng = RandomAdapter.adapt(random);
	}

}
