package com.garrobex.security.crypto.provider.spec;

import com.garrobex.security.crypto.provider.cipher.ArrayCopies;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Parameters for PBES2. Provides the salt, iteration count, IV or algorithm
 * parameters and algorithm name needed for a PBES2 key.
 * 
 */
public class PBES2ParameterSpec extends PBEParameterSpec {
    /**
     * The system property that supplies the default zeroBasedBug flag. It is read with
     * Boolean.getBoolean, so only "true" (in any case) enables it, and an unset property means
     * false.
     */
    public static final String ZERO_BASED_BUG_PROPERTY = "com.garrobex.security.crypto.provider.spec.zeroBasedBugEnabled";
    
    /**
     * iv and paramSpec are alternatives. The byte[] constructors set iv and the
     * AlgorithmParameterSpec constructors set paramSpec; no constructor sets both.
     */
    private byte[] iv;
    private AlgorithmParameterSpec paramSpec;
    /**
     * A negative value means the algorithm's own length, 0 asks for the maximum, and a positive
     * value is a required length. Only the constructors that take both keyLength and algorithm
     * keep the caller's value; all the others store -1.
     */
    private int keyLength;
    // Flag used for backward compatibility with the zero-based bug.
    // Defaults to the ZERO_BASED_BUG_PROPERTY system property.
    private boolean zeroBasedBug;
    private String algorithm;

    /**
     * Specification for PBES2 key using a pseudorandom function.
     * Initialisation vector is specified as byte array for convenience.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param keyLength ignored; the algorithm length (-1) is used.
     * @param iv IV to use for encryption. Can be null.
     * @param zeroBasedBug zero-based bug compatibility flag
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, int keyLength, byte[] iv, boolean zeroBasedBug) {
        // This chain already reads the system property; the explicit flag then overwrites that
        // value.
        this(salt, iterationCount, iv);
        this.keyLength = -1;
        this.zeroBasedBug = zeroBasedBug;
    }

    /**
     * Specification for PBES2 key using a pseudorandom function.
     * Initialisation vector is specified as byte array for convenience.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param iv IV to use for encryption. Can be null.
     * @param zeroBasedBug zero-based bug compatibility flag
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, byte[] iv, boolean zeroBasedBug) {
        this(salt, iterationCount, -1, iv, zeroBasedBug);
    }
    
    /**
     * Specification for PBES2 key using a pseudorandom function.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param paramSpec IV to use for encryption. Can be null.
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, AlgorithmParameterSpec paramSpec) {
        // The flag is read from the system property when the spec is constructed, so a later
        // change to the property does not affect an existing spec.
        this( salt, iterationCount, paramSpec, Boolean.getBoolean("com.garrobex.security.crypto.provider.spec.zeroBasedBugEnabled") );
    }

    /**
     * Specification for PBES2 key using a pseudorandom function.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param keyLength ignored; the algorithm length (-1) is used.
     * @param paramSpec IV and other nonce related parameters to use for encryption. Can be null.
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, int keyLength, AlgorithmParameterSpec paramSpec) {
        // paramSpec is kept as the caller's reference and is not copied.
        this(salt, iterationCount, -1, paramSpec, Boolean.getBoolean("com.garrobex.security.crypto.provider.spec.zeroBasedBugEnabled"));
    }

    /**
     * Specification for PBES2 key using a pseudorandom function.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param keyLength ignored; the algorithm length (-1) is used.
     * @param paramSpec IV and other nonce related parameters to use for encryption. Can be null.
     * @param algorithm algorithm key string
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, int keyLength, AlgorithmParameterSpec paramSpec, String algorithm) {
        this(salt, iterationCount, -1, paramSpec, algorithm, Boolean.getBoolean("com.garrobex.security.crypto.provider.spec.zeroBasedBugEnabled"));
    }

    /**
     * PBES2ParameterSpec
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param paramSpec IV and other nonce related parameters to use for encryption. Can be null.
     * @param algorithm algorithm key string
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, AlgorithmParameterSpec paramSpec, String algorithm) {
        this(salt, iterationCount, -1, paramSpec, algorithm);
    }
    
    /**
     * Specification for PBES2 key using a pseudorandom function.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param keyLength ignored; the algorithm length (-1) is used.
     * @param paramSpec IV and other nonce related parameters to use for encryption. Can be null.
     * @param zeroBasedBug zero-based bug compatibility flag
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, int keyLength, AlgorithmParameterSpec paramSpec, boolean zeroBasedBug) {
        // PBEParameterSpec stores salt and iterationCount; this class holds only the extra fields.
        // algorithm stays null on this path.
        super(salt, iterationCount);
        this.keyLength = -1;
        this.paramSpec = paramSpec;
        this.zeroBasedBug = zeroBasedBug;
    }
    
    /**
     * Specification for PBES2 key using a pseudorandom function.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param paramSpec IV and other parameters required to generate the key. Can be null.
     * @param zeroBasedBug zero-based bug compatibility flag
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, AlgorithmParameterSpec paramSpec, boolean zeroBasedBug) {
        this(salt, iterationCount, -1, paramSpec, zeroBasedBug);
    }

    /**
     * Specification for PBES2 key using a pseudorandom function.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param keyLength required key length. 0 selects a maximum length. Negative uses algorithm length.
     * @param paramSpec algorithm parameters to use for key generation. Can be null.
     * @param algorithm algorithm key string
     * @param zeroBasedBug zero-based bug compatibility flag
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, int keyLength, AlgorithmParameterSpec paramSpec, String algorithm, boolean zeroBasedBug) {
        // The only paramSpec constructor that keeps the caller's keyLength and algorithm
        // unchanged.
        super(salt, iterationCount);
        this.keyLength = keyLength;
        this.paramSpec = paramSpec;
        this.zeroBasedBug = zeroBasedBug;
        this.algorithm = algorithm;
    }
    
    /**
     * Specification for PBES2 key using a pseudorandom function.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param paramSpec IV and other parameters required to generate the key. Can be null.
     * @param algorithm algorithm key string
     * @param zeroBasedBug zero-based bug compatibility flag
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, AlgorithmParameterSpec paramSpec, String algorithm, boolean zeroBasedBug) {
        this(salt, iterationCount, -1, paramSpec, algorithm, zeroBasedBug);
    }

    /**
     * PBES2ParameterSpec
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param keyLength required key length
     * @param iv IV to use for encryption. Can be null.
     * @param algorithm algorithm key string
     * @param zeroBasedBug zero-based bug compatibility flag
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, int keyLength, byte[] iv, String algorithm, boolean zeroBasedBug) {
        // Starts from the iv-only chain, which also reads the system property, then replaces
        // keyLength, the flag and algorithm with the arguments.
        this(salt, iterationCount, iv);
        this.keyLength = keyLength;
        this.zeroBasedBug = zeroBasedBug;
        this.algorithm = algorithm;
    }
    
    /**
     * PBES2ParameterSpec
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param iv IV to use for encryption. Can be null.
     * @param algorithm algorithm key string
     * @param zeroBasedBug zero-based bug compatibility flag
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, byte[] iv, String algorithm, boolean zeroBasedBug) {
        this(salt, iterationCount, -1, iv, algorithm, zeroBasedBug);
    }
    
    /**
     * PBES2ParameterSpec
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param keyLength ignored; the algorithm length (-1) is used.
     * @param iv IV to use for encryption. Can be null.
     * @param algorithm algorithm key string
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, int keyLength, byte[] iv, String algorithm) {
        super(salt, iterationCount);
        // Copied so that a later change to the caller's array does not alter the IV.
        this.iv = (iv==null) ? null : ArrayCopies.clone(iv);
        // When no flag is passed, the default comes from the system property.
        this.zeroBasedBug = Boolean.getBoolean("com.garrobex.security.crypto.provider.spec.zeroBasedBugEnabled");
        this.keyLength = -1;
        this.algorithm = algorithm;
    }
    
    /**
     * PBES2ParameterSpec
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param iv IV to use for encryption. Can be null.
     * @param algorithm algorithm key string
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, byte[] iv, String algorithm) {
        this(salt, iterationCount, -1, iv, algorithm);
    }
    
    /**
     * Specification for PBES2 key using a pseudorandom function.
     * Initialisation vector is specified as byte array for convenience.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param keyLength ignored; the algorithm length (-1) is used.
     * @param iv IV to use for encryption. Can be null.
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, int keyLength, byte[] iv) {
        super(salt, iterationCount);
        this.iv = (iv==null) ? null : ArrayCopies.clone(iv);
        this.keyLength = -1;
        this.zeroBasedBug = Boolean.getBoolean("com.garrobex.security.crypto.provider.spec.zeroBasedBugEnabled");
    }

    /**
     * Specification for PBES2 key using a pseudorandom function.
     * Initialisation vector is specified as byte array for convenience.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param iv IV to use for encryption. Can be null.
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, byte[] iv) {
        this( salt, iterationCount, -1, iv );
    }

    /**
     * Specification for PBES2 key using a pseudorandom function.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount) {
        this( salt, iterationCount, -1 );
    }

    /**
     * Specification for PBES2 key using a pseudorandom function, without an IV.
     * @param salt salt for key
     * @param iterationCount number of iterations of pseudorandom function.
     * @param keyLength ignored; the algorithm length (-1) is used.
     */
    public PBES2ParameterSpec(byte[] salt, int iterationCount, int keyLength) {
        // No IV and no paramSpec, so getIV returns null for a spec built this way.
        super(salt, iterationCount);
        this.iv = null;
        this.keyLength = -1;
        this.zeroBasedBug = Boolean.getBoolean("com.garrobex.security.crypto.provider.spec.zeroBasedBugEnabled");
    }

    /**
     * Get the initialisation vector if there is one.
     * If the algorithm uses parameters not related to an IV it is possible that this method will return null.
     * In this case, the parameter spec from getParamSpec() will return the relevant information.
     * @return initialisation vector or null if not known. The IV may be null.
     */
    public byte[] getIV() {
        byte[] result;
        // A stored IV takes priority. Otherwise only an RC2ParameterSpec or IvParameterSpec supplies an IV; any other
        // paramSpec, or none, gives null.
        if ( this.iv!=null) {
            // Return copy so spec remains unchangeable.
            result = ArrayCopies.copyRange(iv, 0, iv.length);
        }
        else {
            result = (paramSpec instanceof RC2ParameterSpec) ? ((RC2ParameterSpec)paramSpec).getIV()
                    : (paramSpec instanceof IvParameterSpec) ? ((IvParameterSpec)paramSpec).getIV() : null;
        }
        return result;
    }
    
    /**
     * Get key length to use.     
     * @return negative number indicates algorithm length, 0 indicates maximum length and other numbers indicate required length.
     */
    public int getKeyLength() {
        return this.keyLength;
    }
    
    /** Get the zero-based bug flag.
     * Used to maintain backward compatibility.
     *
     * @return zero-based bug flag
     */
    public boolean isZeroBasedBug() {
        return this.zeroBasedBug;
    }

    /** Set zero-based flag.
     *
     */
    public void setZeroBasedBug(boolean zeroBasedBug) {
        // The only setter in this class; everything else is fixed at construction.
        this.zeroBasedBug = zeroBasedBug;
    }
    
    /**
     * Get Java stock algorithm name of encapsulated key.
     * @return algorithm name
     */
    public String getAlgorithm() {
        return this.algorithm;
    }
    
    /**
     * Get algorithm parameter spec.
     * Specification of what to use for the key.
     * @return saved parameter spec
     */
    public AlgorithmParameterSpec getParamSpec() {
        return this.paramSpec;
    }
    
    /**
     * Reads the property on every call, so it gives the current setting, not the value captured by
     * existing specs.
     */
    static boolean isZeroBasedBugEnabled() {
        return Boolean.getBoolean("com.garrobex.security.crypto.provider.spec.zeroBasedBugEnabled") ;
    }
}
