/*
 * Holds the settings the ECIES cipher hands to native code: an ECIES mode, an ECDH mode, MAC and
 * KDF algorithm ids, and optional extra info bytes for the KDF and for the HMAC. ECIESCipherSpi
 * reads every field through the getters on each doFinal and output-size call. The info arrays are
 * copied in the six-argument constructor and cloned by their getters, so no caller can change the
 * stored bytes.
 */
package com.garrobex.security.crypto.provider.ec;

import com.garrobex.security.crypto.provider.util.BigIntegerBytes;

import java.security.spec.AlgorithmParameterSpec;

public class ECIESInfoParameterSpec implements AlgorithmParameterSpec {

	/**
	 * Named numeric codes for the mode and algorithm arguments; the constructors take any int and
	 * do not check against these.
	 */
	public static final int ALG_ID_258 = 258;
	public static final int ALG_ID_259 = 259;
	public static final int ALG_ID_260 = 260;	
	public static final int ALG_ID_261 = 261;
	public static final int ALG_ID_262 = 262;
	public static final int ALG_ID_516 = 516;
	public static final int ALG_ID_521 = 521;
	public static final int ALG_ID_522 = 522;
	
	public static final int MODE_ECIES_0 = 0;
	public static final int MODE_ECIES_1 = 1;
	public static final int MODE_ECIES_2 = 2;
	public static final int MODE_ECIES_4 = 4;
	public static final int MODE_ECIES_5 = 5;
	public static final int MODE_ECIES_6 = 6;
	
	public static final int MODE_ECDH_0 = 0;
	public static final int MODE_ECDH_1 = 1;
	public static final int MODE_ECDH_2 = 2;
	public static final int MODE_ECDH_3 = 3;
	
	public static final int MAC_ALG_4 = 4;
	public static final int MAC_ALG_20 = 20;
	public static final int MAC_ALG_21 = 21;
	
	public static final int KDF_ALG_5 = 5;
	public static final int KDF_ALG_22 = 22;
	public static final int KDF_ALG_6 = 6;
	public static final int KDF_ALG_23 = 23;
	public static final int KDF_ALG_7 = 7;
	public static final int KDF_ALG_24 = 24;
	public static final int KDF_ALG_8 = 8;
	
	private int eciesMode;
	private int ecdhMode;
	private int macAlgId;
	private int kdfAlgId;
	private byte kdfInfo[];
	private byte hmacInfo[];
	
	/**
	 * Defaults are ECIES mode 0, ECDH mode 0, MAC id 20 and KDF id 2, with no info bytes.
	 */
	public ECIESInfoParameterSpec()
	{
		eciesMode = 0;
		ecdhMode = 0;
		macAlgId = 20;
		kdfAlgId = 2;
		kdfInfo = null;
		hmacInfo = null;
	}
	
	/**
	 * Leaves both info arrays null, which the cipher passes on as length 0.
	 */
	public ECIESInfoParameterSpec(int eciesMode,int ecdhMode, int macAlgId, int kdfAlgId)
	{
		this.eciesMode = eciesMode;
		this.ecdhMode = ecdhMode;
		this.macAlgId = macAlgId;
		this.kdfAlgId = kdfAlgId;
		this.kdfInfo = null;
		this.hmacInfo = null;
	}
	
	public ECIESInfoParameterSpec(int eciesMode,int ecdhMode, int macAlgId, int kdfAlgId, byte kdfInfo[], byte hmacInfo[])
	{
		// The arrays are copied so later changes by the caller to its own arrays do not reach this
		// spec.
		this(eciesMode, ecdhMode, macAlgId, kdfAlgId);
		if(kdfInfo == null)
			this.kdfInfo = null;
		else
		{
			this.kdfInfo = new byte[kdfInfo.length];
			System.arraycopy(kdfInfo, 0, this.kdfInfo, 0, kdfInfo.length);
		}
		if(hmacInfo == null)
			this.hmacInfo = null;
		else
		{
			this.hmacInfo = new byte[hmacInfo.length];
			System.arraycopy(hmacInfo, 0, this.hmacInfo, 0, hmacInfo.length);
		}
	}
	
	
	protected void finalize()
        	throws Throwable
	{
		kdfInfo = null;
		hmacInfo = null;
		super.finalize();
	}
	
	public byte[] getHmacInfo()
	{
		// Returns a fresh copy each call, or null when no info was given.
		return hmacInfo != null ? (byte[])hmacInfo.clone() : null;
	}
		

    	public byte[] getKdfInfo()
	{
		return kdfInfo != null ? (byte[])kdfInfo.clone() : null;
	}
	public int getEcdhMode()
	{
		return ecdhMode;	
	}
	
	public int getEciesMode()
	{
		return eciesMode;
	}
	
	public int getKdfAlgId()
	{
		return kdfAlgId;
	}
	
	
	public int getMacAlgId()
	{
		return macAlgId;
	}
	
	public String toString()
    {
        // Builds a multi-line text of all settings, with the info arrays formatted by
        // BigIntegerBytes.
        return " [  ECIES mode: " + eciesMode + "\n" + " ECDH mode: " + ecdhMode + "\n MAC alg ID: " + macAlgId + 
            "\n KDF alg ID: " + kdfAlgId + "\n Additional info for KDF: " + BigIntegerBytes.toString(kdfInfo) + 
            "\n Additional info for HMAC: " + BigIntegerBytes.toString(hmacInfo) + " ] ";
    }
	
}
