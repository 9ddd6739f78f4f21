/*
 * Private-key branch of IDLCJNIKey: it reports the PKCS#8 encoding format, exposes the stored
 * integer as x through getBigInteger and answers false to isPublic.
 */
package com.garrobex.security.crypto.provider.idlc;

import java.math.BigInteger;
import java.security.PrivateKey;

abstract class IDLCPrivateKey extends IDLCJNIKey implements PrivateKey
{
    public IDLCPrivateKey()
    {
    }

    IDLCPrivateKey(IDLCJNIParams params, byte[] bigIntegerEncoding)
    {
        super(params, bigIntegerEncoding);
    }

    @Override
    public final String getFormat()
    {
        return "PKCS#8";
    }

    public BigInteger getX()
    {
        return getBigInteger();
    }

    @Override
    boolean isPublic()
    {
        return false;
    }
}
