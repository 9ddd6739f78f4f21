/*
 * Represents an RSA private key in CRT form, whose eight components are the modulus, both
 * exponents, both primes, both prime exponents and the coefficient. They are kept as volatile byte
 * arrays, with n and d inherited from RSAJNIPrivateKey. Instances come from checked BigIntegers,
 * from native key handles through rsaKeyGet, or from a deep copy followed by rsaKeySet, and each
 * native status goes to NativeStatus.check. Getters rebuild positive BigIntegers after checkInit,
 * and getEncoded goes through RSAKeyFactorySpi for PKCS#8. readExternal and writeExternal extend
 * the parent's stream with this class's own versioned block, and destroy clears every component
 * after the parent's own destroy.
 */
package com.garrobex.security.crypto.provider.rsa;

import com.garrobex.security.crypto.provider.nativeutil.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

class RSAJNIPrivateCrtKey extends
    RSAJNIPrivateKey implements
    RSAPrivateCrtKey {

  volatile byte[] e;
  volatile byte[] p;
  volatile byte[] q;
  volatile byte[] dP;
  volatile byte[] dQ;
  volatile byte[] qInv;

  public RSAJNIPrivateCrtKey() {

  }

  RSAJNIPrivateCrtKey(
      BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
      BigInteger primeP, BigInteger primeQ,
      BigInteger primeExponentP, BigInteger primeExponentQ,
      BigInteger coefficient) {

    // Only the modulus, public exponent and private exponent are validated. Each must be non-null
    // and strictly positive, so a zero exponent fails with "0>=0", while the prime and CRT values
    // go straight to removeLeadingZeros.
    BigInteger[] params = {modulus, publicExponent, privateExponent};
    for (int i = 0; i < params.length; i++) {
      if (params[i] == null) {
        throw new IllegalArgumentException("param==null");
      }
      if (BigInteger.ZERO.compareTo(params[i]) >= 0) {
        throw new IllegalArgumentException("0>=" + params[i]);
      }
    }

    this.n = removeLeadingZeros(modulus);
    this.e = removeLeadingZeros(publicExponent);
    this.d = removeLeadingZeros(privateExponent);
    this.p = removeLeadingZeros(primeP);
    this.q = removeLeadingZeros(primeQ);
    this.dP = removeLeadingZeros(primeExponentP);
    this.dQ = removeLeadingZeros(primeExponentQ);
    this.qInv = removeLeadingZeros(coefficient);
  }

  RSAJNIPrivateCrtKey(long privateKey, long publicKey, RSAParams params) {
    // Nothing in this constructor assigns the fields except the native rsaKeyGet call, so all
    // eight are trimmed only after it returns a status that NativeStatus.check accepts.
    NativeStatus.check(
        rsaKeyGet(privateKey, publicKey, params.getRsaParams(),
            GlobalContext.getContext()));
    this.n = removeLeadingZeros(this.n);
    this.e = removeLeadingZeros(this.e);
    this.d = removeLeadingZeros(this.d);
    this.p = removeLeadingZeros(this.p);
    this.q = removeLeadingZeros(this.q);
    this.dP = removeLeadingZeros(this.dP);
    this.dQ = removeLeadingZeros(this.dQ);
    this.qInv = removeLeadingZeros(this.qInv);
  }

  RSAJNIPrivateCrtKey(RSAJNIPrivateCrtKey key, RSAParams params) {
    // Each array is cloned, so this key and key do not share component arrays. The clone calls
    // need every component of key to be non-null, which is not the case once key has been
    // destroyed.
    this.n = key.n.clone();
    this.e = key.e.clone();
    this.d = key.d.clone();
    this.p = key.p.clone();
    this.q = key.q.clone();
    this.dP = key.dP.clone();
    this.dQ = key.dQ.clone();
    this.qInv = key.qInv.clone();
    NativeStatus.check(rsaKeySet(params.getRsaParams(),
        GlobalContext.getContext()));
  }

  @Override
  public synchronized void destroy() {
    try {
      // The parent's destroy frees its native private handle and clears n and d, and the finally
      // clears the CRT fields even when that step throws.
      super.destroy();
    } finally {
      this.qInv = null;
      this.dQ = null;
      this.dP = null;
      this.q = null;
      this.p = null;
      this.d = null;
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
      // Only another CRT key can be equal, and all eight component pairs must match.
      // RSAJNIPrivateKey.equals rejects CRT keys, so a plain key and a CRT key are unequal in both
      // directions.
      if (other instanceof RSAJNIPrivateCrtKey) {
        RSAJNIPrivateCrtKey bbOther = (RSAJNIPrivateCrtKey) other;
        returnVal = (pairEquals(
            new byte[][][] { { this.n, bbOther.n },
                { this.e, bbOther.e }, { this.d, bbOther.d },
                { this.p, bbOther.p }, { this.q, bbOther.q },
                { this.dP, bbOther.dP }, { this.dQ, bbOther.dQ }, { this.qInv, bbOther.qInv } }));
      } else {
        returnVal = false;
      }
    }
    return returnVal;
  }

  public BigInteger getCrtCoefficient() {
    checkInit();
    // Signum 1 makes BigInteger read the bytes as an unsigned magnitude, so a leading byte of 0x80
    // or more still gives a positive value.
    return new BigInteger(1, qInv);
  }

  @Override
  public byte[] getEncoded() {
    checkInit();
    try {
      PKCS8EncodedKeySpec spec = RSAKeyFactorySpi.INSTANCE.engineGetKeySpec(this,
          PKCS8EncodedKeySpec.class);
      return spec.getEncoded();
    } catch (InvalidKeySpecException e) {
      // getEncoded cannot throw checked exceptions, so a key-spec failure is rethrown as
      // IllegalStateException.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String getFormat() {
    checkInit();
    return "PKCS#8";
  }

  public BigInteger getModulus() {
    checkInit();
    return new BigInteger(1, n);
  }

  public BigInteger getPrimeExponentP() {
    checkInit();
    return new BigInteger(1, dP);
  }

  public BigInteger getPrimeExponentQ() {
    checkInit();
    return new BigInteger(1, dQ);
  }

  public BigInteger getPrimeP() {
    checkInit();
    return new BigInteger(1, p);
  }

  public BigInteger getPrimeQ() {
    checkInit();
    return new BigInteger(1, q);
  }

  public BigInteger getPublicExponent() {
    checkInit();
    return new BigInteger(1, e);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight components that equals compares, with a seed different from those used
    // in RSAJNIPrivateKey and RSAJNIPublicKey.
    return hash(
        new byte[][] { this.n, this.e, this.d, this.p, this.q,
            this.dP, this.dQ, this.qInv }, -19088744);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The parent's data, including its own version and d, is read first. The reads here must
    // follow writeExternal's order exactly, or arrays land in the wrong fields.
    super.readExternal(in);

    int version = in.readInt();
    // Only version 1 of this class's block is accepted.
    if (version != 1) {
      throw new IOException("Version not supported: " + version);
    }
    this.e = (byte[]) in.readObject();
    this.p = (byte[]) in.readObject();
    this.q = (byte[]) in.readObject();
    this.dP = (byte[]) in.readObject();
    this.dQ = (byte[]) in.readObject();
    this.qInv = (byte[]) in.readObject();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);

    // This class's version and arrays are written after everything the parent writes.
    out.writeInt(1);
    out.writeObject(this.e);
    out.writeObject(this.p);
    out.writeObject(this.q);
    out.writeObject(this.dP);
    out.writeObject(this.dQ);
    out.writeObject(this.qInv);
  }

  private native int rsaKeyGet(long privateKey, long publicKey, long params,
      long context);

  private native int rsaKeySet(long params, long context);
}
