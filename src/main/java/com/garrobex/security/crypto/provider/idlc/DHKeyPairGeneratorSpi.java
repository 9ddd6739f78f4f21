/*
 * Generates Diffie-Hellman key pairs in native code and wraps the results as a DHJNIPublicKey and
 * a DHJNIPrivateKey that share one IDLCJNIParams. The initialize methods pick the random source
 * and the parameters. A DHParameterSpec is copied with a 160-bit floor on L, three key sizes take
 * precomputed parameter sets built at class load, and other sizes of at least 512 get fresh
 * parameters from DHParameterGeneratorSpi. When nothing was initialised, generateKeyPair falls
 * back to defaultParams512 and a new SecureRandom. It then holds the random source's lock for as
 * long as the native parameters exist.
 */
package com.garrobex.security.crypto.provider.idlc;

import com.garrobex.security.crypto.provider.util.BigIntegerBytes;
import com.garrobex.security.crypto.provider.jni.NativeStatus;
import com.garrobex.security.crypto.provider.context.GlobalContext;
import com.garrobex.security.crypto.provider.random.ExtendedSecureRandomSpi;
import com.garrobex.security.crypto.provider.random.RandomAdapter;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements <code>KeyPairGeneratorSpi</code> and is used internally
 * to implement <code>DiffieHellman</code>
 */
public class DHKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

    /**
     * The native generateKeyPair fills this holder with the private and public values as byte
     * arrays, which go straight to the key constructors.
     */
    static class ValueHolder {
        byte[] privateKey;
        byte[] publicKey;
    }

    /**
     * Takes a native parameters context, an output holder and the global context, and returns a
     * status code that NativeStatus.check inspects.
     */
    static native int generateKeyPair(
            long paramsCtx, ValueHolder out, long ctx);

    private ExtendedSecureRandomSpi random;
    private IDLCJNIParams params;

    private static IDLCJNIParams defaultParams512;
    private static IDLCJNIParams defaultParams384;
    private static IDLCJNIParams defaultParams448;

    static {
        // Each precomputed set holds p and g as byte arrays plus a fixed private value length; the
        // sets are built once at class load and shared by every generator instance.
        defaultParams512 = new IDLCJNIParams(
                BigIntegerBytes.toBytes(new BigInteger("178011905478542266528237562450159990145232156369120674273274450314442865788737020770612695252123463079567156784778466449970650770920727857050009668388144034129745221171818506047231150039301079959358067395348717066319802262019714966524135060945913707594956514672855690606794135837542707371727429551343320695239")),
                BigIntegerBytes.toBytes(new BigInteger("174068207532402095185811980123523436538604490794561350978495831040599953488455823147851597408940950725307797094915759492368300574252438761037084473467180148876118103083043754985190983472601550494691329488083395492313850000361646482644608492304078721818959999056496097769368017749273708962006689187956744210730")),
                512);
        defaultParams384 = new IDLCJNIParams(
                BigIntegerBytes.toBytes(new BigInteger("13232376895198612407547930718267435757728527029623408872245156039757713029036368719146452186041204237350521785240337048752071462798273003935646236777459223")),
                BigIntegerBytes.toBytes(new BigInteger("5421644057436475141609648488325705128047428394380474376834667300766108262613900542681289080713724597310673074119355136085795982097390670890367185141189796")),
                384);
        defaultParams448 = new IDLCJNIParams(
                BigIntegerBytes.toBytes(new BigInteger("1418488780399624169246918906980830188668962659968489177172519612007411971965075884911751185624649475197807409457369163882960326663412481439463507475025544888587052733646843233033458377686354235239579046252542291754237282749312023983")),
                BigIntegerBytes.toBytes(new BigInteger("292780102671262920733869914750196906070339539436403467286169475770103366229486393481167074580815754315242306181493165983732855378657608308358389962076024024370672319480776517906088402587602106408859465786897237798036043145069892178")),
                448);
    }

    @Override
    public KeyPair generateKeyPair() {
        if (null == params) {
            params = defaultParams512;
        }
        if (null == random) {
            random = RandomAdapter.wrap(new SecureRandom());
        }

        // The native context of the random source is read here and handed to createParams, so
        // parameter creation uses the same source whose lock is taken next.
        long ctx = random.rngCtx;
        try {
            random.acquireLock();
            // The native parameters live only for this call: the inner finally destroys them even
            // when generation fails, and the lock is released after that.
            IDLCJNIParams.LiveParams  liveParams = params.getLiveParams();
            long                  dhParams   = liveParams.createParams(ctx);
            try {
                ValueHolder values       = new ValueHolder();
                // A failing native status makes NativeStatus.check throw before any key object is
                // built.
                NativeStatus.check(generateKeyPair(dhParams, values, GlobalContext.getContext()));

                // Both keys receive the same params reference.
                return new KeyPair(
                   new DHJNIPublicKey(params, values.publicKey),
                   new DHJNIPrivateKey(params, values.privateKey));
            } finally {
                liveParams.destroy();
            }
        } finally {
            random.releaseLock();
        }
    }

    @Override
    public void initialize(AlgorithmParameterSpec spec, SecureRandom sr) {
        // A null spec only sets the random source, keeping any earlier params or leaving
        // generateKeyPair to fall back to defaultParams512.
        if (spec instanceof DHParameterSpec || null == spec) {
            random = RandomAdapter.wrap(sr);
            DHParameterSpec dhSpec = (DHParameterSpec)spec;
            if (null == dhSpec) {
                return;
            }

            int l = dhSpec.getL();
            // A spec built without L reports 0, which becomes 160 here; an L of 256 is kept as it
            // is.
            if (l < 160) {
                l = 160;
            }

            params = new IDLCJNIParams(
                BigIntegerBytes.toBytes(dhSpec.getP()),
                BigIntegerBytes.toBytes(dhSpec.getG()),
                l);
        } else if (null != spec) {
            // Any non-null spec that is not a DHParameterSpec is rejected with an undeclared
            // InvalidAlgorithmParameterException.
            throw sneakyThrow(new InvalidAlgorithmParameterException("Unsupported spec: " + spec.getClass()));
        }
    }

    @Override
    public void initialize(int keySize, SecureRandom sr) {
        // Sizes below 512 are rejected before the random source or the params change.
        if (keySize < 512) {
            throw new IllegalArgumentException("keySize must be greater than or equal "
                    + "to 512");
        }

        // Other sizes trigger parameter generation, where DHParameterGeneratorSpi derives an
        // exponent size of 384 + (keySize - 512) / 128, so 2048 gives 396; the generated spec
        // carries that value as L, and initialize(spec, sr) then applies the 160-bit floor.
        if (keySize != 512 && keySize != 768 && keySize != 1024) {
            try {
                DHParameterGeneratorSpi paramGen = new DHParameterGeneratorSpi();
                paramGen.engineInit(keySize, sr);
                initialize(paramGen.engineGenerateParameters().getParameterSpec(DHParameterSpec.class), sr);
            } catch (RuntimeException e) {
                // Runtime failures pass through, while checked ones from parameter generation
                // surface as IllegalStateException.
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        } else {
            random = RandomAdapter.wrap(sr);
            params = (keySize == 512) ? defaultParams384
                        : (keySize == 768) ? defaultParams448 : defaultParams512;
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same helper as in the key factory: it throws a checked exception without declaring it.
        throw (T) thrown;
    }
}
