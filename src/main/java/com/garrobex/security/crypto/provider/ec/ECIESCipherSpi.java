/*
 * Implements an ECIES cipher as a JCE CipherSpi whose work is done by native methods. An
 * engineInit overload first clears any earlier state. It then checks that mode 1 (encrypt) gets a
 * public key and mode 2 (decrypt) a private key. It wraps the SecureRandom, builds native curve
 * parameters from its rng context plus a native key, and stores the ECIES parameter spec.
 * engineDoFinal and engineGetOutputSize read modes, algorithm ids and info arrays from that spec
 * and pass them, with the native handles and the global context, to the native calls. Only
 * one-shot use through doFinal is supported.
 */
package com.garrobex.security.crypto.provider.ec;

import com.garrobex.security.crypto.provider.util.ArrayChecks;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.random.RandomAdapter;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.CipherSpi;

import com.garrobex.security.crypto.provider.jni.NativeStatus;

public class ECIESCipherSpi extends CipherSpi
{
	/**
	 * 0 until engineInit sets it to 1 (encrypt) or 2 (decrypt); reset puts it back to 0.
	 */
	private int opMode;
	/**
	 * Wrapped form of the caller's SecureRandom; its lock is held whenever native code may draw on
	 * its rng context.
	 */
	private ExtendedSecureRandomSpi secureRandom;
	private ECIESInfoParameterSpec paramSpec;
	/**
	 * Native key and curve parameters built together in engineInit; both are destroyed on the next
	 * engineInit and in reset.
	 */
	private ECJNIKey cipherKey;
	private NamedECParameterSpec.ECCParams eccParams;
	/**
	 * Cleared on every init and reset; engineDoFinal returns whatever it holds after the native
	 * call.
	 */
	private byte outputBytes[];
	
	/**
	 * Each info array is passed with a separate length, so a null array goes down with length 0.
	 */
	private native int eciesDecrypt(long eccParams, long key, int eciesMode, int ecdhMode, int macAlgId, int hmacInfoLen, byte hmacInfo[], int kdfAlgId, int kdfInfoLen, byte kdfInfo[], int length, int offset, byte input[], long context);

	private native int eciesEncrypt(long eccParams, long key, int eciesMode, int ecdhMode, int macAlgId, int hmacInfoLen, byte hmacInfo[], int kdfAlgId, int kdfInfoLen, byte kdfInfo[], int length, int offset, byte input[], long context);

	/**
	 * The caller reads the computed size back from the holder object's intValue field after this
	 * returns.
	 */
	private native int eciesGetCipherSize(long eccParams, long key, int eciesMode, int ecdhMode, int macAlgId, int hmacInfoLen, byte hmacInfo[], int kdfAlgId, int kdfInfoLen, byte kdfInfo[], int inputLength, Object sizeHolder, long context);
	
	public ECIESCipherSpi()
	{
		eccParams = null;
		cipherKey = null;
		paramSpec = null;
		opMode = 0;
		outputBytes = null;
		secureRandom = null;
	}
	
	protected synchronized byte[] engineDoFinal(byte[] input, int offset, int length)
	{
			
		// Both fields are set only by a completed engineInit, so this catches use before init and
		// after a failed init.
		if(cipherKey == null || paramSpec == null)
			throw new IllegalStateException("not initialized");
		
		// Offset and length are checked in Java before they reach native code.
		ArrayChecks.checkBounds(input, offset, length);
		
		int eciesMode = paramSpec.getEciesMode();
		int ecdhMode = paramSpec.getEcdhMode();
		int macAlgId = paramSpec.getMacAlgId();
		int kdfAlgId = paramSpec.getKdfAlgId();
		// A missing info array becomes length 0; the getters return copies, so the spec itself is
		// never changed here.
		int kdfInfoLen = 0;
		int hmacInfoLen = 0;
		byte kdfInfo[] = paramSpec.getKdfInfo();
		if(kdfInfo != null)
			kdfInfoLen = kdfInfo.length; 
		byte hmacInfo[] = paramSpec.getHmacInfo();
		if(hmacInfo != null)
			hmacInfoLen = hmacInfo.length;
			
		if(opMode == 1)
		{
			// The curve params carry the rng context, so encryption holds that rng's lock.
			secureRandom.acquireLock();
			try
			{
				NativeStatus.check(eciesEncrypt(eccParams.getEccParams(), cipherKey.ecjKey, eciesMode, ecdhMode, macAlgId, hmacInfoLen, hmacInfo, kdfAlgId, kdfInfoLen, kdfInfo, length, offset, input, GlobalContext.getContext()));
			}
			finally
			{
				secureRandom.releaseLock();
			}
		} else
		if(opMode == 2)
		{
			// Unlike encryption, decryption does not take the rng lock.
			NativeStatus.check(eciesDecrypt(eccParams.getEccParams(), cipherKey.ecjKey, eciesMode, ecdhMode, macAlgId, hmacInfoLen, hmacInfo, kdfAlgId, kdfInfoLen, kdfInfo, length, offset, input, GlobalContext.getContext()));
		}
		return outputBytes;
	}
	protected synchronized int engineDoFinal(byte[] input, int inputOffset, int inputLength,byte[] output, int outputOffset)
	{
		
		// Delegates to the array-returning form, then requires room from outputOffset: a 10-byte
		// result at offset 5 needs output.length of at least 15.
		byte[] cipherBytes = engineDoFinal(input, inputOffset, inputLength);
	    if(output == null || output.length < cipherBytes.length+outputOffset)
	    {
	      throw new IllegalStateException("unsifficient output buffer length");
	    }
		
	    System.arraycopy(cipherBytes, 0, output, outputOffset, cipherBytes.length);
		
	    return cipherBytes.length;
	}
	/**
	 * Block size 0 marks this as not a block cipher.
	 */
	protected int engineGetBlockSize()
	{
		return 0;
	}
	protected byte[] engineGetIV()
	{
		return null;
	}
	
	protected synchronized int engineGetOutputSize(int inputLength)
	{
		if(cipherKey == null || paramSpec == null)
			throw new IllegalStateException("not initialized");
		// Zero and negative lengths are rejected before any native call.
		if(inputLength <= 0)
			throw new IllegalArgumentException("Invalid input Length!");
		if(inputLength > 0x7fffffff)
			throw new IllegalArgumentException("Invalid input Length, integer overflow!");
		
		int eciesMode = paramSpec.getEciesMode();
		int ecdhMode = paramSpec.getEcdhMode();
		int macAlgId = paramSpec.getMacAlgId();
		int kdfAlgId = paramSpec.getKdfAlgId();
		int kdfInfoLen = 0;
		int hmacInfoLen = 0;
		byte kdfInfo[] = paramSpec.getKdfInfo();
		if(kdfInfo != null)
			kdfInfoLen = kdfInfo.length; 
		byte hmacInfo[] = paramSpec.getHmacInfo();
		if(hmacInfo != null)
			hmacInfoLen = hmacInfo.length;
		
		// For encryption the size comes from native code for the current curve and settings; for
		// decryption the input length itself is returned.
		if(opMode == 1)
		{
			// receives the cipher size from the native call
			class IntegerHolder
			{
	
				public int intValue;
				IntegerHolder()
				{
				}
			}
	
			IntegerHolder holder = new IntegerHolder();
			NativeStatus.check(eciesGetCipherSize(eccParams.getEccParams(), cipherKey.ecjKey, eciesMode, ecdhMode, macAlgId, hmacInfoLen, hmacInfo, kdfAlgId, kdfInfoLen, kdfInfo, inputLength, holder, GlobalContext.getContext()));
			return holder.intValue;
		}
		if(opMode == 2)
			return inputLength;
		else
			throw new IllegalStateException("Not initialized");
	}
	/**
	 * Returns null before init; any failure to build or fill the parameters object becomes an
	 * IllegalStateException.
	 */
	protected synchronized AlgorithmParameters engineGetParameters()
	{
		AlgorithmParameters parameters = null;
		if(paramSpec != null)
			try
			{
				parameters = AlgorithmParameters.getInstance("ECIES", "BlackBerryJCA");
				parameters.init(paramSpec);
			}
			catch(Exception exception)
			{
				throw new IllegalStateException(exception);
			}
		return parameters;
	}
	protected synchronized void engineInit(int opMode, Key key, AlgorithmParameters parameters, SecureRandom random)
	    throws InvalidAlgorithmParameterException, InvalidKeyException
	{
		// A null parameters object means the default spec; otherwise the spec is read back as an
		// ECIESInfoParameterSpec.
		if(parameters == null)
			engineInit(opMode, key, new ECIESInfoParameterSpec(), random);
		else
			try
			{
				engineInit(opMode, key, parameters.getParameterSpec(ECIESInfoParameterSpec.class), random);
			}
			catch(InvalidParameterSpecException exception)
			{
				throw new InvalidAlgorithmParameterException(exception);
			}
	}
	
	protected synchronized void engineInit(int opMode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
        	throws InvalidAlgorithmParameterException, InvalidKeyException
	{
		// The mode is checked before anything is torn down, so a bad mode leaves the earlier state
		// intact.
		if(opMode != 1 && opMode != 2)
			throw new IllegalArgumentException("opMode must be ENCRYPT or DECRYPT");
		// From here on the old native objects are gone; if a later check throws, cipherKey stays
		// null and engineDoFinal reports "not initialized".
		if(eccParams != null)
		{
			eccParams.destroy();
			eccParams = null;
		}
		paramSpec = null;
		if(cipherKey != null)
		{
			cipherKey.destroy();
			cipherKey = null;
		}
		this.opMode = 0;
		outputBytes = null;
		secureRandom = null;
		this.opMode = opMode;
		if(key == null)
			throw new IllegalArgumentException("key must not be null");
		if(opMode == 1 && !(key instanceof ECJNIPublicKey))
			throw new IllegalArgumentException("Public key needed for ENCRYPT");
		if(opMode == 2 && !(key instanceof ECJNIPrivateKey))
			throw new IllegalArgumentException("Private key needed for DECRYPT");
		ECJNISuperKey ecj = ECJNIKey.toSuperKey(key);
		try
		{
			// The lock covers both creating the curve parameters from the rng context and building
			// the native key, and the finally releases it on any failure.
			secureRandom = RandomAdapter.wrap(random);
			secureRandom.acquireLock();
			eccParams = ecj.curve.createParams(secureRandom.rngCtx);
			cipherKey = new ECJNIKey(eccParams, ECJNIKey.toSuperKey(key));
		}
		finally
		{
			secureRandom.releaseLock();
		}
		// A null spec gets the defaults; only ECIESInfoParameterSpec is accepted, and this check
		// runs after the key is already built.
		if(spec == null)
		{
			paramSpec = new ECIESInfoParameterSpec();
		} else
		
		if(spec instanceof ECIESInfoParameterSpec)
		{
			paramSpec = (ECIESInfoParameterSpec)spec;
		} else
		{
			throw new InvalidAlgorithmParameterException("invalid params");
		}
	}
	protected synchronized void engineInit(int opMode, Key key, SecureRandom random)
		throws InvalidKeyException
	{
		try
		{
			// The default spec always passes the spec check, so this exception is not expected and
			// is rethrown unchecked.
			engineInit(opMode, key, new ECIESInfoParameterSpec(), random);
		}
		catch(InvalidAlgorithmParameterException exception)
		{
			throw new IllegalStateException(exception);
		}
	}
	protected synchronized void engineSetMode(String s)
	{
		// Only a null or empty mode string is accepted.
		if(s != null && s.length() > 0)
			throw new IllegalArgumentException("cannot set mode");
		else
			return;
	}
	protected synchronized void engineSetPadding(String s)
	{
		// Only null or "NoPadding", in any letter case, is accepted.
		if(s != null && !s.equalsIgnoreCase("nopadding"))
			throw new IllegalArgumentException("not a block cipher");
		else
			return;
	}
	
	protected synchronized byte[] engineUpdate(byte input[], int inputOffset, int inputLength)
	{
		throw new IllegalStateException("ECIES cannot be used incrementally. Please use doFinal()");
	}
	protected synchronized int engineUpdate(byte[] input, int inputOffset, int inputLength,
		      byte[] output, int outputOffset)
	{
		throw new IllegalStateException("ECIES cannot be used incrementally. Please use doFinal()");
	}

	  private static int copyOutput(byte[] output, int outputOffset,byte[] outputBuffer, int outputBufferOffset)
	  {
	    if ((outputBuffer == null) || (outputBuffer.length < output.length + outputBufferOffset)) {
	      throw new IllegalStateException("unsifficient output buffer length");
	    }
	    System.arraycopy(output, 0, outputBuffer, outputBufferOffset, output.length);
	    return output.length;
	  }
	
	/**
	 * Frees the native curve parameters and key if the object is collected while still
	 * initialized.
	 */
	protected void finalize() throws Throwable
	{
		reset();
		super.finalize();
	}
	
	private void reset()
	{
		if(eccParams != null)
		{
			eccParams.destroy();
			eccParams = null;
		}
		paramSpec = null;
		if(cipherKey != null)
		{
			cipherKey.destroy();
			cipherKey = null;
		}
		opMode = 0;
		outputBytes = null;
		secureRandom = null;
		
	}
	

}
