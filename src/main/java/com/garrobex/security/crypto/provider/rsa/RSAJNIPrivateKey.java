/*
 * Represents an RSA private key made of a modulus n and a private exponent d as byte arrays, plus
 * a native handle privateKey, where 0 means none is held. It is built from BigIntegers, or copied
 * from another key and then registered through rsaKeySet. destroy frees the handle through the
 * static native rsaKeyDestroy, which RSAJNIPublicKey also calls for its own handles. Encoding goes
 * through RSAKeyFactorySpi as PKCS#8, and serialization appends a versioned d after the parent's
 * data.
 */
package com.garrobex.security.crypto.provider.rsa;

import com.garrobex.security.crypto.provider.nativeutil.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

class RSAJNIPrivateKey extends RSAJNIKey implements RSAPrivateKey {
  /**
   * This tag is written before d, and readExternal rejects any other value.
   */
  private static final int PRIVATE_KEY_VERSION = 1;
  volatile byte[] d;
  volatile long privateKey;

  public RSAJNIPrivateKey() {
  }

  RSAJNIPrivateKey(BigInteger modulus, BigInteger privateExponent) {
    // Only nulls are rejected here, with no sign checks like those in the CRT and public key
    // constructors.
    if (modulus == null) {
      throw new IllegalArgumentException("n==null");
    }
    if (privateExponent == null) {
      throw new IllegalArgumentException("d==null");
    }

    this.n = removeLeadingZeros(modulus);
    this.d = removeLeadingZeros(privateExponent);
  }

  RSAJNIPrivateKey(RSAJNIPrivateKey key, RSAParams params) {
    // The arrays are taken by reference, so this key and key hold the same n and d arrays.
    this.n = key.n;
    this.d = key.d;
    NativeStatus.check(rsaKeySet(params.getRsaParams(),
        GlobalContext.getContext()));
  }

  @Override
  public synchronized void destroy() {
    try {
      if (this.privateKey != 0) {
        // The native release, with params sized by getBitSize, runs before the outer finally
        // clears n and d.
        RSAParams params = new RSAParams(getBitSize());
        try {
          NativeStatus.check(rsaKeyDestroy(params.getRsaParams(),
              this.privateKey, 0, GlobalContext.getContext()));
        } finally {
          // The handle is zeroed and params destroyed even if the native call fails.
          this.privateKey = 0;
          params.destroy();
        }
      }
    } finally {
      this.d = null;
      this.n = null;
    }
  }

  @Override
  public boolean equals(Object other) {
    checkInit();

    boolean returnVal;
    if (this == other) {
      returnVal = true;
    } else if ((other instanceof RSAJNIPrivateKey)
        && !(other instanceof RSAJNIPrivateCrtKey)) {
      RSAJNIPrivateKey bbOther = (RSAJNIPrivateKey) other;
      returnVal = (pairEquals(
          new byte[][][] { { this.n, bbOther.n }, { this.d, bbOther.d } }));
    } else {
      returnVal = false;
    }
    return returnVal;
  }

  @Override
  public byte[] getEncoded() {
    checkInit();
    try {
      PKCS8EncodedKeySpec spec = RSAKeyFactorySpi.INSTANCE.engineGetKeySpec(this,
          PKCS8EncodedKeySpec.class);
      return spec.getEncoded();
    } catch (InvalidKeySpecException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String getFormat() {
    return "PKCS#8";
  }

  public BigInteger getPrivateExponent() {
    checkInit();
    return new BigInteger(1, d);
  }

  @Override
  public int hashCode() {
    checkInit();
    // The seed differs from those in the CRT and public key classes.
    return hash(new byte[][] { this.n, this.d },
        610839760);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException,
      ClassNotFoundException {
    super.readExternal(in);

    int version = in.readInt();
    if (version != PRIVATE_KEY_VERSION) {
      throw new IOException("Version not supported: " + version);
    }
    this.d = (byte[]) in.readObject();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeInt(PRIVATE_KEY_VERSION);
    out.writeObject(this.d);
  }

  /**
   * Static and package-private, so RSAJNIPublicKey frees its handles through it and passes 0 as
   * the private handle.
   */
  static native int rsaKeyDestroy(long params, long privateKey,
      long publicKey, long context);

  private native int rsaKeySet(long params, long context);
}
