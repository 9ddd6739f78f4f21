/*
 * AlgorithmParameters backend for ECIES that only carries an ECIESInfoParameterSpec object.
 * engineInit stores the given spec, and engineGetParameterSpec hands the same instance back. Every
 * encoding and decoding method throws IOException. ECIESCipherSpi relies on the second step when
 * it is initialized with an AlgorithmParameters object.
 */
package com.garrobex.security.crypto.provider.ec;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class ECIESParamsSpi extends AlgorithmParametersSpi
{

    public ECIESParamsSpi()
    {
    }

    protected byte[] engineGetEncoded()
        throws IOException
    {
        throw new IOException("Encoding not supported");
    }

    protected byte[] engineGetEncoded(String s)
        throws IOException
    {
        throw new IOException("Encoding not supported");
    }

    protected synchronized AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
        throws InvalidParameterSpecException
    {
        // A null class or ECIESInfoParameterSpec or a subclass of it returns the stored spec
        // itself, not a copy; a broader class such as AlgorithmParameterSpec is rejected.
        if(specClass != null && (specClass == null || !ECIESInfoParameterSpec.class.isAssignableFrom(specClass)))
            throw new InvalidParameterSpecException(specClass + " not supported");
        else
            return paramSpec;
    }

    protected synchronized void engineInit(AlgorithmParameterSpec spec)
        throws InvalidParameterSpecException
    {
        // A null spec also fails this instanceof check and is rejected.
        if(!(spec instanceof ECIESInfoParameterSpec))
        {
            throw new InvalidParameterSpecException("Invalid: " + spec);
        }
        else
        {
            paramSpec = (ECIESInfoParameterSpec)spec;
            return;
        }
    }

    protected synchronized void engineInit(byte encoded[])
        throws IOException
    {
        throw new IOException("Encoding not supported");
    }

    protected synchronized void engineInit(byte encoded[], String s)
        throws IOException
    {
        throw new IOException("Encoding not supported");
    }

    protected synchronized String engineToString()
    {
        return paramSpec.toString();
    }

    /**
     * Set only by engineInit(AlgorithmParameterSpec); null until then.
     */
    ECIESInfoParameterSpec paramSpec;
}
