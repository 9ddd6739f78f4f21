/*
 * Represents an RSA public key as modulus n and public exponent e byte arrays, plus a native
 * handle publicKey, where 0 means none is held. Keys come from checked BigIntegers, from reading a
 * native handle through rsaKeyGet, or from another key registered through rsaKeySet, and each
 * native status goes to NativeStatus.check. destroy frees any held handle through
 * RSAJNIPrivateKey.rsaKeyDestroy and clears both arrays. Equality, hashing and X.509 encoding all
 * work from the two arrays.
 */
package com.garrobex.security.crypto.provider.rsa;

import com.garrobex.security.crypto.provider.nativeutil.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

class RSAJNIPublicKey extends RSAJNIKey implements Externalizable,
    RSAPublicKey {
  private static final int PUBLIC_KEY_VERSION = 1;
  volatile byte[] e;
  volatile long publicKey;

  /**
   * Externalizable needs a public no-arg constructor to create the object before readExternal
   * fills it.
   */
  public RSAJNIPublicKey() {
  }

  RSAJNIPublicKey(BigInteger modulus, BigInteger publicExponent) {
    if (modulus == null) {
      throw new IllegalArgumentException("moduls==null");
    }
    if (publicExponent == null) {
      throw new IllegalArgumentException("publicExponent==null");
    }
    // Both values must be strictly positive and the modulus must exceed the exponent. For example,
    // modulus 35 with exponent 35 is rejected, while modulus 35 with exponent 5 passes.
    if (BigInteger.ZERO.compareTo(modulus) >= 0) {
      throw new IllegalArgumentException("0>modulus");
    }
    if (BigInteger.ZERO.compareTo(publicExponent) >= 0) {
      throw new IllegalArgumentException("0>publicExponent");
    }
    if (modulus.compareTo(publicExponent) <= 0) {
      throw new IllegalArgumentException("modulus<=publicExponent");
    }

    this.n = removeLeadingZeros(modulus);
    this.e = removeLeadingZeros(publicExponent);
  }

  RSAJNIPublicKey(long publicKey, RSAParams params) {
    NativeStatus.check(rsaKeyGet(publicKey, params.getRsaParams(),
        GlobalContext.getContext()));
    this.e = removeLeadingZeros(this.e);
    this.n = removeLeadingZeros(this.n);
    // The handle used to read the key is not kept, so a key built this way holds none and its
    // destroy makes no native call.
    this.publicKey = 0;
  }

  RSAJNIPublicKey(RSAJNIPublicKey key, RSAParams params) {
    // n and e are shared by reference with key.
    this.n = key.n;
    this.e = key.e;
    NativeStatus.check(rsaKeySet(params.getRsaParams(),
        GlobalContext.getContext()));
  }

  @Override
  synchronized void destroy() {
    try {
      if (this.publicKey != 0) {
        RSAParams params = getKeyParams();
        try {
          NativeStatus.check(
              RSAJNIPrivateKey.rsaKeyDestroy(params.getRsaParams(), 0,
                  this.publicKey, GlobalContext.getContext()));
          // The handle is set to 0 only after the native call succeeds, while params is destroyed
          // in either case.
          this.publicKey = 0;
        } finally {
          params.destroy();
        }
      }
    } finally {
      this.e = null;
      this.n = null;
    }
  }

  @Override
  public boolean equals(Object other) {
    boolean returnVal;
    if (this == other) {
      returnVal = true;
    } else {
      if (other instanceof RSAJNIPublicKey) {
        RSAJNIPublicKey bbOther = (RSAJNIPublicKey) other;
        // Arrays.equals compares contents and treats two null arrays as equal, so any two
        // destroyed public keys compare equal.
        returnVal = Arrays.equals(this.e,
            bbOther.e)
            && Arrays.equals(this.n, bbOther.n);
      } else {
        returnVal = false;
      }
    }
    return returnVal;
  }

  @Override
  public byte[] getEncoded() {
    try {
      X509EncodedKeySpec spec = RSAKeyFactorySpi.INSTANCE.engineGetKeySpec(this,
          X509EncodedKeySpec.class);
      return spec.getEncoded();
    } catch (InvalidKeySpecException e) {
      // getEncoded cannot throw checked exceptions, so a key-spec failure is rethrown as
      // IllegalStateException.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String getFormat() {
    return "X.509";
  }

  public BigInteger getPublicExponent() {
    // Signum 1 reads e as an unsigned magnitude, so the result is never negative.
    return new BigInteger(1, e);
  }

  /**
   * Makes the hash code for this object.
   */
  @Override
  public int hashCode() {
    // Hashes the same two arrays that equals compares, with a seed different from those in the
    // private key classes.
    return hash(new byte[][] { this.n, this.e },
        305419896);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    // The parent's data comes first, then the version and e, in the order writeExternal writes
    // them.
    super.readExternal(in);

    int version = in.readInt();
    if (version != PUBLIC_KEY_VERSION) {
      throw new IOException("Version not supported: " + version);
    }

    this.e = (byte[]) in.readObject();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);

    // The version is written after the parent's data so that readExternal can check it before
    // reading e.
    out.writeInt(PUBLIC_KEY_VERSION);
    out.writeObject(this.e);
  }

  private native int rsaKeyGet(long publicKey, long params,
      long context);

  private native int rsaKeySet(long params, long context);
}
