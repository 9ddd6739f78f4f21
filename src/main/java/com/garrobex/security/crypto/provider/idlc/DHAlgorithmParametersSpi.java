/*
 * Serves as the Diffie-Hellman AlgorithmParameters engine. It stores one DHParameterSpec, set
 * either directly from a spec or by decoding DER bytes through DhParameters. It hands that spec
 * back as the same spec object, as a DER encoding or as a readable string. An init call must come
 * first; otherwise checkInit makes the getters throw IllegalStateException. Format names are
 * ignored both when encoding and when decoding.
 */
package com.garrobex.security.crypto.provider.idlc;

import com.garrobex.security.crypto.provider.encoding.asn1.errors.DerException;
import com.garrobex.security.crypto.provider.encoding.asn1.structures.dh.DhParameters;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

public class DHAlgorithmParametersSpi extends AlgorithmParametersSpi {
    /**
     * Null until an engineInit overload succeeds; a later successful init replaces it.
     */
    private DHParameterSpec params;

    void checkInit() {
        if (this.params == null) {
            throw new IllegalStateException("Not initialised");
        }
    }

    @Override
    protected byte[] engineGetEncoded() {
        checkInit();
        // Writes p, g and l through DhParameters, the same three fields that engineInit(byte[])
        // reads back, so an encoding round-trips.
        return new DhParameters(this.params.getP(), this.params.getG(), this.params.getL()).encode();
    }

    @Override
    protected byte[] engineGetEncoded(String format) {
        // The format argument is ignored, so every format name gives the same DER bytes.
        return engineGetEncoded();
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> specClass) {
        try {
            checkInit();
            // isAssignableFrom passes only DHParameterSpec or its subclasses, so a request for a
            // supertype such as AlgorithmParameterSpec is rejected.
            if (specClass == null || !DHParameterSpec.class.isAssignableFrom(specClass)) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Unsupported spec: ");
                Object obj = specClass == null ? "null" : specClass;
                stringBuilder.append(obj);
                throw new InvalidParameterSpecException(stringBuilder.toString());
            }
            return (T) this.params;
        } catch (Throwable th) {
            // The throwable is rethrown unchanged through sneakyThrow, so the checked
            // InvalidParameterSpecException reaches callers even though this override does not
            // declare it.
            throw sneakyThrow(th);
        }
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) {
        try {
            if (paramSpec instanceof DHParameterSpec) {
                // Keeps the caller's spec object by reference rather than copying it.
                this.params = (DHParameterSpec) paramSpec;
                return;
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Unsupported: ");
            Object obj = paramSpec == null ? "null" : paramSpec.getClass();
            stringBuilder.append(obj);
            throw new InvalidParameterSpecException(stringBuilder.toString());
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    protected void engineInit(byte[] encoded) throws IOException {
        if (encoded == null) {
            throw new IllegalArgumentException("null");
        }
        DhParameters dhParameters = new DhParameters();
        try {
            dhParameters.decode(encoded);
            this.params = new DHParameterSpec(dhParameters.getP(), dhParameters.getG(), dhParameters.getL());
        } catch (DerException e) {
            // Malformed DER becomes an IOException with the DerException as its cause, and params
            // keeps any earlier value because it is assigned only after decoding succeeds.
            throw new IOException(e);
        }
    }

    @Override
    protected void engineInit(byte[] encoded, String format) throws IOException {
        engineInit(encoded);
    }

    @Override
    protected String engineToString() {
        // Unlike the getters, this reports the uninitialised state instead of throwing.
        if (this.params == null) {
            return "DH Parameters[Uninitialised]";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("DH Parameters[p:");
        stringBuilder.append(this.params.getP());
        stringBuilder.append(", g:");
        stringBuilder.append(this.params.getG());
        stringBuilder.append(", l:");
        stringBuilder.append(this.params.getL());
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable propagates; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
