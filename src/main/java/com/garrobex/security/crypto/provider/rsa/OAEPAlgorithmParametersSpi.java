/*
 * Holds one OAEPParameterSpec and converts it to and from the DER form handled by OaepParams.
 * engineInit either stores a caller's spec as is or decodes bytes into a new spec.
 * engineGetEncoded and engineToString unpack the stored spec, and engineGetParameterSpec hands
 * back that same object. Every engine method is synchronized on the instance, so an init and a
 * read cannot interleave. Before any init the spec is null: encoding then falls back to a default
 * OaepParams, and requesting a spec throws.
 */
package com.garrobex.security.crypto.provider.rsa;

import com.garrobex.security.crypto.provider.asn1.codec.core.DerException;
import com.garrobex.security.crypto.provider.asn1.codec.params.rsa.OaepParams;
import com.garrobex.security.crypto.provider.util.BigIntegerBytes;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class OAEPAlgorithmParametersSpi extends AlgorithmParametersSpi {
  private OAEPParameterSpec paramSpec;

  public OAEPAlgorithmParametersSpi() {

  }

  /**
   * Code in this package can supply a spec here and skip engineInit.
   */
  OAEPAlgorithmParametersSpi(OAEPParameterSpec spec) {
    this.paramSpec = spec;
  }

  @Override
  protected synchronized byte[] engineGetEncoded() {
    OaepParams params;

    // Without a spec, a default-constructed OaepParams is encoded.
    if (paramSpec == null) {
      params = new OaepParams();
    } else {
      // The casts require MGF1ParameterSpec as the MGF parameters and a PSource.PSpecified label
      // source; any other kind throws ClassCastException here.
      params = new OaepParams(paramSpec.getDigestAlgorithm(), paramSpec.getMGFAlgorithm(),
          ((MGF1ParameterSpec) paramSpec.getMGFParameters()).getDigestAlgorithm(),
          ((PSource.PSpecified) paramSpec.getPSource()).getValue());
    }

    return params.getEncoded();
  }

  @Override
  protected synchronized byte[] engineGetEncoded(String format) {
    return engineGetEncoded();
  }

  @Override
  protected synchronized <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
      Class<T> paramSpecClass) throws InvalidParameterSpecException {
    if (paramSpec == null) {
      throw new InvalidParameterSpecException("Not initialised");
    }

    if (paramSpecClass == null) {
      throw new InvalidParameterSpecException("null spec class");
    }
    // The match uses equals, so a subclass or a broader type such as AlgorithmParameterSpec.class
    // is rejected.
    if (!paramSpecClass.equals(OAEPParameterSpec.class)) {
      throw new InvalidParameterSpecException(paramSpecClass + " is not supported");
    }

    // Returns the stored instance itself, not a new spec.
    return (T) paramSpec;
  }

  @Override
  protected synchronized void engineInit(AlgorithmParameterSpec spec)
      throws InvalidParameterSpecException {
    if (spec == null) {
      throw new InvalidParameterSpecException("null");
    }
    if (!(spec instanceof OAEPParameterSpec)) {
      throw new InvalidParameterSpecException(spec.getClass() + " is not supported");
    }

    // Stores the caller's object by reference.
    this.paramSpec = (OAEPParameterSpec) spec;
  }

  @Override
  protected synchronized void engineInit(byte[] paramBytes) throws IOException {
    OaepParams params = new OaepParams();
    try {
      params.decode(paramBytes);
    } catch (DerException e) {
      // The DerException is kept as the cause, and paramSpec is left unchanged because the
      // assignment below is never reached.
      throw new IOException(e);
    }

    params.getDigestAlgorithm();
    paramSpec = new OAEPParameterSpec(params.getDigestAlgorithm(), params.getMgfAlgorithm(),
        params.getMgfDigestAlgorithm(), params.getPSource());
  }

  @Override
  protected synchronized void engineInit(byte[] paramBytes, String format) throws IOException {
    // The format string is not used.
    engineInit(paramBytes);
  }

  @Override
  protected synchronized String engineToString() {
    StringBuilder builder = new StringBuilder();
    // The same casts as in engineGetEncoded apply here, and the label bytes are rendered through
    // BigIntegerBytes.
    builder.append("[" + "digest: " + paramSpec.getDigestAlgorithm() + " "
        + "mgf: " + paramSpec.getMGFAlgorithm() + " "
        + "mgf digest: " + ((MGF1ParameterSpec)paramSpec.getMGFParameters()).getDigestAlgorithm() + " "
        + "pSource: " + BigIntegerBytes.toString(((PSource.PSpecified) paramSpec.getPSource()).getValue()) + "]");
    return builder.toString();
  }
}
