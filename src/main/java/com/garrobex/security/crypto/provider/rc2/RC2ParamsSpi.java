/*
 * Holds RC2 cipher parameters, an effective key size in bits and an IV, and converts them between
 * JCA parameter specs and a DER encoding handled by Rc2Params. Both engineInit forms fill the two
 * fields through setIv, which stores either the result of ArrayCopies.copy or an 8-byte zero
 * array. engineGetParameterSpec and engineGetEncoded then read those fields back out. destroy
 * zeroes the IV and key size and sets the one flag that both isDestroyed and isKeyDestroyed
 * report, and finalize calls destroy for any instance not yet destroyed.
 */
package com.garrobex.security.crypto.provider.rc2;

import com.garrobex.security.crypto.provider.asn1.codec.core.DerException;
import com.garrobex.security.crypto.provider.asn1.codec.params.rc2.Rc2Params;
import com.garrobex.security.crypto.provider.util.BigIntegerBytes;
import com.garrobex.security.crypto.provider.cipher.ArrayCopies;
import com.garrobex.security.crypto.provider.cipher.Destroyable;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public class RC2ParamsSpi extends AlgorithmParametersSpi implements Destroyable {
  private int effectiveKeyBits;
  private byte[] iv;
  /**
   * Only destroy sets this flag and nothing clears it, so a destroyed instance stays reported as
   * destroyed even if engineInit runs again.
   */
  private boolean destroyed = false;

  public RC2ParamsSpi() {}

  public RC2ParamsSpi(int effectiveKeyBits, byte[] iv) {
    this.effectiveKeyBits = effectiveKeyBits;
    setIv(iv);
  }

  @Override
  public boolean isDestroyed() {
    return this.destroyed;
  }

  @Override
  public boolean isKeyDestroyed() {
    return this.destroyed;
  }

  @Override
  public boolean isExtractable() {
    return false;
  }

  @Override
  public void destroy() {
    if (this.iv != null) {
      Arrays.fill(this.iv, (byte) 0);
    }
    this.effectiveKeyBits = 0;
    this.destroyed = true;
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    // The check stops finalize from repeating a destroy the caller already made.
    if (!isDestroyed()) {
      destroy();
    }
  }

  /**
   * A null iv yields eight zero bytes, the size of one RC2 block; a non-null iv is passed through
   * ArrayCopies.copy instead of being stored directly.
   */
  private final void setIv(byte[] iv) {
    if (iv != null) {
      this.iv = ArrayCopies.copy(iv, 0, iv.length);
    } else {
      this.iv = new byte[8];
    }
  }

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (paramSpec instanceof RC2ParameterSpec) {
      RC2ParameterSpec rc2spec = (RC2ParameterSpec) paramSpec;
      setIv(rc2spec.getIV());
      this.effectiveKeyBits = rc2spec.getEffectiveKeyBits();
    } else if (paramSpec instanceof IvParameterSpec) {
      setIv(((IvParameterSpec) paramSpec).getIV());
      // An IvParameterSpec carries no key size, so 128 effective bits are assumed.
      this.effectiveKeyBits = 128;
    } else {
      throw new InvalidParameterSpecException("Invalid parameter spec");
    }
  }

  protected void engineInit(byte[] params) throws IOException {
    try {
      Rc2Params rc2Params = new Rc2Params();
      rc2Params.decode(params);
      setIv(rc2Params.getIV());
      // The size decoded by Rc2Params becomes the effective key bits; a DerException is rethrown
      // as IOException with its message prefixed.
      this.effectiveKeyBits = rc2Params.getSize();
    } catch (DerException e) {
      throw new IOException("ASN1ParsingException: " + e.getMessage());
    }
  }

  protected void engineInit(byte[] params, String paramsFormat) throws IOException {
    // The format name is ignored, and every format goes to the DER decoder.
    engineInit(params);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(@SuppressWarnings("rawtypes")
                                                          Class spec) throws InvalidParameterSpecException {
    AlgorithmParameterSpec paramSpec;

    // A null class request is served as an RC2ParameterSpec. RC2ParameterSpec reads the first 8
    // bytes of the IV and throws IllegalArgumentException if fewer are present.
    if (spec == null || RC2ParameterSpec.class.isAssignableFrom(spec)) {
      paramSpec = new RC2ParameterSpec(this.effectiveKeyBits, this.iv);
    } else if (spec != null && IvParameterSpec.class.isAssignableFrom(spec)) {
      paramSpec = new IvParameterSpec(this.iv);
    } else {
      throw new InvalidParameterSpecException("Invalid parameter spec class");
    }

    return paramSpec;
  }

  protected byte[] engineGetEncoded() {
    // Encodes the current fields, so after destroy it encodes a zero IV and 0 bits.
    Rc2Params rc2Params = new Rc2Params(this.effectiveKeyBits, this.iv);
    return rc2Params.getEncoded();
  }

  protected byte[] engineGetEncoded(String parameterFormat) {
    return engineGetEncoded();
  }

  protected String engineToString() {
    StringBuilder out = new StringBuilder();
    out.append("iv: " + BigIntegerBytes.toString(this.iv) + "\n");
    out.append("effectiveKeyBits: " + this.effectiveKeyBits);
    return out.toString();
  }

  @Override
  public String toString() {
    return engineToString();
  }
}
