/*
 * Generates DSA key pairs through the native routine shared with DH key pair generation. It uses
 * either one of three fixed parameter sets for 512, 768 and 1024 bits or parameters generated
 * natively for any other size of at least 512. Initialization stores a wrapped random source and
 * an IDLCJNIParams. generateKeyPair fills in the 1024-bit set and a default random if neither was
 * set. Every key in a pair shares the params object it was generated with.
 */
package com.garrobex.security.crypto.provider.idlc;

import com.garrobex.security.crypto.provider.status.NativeStatus;
import com.garrobex.security.crypto.provider.util.BigIntegerBytes;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.random.RandomAdapter;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class DSAKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

    /**
     * The fixed parameter sets are decimal constants converted once to byte arrays. The same
     * instances are shared by every generator and every key produced from them.
     */
    private static IDLCJNIParams params1024 = new IDLCJNIParams(
        // p
        BigIntegerBytes.toBytes(new BigInteger(
            "178011905478542266528237562450159990145232156369120674273274450314"
            + "442865788737020770612695252123463079567156784778466449970650770920727"
            + "857050009668388144034129745221171818506047231150039301079959358067395"
            + "348717066319802262019714966524135060945913707594956514672855690606794"
            + "135837542707371727429551343320695239"))
        // q
        , BigIntegerBytes.toBytes(new BigInteger("864205495604807476120572616017955259175325408501"))
        // g
        , BigIntegerBytes.toBytes(new BigInteger(
            "174068207532402095185811980123523436538604490794561350978495831040"
            + "599953488455823147851597408940950725307797094915759492368300574252438"
            + "761037084473467180148876118103083043754985190983472601550494691329488"
            + "083395492313850000361646482644608492304078721818959999056496097769368"
            + "017749273708962006689187956744210730")));

    private static IDLCJNIParams params768 = new IDLCJNIParams(
        // p
        BigIntegerBytes.toBytes(new BigInteger(
            "141848878039962416924691890698083018866896265996848917717251961200"
            + "741197196507588491175118562464947519780740945736916388296032666341248"
            + "1439463507475025544888587052733646843233033458377686354235239579046252"
            + "542291754237282749312023983"))
        // q
        , BigIntegerBytes.toBytes(new BigInteger("895505265773704523584651919156398883029885121809"))
        // g
        , BigIntegerBytes.toBytes(new BigInteger(
            "292780102671262920733869914750196906070339539436403467286169475770"
            + "103366229486393481167074580815754315242306181493165983732855378657608"
            + "308358389962076024024370672319480776517906088402587602106408859465786"
            + "897237798036043145069892178")));

    private static IDLCJNIParams params512 = new IDLCJNIParams(
        // p
        BigIntegerBytes.toBytes(new BigInteger(
            "1323237689519861240754793071826743575772852702962340887224515603975"
            + "7713029036368719146452186041204237350521785240337048752071462798273"
            + "003935646236777459223"))
        // q
        , BigIntegerBytes.toBytes(new BigInteger("857393771208094202104259627990318636601332086981"))
        // g
        , BigIntegerBytes.toBytes(new BigInteger(
            "542164405743647514160964848832570512804742839438047437683466730076"
            + "610826261390054268128908071372459731067307411935513608579598209739067"
            + "0890367185141189796")));

    private ExtendedSecureRandomSpi secureRandom;
    private IDLCJNIParams params;

    @Override
    public KeyPair generateKeyPair() {
        // If no parameters have been set, generate 1024.
        // Use the default secure random
        if (secureRandom == null) {
            // Defaults are applied only to fields still unset, so calling generateKeyPair without
            // initialize yields a 1024-bit pair with the default random source.
            secureRandom = RandomAdapter.from((SecureRandom) null);
        }

        if (params == null) {
            params = params1024;
        }

        // The native RNG context is read before locking. The lock below is then held while native
        // parameters bound to this context exist and are used.
        final long csrngCtx = secureRandom.rngCtx;

        final KeyPair keyPair;

        try {
            secureRandom.acquireLock();
            final IDLCJNIParams.LiveParams liveParams = params.getLiveParams();
            // The native parameter object is tied to the RNG context and must be destroyed, which
            // the inner finally guarantees even when generation or the status check throws.
            final long nativeParams = liveParams.createParams(csrngCtx);
            try {
                final DHKeyPairGeneratorSpi.ValueHolder results = new DHKeyPairGeneratorSpi.ValueHolder();
                final int code = DHKeyPairGeneratorSpi.generateKeyPair(nativeParams, results, GlobalContext.getContext());
                NativeStatus.check(code);

                // The public and private value bytes returned by the native call become the key
                // values, both bound to the same params object.
                final DSAJNIPublicKey pub = new DSAJNIPublicKey(params, results.publicKey);
                final DSAJNIPrivateKey priv = new DSAJNIPrivateKey(params, results.privateKey);
                keyPair = new KeyPair(pub, priv);
            } finally {
                liveParams.destroy();
            }
        } finally {
            // Release happens after destroy because the native parameters are torn down while the
            // RNG is still held exclusively.
            secureRandom.releaseLock();
        }

        return keyPair;
    }

    @Override
    public void initialize(AlgorithmParameterSpec param, SecureRandom random) throws InvalidAlgorithmParameterException {
        // A null spec is accepted along with DSAParameterSpec, and both replace the random source
        // and the parameters. Any other spec type is rejected before either field changes.
        if (param instanceof DSAParameterSpec || param == null) {
            secureRandom = RandomAdapter.from(random);
            params = IDLCJNIParams.fromDSAParameterSpec((DSAParameterSpec) param);

        } else if (param != null) {
            throw new InvalidAlgorithmParameterException("Unsupported spec: " + param.getClass());
        }
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        // Sizes below 512 are refused. 512 itself passes and uses the fixed set.
        if (keysize < 512) {
            throw new IllegalArgumentException("keySize must be greater than 512");
        }

        try {
            secureRandom = RandomAdapter.from(random);

            // Only the three fixed sizes skip generation. For example, keysize 2048 takes the else
            // branch and generates fresh p, q and g natively, which can be slow.
            if (keysize == 512 || keysize == 768 || keysize == 1024) {
                params = keysize == 512 ? params512 : (keysize == 768 ? params768 : params1024);
            } else {
                secureRandom.acquireLock();
                DHParameterGeneratorSpi.Result out = new DHParameterGeneratorSpi.Result();
                try {
                    // Generation holds the RNG lock only for the native call, with the fixed
                    // second argument 160, and releases it in finally whether or not the status
                    // check throws.
                    final int code = DHParameterGeneratorSpi.generateGetDestroy(keysize, 160, out,
                        secureRandom.rngCtx, GlobalContext.getContext());
                    NativeStatus.check(code);
                } finally {
                    secureRandom.releaseLock();
                }

                // The native outputs are unsigned magnitudes, so signum 1 keeps a value whose top
                // byte has its high bit set from turning negative.
                AlgorithmParameterSpec spec = new DSAParameterSpec(new BigInteger(1, out.p), new BigInteger(1, out.q),
                    new BigInteger(1, out.g));

                // Delegating to the spec overload stores the new parameters and wraps random
                // again, replacing the source set just above.
                initialize(spec, random);
            }
        } catch (RuntimeException re) {
            // Runtime failures pass through unchanged, while checked ones, such as
            // InvalidAlgorithmParameterException from the delegated call, are wrapped because this
            // overload declares none.
            throw re;
        } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }
}
