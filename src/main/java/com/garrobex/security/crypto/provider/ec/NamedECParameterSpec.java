/*
 * Builds a table of elliptic-curve domain parameters when the class loads. For each curve it asks
 * native code for the raw curve bytes and turns them into standard Java field, curve and point
 * objects. The results are indexed by lowercase name and by size, and kept in a list sorted by
 * ascending size. Lookups turn a spec, a name or a bit size into one of these shared instances,
 * and the default secp256r1 is used when no spec is given. Each instance also encodes points and
 * scalars, decodes uncompressed points, and creates native parameter handles keyed by its native
 * curve id.
 */
package com.garrobex.security.crypto.provider.ec;

import com.garrobex.security.crypto.provider.asn1.der.objects.DerObjectId;
import com.garrobex.security.crypto.provider.jni.NativeStatus;
import com.garrobex.security.crypto.provider.util.BigIntegerBytes;
import com.garrobex.security.crypto.provider.context.GlobalContext;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**********************************************************************
 * <p/>
 * NamedECParameterSpec
 * <p/>
 * Class for creating and storing EC curve parameters. Each supported
 * curve has a list of names (the first one being its OID string),
 * a native curve id and its field size. The static tables allow
 * looking up a curve by name, by size or by its parameters.
 *
 **********************************************************************/
public class NamedECParameterSpec extends ECParameterSpec {
    /**
     * Names as built by CurveDetails.getNames: the decoded OID string first, then the names given
     * at registration. The array is stored as passed, and getNames hands out copies.
     */
    private String[] names;
    /**
     * Native curve id, passed to eccParamsCreate whenever an ECCParams is built for this curve.
     */
    int jniCurve;
    /**
     * For a binary field this is the polynomial degree; otherwise it is the bit length of the
     * order (see CurveDetails.getSize).
     */
    int size;

    static final String DEFAULT_CURVE_NAME = "secp256r1";
    /**
     * Holds one curve per size. When two curves share a size, the first one registered keeps the
     * slot, so the order of addCurve calls decides it.
     */
    private static HashMap<Integer, NamedECParameterSpec> bySize = new HashMap<Integer, NamedECParameterSpec>();
    /**
     * Holds every registered curve. After the static block sorts it, it is in ascending size
     * order, which getBySize and findBySize rely on to pick the smallest curve that is large
     * enough.
     */
    private static ArrayList<NamedECParameterSpec> curves = new ArrayList<NamedECParameterSpec>();
    /**
     * Keys are lowercased, and getByName lowercases its argument, so lookups ignore case. A name
     * registered twice maps to the later curve.
     */
    private static HashMap<String, NamedECParameterSpec> byName = new HashMap<String, NamedECParameterSpec>();

    static {
        // register the supported curves by native curve id and names, then sort them by size
        addCurve(new CurveDetails( 12, new String[]{"P-160", "secp160r1"}));
        addCurve(new CurveDetails( 1, new String[]{"K-163", "sect163k1"}));
        addCurve(new CurveDetails( 2, new String[]{"B-163", "sect163r2"}));
        addCurve(new CurveDetails( 13, new String[]{"P-192", "secp192r1"}));
        addCurve(new CurveDetails( 14, new String[]{"P-224", "secp224r1"}));
        addCurve(new CurveDetails( 4, new String[]{"B-233", "sect233r1"}));
        addCurve(new CurveDetails( 3, new String[]{"K-233", "sect233k1"}));
        addCurve(new CurveDetails( 5, new String[]{"sect239k1", "sect239k1"}));
        addCurve(new CurveDetails( 15, new String[]{"P-256", "secp256r1"}));
        addCurve(new CurveDetails( 7, new String[]{"B-283", "sect283r1"}));
        addCurve(new CurveDetails( 6, new String[]{"K-283", "sect283k1"}));
        addCurve(new CurveDetails( 16, new String[]{"P-384", "secp384r1"}));
        addCurve(new CurveDetails( 8, new String[]{"K-409", "sect409k1"}));
        addCurve(new CurveDetails( 9, new String[]{"B-409", "sect409r1"}));
        addCurve(new CurveDetails( 17, new String[]{"P-521", "secp521r1"}));
        addCurve(new CurveDetails( 10, new String[]{"K-571", "sect571k1"}));
        addCurve(new CurveDetails( 11, new String[]{"B-571", "sect571r1"}));
        addCurve(new CurveDetails( 18, new String[]{"wTLS5", "wtls5"}));
        // The sort must come after all registrations. Subtracting sizes is safe here because sizes
        // are small positive bit counts.
        Collections.sort(curves, new Comparator<NamedECParameterSpec>() {
            @Override
            public int compare(NamedECParameterSpec curve1, NamedECParameterSpec curve2) {
                return curve1.size - curve2.size;
            }
        });
    }
    /**
     * Converts native byte arrays into Java objects. fieldType 2 selects a binary field, with
     * reduc taken as its reduction polynomial; any other value treats reduc as the prime.
     */
    private static void addCurve(CurveDetails curve) {
        BigInteger reduction = new BigInteger(1, curve.reduc);
        ECField field = curve.fieldType == 2 ? new ECFieldF2m(curve.getSize(), reduction) : new ECFieldFp(reduction);
        EllipticCurve ecCurve = new EllipticCurve(field, toUnsignedBigInteger(curve.a), toUnsignedBigInteger(curve.b));
        byte[] genBytes = curve.G;
        byte[] xBytes = new byte[genBytes.length/2];
        // G is an uncompressed point with a one-byte prefix followed by X and then Y. For a
        // 65-byte G, length/2 gives 32, so X is bytes 1..32 and Y is bytes 33..64.
        System.arraycopy(genBytes, 1, xBytes, 0, xBytes.length);
        byte[] yBytes = new byte[genBytes.length/2];
        System.arraycopy(genBytes, 1 + xBytes.length, yBytes, 0, yBytes.length);
        ECPoint generator = new ECPoint(toUnsignedBigInteger(xBytes), toUnsignedBigInteger(yBytes));
        // The cofactor is narrowed to an int, as ECParameterSpec requires.
        register(new NamedECParameterSpec(ecCurve, generator, toUnsignedBigInteger(curve.Ord), toUnsignedBigInteger(curve.Cofact).intValue(), curve.getNames(), curve.jniCurve, curve.getSize()));
    }
    private static void register(NamedECParameterSpec curve) {
        for (String name : curve.names) {
            // Every alias, including the OID string, points to the same instance.
            byName.put(name.toLowerCase(), curve);
        }
        Integer size = curve.size;
        if (bySize.get(size) == null) {
            bySize.put(size, curve);
        }
        curves.add(curve);
    }

    // interprets the bytes as an unsigned big-endian number
    static BigInteger toUnsignedBigInteger(byte[] bytes) {
        return new BigInteger(1, bytes);
    }

    /**
     * Convert a AlgorithmParameterSpec to an NamedECParameterSpec if can.
     * For this to be true, the spec must be an NamedECParameterSpec, an
     * ECGenParameterSpec naming a curve in our table, or a java.security.spec.ECParameterSpec
     * that matches a curve in our table.
     *
     * @param params
     * @return an NamedECParameterSpec that equals the specified object if exists, null otherwise
     */
    public static NamedECParameterSpec fromSpec(AlgorithmParameterSpec params) {
        // The checks run in order: null, an existing instance returned as is, a name lookup, and
        // finally a parameter-by-parameter scan. An ECGenParameterSpec with an unknown name gives
        // null from the map.
        if (params == null) {
            return null;
        } else if (params instanceof NamedECParameterSpec) {
            return (NamedECParameterSpec) params;
        } else if (params instanceof ECGenParameterSpec) {
            return (NamedECParameterSpec) NamedECParameterSpec.getByName(((ECGenParameterSpec) params).getName());
        }

        // The scan uses equals, which compares cofactor, coefficients, field, generator and order
        // but not names. Any ECParameterSpec with the same numbers therefore resolves to the table
        // entry.
        for (NamedECParameterSpec curve : curves) {
            if (curve.equals(params)) {
                return curve;
            }
        }
        return null;
    }

    /**
     * Convert an AlgorithmParameterSpec to a NamedECParameterSpec or use the default.
     * A null spec gives the default curve.
     *
     * @param spec
     * @return a parameter spec
     * @throws IllegalArgumentException if spec does not name a curve in the table
     */
    static NamedECParameterSpec fromSpecOrDefault(AlgorithmParameterSpec spec) {
        NamedECParameterSpec curve;
        // Only a null spec falls back to the default. A spec that is given but not recognised
        // throws instead of being replaced silently.
        if (spec == null) {
            curve = (NamedECParameterSpec) getByName(DEFAULT_CURVE_NAME);
        } else {
            curve = fromSpec(spec);
            if (curve == null) {
                throw new IllegalArgumentException("Unsupported parameter spec");
            }
        }
        return curve;
    }

    /**
     * An exact size match wins. Otherwise the sorted list gives the first curve whose size is at
     * least the request; a request of 200, for example, skips every curve smaller than 200. A
     * request larger than every curve throws.
     */
    static NamedECParameterSpec getBySize(int size) {
        NamedECParameterSpec match = bySize.get(size);
        if (match == null) {
            for (NamedECParameterSpec curve : curves) {
                if (curve.size >= size) {
                    match = curve;
                    break;
                }
            }
        }
        if (match == null) {
            throw new IllegalArgumentException("No curve for " + size);
        }
        return match;
    }

    /**
     * Find a curve of at least the suggested size. This will return null
     * if none exist.
     *
     * @param size
     * @return ECParameterSpec
     */
    public static ECParameterSpec findBySize(int size) {
        // Uses the same search as getBySize, but returns null instead of throwing when nothing is
        // large enough.
        NamedECParameterSpec match = bySize.get(size);
        if (match == null) {
            for (NamedECParameterSpec curve : curves) {
                if (curve.size >= size) {
                    match = curve;
                    break;
                }
            }
        }
        return match;
    }

    public static ECParameterSpec getByName(String name) {
        // A null name throws NullPointerException here.
        name = name.toLowerCase();
        return byName.get(name);
    }

    static NamedECParameterSpec getDefault() {
        return (NamedECParameterSpec) NamedECParameterSpec.getByName(DEFAULT_CURVE_NAME);
    }

    /**
     * Returns a fresh list in ascending size order, so callers can change it without touching the
     * table.
     */
    public static Collection<NamedECParameterSpec> getAllCurves() {
        ArrayList<NamedECParameterSpec> all = new ArrayList<NamedECParameterSpec>();
        for (NamedECParameterSpec curve : curves) {
            all.add(curve);
        }
        return all;
    }

    NamedECParameterSpec(EllipticCurve curve, ECPoint generator, BigInteger order, int cofactor, String[] names, int jniCurve, int size) {
        super(curve, generator, order, cofactor);
        this.names = names;
        this.jniCurve = jniCurve;
        this.size = size;
    }

    /**
     * Only the uncompressed form is accepted. An odd length splits into a prefix byte and two
     * equal halves: 65 bytes give a 32-byte X and a 32-byte Y, both read as unsigned.
     */
    ECPoint decodePoint(byte[] pointBytes) {
        if (pointBytes == null) {
            throw new NullPointerException("null key");
        }
        if (pointBytes[0] != 0x04) {
            throw new IllegalArgumentException("Key must not be compressed");
        }
        if (pointBytes.length % 2 != 1) {
            throw new IllegalArgumentException("Incorrect length");
        }
        byte[] xBytes = new byte[pointBytes.length/2];
        System.arraycopy(pointBytes, 1, xBytes, 0, xBytes.length);
        byte[] yBytes = new byte[pointBytes.length/2];
        System.arraycopy(pointBytes, 1 + xBytes.length, yBytes, 0, yBytes.length);
        BigInteger x = new BigInteger(1, xBytes);
        BigInteger y = new BigInteger(1, yBytes);
        return new ECPoint(x, y);
    }

    /**
     * The identity shortcut returns true at once. Otherwise names, size and jniCurve play no part,
     * so any ECParameterSpec with equal numbers matches.
     */
    public boolean matches(ECParameterSpec other) {
        super.equals(other);
        if (other == null) {
            return false;
        } else if (other == this) {
            return true;
        }

        // check the cofactor, curve, generator, order
        boolean cofactorEquality = this.getCofactor() == other.getCofactor();
        boolean curveEquality = this.getCurve().getA().equals(other.getCurve().getA()) &&
                this.getCurve().getB().equals(other.getCurve().getB()) &&
                this.getCurve().getField().equals(other.getCurve().getField());
        boolean generatorEquality = this.getGenerator().equals(other.getGenerator());
        boolean orderEquality = this.getOrder().equals(other.getOrder());

        return cofactorEquality && curveEquality && generatorEquality && orderEquality;
    }						

    /**
     * Any ECParameterSpec can be equal to this object, not only a NamedECParameterSpec; the
     * comparison is delegated to matches.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (other == this) {
            return true;					
        } else if (other instanceof ECParameterSpec) {
            return this.matches((ECParameterSpec) other);
        }
        return false;
    }

    /**
     * Creates a native handle with mode 0. Each call allocates a new handle that the caller owns.
     */
    ECCParams createParams() {
        return new ECCParams(0);
    }

    ECCParams createParams(long mode) {
        return new ECCParams(mode);
    }

    public String[] getNames() {
        return names.clone();
    }

    /**
     * Returns the decoded OID string, the same value toString gives.
     */
    public String getName2() {
        return names[0];
    }

    /**
     * toByteArray gives a big-endian two's-complement value, which may include a leading sign
     * byte; toFixedLength then fits it to this curve's size.
     */
    public byte[] encodeScalar(BigInteger s) throws InvalidKeyException {
        return toFixedLength(s.toByteArray());
    }

    public byte[] toFixedLength(byte[] decoded) throws InvalidKeyException {
        return BigIntegerBytes.toFixedSize(decoded, size);
    }

    public byte[] encodePoint(ECPoint Q) throws InvalidKeyException {
        // Each coordinate takes the field size rounded up to whole bytes: 521 bits give 66, so the
        // encoding is 133 bytes. Scalars follow the order, which can be a bit longer (P-160).
        int len = (getCurve().getField().getFieldSize() + 7) / 8;
        byte[] encoded = new byte[len * 2 + 1];
        encoded[0] = 0x04;
        // For a positive coordinate whose top bit is set, toByteArray adds a leading zero sign
        // byte, so an array may be one byte longer than len.
        byte[] X = Q.getAffineX().toByteArray();
        byte[] Y = Q.getAffineY().toByteArray();
        // ll is the number of trailing bytes copied, and every byte before them must be zero. For
        // len 32 and a 33-byte X starting with zero, ll is 32, X[0] is checked, and 32 bytes are
        // copied to offset 1.
        int ll = BigIntegerBytes.min(len, X.length);
        for (int i=0; i<X.length - ll; i++) {
            if (X[i] != 0) {
                throw new InvalidKeyException("x too long");
            }
        }
        // The bytes are right-aligned within the X slot. A 30-byte X lands at offset 1+32-30=3,
        // leaving two zero bytes of padding in front of it.
        System.arraycopy(X, X.length - ll, encoded, 1 + len - ll, ll);
        ll = BigIntegerBytes.min(len, Y.length);
        for (int i=0; i<Y.length - ll; i++) {
            if (Y[i] != 0) {
                throw new InvalidKeyException("y too long");
            }
        }

        // The Y slot starts after the prefix and the X slot, and is right-aligned in the same way.
        System.arraycopy(Y, Y.length - ll, encoded, 1 + len + len - ll, ll);
        return encoded;
    }

    @Override
    public String toString() {
        return names[0];
    }

    /**
     * This class wraps a native ECC parameters handle for this curve.
     *
     **********************************************************************/
    class ECCParams {
        // handle filled in by the native code
        private long eccParams;
        /**
         * mode and policy record the values last accepted by setMode.
         */
        private long mode;
        private long policy;



        /**
         * Uses the outer curve's jniCurve. NativeStatus.check runs on the returned status before
         * the object is used.
         */
        public ECCParams(long mode) {
            NativeStatus.check(eccParamsCreate(jniCurve, mode, GlobalContext.getContext()));
        }

        public synchronized void destroy() {
            long ecc = eccParams;
            // The field is zeroed before the native release, so a second destroy, or a finalize
            // after an explicit destroy, frees nothing twice.
            eccParams = 0;
            if (ecc != 0) {
                NativeStatus.check(eccParamsDestroy(ecc, GlobalContext.getContext()));
            }
        }

        /**
         * Releases the native handle as a fallback if the owner never called destroy.
         */
        @Override
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        public long getEccParams() {
            return eccParams;
        }

        public long getECCParams() {
            return eccParams;
        }

        /**
         * Acts on the current handle. The new values are recorded only after the status check
         * returns.
         */
        public void setMode(int policy, int mode) {
            NativeStatus.check(eccParamsModeSet(policy, mode, eccParams, GlobalContext.getContext()));
            this.mode = mode;
            this.policy = policy;
        }

        // native declarations
        private native int eccParamsCreate(int jniCurve, long mode, long contextPtr);
        private native int eccParamsModeSet(int policy, int mode, long eccParams, long contextPtr);
        private native int eccParamsDestroy(long ecc, long contextPtr);
    }

    /**
     * This struct stores the basic information about a curve.
     * The curve data fields are filled in by the native code.
     *
     **********************************************************************/
    static class CurveDetails {
        /**
         * All byte fields below are written by getCurveDetails during construction, before
         * jniCurve and names are set.
         */
        byte[] Cofact;
        byte[] G;
        byte[] OID;
        byte[] Ord;
        byte[] a;
        byte[] b;
        /**
         * The value 2 marks a binary field, as addCurve and getSize read it.
         */
        int fieldType;
        byte[] reduc;
        byte[] seed;
        int jniCurve;
        String[] names;

        public CurveDetails(int jniCurve, String[] names) {
            // The native call fills this object's fields. If it fails during the static block, the
            // class cannot load.
            NativeStatus.check(getCurveDetails(jniCurve, GlobalContext.getContext()));
            this.jniCurve = jniCurve;
            this.names = names;
        }

        /**
         * Places the decoded OID string at index 0, ahead of the given names. A decode failure is
         * rethrown as IllegalStateException.
         */
        public String[] getNames() {
            String[] group = new String[names.length + 1];
            try {
                DerObjectId mapEntryOid = new DerObjectId();
                mapEntryOid.decode(OID);
                group[0] = mapEntryOid.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.arraycopy(names, 0, group, 1, names.length);
            return group;
        }

        /**
         * For a binary field, the degree is the bit length of the reduction polynomial minus one;
         * a polynomial whose highest term is x^233 has bit length 234, giving 233. For a prime
         * field, the size is the bit length of the order.
         */
        public int getSize() {
            return fieldType == 2 ? NamedECParameterSpec.toUnsignedBigInteger(reduc).bitLength() - 1: NamedECParameterSpec.toUnsignedBigInteger(Ord).bitLength();
        }

        /**
         * Returns a status code that the constructor passes to NativeStatus.check.
         */
        private native int getCurveDetails(int jniCurve, long contextPtr);
    }
}
