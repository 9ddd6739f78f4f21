package com.garrobex.security.crypto.provider.cipher.pbe;

import com.garrobex.security.crypto.provider.asn1.der.parsing.DerException;
import com.garrobex.security.crypto.provider.asn1.der.pkcs.pbes.Pbes2Params;
import com.garrobex.security.crypto.provider.cipher.ArrayCopies;
import com.garrobex.security.crypto.provider.cipher.Destroyable;
import com.garrobex.security.crypto.provider.util.BigIntegerBytes;
import com.garrobex.security.crypto.provider.spec.PBES2ParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * Defines the AlgorithmParameters implementation which can encode and decode
 * the PBES2 cipher and key derivation algorithm parameters.
 */
public class PBES2ParamsSpi extends PBEParamsSpi 
    implements Destroyable {

    private String algorithm;
    private String defaultAlgorithm;
    /**
     * When this is true, engineInit with a spec takes the algorithm from that spec. It is set only
     * by the no-argument constructor.
     */
    private boolean algorithmFromSpec;
    private byte[] iv;
    /**
     * This holds the cipher-specific parameters, which may carry their own IV. When it is null,
     * the iv field is the IV that gets used.
     */
    private AlgorithmParameterSpec paramSpec;
    private int keyLength;
    /**
     * This flag is only carried through to PBES2ParameterSpec. It is set from the spec on
     * engineInit(spec) and from a system property on engineInit(byte[]).
     */
    private boolean zeroBasedBug;
    
    /**
     * Creates a PBES2 parameters engine for the default algorithm, which
     * takes the algorithm from the specification it is initialised with.
     */
     public PBES2ParamsSpi() {
         this(PBES2CipherSpi.getDefaultAlgorithm());
         // This must follow this(...), because the delegated constructor sets algorithmFromSpec to
         // false and would overwrite an earlier assignment. Only this no-argument form lets
         // engineInit take the algorithm from the spec, with the default name kept in
         // defaultAlgorithm as the fallback.
         algorithmFromSpec = true;
     }

    /**
     * Creates a PBES2 parameters engine for the specified algorithm.
     * @param algorithm
     *        The PBES algorithm.
     */
    public PBES2ParamsSpi(final String algorithm) {

        this.algorithm = algorithm;
        this.defaultAlgorithm = this.algorithm;
        this.algorithmFromSpec = false;
    }
    
    /**
     * Creates a PBES2 parameters set.
     * @param algorithm
     *        The PBES algorithm.
     * @param salt
     *        The salt.
     * @param iterationCount
     *        The iteration count.
     * @param iv
     *        The IV.
     */
    public PBES2ParamsSpi(final String algorithm, final byte [] salt, 
                          final int iterationCount, final byte[] iv) {
    
        super(salt, iterationCount);
        // A null iv throws NullPointerException at iv.length before any field is set.
        this.iv = ArrayCopies.copy(iv, 0, iv.length);
        // algorithmFromSpec keeps its default of false and defaultAlgorithm stays null here, so a
        // later engineInit with a spec never replaces this algorithm.
        this.algorithm = algorithm;
    }
    
    /**
     * Returns the underlying <code>PBES2ParameterSpec</code>.
     * @return
     *      The <code>PBES2ParameterSpec</code> object.
     * @throws InvalidParameterSpecException
     *      If the <tt>paramSpec</tt> is not a
     *      <code>PBES2ParameterSpec</code> object.
     */
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(
            final Class paramSpec) throws InvalidParameterSpecException {
            
        // A null class, or any class that PBES2ParameterSpec can be assigned to, such as
        // AlgorithmParameterSpec itself, is served. A subclass of PBES2ParameterSpec or an
        // unrelated spec class is rejected.
        if (paramSpec == null || paramSpec.isAssignableFrom(
                        PBES2ParameterSpec.class)) {
                        
            // When a cipher-specific spec is held, it is passed on in place of the raw iv, and the
            // iv field is then not included in the returned spec.
            if(this.paramSpec != null) {
                return new PBES2ParameterSpec(
                               this.salt, this.count, this.keyLength,
                               this.paramSpec, this.algorithm,
                               this.zeroBasedBug);
                    
            } else {
                return new PBES2ParameterSpec(
                               this.salt, this.count, this.keyLength,
                               this.iv, this.algorithm, this.zeroBasedBug);
            }
        } else {
            throw new InvalidParameterSpecException(
                      "Invalid parameter spec class");
         }
    }
    
    /**
     * Initialises this object with the supplied parameters specification.
     * @param paramSpec
     *        The parameter specification to be used.
     * @throws InvalidParameterSpecException
     *        If the <tt>paramSpec</tt> is not a
     *        <code>PBES2ParameterSpec</code> object, or names an
     *        unknown algorithm.
     */
    @Override
    protected void engineInit(final AlgorithmParameterSpec paramSpec) 
            throws InvalidParameterSpecException {
        
        // Any spec that is not a PBES2ParameterSpec is rejected by the exception below, and no
        // field is changed in that case.
        if(paramSpec instanceof PBES2ParameterSpec) {
        
            final PBES2ParameterSpec pbeParamSpec = 
                        (PBES2ParameterSpec)paramSpec;
            this.salt = pbeParamSpec.getSalt();
            this.count = pbeParamSpec.getIterationCount();
            this.iv = pbeParamSpec.getIV();
            this.keyLength = pbeParamSpec.getKeyLength();
            // The value is stored even when it is null. engineGetParameterSpec and
            // engineGetEncoded both use a null paramSpec to fall back to the iv field.
            this.paramSpec = pbeParamSpec.getParamSpec();
            this.zeroBasedBug = pbeParamSpec.isZeroBasedBug();

            // If no algorithm was given on creation, take it from the
            // spec and sanity check it; an empty one falls back to the
            // default algorithm.
            if(algorithmFromSpec) {

                // A name given on a fixed-name subclass is ignored, because algorithmFromSpec is
                // false there.
                this.algorithm = pbeParamSpec.getAlgorithm();
                
                if (this.algorithm == null || "".equals(this.algorithm)) {
                    this.algorithm = this.defaultAlgorithm;
                } else {
                    String [] pbname = 
                        PBES2CipherSpi.splitAlgorithm(this.algorithm);
                    
                    // splitAlgorithm must yield both halves of the name; a null result or either
                    // half null rejects it. This check runs only for names taken from the spec,
                    // not for names fixed at construction.
                    if (pbname == null ||
                         pbname[0] == null ||
                         pbname[1] == null) {
                         
                        // By the time this throws, salt, count, iv, keyLength, paramSpec,
                        // zeroBasedBug and algorithm already hold the new spec's values. The
                        // previous values are not restored.
                        throw new InvalidParameterSpecException(
                                  "Bad algorithm: " + this.algorithm);
                    } 
                }
            }
        } else {
            throw new InvalidParameterSpecException(
                    "Invalid parameter spec");
        }
    }
    
    /**
     * Initialises this object from the encoded representation of the
     * parameters.
     * @param encoded
     *        The encoded BER representation of the parameters.
     * @exception IOException
     *            If the <tt>encoded</tt> cannot be parsed or names an
     *            unknown algorithm.
     */
    @Override
    protected void engineInit(final byte[] encoded) throws IOException {

        try{
            final Pbes2Params params = new Pbes2Params();
            params.decode(encoded);
            this.salt = params.getSalt();
            this.count = params.getIterationCount();
            this.iv = params.getIV();
            this.keyLength = params.getKeyLength();
            this.paramSpec = params.getParamSpec();
            // The encoded form carries no value for zeroBasedBug, so decoding takes it from a
            // system property. Boolean.getBoolean is true only when the property exists and equals
            // "true", ignoring case; an unset property or any other value gives false.
            this.zeroBasedBug = 
                Boolean.getBoolean(
                "com.garrobex.security.crypto.provider.spec.zeroBasedBugEnabled");
            
            // Turn the OID into an algorithm name.
            final String [] pbname = 
                PBES2CipherSpi.getAlgorithmNames(params.getAlgorithmOid());
                
            // Both name parts are required. When this throws, the salt, count, iv, keyLength,
            // paramSpec and zeroBasedBug fields set above already hold the decoded values.
            if(pbname[0] == null || pbname[1] == null) { 
                throw new IOException("Unknown OID encountered");
            } else {
                // This rebuilds the name in the same pattern the subclasses use; for example,
                // names {"SHA256", "AES128"} give "PBEWithHmacSHA256AndAES128". It replaces the
                // algorithm even on a fixed-name subclass, since algorithmFromSpec is not
                // consulted when decoding.
                this.algorithm = "PBEWithHmac" + pbname[0] + "And" +pbname[1];
            }
        } catch (DerException e) {
            // A DER parse failure surfaces as the IOException that this engine method declares.
            throw new IOException("ASN1ParsingException");
        }
    }
    
    /**
     * Returns the parameters in their primary encoding format.
     * @return
     *      The parameters encoded using their primary encoding format.
     * @exception IOException
     *            If the algorithm has no encoding, there is no IV, or
     *            the encoding fails.
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
    
        try {
            // Both parts of the name must map to an OID. A null result or either entry null means
            // the algorithm cannot be written out, and an IOException is thrown instead of
            // encoding a partial structure.
            final String [] pbname = 
                PBES2CipherSpi.getAlgorithmOids(this.algorithm);
            
            if (pbname == null || pbname[0] == null || pbname[1] == null) {
                
                throw new IOException(
                          "No encoding for algorithm: " + this.algorithm);
            }

            // The value checked below is the cipher spec's own IV when paramSpec is an
            // IvParameterSpec, RC2ParameterSpec or RC5ParameterSpec, and the generic iv field for
            // any other paramSpec, including null.
            byte[] iv = this.iv;
            
            // Cipher specific parameters carry their own IV; check that
            // one instead of the generic 'iv'.
            if (this.paramSpec instanceof IvParameterSpec) {
                iv = ((IvParameterSpec)this.paramSpec).getIV();
            } else if (this.paramSpec instanceof RC2ParameterSpec) {
                iv = ((RC2ParameterSpec) this.paramSpec).getIV();
            } else if (this.paramSpec instanceof RC5ParameterSpec) {
                iv = ((RC5ParameterSpec) this.paramSpec).getIV();
            } // Others have the IV in the generic parameter. 

            // A null or zero-length IV cannot be encoded, so an object initialised without one
            // fails here rather than in the DER encoder.
            if (iv == null || iv.length == 0) {
                throw new IOException("Cannot encode with no IV");
            }

            final Pbes2Params params = 
                new Pbes2Params(pbname[0], pbname[1], this.salt,
                                this.count, this.iv, this.keyLength,
                                this.paramSpec);

            return params.getEncoded();
            
        } catch (DerException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Returns a String representation of this parameters object.
     * @return
     *      The <code>String</code> representation of the object.
     */
    @Override
    protected String engineToString() {
        
        // Only the iv field is appended, on its own line after the inherited text. An IV held
        // inside paramSpec does not appear.
        return super.engineToString() + "\niv :" +
               BigIntegerBytes.toString(this.iv);
    }
 
    /**
     * Clears all sensitive data from memory.
     */
    @Override
    public void destroy() {
        // This zeroes the iv array in place. An IV held inside paramSpec is not cleared here, and
        // the inherited state is cleared by super.destroy().
        if (this.iv != null) {
            Arrays.fill(this.iv, (byte) 0);
        }
        super.destroy();
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA512AndAES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA512AndAES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA512AndAES() {
            // Each subclass fixes its algorithm name, so engineInit with a spec keeps it. For
            // engineGetEncoded to succeed, getAlgorithmOids must map the name to both OIDs.
            super("PBEWithHmacSHA512AndAES");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA512AndAES128</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA512AndAES128
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA512AndAES128() {
            super("PBEWithHmacSHA512AndAES128");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA512AndAES192</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA512AndAES192
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA512AndAES192() {
            super("PBEWithHmacSHA512AndAES192");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA512AndAES256</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA512AndAES256
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA512AndAES256() {
            super("PBEWithHmacSHA512AndAES256");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA512AndARC2</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA512AndARC2
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA512AndARC2() {
            super("PBEWithHmacSHA512AndARC2");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA512AndARC4</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA512AndARC4
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA512AndARC4() {
            super("PBEWithHmacSHA512AndARC4");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA512AndDES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA512AndDES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA512AndDES() {
            super("PBEWithHmacSHA512AndDES");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA512AndDESX</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA512AndDESX
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA512AndDESX() {
            super("PBEWithHmacSHA512AndDESX");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA512AndRC5</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA512AndRC5
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA512AndRC5() {
            super("PBEWithHmacSHA512AndRC5");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA512AndTDES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA512AndTDES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA512AndTDES() {
            super("PBEWithHmacSHA512AndTDES");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA384AndAES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA384AndAES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA384AndAES() {
            super("PBEWithHmacSHA384AndAES");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA384AndAES128</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA384AndAES128
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA384AndAES128() {
            super("PBEWithHmacSHA384AndAES128");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA384AndAES192</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA384AndAES192
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA384AndAES192() {
            super("PBEWithHmacSHA384AndAES192");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA384AndAES256</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA384AndAES256
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA384AndAES256() {
            super("PBEWithHmacSHA384AndAES256");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA384AndARC2</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA384AndARC2
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA384AndARC2() {
            super("PBEWithHmacSHA384AndARC2");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA384AndARC4</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA384AndARC4
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA384AndARC4() {
            super("PBEWithHmacSHA384AndARC4");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA384AndDES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA384AndDES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA384AndDES() {
            super("PBEWithHmacSHA384AndDES");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA384AndDESX</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA384AndDESX
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA384AndDESX() {
            super("PBEWithHmacSHA384AndDESX");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA384AndRC5</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA384AndRC5
        extends PBES2ParamsSpi {

        /** The Creator. */
        public PBEWithHmacSHA384AndRC5() {
            super("PBEWithHmacSHA384AndRC5");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA384AndTDES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA384AndTDES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA384AndTDES() {
            super("PBEWithHmacSHA384AndTDES");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA256AndAES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA256AndAES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA256AndAES() {
            super("PBEWithHmacSHA256AndAES");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA256AndAES128</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA256AndAES128
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA256AndAES128() {
            super("PBEWithHmacSHA256AndAES128");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA256AndAES192</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA256AndAES192
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA256AndAES192() {
            super("PBEWithHmacSHA256AndAES192");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA256AndAES256</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA256AndAES256
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA256AndAES256() {
            super("PBEWithHmacSHA256AndAES256");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA256AndARC2</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA256AndARC2
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA256AndARC2() {
            super("PBEWithHmacSHA256AndARC2");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA256AndARC4</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA256AndARC4
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA256AndARC4() {
            super("PBEWithHmacSHA256AndARC4");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA256AndDES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA256AndDES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA256AndDES() {
            super("PBEWithHmacSHA256AndDES");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA256AndDESX</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA256AndDESX
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA256AndDESX() {
            super("PBEWithHmacSHA256AndDESX");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA256AndRC5</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA256AndRC5
        extends PBES2ParamsSpi {

        /** The Creator. */
        public PBEWithHmacSHA256AndRC5() {
            super("PBEWithHmacSHA256AndRC5");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA256AndTDES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA256AndTDES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA256AndTDES() {
            super("PBEWithHmacSHA256AndTDES");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA224AndAES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA224AndAES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA224AndAES() {
            super("PBEWithHmacSHA224AndAES");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA224AndAES128</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA224AndAES128
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA224AndAES128() {
            super("PBEWithHmacSHA224AndAES128");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA224AndAES192</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA224AndAES192
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA224AndAES192() {
            super("PBEWithHmacSHA224AndAES192");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA224AndAES256</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA224AndAES256
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA224AndAES256() {
            super("PBEWithHmacSHA224AndAES256");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA224AndARC2</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA224AndARC2
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA224AndARC2() {
            super("PBEWithHmacSHA224AndARC2");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA224AndARC4</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA224AndARC4
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA224AndARC4() {
            super("PBEWithHmacSHA224AndARC4");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA224AndDES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA224AndDES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA224AndDES() {
            super("PBEWithHmacSHA224AndDES");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA224AndDESX</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA224AndDESX
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA224AndDESX() {
            super("PBEWithHmacSHA224AndDESX");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA224AndRC5</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA224AndRC5
        extends PBES2ParamsSpi {

        /** The Creator. */
        public PBEWithHmacSHA224AndRC5() {
            super("PBEWithHmacSHA224AndRC5");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA224AndTDES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA224AndTDES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA224AndTDES() {
            super("PBEWithHmacSHA224AndTDES");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA1AndAES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA1AndAES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA1AndAES() {
            super("PBEWithHmacSHA1AndAES");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA1AndAES128</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA1AndAES128
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA1AndAES128() {
            super("PBEWithHmacSHA1AndAES128");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA1AndAES192</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA1AndAES192
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA1AndAES192() {
            super("PBEWithHmacSHA1AndAES192");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA1AndAES256</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA1AndAES256
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA1AndAES256() {
            super("PBEWithHmacSHA1AndAES256");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA1AndARC2</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA1AndARC2
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA1AndARC2() {
            super("PBEWithHmacSHA1AndARC2");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA1AndARC4</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA1AndARC4
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA1AndARC4() {
            super("PBEWithHmacSHA1AndARC4");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA1AndDES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA1AndDES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA1AndDES() {
            super("PBEWithHmacSHA1AndDES");
        }
    }
    
    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA1AndDESX</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA1AndDESX
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA1AndDESX() {
            super("PBEWithHmacSHA1AndDESX");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA1AndRC5</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA1AndRC5
        extends PBES2ParamsSpi {

        /** The Creator. */
        public PBEWithHmacSHA1AndRC5() {
            super("PBEWithHmacSHA1AndRC5");
        }
    }

    /**
     * This class defines a concrete implementation of
     * <code>PBEWithHmacSHA1AndTDES</code> algorithm parameters.
     */
    public final static class PBEWithHmacSHA1AndTDES
        extends PBES2ParamsSpi {
        
        /** The Creator. */
        public PBEWithHmacSHA1AndTDES() {
            super("PBEWithHmacSHA1AndTDES");
        }
    }
}
