/*
 * Public-key branch of IDLCJNIKey: it reports the X.509 encoding format, exposes the stored
 * integer as y through getBigInteger and answers true to isPublic.
 */
package com.garrobex.security.crypto.provider.idlc;

import java.math.BigInteger;
import java.security.PublicKey;

abstract class IDLCPublicKey extends IDLCJNIKey implements PublicKey
{
    IDLCPublicKey()
    {
    }

    IDLCPublicKey(IDLCJNIParams params, byte[] bigIntegerEncoding)
    {
        super(params, bigIntegerEncoding);
    }

    @Override
    public final String getFormat()
    {
        return "X.509";
    }

    public BigInteger getY()
    {
        return getBigInteger();
    }

    @Override
    boolean isPublic()
    {
        return true;
    }
}
