/*
 * EC public point on a named curve, exposed as ECPublicKey and Externalizable. One constructor
 * derives the point from a private key through a temporary native key. The other passes the given
 * point bytes through a native key and records whether they were in compressed form. That flag
 * later picks the X.509 key spec class used for getEncoded. The decoded ECPoint and the encoding
 * are cached in transient fields. Serialization appends a version number and the compressed flag
 * after the superclass data.
 */
package com.garrobex.security.crypto.provider.ec;

import com.garrobex.security.crypto.provider.spec.CompressedX509EncodedPublicKeySpec;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class ECJNIPublicKey extends ECJNISuperKey implements
		ECPublicKey, Externalizable {
	
	/**
	 * Caches filled on first use by getW and getEncoded; transient, so they are rebuilt after
	 * deserialization.
	 */
	private transient ECPoint cachedW;
	private transient byte[] encoded;
	/**
	 * True when the point bytes given at construction began with 0x02 or 0x03; written and read by
	 * the Externalizable methods.
	 */
	private boolean compressed;

	public ECJNIPublicKey() {
		super();
	}

	/**
	 * Any failure while deriving the point becomes an InvalidKeySpecException, and the temporary
	 * curve parameters are destroyed in every case.
	 */
	public ECJNIPublicKey(ECJNIPrivateKey privateKey)
	    		throws InvalidKeySpecException
			{
				super(privateKey.curve);
			    NamedECParameterSpec.ECCParams params = privateKey.curve.createParams();
				try
				{
					params.setMode(0, 2);
					ECJNIKey nativeKey = new ECJNIKey(params.getEccParams(), curve, privateKey.keyBytes, true, true);
					// The bytes are copied before the native key is destroyed so the public key
					// keeps them.
					keyBytes = (byte[])nativeKey.keyBytes.clone();
					nativeKey.destroy();
				}
				catch(Exception exception)
				{
					throw new InvalidKeySpecException(exception);
				}
				finally
				{
					params.destroy();
				}
			}
	 ECJNIPublicKey(NamedECParameterSpec spec, byte keyBytes[])
		{
			super(spec);
			compressed = false;
			this.keyBytes = keyBytes;
			NamedECParameterSpec.ECCParams params = spec.createParams();
			try
			{
				// The key bytes are replaced with the native key's form of the point; the native
				// key and parameters are destroyed even if that step throws.
				ECJNIKey nativeKey = new ECJNIKey(params, this, true, false);
				try
				{
					this.keyBytes = nativeKey.keyBytes;
				}
				finally
				{
					nativeKey.destroy();
				}
			}
			finally
			{
				params.destroy();
			}
			// The flag is judged from the bytes passed in, using the SEC 1 prefixes 0x02 and 0x03
			// for a compressed point.
			compressed = keyBytes[0] == 2 || keyBytes[0] == 3;
		}
	 
	
	public Object clone() {
		return new ECJNIPublicKey(curve, keyBytes);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ECJNIPublicKey))
			return false;
		else
			return super.equals(obj);
	}

	public String getAlgorithm() {
		return "EC";
	}

	public byte[] getEncoded() {
	    if(encoded == null)
	        {
	            ECKeyFactorySpi keyFactory = new ECKeyFactorySpi();
	            try
	            {
	                // A key built from compressed bytes is encoded with the compressed X.509 spec
	                // class, otherwise with the plain one.
	                Class<? extends X509EncodedKeySpec> specClass = compressed ? CompressedX509EncodedPublicKeySpec.class : X509EncodedKeySpec.class;
	                X509EncodedKeySpec keySpec = (X509EncodedKeySpec)keyFactory.engineGetKeySpec(this, specClass);
	                encoded = keySpec.getEncoded();
	            }
	            catch(InvalidKeySpecException exception)
	            {
	                throw new IllegalStateException(exception);
	            }
	        }
	        return (byte[])encoded.clone();
	}

	public String getFormat() {
		return "X.509";
	}

	public ECParameterSpec getParams() {
		return curve;
	}

	public ECPoint getW() {
		// The point is decoded from keyBytes by the curve on first call only.
		if (cachedW == null)
			cachedW = curve.decodePoint(keyBytes);
		return cachedW;
	}

	public void readExternal(ObjectInput input)
		throws IOException
	{
		super.readExternal(input);
		// The version and flag follow the superclass fields, in the same order writeExternal
		// writes them.
		int version = input.readInt();
		if(version != 1)
			throw new IOException("Version not supported: " + version);
		compressed = input.readBoolean();
	}
	
	public String toString()
    {
        // Both coordinates are printed in hex; the first getW call decodes and caches the point.
        return (new StringBuilder()).append("ECPublicKey on ").append(curve).append(" at (0x").append(getW().getAffineX().toString(16)).append(",0x").append(getW().getAffineY().toString(16)).append(")").toString();
    }
	
	public void writeExternal(ObjectOutput output)
		throws IOException
	{
		super.writeExternal(output);
		output.writeInt(1);
		output.writeBoolean(compressed);
	}
	
	
	
}
