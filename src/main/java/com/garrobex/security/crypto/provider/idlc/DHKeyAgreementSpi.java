/*
 * Runs Diffie-Hellman key agreement as a JCA KeyAgreementSpi, mixing Java arithmetic with native
 * handles. engineInit translates the private key and opens native handles for the params and the
 * private key. engineDoPhase takes each peer key: a non-final phase computes y^x mod p in Java and
 * returns it as an intermediate key, while the final phase builds a native peer handle.
 * engineGenerateSecret passes the three handles to idlcDHRawSharedGen, trims the result, and
 * resets the object to its post-init state so new phases can follow. cleanUp releases native
 * handles on re-init or finalization, and the public methods are synchronized on the instance.
 */
package com.garrobex.security.crypto.provider.idlc;

import com.garrobex.security.crypto.provider.status.NativeStatus;
import com.garrobex.security.crypto.provider.util.ArrayChecks;
import com.garrobex.security.crypto.provider.util.ArrayWiper;
import com.garrobex.security.crypto.provider.util.BigIntegerBytes;
import com.garrobex.security.crypto.provider.context.GlobalContext;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DHKeyAgreementSpi extends KeyAgreementSpi {
    /**
     * While this is null, engineDoPhase and engineGenerateSecret refuse to run.
     */
    private DHJNIPrivateKey privateKey;
    /**
     * Holds the peer or intermediate key from the latest accepted doPhase. It is null before any
     * phase, after a rejected phase and after each generated secret.
     */
    private DHJNIPublicKey publicKey;
    /**
     * Native parameter handle owned by this object; both key handles are created against it, and
     * cleanUp frees it last.
     */
    private IDLCJNIParams.LiveParams liveParams;
    private IDLCJNIKey.LiveKey privateLiveKey;
    /**
     * Replaced on every doPhase, with the old handle destroyed first so handles do not pile up.
     */
    private IDLCJNIKey.LiveKey peerLiveKey;
    private BigInteger prime;
    /**
     * Private value x, which is also the exponent used in intermediate phases.
     */
    private BigInteger secretExponent;
    /**
     * Starts as x and returns to x after each secret; a non-final phase overwrites it with that
     * phase's result.
     */
    private BigInteger sharedExponent;
    /**
     * Set by the latest doPhase; once it is true, no further phase is accepted until a secret is
     * generated.
     */
    private boolean lastPhase;

    /**
     * Passed into idlcDHRawSharedGen; the secret is read from its field once the native call
     * returns.
     */
    static class SharedSecretHolder {
        public byte[] sharedSecret;

        SharedSecretHolder() {
        }

        // Returns the secret without its leading zero bytes.
        public byte[] getTrimmedSecret() {
            if (this.sharedSecret != null && this.sharedSecret.length != 0 && this.sharedSecret[0] == (byte) 0) {
                int i = 1;
                while (i < this.sharedSecret.length) {
                    if (this.sharedSecret[i] != (byte) 0) {
                        // Example: for {0, 0, 5, 7} the first non-zero byte is at i = 2, which
                        // gives the two-byte copy {5, 7}.
                        byte[] tmp = new byte[(this.sharedSecret.length - i)];
                        System.arraycopy(this.sharedSecret, i, tmp, 0, tmp.length);
                        return tmp;
                    }
                    i++;
                }
                // An all-zero secret keeps one zero byte instead of becoming empty.
                return new byte[]{(byte) 0};
            } else {
                // Null, empty or already trimmed input comes back as the same array, not as a
                // copy.
                return this.sharedSecret;
            }
        }
    }

    public DHKeyAgreementSpi() {
    }

    @Override
    protected synchronized Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
        // Cleared before any check, so after a rejected call engineGenerateSecret reports that
        // doPhase is needed.
        this.publicKey = null;
        if (this.privateKey == null) {
            throw new IllegalStateException("Not initialised");
        } else if (this.lastPhase) {
            throw new IllegalStateException("Last phase reached!");
        } else if (key instanceof PublicKey) {
            this.lastPhase = lastPhase;
            // The previous peer's native handle is released before a new one is built.
            destroyPeerKey();
            // translateKey brings a DH public key from another source into this provider's key
            // class, which the cast requires.
            this.publicKey = (DHJNIPublicKey) DHKeyFactorySpi.translateKey(key);
            if (!this.lastPhase) {
                // Non-final phases combine in Java: with p = 23, x = 6 and peer y = 5, the result
                // is 5^6 mod 23 = 15625 mod 23 = 8.
                this.sharedExponent = this.publicKey.getY().modPow(this.secretExponent, this.prime);
                // Wraps the result with the same params so it can be returned and passed to the
                // next party's doPhase.
                this.publicKey = new DHJNIPublicKey(this.publicKey.getJNIParams(), BigIntegerBytes.toBytes(this.sharedExponent));
            }
            // The IDLCJNIParams of both keys must be equal, because the native peer handle is
            // built on this object's params handle.
            if (this.privateKey.getJNIParams().equals(this.publicKey.getJNIParams())) {
                this.peerLiveKey = this.publicKey.toLiveKey(this.liveParams.getParamsHandle());
                // The last phase yields no key; earlier phases return the intermediate value.
                return this.lastPhase ? null : this.publicKey;
            } else {
                this.publicKey = null;
                throw new InvalidKeyException("Keys do not have matching params");
            }
        } else {
            throw new InvalidKeyException("DH public key required");
        }
    }

    @Override
    protected synchronized byte[] engineGenerateSecret() {
        byte[] sharedSecret = null;
        // The order of the checks picks the message: missing init first, then missing doPhase,
        // then an unfinished last phase.
        if (this.privateKey == null || this.publicKey == null || !this.lastPhase) {
            if (this.privateKey == null) {
                throw new IllegalStateException("Not initialised");
            } else if (this.publicKey == null) {
                throw new IllegalStateException("Need call to doPhase");
            } else {
                throw new IllegalStateException("Last phase not reached");
            }
        } else {
            SharedSecretHolder holder = new SharedSecretHolder();
            NativeStatus.check(idlcDHRawSharedGen(this.liveParams.getParamsHandle(), this.privateLiveKey.getKeyHandle(), this.peerLiveKey.getKeyHandle(), holder, GlobalContext.getContext()));
            // Leading zero bytes are dropped, so the secret can be shorter than the prime's byte
            // length.
            sharedSecret = holder.getTrimmedSecret();
            // Generating the secret returns the object to its state just after init.
            destroyPeerKey();
            this.publicKey = null;
            this.sharedExponent = this.secretExponent;
            this.lastPhase = false;
        }
        return sharedSecret;
    }

    @Override
    protected synchronized int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
        ArrayChecks.checkOffset(sharedSecret, offset);
        int bufLen = sharedSecret.length - offset;
        // When no room remains after offset, this returns 0 before generating anything, so the
        // pending last phase stays intact.
        if (bufLen == 0) {
            return 0;
        }
        byte[] tmp = engineGenerateSecret();
        int toCopy = tmp.length;
        // This throws after the secret was generated and the state reset, so a retry needs a fresh
        // doPhase.
        if (toCopy > bufLen) {
            throw new ShortBufferException("Need " + toCopy);
        }
        System.arraycopy(tmp, 0, sharedSecret, offset, toCopy);
        return toCopy;
    }

    @Override
    protected synchronized SecretKey engineGenerateSecret(String algorithm) throws NoSuchAlgorithmException {
        boolean eightChecks = false;
        // The secret is generated and the state reset before the algorithm is checked, so a null
        // or unknown name still consumes it.
        byte[] sharedSecret = engineGenerateSecret();
        if (algorithm == null) {
            throw new NoSuchAlgorithmException("Algorithm: null");
        }
        if (sharedSecret == null) {
            throw new IllegalArgumentException("SharedSecret is null");
        }
        int keyLenBits;
        String alg = algorithm.toUpperCase();
        if ("AES".equals(alg)) {
            keyLenBits = 256;
        } else if ("DES".equals(alg)) {
            keyLenBits = 64;
            eightChecks = true;
        } else if ("DESEDE".equals(alg) || "TDES".equals(alg) || "TRIPPLEDES".equals(alg) || "TRIPLEDES".equals(alg)) {
            keyLenBits = 192;
            eightChecks = true;
        } else if ("TLSPREMASTERSECRET".equals(alg)) {
            // A TLS premaster secret takes the whole trimmed secret, with no length rule.
            return new SecretKeySpec(sharedSecret, "TlsPremasterSecret");
        } else {
            throw new NoSuchAlgorithmException("Unsupported secret key algorithm: " + alg);
        }
        // Bits round up to bytes: 256 gives 32, 64 gives 8 and 192 gives 24.
        int keyLenBytes = (keyLenBits + 7) / 8;
        if (sharedSecret.length < keyLenBytes) {
            throw new IllegalArgumentException("Secret is not long enough to generate requested key");
        } else if (eightChecks || sharedSecret.length != 32) {
            byte[] exact = new byte[keyLenBytes];
            System.arraycopy(sharedSecret, 0, exact, 0, keyLenBytes);
            if (eightChecks) {
                ArrayWiper.adjustKeyBytes(exact);
            }
            // The key keeps the caller's spelling of the algorithm, not the upper-cased form.
            return new SecretKeySpec(exact, algorithm);
        } else {
            return new SecretKeySpec(sharedSecret, algorithm);
        }
    }

    @Override
    protected synchronized void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // Only the type of the spec is checked; the parameters actually used come from the key.
        if (params == null || (params instanceof DHParameterSpec)) {
            engineInit(key, random);
        } else {
            throw new InvalidAlgorithmParameterException("Wrong params specified");
        }
    }

    @Override
    protected synchronized void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        if (key instanceof PrivateKey) {
            // Translating before cleanUp means a rejected key leaves the previous state in place.
            DHJNIPrivateKey translated = (DHJNIPrivateKey) DHKeyFactorySpi.translateKey(key);
            cleanUp();
            this.privateKey = translated;
            this.publicKey = null;
            // The params must go live first, because the private-key handle is created against
            // their handle.
            this.liveParams = this.privateKey.getJNIParams().toLiveParams();
            this.privateLiveKey = this.privateKey.toLiveKey(this.liveParams.getParamsHandle());
            this.prime = this.privateKey.getParams().getP();
            BigInteger x = this.privateKey.getX();
            // Both exponents start at x, which is the state that engineGenerateSecret later
            // restores.
            this.sharedExponent = x;
            this.secretExponent = x;
            this.lastPhase = false;
            return;
        }
        throw new InvalidKeyException("Private key required");
    }

    /**
     * True exactly when engineGenerateSecret would pass its state checks.
     */
    private boolean ready() {
        return this.privateKey != null && this.publicKey != null && this.lastPhase;
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native handles if the object is collected without being re-initialised.
        cleanUp();
        super.finalize();
    }

    private void cleanUp() {
        // Key handles are destroyed before the params handle they were created on.
        destroyPeerKey();
        if (this.privateLiveKey != null) {
            this.privateLiveKey.destroy();
            this.privateLiveKey = null;
        }
        if (this.liveParams != null) {
            this.liveParams.destroy();
            this.liveParams = null;
        }
    }

    private void destroyPeerKey() {
        if (this.peerLiveKey != null) {
            // Nulling the field after destroy makes a repeated call do nothing.
            this.peerLiveKey.destroy();
            this.peerLiveKey = null;
        }
    }

    /**
     * Takes the native handles as longs plus the global context, and returns a status code that
     * engineGenerateSecret passes to NativeStatus.check.
     */
    private native int idlcDHRawSharedGen(long paramsHandle, long privateKeyHandle, long peerKeyHandle, SharedSecretHolder sharedSecretHolder, long context);
}
