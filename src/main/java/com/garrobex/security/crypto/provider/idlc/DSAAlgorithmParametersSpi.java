/*
 * Holds DSA domain parameters p, q and g for AlgorithmParameters, built either from a
 * DSAParameterSpec or from DER-encoded bytes through DsaParameters, and encodes them back to DER.
 * All state is the single paramSpec field, which stays null until an engineInit succeeds. Readers
 * call checkInit first, and the methods that touch paramSpec directly are synchronized, while the
 * format-taking variants delegate to them.
 */
package com.garrobex.security.crypto.provider.idlc;

import com.garrobex.security.crypto.provider.encoding.asn1.der.DerException;
import com.garrobex.security.crypto.provider.encoding.asn1.pkcs.params.DsaParameters;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements <code>AlgorithmParametersSpi</code> and is used internally
 * to implement <code>DSA</code>
 */
public class DSAAlgorithmParametersSpi extends AlgorithmParametersSpi implements Serializable {
    private static final long serialVersionUID = 5182256826561220287L;
    private DSAParameterSpec     paramSpec;

    /**
     * Any read before a successful init fails here with IllegalStateException.
     */
    void checkInit() {
        if (null == paramSpec) {
            throw new IllegalStateException("Not initialised");
        }
    }

    @Override
    protected synchronized byte[] engineGetEncoded() {
        checkInit();
        // The encoding is rebuilt from p, q and g on every call.
        DsaParameters params = new DsaParameters (  paramSpec.getP(),
                                                    paramSpec.getQ(),
                                                    paramSpec.getG());
        return params.getEncoded();
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        // A null format or ASN.1 means the default DER encoding; any other format is rejected.
        if (format != null && !"ASN.1".equals(format))
            throw new IOException("specified format not supported.");

        return engineGetEncoded();
    }

    @Override
    protected synchronized <T extends AlgorithmParameterSpec>
                    T engineGetParameterSpec(Class<T> paramSpecToGet)
                    throws InvalidParameterSpecException {
        checkInit();
        // A null class is rejected; otherwise the stored spec object itself is returned, not a
        // copy.
        if (null != paramSpecToGet && DSAParameterSpec.class.isAssignableFrom(paramSpecToGet)) {
            return (T)this.paramSpec;
        } else {
            throw new InvalidParameterSpecException("Not supported: " + paramSpecToGet);
        }
    }

    @Override
    protected synchronized void engineInit(AlgorithmParameterSpec paramSpec) {
        if (paramSpec instanceof DSAParameterSpec) {
            DSAParameterSpec dsaParamSpec = (DSAParameterSpec)paramSpec;
            // The spec is copied into a new DSAParameterSpec holding the same p, q and g.
            this.paramSpec = new DSAParameterSpec(
                                        dsaParamSpec.getP(),
                                        dsaParamSpec.getQ(),
                                        dsaParamSpec.getG());
        } else {
            // Null or non-DSA specs are rejected with an undeclared InvalidParameterSpecException.
            throw sneakyThrow(new InvalidParameterSpecException ("Not supported: "
                            + (paramSpec == null ? "null" : paramSpec.getClass())));
        }
    }

    @Override
    protected synchronized void engineInit(byte[] params) throws IOException {
        DsaParameters dsaParams = new DsaParameters();
        try {
            // A decoding failure becomes an IOException, and paramSpec keeps its previous value
            // because it is assigned only after decoding succeeds.
            dsaParams.decode(params);
        } catch (DerException e) {
            throw new IOException(e.getMessage(), e);
        }
        paramSpec = new DSAParameterSpec(dsaParams.getP(),
                                         dsaParams.getQ(),
                                         dsaParams.getG());
    }

    @Override
    protected void engineInit(byte[] params, String format)
            throws IOException {
        // The same format rule as engineGetEncoded applies: null or ASN.1 only.
        if (format != null && !"ASN.1".equals(format))
            throw new IOException("specified format not supported.");

        engineInit(params);
    }

    @Override
    protected synchronized String engineToString() {
        // The text shows the full decimal values of p, q and g once the object is initialised.
        return (null == paramSpec ? "DSA Parameters[Uninitialised]" : 
                      "DSA Parameters[p:" + paramSpec.getP() 
                    + ", q:" + paramSpec.getQ() 
                    + ", g:" + paramSpec.getG() + "]");
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
