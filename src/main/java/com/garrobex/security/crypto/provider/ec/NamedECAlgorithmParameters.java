/*
 * Holds one named curve and converts it to and from the DER encoding of the curve's object
 * identifier. The spec-based init accepts anything NamedECParameterSpec.fromSpec can resolve, the
 * byte-based init decodes an OID and looks up the curve by its string form, and format arguments
 * are ignored. Encoding and spec queries read the stored curve, so an init method has to run
 * first.
 */
package com.garrobex.security.crypto.provider.ec;

import com.garrobex.security.crypto.provider.asn1.der.primitives.DerException;
import com.garrobex.security.crypto.provider.asn1.der.primitives.DerObjectId;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParametersSpi for named EC curves, encoded as a DER object
 * identifier.
 */
public class NamedECAlgorithmParameters extends AlgorithmParametersSpi {

  // Curve described by these parameters; null until initialized.
  NamedECParameterSpec namedSpec = null;

  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException {
    namedSpec = NamedECParameterSpec.fromSpec(paramSpec);
    if (namedSpec == null) {
      throw new InvalidParameterSpecException();
    }
  }

  @Override
  protected void engineInit(byte[] params) throws IOException {
    try {
      DerObjectId doi = new DerObjectId();
      doi.decode(params);
      // The decoded OID's string form is the lookup name; engineGetEncoded reverses this by
      // building a DerObjectId from the curve's getName.
      namedSpec = (NamedECParameterSpec)
          NamedECParameterSpec.getByName(doi.toString());
    } catch (DerException e) {
      throw new IOException(e);
    }
  }

  @Override
  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params); // the format is ignored
  }

  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
      Class<T> paramSpec) throws InvalidParameterSpecException {
    // Only NamedECParameterSpec itself or a type it is assignable to is accepted.
    if (!paramSpec.isAssignableFrom(NamedECParameterSpec.class))
      throw new InvalidParameterSpecException();
    return paramSpec.cast(namedSpec);
  }

  @Override
  protected byte[] engineGetEncoded() {
    DerObjectId objectId = new DerObjectId(namedSpec.getName());
    return objectId.getEncoded();
  }

  @Override
  protected byte[] engineGetEncoded(String format) {
    return engineGetEncoded(); // the format is ignored
  }

  @Override
  protected String engineToString() {
    return "params{" + namedSpec + "}";
  }

}
