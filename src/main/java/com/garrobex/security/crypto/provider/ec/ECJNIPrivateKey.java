/*
 * EC private key held as raw scalar bytes on a named curve, exposed through the standard
 * ECPrivateKey interface. Equality, hashing and serialization come from ECJNISuperKey. The PKCS#8
 * encoding and the BigInteger scalar are computed on first request and cached.
 */
package com.garrobex.security.crypto.provider.ec;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

final class ECJNIPrivateKey extends ECJNISuperKey
    implements Cloneable, ECPrivateKey
{
	private transient BigInteger cachedS;
	
	
	public ECJNIPrivateKey()
	{
	}
	
	ECJNIPrivateKey(NamedECParameterSpec spec, byte keyBytes[])
	{
		super(spec, keyBytes);
	}
	
	/**
	 * The two-argument constructor copies keyBytes, so the clone does not share the byte array.
	 */
	public Object clone()
    {
        return new ECJNIPrivateKey(curve, keyBytes);
    }

    public boolean equals(Object obj)
    {
        // The class check keeps a public key with the same curve and bytes from comparing equal.
        if(!(obj instanceof ECJNIPrivateKey))
            return false;
        else
            return super.equals(obj);
    }

    public String getAlgorithm()
    {
        return "EC";
    }
    public byte[] getEncoded()
    {
        // The PKCS#8 bytes come from the key factory once and are kept in the inherited transient
        // field; each call returns a copy.
        if(encoded == null)
        {
            ECKeyFactorySpi keyFactory = new ECKeyFactorySpi();
            try
            {
            	encoded = keyFactory.engineGetKeySpec(this, PKCS8EncodedKeySpec.class).getEncoded();
            }
            	catch(InvalidKeySpecException exception)
            	{
            		throw new IllegalStateException(exception);
            	}
        }
        	return (byte[])encoded.clone();
    }
    public String getFormat()
    {
        return "PKCS#8";
    }
    public ECParameterSpec getParams()
    {
        return curve;
    }
    public BigInteger getS()
    {
        if(cachedS == null)
        {
            // The bytes are read as an unsigned big-endian magnitude, so {0x80} gives 128 rather
            // than -128.
            cachedS = new BigInteger(1, keyBytes);
        }
        return cachedS;
    }
   
}
