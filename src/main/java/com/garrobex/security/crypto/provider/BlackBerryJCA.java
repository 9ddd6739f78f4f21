/*
 * Defines a JCA security provider whose constructor fills the provider's property table with
 * hundreds of "Type.Algorithm" to class-name entries and "Alg.Alias" entries, so the Cipher,
 * Signature, MessageDigest and other engine classes can find implementations by name. Static code
 * also prepares two native libraries. At class initialization their bytes are read from class-path
 * resources into two static buffers. loadLibrary later tries the system loader first and falls
 * back to writing those buffers to temporary .so files and loading them by path. Two static flags
 * record which library is loaded and gate both the buffering and the fallback; any static call
 * initializes the class first, so the buffers are filled before loadLibraries can need them. getOS
 * and getArchBits derive the platform from system properties and pick the resource directory, and
 * getInstance returns an installed instance or builds a new one.
 */
package com.garrobex.security.crypto.provider;

import android.os.Build;
import android.util.Log;

import com.garrobex.security.crypto.provider.exception.ProviderException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.Security;

/**
 * The BlackBerryJCA JCA/JCE provider class
 */
public class BlackBerryJCA extends Provider
{
    /**
     * The name of the provider.
     */
    public static final String NAME = "BlackBerryJCA";
    /**
     * Log tag for every message this class writes. It has the same text as NAME but is a separate
     * constant, so changing one leaves the other as it is.
     */
    public static final String TAG = "BlackBerryJCA";

    /**
     * The description of the provider
     */
    public static final String DESCRIPTION = BlackBerryJCA.NAME + ": For all crypto supported, see documentation";

    /**
     * Provider inherits Serializable through Properties and Hashtable, so this fixed id keeps the
     * serialized class identity stable when fields change. Changing it makes instances serialized
     * under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -937040001874132010L;

    /**
     * Passed to the Provider constructor as the version number the provider reports. Being a
     * double, 1.0 and 1 are the same value.
     */
    public static final double VERSION = 1.0;

    /**
     * Ends with a dot so that service entries can append "subpackage.Class". Its value is
     * "com.garrobex.security.crypto.provider.".
     */
    private static final String PREFIX = BlackBerryJCA.class.getPackage().getName() + ".";

    /**
     * Set only by loadLibraries, each one right after its library loaded. Once either flag is
     * true, cacheProviderLibraries reads nothing; the fallback in loadLibraries is skipped only
     * once both are true.
     */
    private static boolean bbjcajniLoaded = false;
    /**
     * These statics are declared above the static block, so they hold their defaults (false and
     * null) before the block runs. A field initializer placed after the block would run later and
     * overwrite whatever the block stored. There is no locking around them; their whole state is
     * these two flags and the two buffers.
     */
    private static boolean gseLoaded = false;

    // GSE buffer 
    private static byte[] gseLibraryBytes;
    // BBJCAJNI buffer 
    private static byte[] bbjcajniLibraryBytes;

    // Cache the provider libraries once, when the class is loaded
    static
    {
        // Runs once when the class is initialized, before the constructor or any static method
        // body. The debug lines record os.name, os.arch, the derived platform string and
        // java.library.path, which are the inputs that decide the resource directory below.
        Log.d(BlackBerryJCA.TAG, "provider cacheLibraries: OS: name: " + System.getProperty("os.name")
                + " arch: " + System.getProperty("os.arch"));
        Log.d(BlackBerryJCA.TAG, "provider cacheLibraries: OS:" + BlackBerryJCA.getOS()
                + " bits:" + BlackBerryJCA.getArchBits());
        Log.d(BlackBerryJCA.TAG, "provider cacheLibraries: library path:"
                + System.getProperty("java.library.path"));
        // Dumps the whole system property table at debug level in one line, since
        // Properties.toString lists every key and value.
        Log.d(BlackBerryJCA.TAG, "provider cacheLibraries: OS: props: " + System.getProperties());

        // getArchBits returns only 64 or 32, so exactly one branch runs. The directory depends on
        // the bit count alone: os.arch "aarch64" gives /lib/arm64-v8a and "armv7l" gives
        // /lib/armeabi-v7a.
        String library_path;
        if (BlackBerryJCA.getArchBits() == 64)
        {
            library_path = "/lib/arm64-v8a";
            final String GSE_LIBRARY_NAME = "sbgse";
            final String BBJC_LIBRARY_NAME = "bbjcajni";
            // Both flags are still false at this point, so the call reads both resources.
            // ProviderException needs no throws clause here, so it is unchecked. If it is thrown,
            // class initialization fails with ExceptionInInitializerError, and later uses of the
            // class fail with NoClassDefFoundError.
            BlackBerryJCA.cacheProviderLibraries(library_path, GSE_LIBRARY_NAME, BBJC_LIBRARY_NAME);
        }
        else if (BlackBerryJCA.getArchBits() == 32)
        {
            // The 32-bit branch uses the same two library names and only the directory differs. On
            // Android, File.separator is "/" and mapLibraryName adds "lib" and ".so", so the gse
            // resource path becomes /lib/armeabi-v7a/libsbgse.so.
            library_path = "/lib/armeabi-v7a";
            final String GSE_LIBRARY_NAME = "sbgse";
            final String BBJC_LIBRARY_NAME = "bbjcajni";
            BlackBerryJCA.cacheProviderLibraries(library_path, GSE_LIBRARY_NAME, BBJC_LIBRARY_NAME);
        }

    }


    /**
     * Creates the provider and registers all of its services and aliases.
     */
    @SuppressWarnings("deprecation")
    public BlackBerryJCA()
    {
        // Stores the name, version and description as the provider's identity.
        // Security.getProvider(NAME) finds an installed instance by this name.
        super(BlackBerryJCA.NAME, BlackBerryJCA.VERSION, BlackBerryJCA.DESCRIPTION);
        // Logged at info level on every construction, including each time getInstance has to build
        // a new instance.
        Log.i(TAG, BlackBerryJCA.NAME + " is starting ...");

        // Each entry maps "Type.Algorithm" to a fully qualified class name. Classes are resolved
        // by name only when a service is first requested, so a misspelled name shows up then as
        // NoSuchAlgorithmException, not here. Example: PREFIX + "idlc.DHParameterGeneratorSpi"
        // becomes "com.garrobex.security.crypto.provider.idlc.DHParameterGeneratorSpi".
        this.put("AlgorithmParameterGenerator.DH", PREFIX + "idlc.DHParameterGeneratorSpi");
        // As with every entry in this constructor, the value is only a class name. This call
        // stores a string pair in the provider's table and does not load DSAParameterGeneratorSpi.
        this.put("AlgorithmParameterGenerator.DSA", PREFIX + "idlc.DSAParameterGeneratorSpi");
        // The ECDSA generator class is also reached through the ECDH and ECMQV aliases registered
        // in registerAliases, so one class serves all three names.
        this.put("AlgorithmParameterGenerator.ECDSA", PREFIX + "ec.ECAlgGenSpi");

        // CCMSTAR is the registered standard name and "CCM" is added later as its alias.
        // AlgorithmParameters.getInstance("CCM") and getInstance("CCMSTAR") therefore give the
        // same implementation class.
        this.put("AlgorithmParameters.CCMSTAR", PREFIX + "cipher.CCMSTARParamsSpi");
        // DH parameters. The DiffieHellman alias points here, and the DH key agreement, key
        // factory and key pair generator use the same DH name under their own types.
        this.put("AlgorithmParameters.DH", PREFIX + "idlc.DHAlgorithmParametersSpi");
        this.put("AlgorithmParameters.DSA", PREFIX + "idlc.DSAAlgorithmParametersSpi");
        // EC parameters come from a named-curve class. The ECDH, ECDSA and ECMQV aliases all
        // resolve to this entry, so parameters asked for under any of those names are the same
        // kind.
        this.put("AlgorithmParameters.EC", PREFIX + "ec.NamedECAlgorithmParameters");
        // ECIES parameters, paired by name with the Cipher.ECIES entry below. Cipher and
        // AlgorithmParameters are separate tables, so each needs its own line.
        this.put("AlgorithmParameters.ECIES", PREFIX + "ec.ECIESParamsSpi");
        // GCM parameters have their own class rather than the shared IV class, because the GCM
        // cipher is a separate nested class under Cipher.
        this.put("AlgorithmParameters.GCM", PREFIX + "cipher.GCMParamsSpi");
        // The IV entry is the target of the AES, AES-128/192/256, DES, DES3, DESX, DESede, TDES
        // and TripleDES aliases, so every block cipher here shares one IV-only parameter class.
        this.put("AlgorithmParameters.IV", PREFIX + "cipher.IVParamsSpi");
        // PBE holds the password-based parameters for the older scheme. PBES1 and the four
        // PBEWithMD5/SHA1 names are aliased to it rather than getting their own entries.
        this.put("AlgorithmParameters.PBE", PREFIX + "cipher.pbe.PBEParamsSpi");
        this.put("AlgorithmParameters.PBES2", PREFIX + "cipher.pbe.PBES2ParamsSpi");
        // Each PBES2 variant is a nested class of PBES2ParamsSpi, written after "$", the separator
        // Class.forName expects in nested class names. Writing "." instead would make the name
        // unresolvable. Each of the five hashes (SHA1, SHA224, SHA256, SHA384, SHA512) gets the
        // same ten ciphers: AES, AES128, AES192, AES256, ARC2, ARC4, DES, DESX, RC5 and TDES.
        this.put("AlgorithmParameters.PBEWithHmacSHA1AndAES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA1AndAES");
        this.put("AlgorithmParameters.PBEWithHmacSHA1AndAES128",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA1AndAES128");
        this.put("AlgorithmParameters.PBEWithHmacSHA1AndAES192",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA1AndAES192");
        this.put("AlgorithmParameters.PBEWithHmacSHA1AndAES256",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA1AndAES256");
        this.put("AlgorithmParameters.PBEWithHmacSHA1AndARC2",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA1AndARC2");
        this.put("AlgorithmParameters.PBEWithHmacSHA1AndARC4",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA1AndARC4");
        this.put("AlgorithmParameters.PBEWithHmacSHA1AndDES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA1AndDES");
        this.put("AlgorithmParameters.PBEWithHmacSHA1AndDESX",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA1AndDESX");
        this.put("AlgorithmParameters.PBEWithHmacSHA1AndRC5",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA1AndRC5");
        this.put("AlgorithmParameters.PBEWithHmacSHA1AndTDES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA1AndTDES");
        // The HmacSHA224 row repeats the ten-cipher pattern. Hyphenated spellings such as
        // "PBEWithHmacSHA-224AndAES-128" are aliases added later, not entries here.
        this.put("AlgorithmParameters.PBEWithHmacSHA224AndAES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA224AndAES");
        this.put("AlgorithmParameters.PBEWithHmacSHA224AndAES128",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA224AndAES128");
        this.put("AlgorithmParameters.PBEWithHmacSHA224AndAES192",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA224AndAES192");
        this.put("AlgorithmParameters.PBEWithHmacSHA224AndAES256",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA224AndAES256");
        this.put("AlgorithmParameters.PBEWithHmacSHA224AndARC2",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA224AndARC2");
        this.put("AlgorithmParameters.PBEWithHmacSHA224AndARC4",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA224AndARC4");
        this.put("AlgorithmParameters.PBEWithHmacSHA224AndDES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA224AndDES");
        this.put("AlgorithmParameters.PBEWithHmacSHA224AndDESX",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA224AndDESX");
        this.put("AlgorithmParameters.PBEWithHmacSHA224AndRC5",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA224AndRC5");
        this.put("AlgorithmParameters.PBEWithHmacSHA224AndTDES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA224AndTDES");
        // HmacSHA256 row. Adding a new cipher to this grid also needs alias lines if spellings
        // like "AES-128", "DESede" or "RC2" should reach it, because only the exact names written
        // here are registered.
        this.put("AlgorithmParameters.PBEWithHmacSHA256AndAES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA256AndAES");
        this.put("AlgorithmParameters.PBEWithHmacSHA256AndAES128",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA256AndAES128");
        this.put("AlgorithmParameters.PBEWithHmacSHA256AndAES192",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA256AndAES192");
        this.put("AlgorithmParameters.PBEWithHmacSHA256AndAES256",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA256AndAES256");
        this.put("AlgorithmParameters.PBEWithHmacSHA256AndARC2",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA256AndARC2");
        this.put("AlgorithmParameters.PBEWithHmacSHA256AndARC4",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA256AndARC4");
        this.put("AlgorithmParameters.PBEWithHmacSHA256AndDES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA256AndDES");
        this.put("AlgorithmParameters.PBEWithHmacSHA256AndDESX",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA256AndDESX");
        this.put("AlgorithmParameters.PBEWithHmacSHA256AndRC5",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA256AndRC5");
        this.put("AlgorithmParameters.PBEWithHmacSHA256AndTDES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA256AndTDES");
        // HmacSHA384 row, again ten entries in the same order as the other hashes, which keeps a
        // missing combination easy to spot.
        this.put("AlgorithmParameters.PBEWithHmacSHA384AndAES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA384AndAES");
        this.put("AlgorithmParameters.PBEWithHmacSHA384AndAES128",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA384AndAES128");
        this.put("AlgorithmParameters.PBEWithHmacSHA384AndAES192",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA384AndAES192");
        this.put("AlgorithmParameters.PBEWithHmacSHA384AndAES256",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA384AndAES256");
        this.put("AlgorithmParameters.PBEWithHmacSHA384AndARC2",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA384AndARC2");
        this.put("AlgorithmParameters.PBEWithHmacSHA384AndARC4",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA384AndARC4");
        this.put("AlgorithmParameters.PBEWithHmacSHA384AndDES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA384AndDES");
        this.put("AlgorithmParameters.PBEWithHmacSHA384AndDESX",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA384AndDESX");
        this.put("AlgorithmParameters.PBEWithHmacSHA384AndRC5",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA384AndRC5");
        this.put("AlgorithmParameters.PBEWithHmacSHA384AndTDES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA384AndTDES");
        // HmacSHA512 row, the last of the 5 × 10 grid of 50 PBES2 parameter names.
        this.put("AlgorithmParameters.PBEWithHmacSHA512AndAES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA512AndAES");
        this.put("AlgorithmParameters.PBEWithHmacSHA512AndAES128",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA512AndAES128");
        this.put("AlgorithmParameters.PBEWithHmacSHA512AndAES192",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA512AndAES192");
        this.put("AlgorithmParameters.PBEWithHmacSHA512AndAES256",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA512AndAES256");
        this.put("AlgorithmParameters.PBEWithHmacSHA512AndARC2",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA512AndARC2");
        this.put("AlgorithmParameters.PBEWithHmacSHA512AndARC4",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA512AndARC4");
        this.put("AlgorithmParameters.PBEWithHmacSHA512AndDES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA512AndDES");
        this.put("AlgorithmParameters.PBEWithHmacSHA512AndDESX",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA512AndDESX");
        this.put("AlgorithmParameters.PBEWithHmacSHA512AndRC5",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA512AndRC5");
        this.put("AlgorithmParameters.PBEWithHmacSHA512AndTDES",
                PREFIX + "cipher.pbe.PBES2ParamsSpi$PBEWithHmacSHA512AndTDES");
        // RC2 parameters keep their own class instead of the shared IV entry. The ARC2 alias
        // points here.
        this.put("AlgorithmParameters.RC2", PREFIX + "rc2.RC2ParamsSpi");

        // Only one certificate type is registered. getInstance("X.509") reaches this "X509" entry
        // through the alias added in registerAliases.
        this.put("CertificateFactory.X509", PREFIX + "certificate.BBJCEX509CertificateFactory");

        // The plain "AES" entry serves any mode and padding not registered separately. For
        // "AES/CBC/PKCS5Padding", Cipher looks for the full string, then "AES/CBC", then
        // "AES//PKCS5Padding", then "AES". Only the last exists here, so the mode and padding are
        // handed to this class through engineSetMode and engineSetPadding.
        this.put("Cipher.AES", PREFIX + "cipher.AESCipherSpi");
        // Entries with a mode in the name are matched before the plain algorithm:
        // "AES/CCM/NoPadding" resolves here at the "AES/CCM" step. Since "AES/CCMSTAR" maps to the
        // same nested class, both spellings create the same implementation.
        this.put("Cipher.AES/CCM", PREFIX + "cipher.AESAuthCipherSpi$CCM");
        this.put("Cipher.AES/CCMSTAR", PREFIX + "cipher.AESAuthCipherSpi$CCM");
        // GCM has its own nested class, so in this provider "AES/GCM/NoPadding" stops at the
        // "AES/GCM" step and does not fall through to the plain AES class.
        this.put("Cipher.AES/GCM", PREFIX + "cipher.AESAuthCipherSpi$GCM");
        // AESWrap is the target of AESKeyWrap and the size-suffixed spellings. The size in those
        // alias names is not passed to the cipher class, which sees only this one entry.
        this.put("Cipher.AESWrap", PREFIX + "cipher.AESCipherSpi$AESKeyWrap");
        // DES, DESX and DESede are three nested classes of one DESCipherSpi. DES3, TDES and
        // TripleDES are aliases of DESede.
        this.put("Cipher.DES", PREFIX + "cipher.DESCipherSpi$DES");
        this.put("Cipher.DESX", PREFIX + "cipher.DESCipherSpi$DESX");
        this.put("Cipher.DESede", PREFIX + "cipher.DESCipherSpi$TDES");
        // ECIES cipher; its parameter class is registered separately under
        // AlgorithmParameters.ECIES.
        this.put("Cipher.ECIES", PREFIX + "ec.ECIESCipherSpi");
        // MD5 and the SHA entries below register digest classes under the Cipher type. The Cipher
        // aliases SHA, SHA1 and SHA224 to SHA512 point at these, separately from the MessageDigest
        // aliases of the same spellings.
        this.put("Cipher.MD5", PREFIX + "cipher.MessageDigestAsCipherSpi$MD5");
        // PBES2 without a suffix is the base class, and each PBEWithHmac entry below is one of its
        // nested subclasses. They follow the same 5 × 10 grid as AlgorithmParameters, so a name
        // present in one grid but not the other lets getInstance succeed for one type and fail for
        // the other.
        this.put("Cipher.PBES2", PREFIX + "cipher.pbe.PBES2CipherSpi");
        this.put("Cipher.PBEWithHmacSHA1AndAES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA1AndAES");
        this.put("Cipher.PBEWithHmacSHA1AndAES128",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA1AndAES128");
        this.put("Cipher.PBEWithHmacSHA1AndAES192",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA1AndAES192");
        this.put("Cipher.PBEWithHmacSHA1AndAES256",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA1AndAES256");
        this.put("Cipher.PBEWithHmacSHA1AndARC2",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA1AndARC2");
        this.put("Cipher.PBEWithHmacSHA1AndARC4",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA1AndARC4");
        this.put("Cipher.PBEWithHmacSHA1AndDES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA1AndDES");
        this.put("Cipher.PBEWithHmacSHA1AndDESX",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA1AndDESX");
        this.put("Cipher.PBEWithHmacSHA1AndRC5",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA1AndRC5");
        this.put("Cipher.PBEWithHmacSHA1AndTDES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA1AndTDES");
        // HmacSHA224 cipher row. Hyphenated and alternate cipher spellings reach these classes
        // only through the Cipher aliases.
        this.put("Cipher.PBEWithHmacSHA224AndAES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA224AndAES");
        this.put("Cipher.PBEWithHmacSHA224AndAES128",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA224AndAES128");
        this.put("Cipher.PBEWithHmacSHA224AndAES192",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA224AndAES192");
        this.put("Cipher.PBEWithHmacSHA224AndAES256",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA224AndAES256");
        this.put("Cipher.PBEWithHmacSHA224AndARC2",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA224AndARC2");
        this.put("Cipher.PBEWithHmacSHA224AndARC4",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA224AndARC4");
        this.put("Cipher.PBEWithHmacSHA224AndDES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA224AndDES");
        this.put("Cipher.PBEWithHmacSHA224AndDESX",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA224AndDESX");
        this.put("Cipher.PBEWithHmacSHA224AndRC5",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA224AndRC5");
        this.put("Cipher.PBEWithHmacSHA224AndTDES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA224AndTDES");
        // HmacSHA256 row. The alias section maps forms such as "PBEWithHmacSHA-256AndAES-128" onto
        // "PBEWithHmacSHA256AndAES128", so a caller can use either spelling and reach the same
        // nested class.
        this.put("Cipher.PBEWithHmacSHA256AndAES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA256AndAES");
        this.put("Cipher.PBEWithHmacSHA256AndAES128",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA256AndAES128");
        this.put("Cipher.PBEWithHmacSHA256AndAES192",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA256AndAES192");
        this.put("Cipher.PBEWithHmacSHA256AndAES256",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA256AndAES256");
        this.put("Cipher.PBEWithHmacSHA256AndARC2",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA256AndARC2");
        this.put("Cipher.PBEWithHmacSHA256AndARC4",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA256AndARC4");
        this.put("Cipher.PBEWithHmacSHA256AndDES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA256AndDES");
        this.put("Cipher.PBEWithHmacSHA256AndDESX",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA256AndDESX");
        this.put("Cipher.PBEWithHmacSHA256AndRC5",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA256AndRC5");
        this.put("Cipher.PBEWithHmacSHA256AndTDES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA256AndTDES");
        // HmacSHA384 row, same order and same ten ciphers as the other hashes.
        this.put("Cipher.PBEWithHmacSHA384AndAES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA384AndAES");
        this.put("Cipher.PBEWithHmacSHA384AndAES128",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA384AndAES128");
        this.put("Cipher.PBEWithHmacSHA384AndAES192",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA384AndAES192");
        this.put("Cipher.PBEWithHmacSHA384AndAES256",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA384AndAES256");
        this.put("Cipher.PBEWithHmacSHA384AndARC2",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA384AndARC2");
        this.put("Cipher.PBEWithHmacSHA384AndARC4",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA384AndARC4");
        this.put("Cipher.PBEWithHmacSHA384AndDES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA384AndDES");
        this.put("Cipher.PBEWithHmacSHA384AndDESX",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA384AndDESX");
        this.put("Cipher.PBEWithHmacSHA384AndRC5",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA384AndRC5");
        this.put("Cipher.PBEWithHmacSHA384AndTDES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA384AndTDES");
        // HmacSHA512 row, completing the 50 PBES2 cipher names.
        this.put("Cipher.PBEWithHmacSHA512AndAES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA512AndAES");
        this.put("Cipher.PBEWithHmacSHA512AndAES128",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA512AndAES128");
        this.put("Cipher.PBEWithHmacSHA512AndAES192",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA512AndAES192");
        this.put("Cipher.PBEWithHmacSHA512AndAES256",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA512AndAES256");
        this.put("Cipher.PBEWithHmacSHA512AndARC2",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA512AndARC2");
        this.put("Cipher.PBEWithHmacSHA512AndARC4",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA512AndARC4");
        this.put("Cipher.PBEWithHmacSHA512AndDES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA512AndDES");
        this.put("Cipher.PBEWithHmacSHA512AndDESX",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA512AndDESX");
        this.put("Cipher.PBEWithHmacSHA512AndRC5",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA512AndRC5");
        this.put("Cipher.PBEWithHmacSHA512AndTDES",
                PREFIX + "cipher.pbe.PBES2CipherSpi$PBEWithHmacSHA512AndTDES");
        // The four PBES1 names are separate nested classes of PBES1CipherSpi. The alias PBECipher
        // points at PBEWithMD5AndDES.
        this.put("Cipher.PBEWithMD5AndDES",
                PREFIX + "cipher.pbe.PBES1CipherSpi$PBEWithMD5AndDES");
        this.put("Cipher.PBEWithMD5AndRC2",
                PREFIX + "cipher.pbe.PBES1CipherSpi$PBEWithMD5AndRC2");
        this.put("Cipher.PBEWithSHA1AndDES",
                PREFIX + "cipher.pbe.PBES1CipherSpi$PBEWithSHA1AndDES");
        this.put("Cipher.PBEWithSHA1AndRC2",
                PREFIX + "cipher.pbe.PBES1CipherSpi$PBEWithSHA1AndRC2");
        // The stream and block ciphers RC2, RC4 and RC5 are registered under their RC spellings,
        // with ARC2, ARC4 and ARC5 as aliases. The PBES2 names instead register ARC2 and ARC4 but
        // RC5, and their aliases map the other spellings back to those forms.
        this.put("Cipher.RC2", PREFIX + "cipher.ARC2CipherSpi");
        this.put("Cipher.RC4", PREFIX + "cipher.ARC4CipherSpi");
        this.put("Cipher.RC5", PREFIX + "cipher.RC5CipherSpi");
        // RSA cipher, followed by a SupportedKeyClasses attribute on the same "Cipher.RSA" key
        // plus a space and the attribute name.
        this.put("Cipher.RSA", PREFIX + "rsa.RSACipherSpi");
        // The attribute value lists accepted key classes separated by "|". The framework reads it
        // to decide whether a given key fits this service, so a key whose class is not listed is
        // treated as unsupported. For example, a key of class rsa.RSAJNIPrivateKey matches.
        // Removing the attribute makes the service claim every key.
        this.put("Cipher.RSA SupportedKeyClasses",
                PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        // Five nested classes of MessageDigestAsCipherSpi, one per SHA length, all under the
        // Cipher type.
        this.put("Cipher.SHA-1", PREFIX + "cipher.MessageDigestAsCipherSpi$SHA1");
        this.put("Cipher.SHA-224", PREFIX + "cipher.MessageDigestAsCipherSpi$SHA224");
        this.put("Cipher.SHA-256", PREFIX + "cipher.MessageDigestAsCipherSpi$SHA256");
        this.put("Cipher.SHA-384", PREFIX + "cipher.MessageDigestAsCipherSpi$SHA384");
        this.put("Cipher.SHA-512", PREFIX + "cipher.MessageDigestAsCipherSpi$SHA512");

        // Key agreement: DH, the ECDH family and the ECMQV family. The bare "ECDH" name maps to
        // the SHA-1 KDF class, the same one as ECDHwithKDFSHA1.
        this.put("KeyAgreement.DH", PREFIX + "idlc.DHKeyAgreementSpi");
        this.put("KeyAgreement.ECDH", PREFIX + "ec.ECDHKeyAgreementSpi$ECDHWithKDFSHA1");
        // "$CF" is nested inside the KDF class, as in ECDHKeyAgreementSpi$ECDHWithKDFSHA1$CF, so
        // the with-CF variants sit two levels deep. ECDHwithCF and ECDHwithCFwithKDFSHA1 name the
        // same class.
        this.put("KeyAgreement.ECDHwithCF", PREFIX + "ec.ECDHKeyAgreementSpi$ECDHWithKDFSHA1$CF");
        this.put("KeyAgreement.ECDHwithCFwithKDFSHA1", PREFIX + "ec.ECDHKeyAgreementSpi$ECDHWithKDFSHA1$CF");
        this.put("KeyAgreement.ECDHwithCFwithKDFSHA224", PREFIX + "ec.ECDHKeyAgreementSpi$ECDHWithKDFSHA224$CF");
        this.put("KeyAgreement.ECDHwithCFwithKDFSHA256", PREFIX + "ec.ECDHKeyAgreementSpi$ECDHWithKDFSHA256$CF");
        this.put("KeyAgreement.ECDHwithCFwithKDFSHA384", PREFIX + "ec.ECDHKeyAgreementSpi$ECDHWithKDFSHA384$CF");
        this.put("KeyAgreement.ECDHwithCFwithKDFSHA512", PREFIX + "ec.ECDHKeyAgreementSpi$ECDHWithKDFSHA512$CF");
        // Without CF, each hash has its own nested class one level deep. Hyphenated names like
        // "ECDHwithKDFSHA-256" are aliases of these.
        this.put("KeyAgreement.ECDHwithKDFSHA1", PREFIX + "ec.ECDHKeyAgreementSpi$ECDHWithKDFSHA1");
        this.put("KeyAgreement.ECDHwithKDFSHA224", PREFIX + "ec.ECDHKeyAgreementSpi$ECDHWithKDFSHA224");
        this.put("KeyAgreement.ECDHwithKDFSHA256", PREFIX + "ec.ECDHKeyAgreementSpi$ECDHWithKDFSHA256");
        this.put("KeyAgreement.ECDHwithKDFSHA384", PREFIX + "ec.ECDHKeyAgreementSpi$ECDHWithKDFSHA384");
        this.put("KeyAgreement.ECDHwithKDFSHA512", PREFIX + "ec.ECDHKeyAgreementSpi$ECDHWithKDFSHA512");
        // ECMQV comes in ANSI and NIST variants for each hash. The alias section sends unqualified
        // names such as ECMQV and ECMQVwithKDFSHA256 to the ANSI variant only.
        this.put("KeyAgreement.ECMQVwithKDFSHA1ANSI", PREFIX + "ec.ECMQVKeyAgreementSpi$SHA1KDFANSI");
        this.put("KeyAgreement.ECMQVwithKDFSHA1NIST", PREFIX + "ec.ECMQVKeyAgreementSpi$SHA1KDFNIST");
        this.put("KeyAgreement.ECMQVwithKDFSHA224ANSI", PREFIX + "ec.ECMQVKeyAgreementSpi$SHA224KDFANSI");
        this.put("KeyAgreement.ECMQVwithKDFSHA224NIST", PREFIX + "ec.ECMQVKeyAgreementSpi$SHA224KDFNIST");
        this.put("KeyAgreement.ECMQVwithKDFSHA256ANSI", PREFIX + "ec.ECMQVKeyAgreementSpi$SHA256KDFANSI");
        this.put("KeyAgreement.ECMQVwithKDFSHA256NIST", PREFIX + "ec.ECMQVKeyAgreementSpi$SHA256KDFNIST");
        this.put("KeyAgreement.ECMQVwithKDFSHA384ANSI", PREFIX + "ec.ECMQVKeyAgreementSpi$SHA384KDFANSI");
        this.put("KeyAgreement.ECMQVwithKDFSHA384NIST", PREFIX + "ec.ECMQVKeyAgreementSpi$SHA384KDFNIST");
        this.put("KeyAgreement.ECMQVwithKDFSHA512ANSI", PREFIX + "ec.ECMQVKeyAgreementSpi$SHA512KDFANSI");
        this.put("KeyAgreement.ECMQVwithKDFSHA512NIST", PREFIX + "ec.ECMQVKeyAgreementSpi$SHA512KDFNIST");
        // The Raw entries are separate nested classes with no hash in the name. RawECDH also has a
        // CF subvariant, and RawECMQV has none.
        this.put("KeyAgreement.RawECDH", PREFIX + "ec.ECDHKeyAgreementSpi$RawECDH");
        this.put("KeyAgreement.RawECDHwithCF", PREFIX + "ec.ECDHKeyAgreementSpi$RawECDH$CF");
        this.put("KeyAgreement.RawECMQV", PREFIX + "ec.ECMQVKeyAgreementSpi$RawECMQV");

        // Key factories for DH, DSA, EC and RSA. ECDH, ECDSA and ECMQV alias to EC, RawRSA to RSA,
        // and DSAwithSHA1 and SHA/DSA to DSA.
        this.put("KeyFactory.DH", PREFIX + "idlc.DHKeyFactorySpi");
        this.put("KeyFactory.DSA", PREFIX + "idlc.DSAKeyFactorySpi");
        this.put("KeyFactory.EC", PREFIX + "ec.ECKeyFactorySpi");
        this.put("KeyFactory.RSA", PREFIX + "rsa.RSAKeyFactorySpi");

        // Key generators for the symmetric ciphers. The DES family are nested classes of
        // DESKeyGenSpi, and DES3, TDES and TripleDES alias to DESede.
        this.put("KeyGenerator.AES", PREFIX + "kg.AESKeyGenSpi$AES");
        this.put("KeyGenerator.DES", PREFIX + "kg.DESKeyGenSpi$DESDESKeyGenSpi");
        this.put("KeyGenerator.DESX", PREFIX + "kg.DESKeyGenSpi$DESXKeyGenSpi");
        this.put("KeyGenerator.DESede", PREFIX + "kg.DESKeyGenSpi$DESedeKeyGenSpi");
        // The HMAC key generators are nested in HmacKeyGenSpi. Its nested BBJCASecretKeySpec class
        // is the only supported key class listed for the HMAC Mac entries.
        this.put("KeyGenerator.HmacMD5", PREFIX + "kg.HmacKeyGenSpi$HmacMD5KeyGenSpi");
        this.put("KeyGenerator.HmacSHA1", PREFIX + "kg.HmacKeyGenSpi$HmacSHA1KeyGenSpi");
        this.put("KeyGenerator.HmacSHA224", PREFIX + "kg.HmacKeyGenSpi$HmacSHA224KeyGenSpi");
        this.put("KeyGenerator.HmacSHA256", PREFIX + "kg.HmacKeyGenSpi$HmacSHA256KeyGenSpi");
        this.put("KeyGenerator.HmacSHA384", PREFIX + "kg.HmacKeyGenSpi$HmacSHA384KeyGenSpi");
        this.put("KeyGenerator.HmacSHA512", PREFIX + "kg.HmacKeyGenSpi$HmacSHA512KeyGenSpi");
        // RC2, RC4 and RC5 key generation share SecretKeyGenSpi, each as its own nested class.
        this.put("KeyGenerator.RC2", PREFIX + "kg.SecretKeyGenSpi$RC2KeyGenSpi");
        this.put("KeyGenerator.RC4", PREFIX + "kg.SecretKeyGenSpi$RC4KeyGenSpi");
        this.put("KeyGenerator.RC5", PREFIX + "kg.SecretKeyGenSpi$RC5KeyGenSpi");

        // Key pair generators. ECC, ECDH, ECDSA and ECMQV are aliases of EC, RawRSA of RSA, and
        // DiffieHellman of DH.
        this.put("KeyPairGenerator.DH", PREFIX + "idlc.DHKeyPairGeneratorSpi");
        this.put("KeyPairGenerator.DSA", PREFIX + "idlc.DSAKeyPairGeneratorSpi");
        this.put("KeyPairGenerator.EC", PREFIX + "ec.ECKeyPairGeneratorSpi");
        this.put("KeyPairGenerator.RSA", PREFIX + "rsa.RSAKeyPairGeneratorSpi");

        // MAC entries. AES-XCBC-MAC and CMAC are nested classes of Hmac like the HMAC variants,
        // and AESCMAC is an alias of CMAC.
        this.put("Mac.AES-XCBC-MAC", PREFIX + "mac.Hmac$HmacXCBCAESSpi");
        this.put("Mac.CMAC", PREFIX + "mac.Hmac$CMACSpi");
        this.put("Mac.HmacMD5", PREFIX + "mac.Hmac$HmacMD5Spi");
        // Each Hmac entry carries a SupportedKeyClasses attribute naming only
        // HmacKeyGenSpi$BBJCASecretKeySpec, so keys of other classes are not matched to these Mac
        // services. AES-XCBC-MAC, CMAC and the PBMac entries have no such attribute, so the
        // framework does not filter their keys by class.
        this.put("Mac.HmacMD5 SupportedKeyClasses", PREFIX + "kg.HmacKeyGenSpi$BBJCASecretKeySpec");
        this.put("Mac.HmacSHA1", PREFIX + "mac.Hmac$HmacSHA1Spi");
        this.put("Mac.HmacSHA1 SupportedKeyClasses", PREFIX + "kg.HmacKeyGenSpi$BBJCASecretKeySpec");
        this.put("Mac.HmacSHA224", PREFIX + "mac.Hmac$HmacSHA224Spi");
        this.put("Mac.HmacSHA224 SupportedKeyClasses", PREFIX + "kg.HmacKeyGenSpi$BBJCASecretKeySpec");
        this.put("Mac.HmacSHA256", PREFIX + "mac.Hmac$HmacSHA256Spi");
        this.put("Mac.HmacSHA256 SupportedKeyClasses", PREFIX + "kg.HmacKeyGenSpi$BBJCASecretKeySpec");
        this.put("Mac.HmacSHA384", PREFIX + "mac.Hmac$HmacSHA384Spi");
        this.put("Mac.HmacSHA384 SupportedKeyClasses", PREFIX + "kg.HmacKeyGenSpi$BBJCASecretKeySpec");
        this.put("Mac.HmacSHA512", PREFIX + "mac.Hmac$HmacSHA512Spi");
        this.put("Mac.HmacSHA512 SupportedKeyClasses", PREFIX + "kg.HmacKeyGenSpi$BBJCASecretKeySpec");
        // Password-based MACs, one nested class of PBMacSpi per hash. The "SHA-1" style spellings
        // are aliases.
        this.put("Mac.PBMacWithHmacSHA1", PREFIX + "mac.PBMacSpi$PBMacWithHmacSHA1");
        this.put("Mac.PBMacWithHmacSHA224", PREFIX + "mac.PBMacSpi$PBMacWithHmacSHA224");
        this.put("Mac.PBMacWithHmacSHA256", PREFIX + "mac.PBMacSpi$PBMacWithHmacSHA256");
        this.put("Mac.PBMacWithHmacSHA384", PREFIX + "mac.PBMacSpi$PBMacWithHmacSHA384");
        this.put("Mac.PBMacWithHmacSHA512", PREFIX + "mac.PBMacSpi$PBMacWithHmacSHA512");

        // Digests: MMO plus MD5 and the SHA family. The SHA, SHA1, SHA224 to SHA512 spellings and
        // AES-MMO are aliases.
        this.put("MessageDigest.MD5", PREFIX + "md.HashFunction$MD5");
        this.put("MessageDigest.MMO", PREFIX + "md.HashFunction$MMO");
        this.put("MessageDigest.SHA-1", PREFIX + "md.HashFunction$SHA1");
        this.put("MessageDigest.SHA-224", PREFIX + "md.HashFunction$SHA224");
        this.put("MessageDigest.SHA-256", PREFIX + "md.HashFunction$SHA256");
        this.put("MessageDigest.SHA-384", PREFIX + "md.HashFunction$SHA384");
        this.put("MessageDigest.SHA-512", PREFIX + "md.HashFunction$SHA512");

        // AES and DESX key factories have their own classes, while DES and DESede share
        // GenericSecretKeyFactory as two nested classes.
        this.put("SecretKeyFactory.AES", PREFIX + "cipher.AESSecretKeyFactorySpi");
        this.put("SecretKeyFactory.DES", PREFIX + "cipher.GenericSecretKeyFactory$DES");
        this.put("SecretKeyFactory.DESX", PREFIX + "cipher.DESXSecretKeyFactorySpi");
        this.put("SecretKeyFactory.DESede", PREFIX + "cipher.GenericSecretKeyFactory$DESede");
        // PBE is the base factory, and each PBEWithHmac entry is keyed only by the HMAC hash. The
        // alias table maps every cipher-qualified spelling, e.g. "PBEWithHmacSHA256AndAES-128", to
        // "PBEWithHmacSHA256", so the cipher part of the name never selects a different factory.
        this.put("SecretKeyFactory.PBE", PREFIX + "cipher.pbe.PBESecretKeyFactorySpi");
        this.put("SecretKeyFactory.PBEWithHmacSHA1", PREFIX + "cipher.pbe.PBESecretKeyFactorySpi$PBEWithHmacSHA1");
        this.put("SecretKeyFactory.PBEWithHmacSHA224", PREFIX + "cipher.pbe.PBESecretKeyFactorySpi$PBEWithHmacSHA224");
        this.put("SecretKeyFactory.PBEWithHmacSHA256", PREFIX + "cipher.pbe.PBESecretKeyFactorySpi$PBEWithHmacSHA256");
        this.put("SecretKeyFactory.PBEWithHmacSHA384", PREFIX + "cipher.pbe.PBESecretKeyFactorySpi$PBEWithHmacSHA384");
        this.put("SecretKeyFactory.PBEWithHmacSHA512", PREFIX + "cipher.pbe.PBESecretKeyFactorySpi$PBEWithHmacSHA512");
        // The four PBES1 names each have their own nested factory class. The PBES2 names instead
        // collapse to one factory per hash.
        this.put("SecretKeyFactory.PBEWithMD5AndDES", PREFIX + "cipher.pbe.PBESecretKeyFactorySpi$PBEWithMD5AndDES");
        this.put("SecretKeyFactory.PBEWithMD5AndRC2", PREFIX + "cipher.pbe.PBESecretKeyFactorySpi$PBEWithMD5AndRC2");
        this.put("SecretKeyFactory.PBEWithSHA1AndDES", PREFIX + "cipher.pbe.PBESecretKeyFactorySpi$PBEWithSHA1AndDES");
        this.put("SecretKeyFactory.PBEWithSHA1AndRC2", PREFIX + "cipher.pbe.PBESecretKeyFactorySpi$PBEWithSHA1AndRC2");

        // Random generators: a general PRNG plus DRBGs built on AES-CTR, HMAC or plain hashes.
        // SHA1PRNG and ECCPRESSO are aliases of PRNG, and HashDRBG is an alias of SHA1DRBG.
        this.put("SecureRandom.PRNG", PREFIX + "random.PRNGSpi");
        this.put("SecureRandom.CTRAES128DRBG", PREFIX + "random.DRBGSpi$CTRAES128DRBG");
        this.put("SecureRandom.CTRAES192DRBG", PREFIX + "random.DRBGSpi$CTRAES192DRBG");
        this.put("SecureRandom.CTRAES256DRBG", PREFIX + "random.DRBGSpi$CTRAES256DRBG");
        // CTRDRBG uses the nested class CipherRandomSpi rather than a size-named class. Only
        // CTRAES128/192/256DRBG fix the AES size in the class name.
        this.put("SecureRandom.CTRDRBG", PREFIX + "random.DRBGSpi$CipherRandomSpi");
        // HMAC-based DRBGs, one nested class of DRBGSpi per hash from SHA-1 to SHA-512.
        this.put("SecureRandom.HmacSHA1DRBG", PREFIX + "random.DRBGSpi$HmacSHA1DRBG");
        this.put("SecureRandom.HmacSHA224DRBG", PREFIX + "random.DRBGSpi$HmacSHA224DRBG");
        this.put("SecureRandom.HmacSHA256DRBG", PREFIX + "random.DRBGSpi$HmacSHA256DRBG");
        this.put("SecureRandom.HmacSHA384DRBG", PREFIX + "random.DRBGSpi$HmacSHA384DRBG");
        this.put("SecureRandom.HmacSHA512DRBG", PREFIX + "random.DRBGSpi$HmacSHA512DRBG");
        // Hash-based DRBGs, same five hashes. The HashDRBG alias picks the SHA-1 one.
        this.put("SecureRandom.SHA1DRBG", PREFIX + "random.DRBGSpi$SHA1DRBG");
        this.put("SecureRandom.SHA224DRBG", PREFIX + "random.DRBGSpi$SHA224DRBG");
        this.put("SecureRandom.SHA256DRBG", PREFIX + "random.DRBGSpi$SHA256DRBG");
        this.put("SecureRandom.SHA384DRBG", PREFIX + "random.DRBGSpi$SHA384DRBG");
        this.put("SecureRandom.SHA512DRBG", PREFIX + "random.DRBGSpi$SHA512DRBG");

        // Signature entries come in pairs: the algorithm class, then a SupportedKeyClasses line
        // listing the private and public key classes for that key type (rsa.RSAJNI, idlc.IDLCJNI
        // or ec.ECJNI). A new signature added without the second line would claim keys of every
        // class.
        this.put("Signature.MD5withRSA", PREFIX + "rsa.RSASignatureSpi$MD5withRSA");
        this.put("Signature.MD5withRSA SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        // DSA without a hash in the name. DSANoHash, RawDSA and SHA1withDSANoHash are aliases of
        // it.
        this.put("Signature.NONEwithDSA", PREFIX + "idlc.DSASignatureSpi");
        this.put("Signature.NONEwithDSA SupportedKeyClasses", PREFIX + "idlc.IDLCJNIPrivateKey|" + PREFIX + "idlc.IDLCJNIPublicKey");
        // ECDSA without a hash in the name. ECDSANoHash, RawECDSA, SHA1withECDSANoHash and
        // SHA1withRawECDSA are aliases of it.
        this.put("Signature.NONEwithECDSA", PREFIX + "ec.ECDSASignatureSpi");
        this.put("Signature.NONEwithECDSA SupportedKeyClasses", PREFIX + "ec.ECJNIPrivateKey|" + PREFIX + "ec.ECJNIPublicKey");
        // RawRSA is the outer RSASignatureSpi class itself, while the hash-named RSA signatures
        // are its nested classes. Every "/RSANOHASH", "/RawRSA", "WithRSANoHash" and
        // "RawRSAwithSHA" alias points here.
        this.put("Signature.RawRSA", PREFIX + "rsa.RSASignatureSpi");
        this.put("Signature.RawRSA SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        // The PSS variants live in a separate RSAPSSSignatureSpi class. The "withRSA/PSS" and
        // "withRSAPSSNoHash" spellings are aliases.
        this.put("Signature.NONEwithRSAPSS", PREFIX + "rsa.RSAPSSSignatureSpi$NONEwithRSAPSS");
        this.put("Signature.NONEwithRSAPSS SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        // SHA-1 group: DSA, ECDSA, RSA and RSA-PSS, each followed by its key class line. The bare
        // names DSA, ECDSA and RSA alias to these SHA-1 entries.
        this.put("Signature.SHA1withDSA", PREFIX + "idlc.DSASignatureSpi$SHA1withDSA");
        this.put("Signature.SHA1withDSA SupportedKeyClasses", PREFIX + "idlc.IDLCJNIPrivateKey|" + PREFIX + "idlc.IDLCJNIPublicKey");
        this.put("Signature.SHA1withECDSA", PREFIX + "ec.ECDSASignatureSpi$SHA1withECDSA");
        this.put("Signature.SHA1withECDSA SupportedKeyClasses", PREFIX + "ec.ECJNIPrivateKey|" + PREFIX + "ec.ECJNIPublicKey");
        this.put("Signature.SHA1withRSA", PREFIX + "rsa.RSASignatureSpi$SHA1withRSA");
        this.put("Signature.SHA1withRSA SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        this.put("Signature.SHA1withRSAPSS", PREFIX + "rsa.RSAPSSSignatureSpi$SHA1withRSAPSS");
        this.put("Signature.SHA1withRSAPSS SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        this.put("Signature.SHA224withDSA", PREFIX + "idlc.DSASignatureSpi$SHA224withDSA");
        this.put("Signature.SHA224withDSA SupportedKeyClasses", PREFIX + "idlc.IDLCJNIPrivateKey|" + PREFIX + "idlc.IDLCJNIPublicKey");
        this.put("Signature.SHA224withECDSA", PREFIX + "ec.ECDSASignatureSpi$SHA224withECDSA");
        this.put("Signature.SHA224withECDSA SupportedKeyClasses", PREFIX + "ec.ECJNIPrivateKey|" + PREFIX + "ec.ECJNIPublicKey");
        this.put("Signature.SHA224withRSA", PREFIX + "rsa.RSASignatureSpi$SHA224withRSA");
        this.put("Signature.SHA224withRSA SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        this.put("Signature.SHA224withRSAPSS", PREFIX + "rsa.RSAPSSSignatureSpi$SHA224withRSAPSS");
        this.put("Signature.SHA224withRSAPSS SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        // SHA-256 group. Spellings such as SHA-256withDSA, SHA256/RSA and RSAwithSHA256 are
        // aliases of these entries.
        this.put("Signature.SHA256withDSA", PREFIX + "idlc.DSASignatureSpi$SHA256withDSA");
        this.put("Signature.SHA256withDSA SupportedKeyClasses", PREFIX + "idlc.IDLCJNIPrivateKey|" + PREFIX + "idlc.IDLCJNIPublicKey");
        this.put("Signature.SHA256withECDSA", PREFIX + "ec.ECDSASignatureSpi$SHA256withECDSA");
        this.put("Signature.SHA256withECDSA SupportedKeyClasses", PREFIX + "ec.ECJNIPrivateKey|" + PREFIX + "ec.ECJNIPublicKey");
        this.put("Signature.SHA256withRSA", PREFIX + "rsa.RSASignatureSpi$SHA256withRSA");
        this.put("Signature.SHA256withRSA SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        this.put("Signature.SHA256withRSAPSS", PREFIX + "rsa.RSAPSSSignatureSpi$SHA256withRSAPSS");
        this.put("Signature.SHA256withRSAPSS SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        this.put("Signature.SHA384withDSA", PREFIX + "idlc.DSASignatureSpi$SHA384withDSA");
        this.put("Signature.SHA384withDSA SupportedKeyClasses", PREFIX + "idlc.IDLCJNIPrivateKey|" + PREFIX + "idlc.IDLCJNIPublicKey");
        this.put("Signature.SHA384withECDSA", PREFIX + "ec.ECDSASignatureSpi$SHA384withECDSA");
        this.put("Signature.SHA384withECDSA SupportedKeyClasses", PREFIX + "ec.ECJNIPrivateKey|" + PREFIX + "ec.ECJNIPublicKey");
        this.put("Signature.SHA384withRSA", PREFIX + "rsa.RSASignatureSpi$SHA384withRSA");
        this.put("Signature.SHA384withRSA SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        // SHA-384 group, same four algorithms and the same key class lists.
        this.put("Signature.SHA384withRSAPSS", PREFIX + "rsa.RSAPSSSignatureSpi$SHA384withRSAPSS");
        this.put("Signature.SHA384withRSAPSS SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        this.put("Signature.SHA512withDSA", PREFIX + "idlc.DSASignatureSpi$SHA512withDSA");
        this.put("Signature.SHA512withDSA SupportedKeyClasses", PREFIX + "idlc.IDLCJNIPrivateKey|" + PREFIX + "idlc.IDLCJNIPublicKey");
        this.put("Signature.SHA512withECDSA", PREFIX + "ec.ECDSASignatureSpi$SHA512withECDSA");
        this.put("Signature.SHA512withECDSA SupportedKeyClasses", PREFIX + "ec.ECJNIPrivateKey|" + PREFIX + "ec.ECJNIPublicKey");
        this.put("Signature.SHA512withRSA", PREFIX + "rsa.RSASignatureSpi$SHA512withRSA");
        this.put("Signature.SHA512withRSA SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");
        // Last pair of the signature table. The same four key-class strings repeat throughout, one
        // per key family.
        this.put("Signature.SHA512withRSAPSS", PREFIX + "rsa.RSAPSSSignatureSpi$SHA512withRSAPSS");
        this.put("Signature.SHA512withRSAPSS SupportedKeyClasses", PREFIX + "rsa.RSAJNIPrivateKey|" + PREFIX + "rsa.RSAJNIPublicKey");

        // Aliases are put into the same table after the entries. Every alias value must name an
        // entry of the same type registered above; for example, Alg.Alias.Cipher.TDES to "DESede"
        // relies on Cipher.DESede.
        this.registerAliases();
    }

    /**
     * Register aliases.
     */
    private void registerAliases()
    {
        // Each key has the form "Alg.Alias.<type>.<alias>" and its value is a standard name from
        // the constructor. A lookup of the alias is redirected to that entry, so "DiffieHellman"
        // reaches idlc.DHParameterGeneratorSpi through "DH". A value naming a missing entry raises
        // no error here; only lookups through that alias fail.
        this.put("Alg.Alias.AlgorithmParameterGenerator.DiffieHellman", "DH");
        // ECDH and ECMQV reuse the ECDSA generator, the only EC parameter generator registered.
        this.put("Alg.Alias.AlgorithmParameterGenerator.ECDH", "ECDSA");
        this.put("Alg.Alias.AlgorithmParameterGenerator.ECMQV", "ECDSA");

        // AES and its size spellings point to the shared IV parameters, so getInstance("AES-256")
        // gives the same class as getInstance("DES"). The size in the name is not kept anywhere.
        this.put("Alg.Alias.AlgorithmParameters.AES", "IV");
        this.put("Alg.Alias.AlgorithmParameters.AES-128", "IV");
        this.put("Alg.Alias.AlgorithmParameters.AES-192", "IV");
        this.put("Alg.Alias.AlgorithmParameters.AES-256", "IV");
        // ARC2 reaches the RC2 parameter class, not the shared IV class.
        this.put("Alg.Alias.AlgorithmParameters.ARC2", "RC2");
        this.put("Alg.Alias.AlgorithmParameters.CCM", "CCMSTAR"); // Alternate name for CCMSTAR
        this.put("Alg.Alias.AlgorithmParameters.DES", "IV");
        this.put("Alg.Alias.AlgorithmParameters.DES3", "IV");
        this.put("Alg.Alias.AlgorithmParameters.DESX", "IV");
        this.put("Alg.Alias.AlgorithmParameters.DESede", "IV");
        // DiffieHellman maps to DH, and ECDH, ECDSA and ECMQV below map to the named-curve EC
        // class.
        this.put("Alg.Alias.AlgorithmParameters.DiffieHellman", "DH");
        this.put("Alg.Alias.AlgorithmParameters.ECDH", "EC");
        this.put("Alg.Alias.AlgorithmParameters.ECDSA", "EC");
        this.put("Alg.Alias.AlgorithmParameters.ECMQV", "EC");
        // PBES1 and the four PBEWithMD5/SHA1 names further down all go to the single PBE parameter
        // class.
        this.put("Alg.Alias.AlgorithmParameters.PBES1", "PBE");
        // The PBES2 alias grid maps, for each hash, "SHA-n" to "SHAn", "AES-128" to "AES128",
        // "DES3", "DESede" and "TripleDES" to "TDES", "RC2" and "RC4" to "ARC2" and "ARC4", and
        // "ARC5" to "RC5". For example, "PBEWithHmacSHA-1AndDESede" becomes
        // "PBEWithHmacSHA1AndTDES" and then PBES2ParamsSpi$PBEWithHmacSHA1AndTDES.
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndAES", "PBEWithHmacSHA1AndAES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndAES-128", "PBEWithHmacSHA1AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndAES-192", "PBEWithHmacSHA1AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndAES-256", "PBEWithHmacSHA1AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndAES128", "PBEWithHmacSHA1AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndAES192", "PBEWithHmacSHA1AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndAES256", "PBEWithHmacSHA1AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndARC2", "PBEWithHmacSHA1AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndARC4", "PBEWithHmacSHA1AndARC4");
        // For RC5 the registered name uses RC5 and ARC5 is the alias, the reverse of RC2 and RC4,
        // where the ARC forms are registered.
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndARC5", "PBEWithHmacSHA1AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndDES", "PBEWithHmacSHA1AndDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndDES3", "PBEWithHmacSHA1AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndDESX", "PBEWithHmacSHA1AndDESX");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndDESede", "PBEWithHmacSHA1AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndRC2", "PBEWithHmacSHA1AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndRC4", "PBEWithHmacSHA1AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndRC5", "PBEWithHmacSHA1AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndTDES", "PBEWithHmacSHA1AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-1AndTripleDES", "PBEWithHmacSHA1AndTDES");
        // Same mapping for SHA-224: each hyphenated hash has both "AES-128" and "AES128" cipher
        // forms, plus the sizeless "AES".
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndAES", "PBEWithHmacSHA224AndAES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndAES-128", "PBEWithHmacSHA224AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndAES-192", "PBEWithHmacSHA224AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndAES-256", "PBEWithHmacSHA224AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndAES128", "PBEWithHmacSHA224AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndAES192", "PBEWithHmacSHA224AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndAES256", "PBEWithHmacSHA224AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndARC2", "PBEWithHmacSHA224AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndARC4", "PBEWithHmacSHA224AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndARC5", "PBEWithHmacSHA224AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndDES", "PBEWithHmacSHA224AndDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndDES3", "PBEWithHmacSHA224AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndDESX", "PBEWithHmacSHA224AndDESX");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndDESede", "PBEWithHmacSHA224AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndRC2", "PBEWithHmacSHA224AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndRC4", "PBEWithHmacSHA224AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndRC5", "PBEWithHmacSHA224AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndTDES", "PBEWithHmacSHA224AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-224AndTripleDES", "PBEWithHmacSHA224AndTDES");
        // SHA-256 block. "PBEWithHmacSHA-256AndAES" with no size maps to the sizeless registered
        // "PBEWithHmacSHA256AndAES" entry, not to one of the sized ones.
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndAES", "PBEWithHmacSHA256AndAES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndAES-128", "PBEWithHmacSHA256AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndAES-192", "PBEWithHmacSHA256AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndAES-256", "PBEWithHmacSHA256AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndAES128", "PBEWithHmacSHA256AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndAES192", "PBEWithHmacSHA256AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndAES256", "PBEWithHmacSHA256AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndARC2", "PBEWithHmacSHA256AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndARC4", "PBEWithHmacSHA256AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndARC5", "PBEWithHmacSHA256AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndDES", "PBEWithHmacSHA256AndDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndDES3", "PBEWithHmacSHA256AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndDESX", "PBEWithHmacSHA256AndDESX");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndDESede", "PBEWithHmacSHA256AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndRC2", "PBEWithHmacSHA256AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndRC4", "PBEWithHmacSHA256AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndRC5", "PBEWithHmacSHA256AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndTDES", "PBEWithHmacSHA256AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-256AndTripleDES", "PBEWithHmacSHA256AndTDES");
        // SHA-384 block, nineteen spellings onto the ten registered SHA-384 names.
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndAES", "PBEWithHmacSHA384AndAES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndAES-128", "PBEWithHmacSHA384AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndAES-192", "PBEWithHmacSHA384AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndAES-256", "PBEWithHmacSHA384AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndAES128", "PBEWithHmacSHA384AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndAES192", "PBEWithHmacSHA384AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndAES256", "PBEWithHmacSHA384AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndARC2", "PBEWithHmacSHA384AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndARC4", "PBEWithHmacSHA384AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndARC5", "PBEWithHmacSHA384AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndDES", "PBEWithHmacSHA384AndDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndDES3", "PBEWithHmacSHA384AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndDESX", "PBEWithHmacSHA384AndDESX");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndDESede", "PBEWithHmacSHA384AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndRC2", "PBEWithHmacSHA384AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndRC4", "PBEWithHmacSHA384AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndRC5", "PBEWithHmacSHA384AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndTDES", "PBEWithHmacSHA384AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-384AndTripleDES", "PBEWithHmacSHA384AndTDES");
        // SHA-512 block, completing the hyphenated-hash aliases.
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndAES", "PBEWithHmacSHA512AndAES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndAES-128", "PBEWithHmacSHA512AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndAES-192", "PBEWithHmacSHA512AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndAES-256", "PBEWithHmacSHA512AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndAES128", "PBEWithHmacSHA512AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndAES192", "PBEWithHmacSHA512AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndAES256", "PBEWithHmacSHA512AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndARC2", "PBEWithHmacSHA512AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndARC4", "PBEWithHmacSHA512AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndARC5", "PBEWithHmacSHA512AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndDES", "PBEWithHmacSHA512AndDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndDES3", "PBEWithHmacSHA512AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndDESX", "PBEWithHmacSHA512AndDESX");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndDESede", "PBEWithHmacSHA512AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndRC2", "PBEWithHmacSHA512AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndRC4", "PBEWithHmacSHA512AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndRC5", "PBEWithHmacSHA512AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndTDES", "PBEWithHmacSHA512AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA-512AndTripleDES", "PBEWithHmacSHA512AndTDES");
        // From here the hash is written without a hyphen and only the cipher spelling differs,
        // e.g. "PBEWithHmacSHA1AndAES-128" to "PBEWithHmacSHA1AndAES128". Names that already match
        // a registered entry are not repeated as aliases.
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA1AndAES-128", "PBEWithHmacSHA1AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA1AndAES-192", "PBEWithHmacSHA1AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA1AndAES-256", "PBEWithHmacSHA1AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA1AndARC5", "PBEWithHmacSHA1AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA1AndDES3", "PBEWithHmacSHA1AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA1AndDESede", "PBEWithHmacSHA1AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA1AndRC2", "PBEWithHmacSHA1AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA1AndRC4", "PBEWithHmacSHA1AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA1AndTripleDES", "PBEWithHmacSHA1AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA224AndAES-128", "PBEWithHmacSHA224AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA224AndAES-192", "PBEWithHmacSHA224AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA224AndAES-256", "PBEWithHmacSHA224AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA224AndARC5", "PBEWithHmacSHA224AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA224AndDES3", "PBEWithHmacSHA224AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA224AndDESede", "PBEWithHmacSHA224AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA224AndRC2", "PBEWithHmacSHA224AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA224AndRC4", "PBEWithHmacSHA224AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA224AndTripleDES", "PBEWithHmacSHA224AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA256AndAES-128", "PBEWithHmacSHA256AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA256AndAES-192", "PBEWithHmacSHA256AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA256AndAES-256", "PBEWithHmacSHA256AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA256AndARC5", "PBEWithHmacSHA256AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA256AndDES3", "PBEWithHmacSHA256AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA256AndDESede", "PBEWithHmacSHA256AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA256AndRC2", "PBEWithHmacSHA256AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA256AndRC4", "PBEWithHmacSHA256AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA256AndTripleDES", "PBEWithHmacSHA256AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA384AndAES-128", "PBEWithHmacSHA384AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA384AndAES-192", "PBEWithHmacSHA384AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA384AndAES-256", "PBEWithHmacSHA384AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA384AndARC5", "PBEWithHmacSHA384AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA384AndDES3", "PBEWithHmacSHA384AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA384AndDESede", "PBEWithHmacSHA384AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA384AndRC2", "PBEWithHmacSHA384AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA384AndRC4", "PBEWithHmacSHA384AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA384AndTripleDES", "PBEWithHmacSHA384AndTDES");
        // SHA-512 unhyphenated group, the last of the AlgorithmParameters PBES2 aliases.
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA512AndAES-128", "PBEWithHmacSHA512AndAES128");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA512AndAES-192", "PBEWithHmacSHA512AndAES192");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA512AndAES-256", "PBEWithHmacSHA512AndAES256");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA512AndARC5", "PBEWithHmacSHA512AndRC5");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA512AndDES3", "PBEWithHmacSHA512AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA512AndDESede", "PBEWithHmacSHA512AndTDES");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA512AndRC2", "PBEWithHmacSHA512AndARC2");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA512AndRC4", "PBEWithHmacSHA512AndARC4");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithHmacSHA512AndTripleDES", "PBEWithHmacSHA512AndTDES");
        // These four names point to the PBE parameters, while the same four names are registered
        // as their own classes under Cipher and SecretKeyFactory. The type in the key keeps the
        // two uses apart.
        this.put("Alg.Alias.AlgorithmParameters.PBEWithMD5AndDES", "PBE");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithMD5AndRC2", "PBE");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithSHA1AndDES", "PBE");
        this.put("Alg.Alias.AlgorithmParameters.PBEWithSHA1AndRC2", "PBE");
        // TDES and TripleDES join the IV alias group here; under Cipher the same names map to
        // DESede instead.
        this.put("Alg.Alias.AlgorithmParameters.TDES", "IV");
        this.put("Alg.Alias.AlgorithmParameters.TripleDES", "IV");

        // "X.509" with the dot is the standard CertificateFactory name, and it is redirected to
        // the registered "X509" entry.
        this.put("Alg.Alias.CertificateFactory.X.509", "X509");

        // AES-128, AES128 and the other size spellings all go to the one AES cipher entry. The
        // alias name is not passed to the cipher class, so the spelling does not fix a key size.
        this.put("Alg.Alias.Cipher.AES-128", "AES");
        this.put("Alg.Alias.Cipher.AES-192", "AES");
        this.put("Alg.Alias.Cipher.AES-256", "AES");
        this.put("Alg.Alias.Cipher.AES128", "AES");
        this.put("Alg.Alias.Cipher.AES192", "AES");
        this.put("Alg.Alias.Cipher.AES256", "AES");
        // AESKeyWrap and the sized AESWrap and AESKeyWrap spellings all point to AESWrap.
        this.put("Alg.Alias.Cipher.AESKeyWrap", "AESWrap");
        this.put("Alg.Alias.Cipher.AESKeyWrap-128", "AESWrap");
        this.put("Alg.Alias.Cipher.AESKeyWrap-192", "AESWrap");
        this.put("Alg.Alias.Cipher.AESKeyWrap-256", "AESWrap");
        this.put("Alg.Alias.Cipher.AESWrap-128", "AESWrap");
        this.put("Alg.Alias.Cipher.AESWrap-192", "AESWrap");
        this.put("Alg.Alias.Cipher.AESWrap-256", "AESWrap");
        // ARC2, ARC4 and ARC5 reach the RC2, RC4 and RC5 cipher entries.
        this.put("Alg.Alias.Cipher.ARC2", "RC2");
        this.put("Alg.Alias.Cipher.ARC4", "RC4");
        this.put("Alg.Alias.Cipher.ARC5", "RC5");
        this.put("Alg.Alias.Cipher.DES3", "DESede");
        // PBECipher selects PBEWithMD5AndDES, one of the PBES1 ciphers.
        this.put("Alg.Alias.Cipher.PBECipher", "PBEWithMD5AndDES");
        // The Cipher PBES2 alias grid mirrors the AlgorithmParameters grid with the same rules. A
        // spelling added to one grid and not the other lets the name work for Cipher but not for
        // AlgorithmParameters, or the reverse.
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndAES", "PBEWithHmacSHA1AndAES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndAES-128", "PBEWithHmacSHA1AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndAES-192", "PBEWithHmacSHA1AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndAES-256", "PBEWithHmacSHA1AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndAES128", "PBEWithHmacSHA1AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndAES192", "PBEWithHmacSHA1AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndAES256", "PBEWithHmacSHA1AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndARC2", "PBEWithHmacSHA1AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndARC4", "PBEWithHmacSHA1AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndARC5", "PBEWithHmacSHA1AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndDES", "PBEWithHmacSHA1AndDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndDES3", "PBEWithHmacSHA1AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndDESX", "PBEWithHmacSHA1AndDESX");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndDESede", "PBEWithHmacSHA1AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndRC2", "PBEWithHmacSHA1AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndRC4", "PBEWithHmacSHA1AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndRC5", "PBEWithHmacSHA1AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndTDES", "PBEWithHmacSHA1AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-1AndTripleDES", "PBEWithHmacSHA1AndTDES");
        // SHA-224 hyphenated spellings, mapped exactly as under AlgorithmParameters.
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndAES", "PBEWithHmacSHA224AndAES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndAES-128", "PBEWithHmacSHA224AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndAES-192", "PBEWithHmacSHA224AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndAES-256", "PBEWithHmacSHA224AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndAES128", "PBEWithHmacSHA224AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndAES192", "PBEWithHmacSHA224AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndAES256", "PBEWithHmacSHA224AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndARC2", "PBEWithHmacSHA224AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndARC4", "PBEWithHmacSHA224AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndARC5", "PBEWithHmacSHA224AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndDES", "PBEWithHmacSHA224AndDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndDES3", "PBEWithHmacSHA224AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndDESX", "PBEWithHmacSHA224AndDESX");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndDESede", "PBEWithHmacSHA224AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndRC2", "PBEWithHmacSHA224AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndRC4", "PBEWithHmacSHA224AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndRC5", "PBEWithHmacSHA224AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndTDES", "PBEWithHmacSHA224AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-224AndTripleDES", "PBEWithHmacSHA224AndTDES");
        // SHA-256 hyphenated spellings. For example, "PBEWithHmacSHA-256AndRC4" becomes
        // "PBEWithHmacSHA256AndARC4" and then PBES2CipherSpi$PBEWithHmacSHA256AndARC4.
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndAES", "PBEWithHmacSHA256AndAES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndAES-128", "PBEWithHmacSHA256AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndAES-192", "PBEWithHmacSHA256AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndAES-256", "PBEWithHmacSHA256AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndAES128", "PBEWithHmacSHA256AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndAES192", "PBEWithHmacSHA256AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndAES256", "PBEWithHmacSHA256AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndARC2", "PBEWithHmacSHA256AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndARC4", "PBEWithHmacSHA256AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndARC5", "PBEWithHmacSHA256AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndDES", "PBEWithHmacSHA256AndDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndDES3", "PBEWithHmacSHA256AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndDESX", "PBEWithHmacSHA256AndDESX");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndDESede", "PBEWithHmacSHA256AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndRC2", "PBEWithHmacSHA256AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndRC4", "PBEWithHmacSHA256AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndRC5", "PBEWithHmacSHA256AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndTDES", "PBEWithHmacSHA256AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-256AndTripleDES", "PBEWithHmacSHA256AndTDES");
        // SHA-384 hyphenated spellings.
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndAES", "PBEWithHmacSHA384AndAES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndAES-128", "PBEWithHmacSHA384AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndAES-192", "PBEWithHmacSHA384AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndAES-256", "PBEWithHmacSHA384AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndAES128", "PBEWithHmacSHA384AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndAES192", "PBEWithHmacSHA384AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndAES256", "PBEWithHmacSHA384AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndARC2", "PBEWithHmacSHA384AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndARC4", "PBEWithHmacSHA384AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndARC5", "PBEWithHmacSHA384AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndDES", "PBEWithHmacSHA384AndDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndDES3", "PBEWithHmacSHA384AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndDESX", "PBEWithHmacSHA384AndDESX");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndDESede", "PBEWithHmacSHA384AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndRC2", "PBEWithHmacSHA384AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndRC4", "PBEWithHmacSHA384AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndRC5", "PBEWithHmacSHA384AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndTDES", "PBEWithHmacSHA384AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-384AndTripleDES", "PBEWithHmacSHA384AndTDES");
        // SHA-512 hyphenated spellings.
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndAES", "PBEWithHmacSHA512AndAES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndAES-128", "PBEWithHmacSHA512AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndAES-192", "PBEWithHmacSHA512AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndAES-256", "PBEWithHmacSHA512AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndAES128", "PBEWithHmacSHA512AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndAES192", "PBEWithHmacSHA512AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndAES256", "PBEWithHmacSHA512AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndARC2", "PBEWithHmacSHA512AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndARC4", "PBEWithHmacSHA512AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndARC5", "PBEWithHmacSHA512AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndDES", "PBEWithHmacSHA512AndDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndDES3", "PBEWithHmacSHA512AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndDESX", "PBEWithHmacSHA512AndDESX");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndDESede", "PBEWithHmacSHA512AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndRC2", "PBEWithHmacSHA512AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndRC4", "PBEWithHmacSHA512AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndRC5", "PBEWithHmacSHA512AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndTDES", "PBEWithHmacSHA512AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA-512AndTripleDES", "PBEWithHmacSHA512AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA1And3DES", "PBEWithHmacSHA1AndTDES");
        // Unhyphenated hash names with alternate cipher spellings, same mapping as the
        // AlgorithmParameters entries.
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA1AndAES-128", "PBEWithHmacSHA1AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA1AndAES-192", "PBEWithHmacSHA1AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA1AndAES-256", "PBEWithHmacSHA1AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA1AndARC5", "PBEWithHmacSHA1AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA1AndDES3", "PBEWithHmacSHA1AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA1AndDESede", "PBEWithHmacSHA1AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA1AndRC2", "PBEWithHmacSHA1AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA1AndRC4", "PBEWithHmacSHA1AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA1AndTripleDES", "PBEWithHmacSHA1AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA224AndAES-128", "PBEWithHmacSHA224AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA224AndAES-192", "PBEWithHmacSHA224AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA224AndAES-256", "PBEWithHmacSHA224AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA224AndARC5", "PBEWithHmacSHA224AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA224AndDES3", "PBEWithHmacSHA224AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA224AndDESede", "PBEWithHmacSHA224AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA224AndRC2", "PBEWithHmacSHA224AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA224AndRC4", "PBEWithHmacSHA224AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA224AndTripleDES", "PBEWithHmacSHA224AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA256AndAES-128", "PBEWithHmacSHA256AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA256AndAES-192", "PBEWithHmacSHA256AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA256AndAES-256", "PBEWithHmacSHA256AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA256AndARC5", "PBEWithHmacSHA256AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA256AndDES3", "PBEWithHmacSHA256AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA256AndDESede", "PBEWithHmacSHA256AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA256AndRC2", "PBEWithHmacSHA256AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA256AndRC4", "PBEWithHmacSHA256AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA256AndTripleDES", "PBEWithHmacSHA256AndTDES");
        // SHA-384 unhyphenated group; "PBEWithHmacSHA384AndDES3" and
        // "PBEWithHmacSHA384AndTripleDES" both end at the TDES class.
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA384AndAES-128", "PBEWithHmacSHA384AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA384AndAES-192", "PBEWithHmacSHA384AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA384AndAES-256", "PBEWithHmacSHA384AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA384AndARC5", "PBEWithHmacSHA384AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA384AndDES3", "PBEWithHmacSHA384AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA384AndDESede", "PBEWithHmacSHA384AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA384AndRC2", "PBEWithHmacSHA384AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA384AndRC4", "PBEWithHmacSHA384AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA384AndTripleDES", "PBEWithHmacSHA384AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA512AndAES-128", "PBEWithHmacSHA512AndAES128");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA512AndAES-192", "PBEWithHmacSHA512AndAES192");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA512AndAES-256", "PBEWithHmacSHA512AndAES256");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA512AndARC5", "PBEWithHmacSHA512AndRC5");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA512AndDES3", "PBEWithHmacSHA512AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA512AndDESede", "PBEWithHmacSHA512AndTDES");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA512AndRC2", "PBEWithHmacSHA512AndARC2");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA512AndRC4", "PBEWithHmacSHA512AndARC4");
        this.put("Alg.Alias.Cipher.PBEWithHmacSHA512AndTripleDES", "PBEWithHmacSHA512AndTDES");
        // These Cipher aliases give the digest ciphers the same short names that the MessageDigest
        // aliases give the digests. "SHA" with no number means SHA-1.
        this.put("Alg.Alias.Cipher.SHA", "SHA-1");
        this.put("Alg.Alias.Cipher.SHA1", "SHA-1");
        this.put("Alg.Alias.Cipher.SHA224", "SHA-224");
        this.put("Alg.Alias.Cipher.SHA256", "SHA-256");
        this.put("Alg.Alias.Cipher.SHA384", "SHA-384");
        this.put("Alg.Alias.Cipher.SHA512", "SHA-512");
        this.put("Alg.Alias.Cipher.TDES", "DESede");
        this.put("Alg.Alias.Cipher.TripleDES", "DESede");

        // DiffieHellman maps to DH, and the hyphenated KDF hashes map to the unhyphenated
        // registered names, e.g. "ECDHwithKDFSHA-256" to "ECDHwithKDFSHA256".
        this.put("Alg.Alias.KeyAgreement.DiffieHellman", "DH");
        this.put("Alg.Alias.KeyAgreement.ECDHwithCFwithKDFSHA-1", "ECDHwithCFwithKDFSHA1");
        this.put("Alg.Alias.KeyAgreement.ECDHwithCFwithKDFSHA-224", "ECDHwithCFwithKDFSHA224");
        this.put("Alg.Alias.KeyAgreement.ECDHwithCFwithKDFSHA-256", "ECDHwithCFwithKDFSHA256");
        this.put("Alg.Alias.KeyAgreement.ECDHwithCFwithKDFSHA-384", "ECDHwithCFwithKDFSHA384");
        this.put("Alg.Alias.KeyAgreement.ECDHwithCFwithKDFSHA-512", "ECDHwithCFwithKDFSHA512");
        this.put("Alg.Alias.KeyAgreement.ECDHwithKDFSHA-1", "ECDHwithKDFSHA1");
        this.put("Alg.Alias.KeyAgreement.ECDHwithKDFSHA-224", "ECDHwithKDFSHA224");
        this.put("Alg.Alias.KeyAgreement.ECDHwithKDFSHA-256", "ECDHwithKDFSHA256");
        this.put("Alg.Alias.KeyAgreement.ECDHwithKDFSHA-384", "ECDHwithKDFSHA384");
        this.put("Alg.Alias.KeyAgreement.ECDHwithKDFSHA-512", "ECDHwithKDFSHA512");
        // Unqualified ECMQV names choose the ANSI KDF variant: "ECMQV" and "ECMQVwithKDFSHA-1"
        // both end at ECMQVKeyAgreementSpi$SHA1KDFANSI. A NIST variant is reached only by its full
        // registered name.
        this.put("Alg.Alias.KeyAgreement.ECMQV", "ECMQVwithKDFSHA1ANSI");
        this.put("Alg.Alias.KeyAgreement.ECMQVwithKDFSHA-1", "ECMQVwithKDFSHA1ANSI");
        this.put("Alg.Alias.KeyAgreement.ECMQVwithKDFSHA-224", "ECMQVwithKDFSHA224ANSI");
        this.put("Alg.Alias.KeyAgreement.ECMQVwithKDFSHA-256", "ECMQVwithKDFSHA256ANSI");
        this.put("Alg.Alias.KeyAgreement.ECMQVwithKDFSHA-384", "ECMQVwithKDFSHA384ANSI");
        this.put("Alg.Alias.KeyAgreement.ECMQVwithKDFSHA-512", "ECMQVwithKDFSHA512ANSI");
        this.put("Alg.Alias.KeyAgreement.ECMQVwithKDFSHA1", "ECMQVwithKDFSHA1ANSI");
        this.put("Alg.Alias.KeyAgreement.ECMQVwithKDFSHA224", "ECMQVwithKDFSHA224ANSI");
        this.put("Alg.Alias.KeyAgreement.ECMQVwithKDFSHA256", "ECMQVwithKDFSHA256ANSI");
        this.put("Alg.Alias.KeyAgreement.ECMQVwithKDFSHA384", "ECMQVwithKDFSHA384ANSI");
        this.put("Alg.Alias.KeyAgreement.ECMQVwithKDFSHA512", "ECMQVwithKDFSHA512ANSI");

        // Lets a caller use the signature-style names DSAwithSHA1 and SHA/DSA to obtain the DSA
        // key factory.
        this.put("Alg.Alias.KeyFactory.DSAwithSHA1", "DSA");
        this.put("Alg.Alias.KeyFactory.DiffieHellman", "DH");
        this.put("Alg.Alias.KeyFactory.ECDH", "EC");
        this.put("Alg.Alias.KeyFactory.ECDSA", "EC");
        this.put("Alg.Alias.KeyFactory.ECMQV", "EC");
        // RawRSA is a Signature entry name; here and under KeyPairGenerator it is also accepted as
        // a name for RSA.
        this.put("Alg.Alias.KeyFactory.RawRSA", "RSA");
        this.put("Alg.Alias.KeyFactory.SHA/DSA", "DSA");

        // Triple-DES key generator spellings, all ending at DESede.
        this.put("Alg.Alias.KeyGenerator.DES3", "DESede");
        this.put("Alg.Alias.KeyGenerator.TDES", "DESede");
        this.put("Alg.Alias.KeyGenerator.TripleDES", "DESede");

        // Key pair generator aliases; ECC is accepted here but has no KeyFactory alias, so
        // getInstance("ECC") works for KeyPairGenerator only.
        this.put("Alg.Alias.KeyPairGenerator.DSAwithSHA1", "DSA");
        this.put("Alg.Alias.KeyPairGenerator.DiffieHellman", "DH");
        this.put("Alg.Alias.KeyPairGenerator.ECC", "EC");
        this.put("Alg.Alias.KeyPairGenerator.ECDH", "EC");
        this.put("Alg.Alias.KeyPairGenerator.ECDSA", "EC");
        this.put("Alg.Alias.KeyPairGenerator.ECMQV", "EC");
        this.put("Alg.Alias.KeyPairGenerator.RawRSA", "RSA");
        this.put("Alg.Alias.KeyPairGenerator.SHA/DSA", "DSA");

        // AESCMAC maps to CMAC, and the hyphenated hash names map to the password-based MACs.
        this.put("Alg.Alias.Mac.AESCMAC", "CMAC");
        this.put("Alg.Alias.Mac.PBMacWithHmacSHA-1", "PBMacWithHmacSHA1");
        this.put("Alg.Alias.Mac.PBMacWithHmacSHA-224", "PBMacWithHmacSHA224");
        this.put("Alg.Alias.Mac.PBMacWithHmacSHA-256", "PBMacWithHmacSHA256");
        this.put("Alg.Alias.Mac.PBMacWithHmacSHA-384", "PBMacWithHmacSHA384");
        this.put("Alg.Alias.Mac.PBMacWithHmacSHA-512", "PBMacWithHmacSHA512");

        // AES-MMO maps to MMO; SHA with no number and SHA1 both give SHA-1.
        this.put("Alg.Alias.MessageDigest.AES-MMO", "MMO");
        this.put("Alg.Alias.MessageDigest.SHA", "SHA-1");
        this.put("Alg.Alias.MessageDigest.SHA1", "SHA-1");
        this.put("Alg.Alias.MessageDigest.SHA224", "SHA-224");
        this.put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
        this.put("Alg.Alias.MessageDigest.SHA384", "SHA-384");
        this.put("Alg.Alias.MessageDigest.SHA512", "SHA-512");

        // Size spellings of the AES key factory, and DES3 for DESede.
        this.put("Alg.Alias.SecretKeyFactory.AES-128", "AES");
        this.put("Alg.Alias.SecretKeyFactory.AES-192", "AES");
        this.put("Alg.Alias.SecretKeyFactory.AES-256", "AES");
        this.put("Alg.Alias.SecretKeyFactory.DES3", "DESede");
        // Every PBES2 spelling, with or without a cipher and in either hyphen form, collapses to
        // the key factory for its hash alone. For example, "PBEWithHmacSHA-1AndAES-256" becomes
        // "PBEWithHmacSHA1" and then PBESecretKeyFactorySpi$PBEWithHmacSHA1, so a factory name can
        // be paired with any PBES2 cipher name of the same hash.
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndAES", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndAES-128", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndAES-192", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndAES-256", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndAES128", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndAES192", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndAES256", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndARC2", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndARC4", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndARC5", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndDES", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndDES3", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndDESX", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndDESede", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndRC2", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndRC4", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndRC5", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndTDES", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-1AndTripleDES", "PBEWithHmacSHA1");
        // Same collapse for SHA-224: every hyphenated spelling ends at "PBEWithHmacSHA224".
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndAES", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndAES-128", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndAES-192", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndAES-256", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndAES128", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndAES192", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndAES256", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndARC2", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndARC4", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndARC5", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndDES", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndDES3", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndDESX", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndDESede", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndRC2", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndRC4", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndRC5", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndTDES", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-224AndTripleDES", "PBEWithHmacSHA224");
        // SHA-256: the twenty hyphenated spellings all map to "PBEWithHmacSHA256".
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndAES", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndAES-128", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndAES-192", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndAES-256", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndAES128", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndAES192", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndAES256", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndARC2", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndARC4", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndARC5", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndDES", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndDES3", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndDESX", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndDESede", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndRC2", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndRC4", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndRC5", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndTDES", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-256AndTripleDES", "PBEWithHmacSHA256");
        // SHA-384 hyphenated spellings, all to "PBEWithHmacSHA384".
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndAES", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndAES-128", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndAES-192", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndAES-256", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndAES128", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndAES192", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndAES256", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndARC2", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndARC4", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndARC5", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndDES", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndDES3", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndDESX", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndDESede", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndRC2", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndRC4", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndRC5", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndTDES", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-384AndTripleDES", "PBEWithHmacSHA384");
        // SHA-512 hyphenated spellings, all to "PBEWithHmacSHA512".
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndAES", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndAES-128", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndAES-192", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndAES-256", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndAES128", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndAES192", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndAES256", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndARC2", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndARC4", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndARC5", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndDES", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndDES3", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndDESX", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndDESede", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndRC2", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndRC4", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndRC5", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndTDES", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA-512AndTripleDES", "PBEWithHmacSHA512");
        // Unhyphenated spellings for SHA1. Here "PBEWithHmacSHA1AndAES128" is an alias, not a
        // registered name, because SecretKeyFactory registers only the hash-level entries.
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndAES", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndAES-128", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndAES-192", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndAES-256", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndAES128", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndAES192", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndAES256", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndARC2", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndARC4", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndARC5", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndDES", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndDES3", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndDESX", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndDESede", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndRC2", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndRC4", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndRC5", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndTDES", "PBEWithHmacSHA1");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA1AndTripleDES", "PBEWithHmacSHA1");
        // Unhyphenated SHA224 spellings, each mapped to the single SHA224 factory.
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndAES", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndAES-128", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndAES-192", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndAES-256", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndAES128", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndAES192", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndAES256", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndARC2", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndARC4", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndARC5", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndDES", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndDES3", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndDESX", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndDESede", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndRC2", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndRC4", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndRC5", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndTDES", "PBEWithHmacSHA224");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA224AndTripleDES", "PBEWithHmacSHA224");
        // Unhyphenated SHA256 spellings, same rule.
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndAES", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndAES-128", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndAES-192", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndAES-256", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndAES128", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndAES192", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndAES256", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndARC2", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndARC4", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndARC5", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndDES", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndDES3", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndDESX", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndDESede", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndRC2", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndRC4", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndRC5", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndTDES", "PBEWithHmacSHA256");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA256AndTripleDES", "PBEWithHmacSHA256");
        // Unhyphenated SHA384 spellings, same rule.
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndAES", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndAES-128", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndAES-192", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndAES-256", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndAES128", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndAES192", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndAES256", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndARC2", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndARC4", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndARC5", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndDES", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndDES3", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndDESX", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndDESede", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndRC2", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndRC4", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndRC5", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndTDES", "PBEWithHmacSHA384");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA384AndTripleDES", "PBEWithHmacSHA384");
        // Unhyphenated SHA512 spellings, the last SecretKeyFactory aliases.
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndAES", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndAES-128", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndAES-192", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndAES-256", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndAES128", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndAES192", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndAES256", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndARC2", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndARC4", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndARC5", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndDES", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndDES3", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndDESX", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndDESede", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndRC2", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndRC4", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndRC5", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndTDES", "PBEWithHmacSHA512");
        this.put("Alg.Alias.SecretKeyFactory.PBEWithHmacSHA512AndTripleDES", "PBEWithHmacSHA512");

        // SHA1PRNG and ECCPRESSO both reach random.PRNGSpi, and HashDRBG reaches the SHA-1 hash
        // DRBG.
        this.put("Alg.Alias.SecureRandom.ECCPRESSO", "PRNG");
        this.put("Alg.Alias.SecureRandom.HashDRBG", "SHA1DRBG");
        this.put("Alg.Alias.SecureRandom.SHA1PRNG", "PRNG");

        // Bare algorithm names default to SHA-1: "DSA" to SHA1withDSA, "ECDSA" to SHA1withECDSA,
        // and "RSA" below to SHA1withRSA. Every "NoHash" and "Raw" spelling ends at a NONEwith or
        // RawRSA entry.
        this.put("Alg.Alias.Signature.DSA", "SHA1withDSA");
        this.put("Alg.Alias.Signature.DSA-OIW", "SHA1withDSA");
        this.put("Alg.Alias.Signature.DSANoHash", "NONEwithDSA");
        this.put("Alg.Alias.Signature.DSAwithSHA1", "SHA1withDSA");
        this.put("Alg.Alias.Signature.ECDSA", "SHA1withECDSA");
        this.put("Alg.Alias.Signature.ECDSANoHash", "NONEwithECDSA");
        this.put("Alg.Alias.Signature.MD5/RSA", "MD5withRSA");
        // Every "NOHASH" or "RawRSA" name, whatever hash it mentions, leads to the one RawRSA
        // class. The hash in names like "MD5/RSANOHASH" or "RawRSAwithSHA256" therefore picks no
        // different class.
        this.put("Alg.Alias.Signature.MD5/RSANOHASH", "RawRSA");
        this.put("Alg.Alias.Signature.MD5/RawRSA", "RawRSA");
        this.put("Alg.Alias.Signature.MD5WithRSANoHash", "RawRSA");
        // "RSA" alone and "RSA-OIW" give SHA1withRSA, and the "RSAwithSHAn" spellings below give
        // the matching SHAnwithRSA entries.
        this.put("Alg.Alias.Signature.RSA", "SHA1withRSA");
        this.put("Alg.Alias.Signature.RSA-OIW", "SHA1withRSA");
        this.put("Alg.Alias.Signature.RSAwithMD5", "MD5withRSA");
        this.put("Alg.Alias.Signature.RSAwithSHA1", "SHA1withRSA");
        this.put("Alg.Alias.Signature.RSAwithSHA224", "SHA224withRSA");
        this.put("Alg.Alias.Signature.RSAwithSHA256", "SHA256withRSA");
        this.put("Alg.Alias.Signature.RSAwithSHA384", "SHA384withRSA");
        this.put("Alg.Alias.Signature.RSAwithSHA512", "SHA512withRSA");
        // RawDSA and RawECDSA reach the NONEwith entries, which are the outer DSASignatureSpi and
        // ECDSASignatureSpi classes.
        this.put("Alg.Alias.Signature.RawDSA", "NONEwithDSA");
        this.put("Alg.Alias.Signature.RawECDSA", "NONEwithECDSA");
        this.put("Alg.Alias.Signature.RawRSAwithMD5", "RawRSA");
        this.put("Alg.Alias.Signature.RawRSAwithSHA1", "RawRSA");
        this.put("Alg.Alias.Signature.RawRSAwithSHA224", "RawRSA");
        this.put("Alg.Alias.Signature.RawRSAwithSHA256", "RawRSA");
        this.put("Alg.Alias.Signature.RawRSAwithSHA384", "RawRSA");
        this.put("Alg.Alias.Signature.RawRSAwithSHA512", "RawRSA");
        // "SHA-n/RSA" and "SHA-nwithDSA" spellings map to the registered "SHAnwith" names; the
        // same is done for "SHAn/RSA" further down.
        this.put("Alg.Alias.Signature.SHA-1/RSA", "SHA1withRSA");
        this.put("Alg.Alias.Signature.SHA-1/RSANOHASH", "RawRSA");
        this.put("Alg.Alias.Signature.SHA-1/RawRSA", "RawRSA");
        this.put("Alg.Alias.Signature.SHA-1withDSA", "SHA1withDSA");
        this.put("Alg.Alias.Signature.SHA-1withECDSA", "SHA1withECDSA");
        this.put("Alg.Alias.Signature.SHA-224/RSA", "SHA224withRSA");
        this.put("Alg.Alias.Signature.SHA-224/RSANOHASH", "RawRSA");
        this.put("Alg.Alias.Signature.SHA-224/RawRSA", "RawRSA");
        this.put("Alg.Alias.Signature.SHA-224withDSA", "SHA224withDSA");
        this.put("Alg.Alias.Signature.SHA-224withECDSA", "SHA224withECDSA");
        this.put("Alg.Alias.Signature.SHA-256/RSA", "SHA256withRSA");
        this.put("Alg.Alias.Signature.SHA-256/RSANOHASH", "RawRSA");
        this.put("Alg.Alias.Signature.SHA-256/RawRSA", "RawRSA");
        this.put("Alg.Alias.Signature.SHA-256withDSA", "SHA256withDSA");
        this.put("Alg.Alias.Signature.SHA-256withECDSA", "SHA256withECDSA");
        this.put("Alg.Alias.Signature.SHA-384/RSA", "SHA384withRSA");
        this.put("Alg.Alias.Signature.SHA-384/RSANOHASH", "RawRSA");
        this.put("Alg.Alias.Signature.SHA-384/RawRSA", "RawRSA");
        this.put("Alg.Alias.Signature.SHA-384withDSA", "SHA384withDSA");
        this.put("Alg.Alias.Signature.SHA-384withECDSA", "SHA384withECDSA");
        this.put("Alg.Alias.Signature.SHA-512/RSA", "SHA512withRSA");
        this.put("Alg.Alias.Signature.SHA-512/RSANOHASH", "RawRSA");
        this.put("Alg.Alias.Signature.SHA-512/RawRSA", "RawRSA");
        this.put("Alg.Alias.Signature.SHA-512withDSA", "SHA512withDSA");
        this.put("Alg.Alias.Signature.SHA-512withECDSA", "SHA512withECDSA");
        // "SHA/" with no number means SHA-1 for both DSA and RSA.
        this.put("Alg.Alias.Signature.SHA/DSA", "SHA1withDSA");
        this.put("Alg.Alias.Signature.SHA/RSA", "SHA1withRSA");
        this.put("Alg.Alias.Signature.SHA/RSANOHASH", "RawRSA");
        this.put("Alg.Alias.Signature.SHA/RawRSA", "RawRSA");
        this.put("Alg.Alias.Signature.SHA1/RSA", "SHA1withRSA");
        this.put("Alg.Alias.Signature.SHA1/RSANOHASH", "RawRSA");
        this.put("Alg.Alias.Signature.SHA1/RawRSA", "RawRSA");
        this.put("Alg.Alias.Signature.SHA1WithRSANoHash", "RawRSA");
        this.put("Alg.Alias.Signature.SHA1withDSA-OIW", "SHA1withDSA");
        this.put("Alg.Alias.Signature.SHA1withDSANoHash", "NONEwithDSA");
        this.put("Alg.Alias.Signature.SHA1withECDSANoHash", "NONEwithECDSA");
        this.put("Alg.Alias.Signature.SHA1withRSA-OIW", "SHA1withRSA");
        // The PSS NoHash spellings go to NONEwithRSAPSS regardless of the hash they name.
        this.put("Alg.Alias.Signature.SHA1withRSAPSSNoHash", "NONEwithRSAPSS");
        this.put("Alg.Alias.Signature.SHA1withRawECDSA", "NONEwithECDSA");
        this.put("Alg.Alias.Signature.SHA224/RSA", "SHA224withRSA");
        this.put("Alg.Alias.Signature.SHA224/RSANOHASH", "RawRSA");
        this.put("Alg.Alias.Signature.SHA224/RawRSA", "RawRSA");
        this.put("Alg.Alias.Signature.SHA224WithRSANoHash", "RawRSA");
        this.put("Alg.Alias.Signature.SHA224withRSAPSSNoHash", "NONEwithRSAPSS");
        this.put("Alg.Alias.Signature.SHA256/RSA", "SHA256withRSA");
        this.put("Alg.Alias.Signature.SHA256/RSANOHASH", "RawRSA");
        this.put("Alg.Alias.Signature.SHA256/RawRSA", "RawRSA");
        this.put("Alg.Alias.Signature.SHA256WithRSANoHash", "RawRSA");
        this.put("Alg.Alias.Signature.SHA256withRSAPSSNoHash", "NONEwithRSAPSS");
        this.put("Alg.Alias.Signature.SHA384/RSA", "SHA384withRSA");
        this.put("Alg.Alias.Signature.SHA384/RSANOHASH", "RawRSA");
        this.put("Alg.Alias.Signature.SHA384/RawRSA", "RawRSA");
        this.put("Alg.Alias.Signature.SHA384WithRSANoHash", "RawRSA");
        this.put("Alg.Alias.Signature.SHA384withRSAPSSNoHash", "NONEwithRSAPSS");
        this.put("Alg.Alias.Signature.SHA512/RSA", "SHA512withRSA");
        this.put("Alg.Alias.Signature.SHA512/RSANOHASH", "RawRSA");
        this.put("Alg.Alias.Signature.SHA512/RawRSA", "RawRSA");
        this.put("Alg.Alias.Signature.SHA512WithRSANoHash", "RawRSA");
        this.put("Alg.Alias.Signature.SHA512withRSAPSSNoHash", "NONEwithRSAPSS");
        // "SHA" without a number means SHA-1 in these last aliases too.
        this.put("Alg.Alias.Signature.SHAwithECDSA", "SHA1withECDSA");
        this.put("Alg.Alias.Signature.SHAwithRSA", "SHA1withRSA");
        this.put("Alg.Alias.Signature.SHAwithRSAPSS", "SHA1withRSAPSS");
        this.put("Alg.Alias.Signature.SHAwithRSAPSSNoHash", "NONEwithRSAPSS");

        // Aliases in the "withRSA/PSS" form for the RSA-PSS signatures
        this.put("Alg.Alias.Signature.NONEwithRSA/PSS", "NONEwithRSAPSS");
        this.put("Alg.Alias.Signature.SHA1withRSA/PSS", "SHA1withRSAPSS");
        this.put("Alg.Alias.Signature.SHA224withRSA/PSS", "SHA224withRSAPSS");
        this.put("Alg.Alias.Signature.SHA256withRSA/PSS", "SHA256withRSAPSS");
        this.put("Alg.Alias.Signature.SHA384withRSA/PSS", "SHA384withRSAPSS");
        this.put("Alg.Alias.Signature.SHA512withRSA/PSS", "SHA512withRSAPSS");
    }

    /**
     * Loads the BlackBerryJCA JNI libraries.
     */
    public static void loadLibrary()
    {
        // Logs the same platform details as the static initializer, so the log shows the inputs to
        // the branch below for each load attempt.
        Log.d(BlackBerryJCA.TAG, "provider loadLibrary: OS: name: " + System.getProperty("os.name")
                + " arch: " + System.getProperty("os.arch"));
        Log.d(BlackBerryJCA.TAG, "provider loadLibrary: OS:" + BlackBerryJCA.getOS()
                + " bits:" + BlackBerryJCA.getArchBits());
        Log.d(BlackBerryJCA.TAG, "provider loadLibrary: library path:"
                + System.getProperty("java.library.path"));
        Log.d(BlackBerryJCA.TAG, "provider loadLibrary: OS: props: " + System.getProperties());

        final String GSE_LIBRARY_NAME = "sbgse";
        final String BBJC_LIBRARY_NAME = "bbjcajni";

        String library_path;
        // Only 64 and 32 are possible, so one branch always runs. The class is initialized before
        // this body executes, so the static initializer has already filled the two buffers the
        // fallback in loadLibraries needs.
        if (BlackBerryJCA.getArchBits() == 64)
        {
            library_path = "/lib/arm64-v8a";
            // Returns nothing. Success shows in the two flags, and a failure of the fallback
            // arrives as ProviderException.
            BlackBerryJCA.loadLibraries(library_path, GSE_LIBRARY_NAME, BBJC_LIBRARY_NAME);
        }
        else if (BlackBerryJCA.getArchBits() == 32)
        {
            library_path = "/lib/armeabi-v7a";
            BlackBerryJCA.loadLibraries(library_path, GSE_LIBRARY_NAME, BBJC_LIBRARY_NAME);
        }
    }

    /**
     * Caches the BlackBerryJCA JNI libraries.
     */
    public static void cacheLibraries()
    {
        // Same steps as the static initializer, callable again later. Resources are read only
        // while neither library is loaded, so once loadLibrary has loaded either one, a call here
        // changes nothing.
        Log.d(BlackBerryJCA.TAG, "provider cacheLibraries: OS: name: " + System.getProperty("os.name")
                + " arch: " + System.getProperty("os.arch"));
        Log.d(BlackBerryJCA.TAG, "provider cacheLibraries: OS:" + BlackBerryJCA.getOS()
                + " bits:" + BlackBerryJCA.getArchBits());
        Log.d(BlackBerryJCA.TAG, "provider cacheLibraries: library path:"
                + System.getProperty("java.library.path"));
        Log.d(BlackBerryJCA.TAG, "provider cacheLibraries: OS: props: " + System.getProperties());


        final String GSE_LIBRARY_NAME = "sbgse";
        final String BBJC_LIBRARY_NAME = "bbjcajni";

        String library_path;
        if (BlackBerryJCA.getArchBits() == 64)
        {
            library_path = "/lib/arm64-v8a";
            // When the guard allows, the static buffers are replaced with freshly read bytes. A
            // resource missing at this point leaves an empty array where the earlier contents
            // were.
            BlackBerryJCA.cacheProviderLibraries(library_path, GSE_LIBRARY_NAME, BBJC_LIBRARY_NAME);
        }
        else if (BlackBerryJCA.getArchBits() == 32)
        {
            library_path = "/lib/armeabi-v7a";
            BlackBerryJCA.cacheProviderLibraries(library_path, GSE_LIBRARY_NAME, BBJC_LIBRARY_NAME);
        }
    }

    /**
     * Reads both libraries from the application resources into memory buffers,
     * unless neither of them has been loaded yet... i.e. only while none is loaded.
     *
     * @param library_path The resource directory holding the libraries.
     * @param gse_name     The root name of the gse library.
     * @param bbjc_name    The root name of the BBJC JNI library.
     */
    public static void cacheProviderLibraries(String library_path, String gse_name, String bbjc_name)
    {
        try
        {
            if (!gseLoaded && !bbjcajniLoaded)
            {
                // Builds the resource path from the directory and the platform file name: with
                // "/lib/arm64-v8a" and "sbgse" on Android this is "/lib/arm64-v8a/libsbgse.so".
                // The leading "/" makes Class.getResourceAsStream treat it as absolute from the
                // class-path root rather than relative to this package.
                String osLibName = library_path + File.separator + System.mapLibraryName(gse_name);
                String jniLibName = library_path + File.separator + System.mapLibraryName(bbjc_name);

                Log.d(BlackBerryJCA.TAG, "provider cacheLibrary: " + osLibName + " -> libgseBuffer");
                // readResourceBytes returns an empty array rather than null when the resource is
                // missing. That case only shows up later, when the extracted empty file fails to
                // load.
                gseLibraryBytes = BlackBerryJCA.readResourceBytes(osLibName);

                Log.d(BlackBerryJCA.TAG, "provider cacheLibrary: " + jniLibName + " -> libbbjcajniBuffer");
                // The buffers are filled in order, so an exception between the two reads leaves
                // the gse buffer replaced and the bbjcajni buffer as it was.
                bbjcajniLibraryBytes = BlackBerryJCA.readResourceBytes(jniLibName);

            }
        }
        catch (Exception exception)
        {
            // Any Exception or Error raised while reading, including OutOfMemoryError for a large
            // library, is logged and rethrown wrapped in ProviderException. When called from the
            // static initializer, this aborts class initialization.
            Log.e(BlackBerryJCA.TAG, "cacheProviderLibraries Exception:  ", exception);
            throw new ProviderException("provider cannot find libraries: ", exception);
        }
        catch (Error error)
        {
            Log.e(BlackBerryJCA.TAG, "provider Error:  ", error);
            throw new ProviderException("provider cannot find libraries: ", error);
        }
    }

    /**
     * Loads the BlackBerryJCA JNI libraries.
     * <p>
     * The system loader is tried first; if either library could not be loaded that way,
     * the cached library bytes are written to temporary files and loaded from there.
     * </p>
     * @param library_path The resource directory holding the libraries.
     * @param gse_name The root name of the gse library.
     * @param bbjc_name The root name of the BBJC JNI library.
     */
    public static void loadLibraries(String library_path, String gse_name, String bbjc_name)
    {
        String osLibName;
        String jniLibName;
        // back_door is true only when Build.TYPE equals "userdebug" ignoring case. It controls
        // nothing but whether the system-loader failures below are logged as warnings.
        boolean back_door = (Build.TYPE.equalsIgnoreCase("userdebug")) ? true : false;

        // First attempt: the platform loader searches its library path for the mapped file name.
        // Any failure is swallowed, and the flags record how far it got.
        try
        {
            // System.loadLibrary takes the bare library name
            System.loadLibrary(gse_name);
            Log.d(BlackBerryJCA.TAG, "provider loadLibrary:" + gse_name);
            // This flag is set only after its own load returned. If the bbjcajni load that follows
            // fails, gseLoaded stays true, and the fallback below then loads only bbjcajni.
            gseLoaded = true;

            // Reached only if the gse load returned normally, so the system loader never loads
            // bbjcajni without gse already loaded.
            System.loadLibrary(bbjc_name);
            Log.d(BlackBerryJCA.TAG, "provider loadLibrary:" + bbjc_name);
            bbjcajniLoaded = true;
        }
        catch (Exception exception_lib)
        {
            // Without the userdebug build type this failure leaves no log line. The fallback below
            // runs either way.
            if (back_door)
            {
                Log.w(BlackBerryJCA.TAG, "provider default library not available ... extract from APK");
            }
        }
        catch (UnsatisfiedLinkError uerror)
        {
            // UnsatisfiedLinkError, which System.loadLibrary throws when the library is not found,
            // gets the same treatment: at most a warning, then the fallback.
            if (back_door)
            {
                Log.w(BlackBerryJCA.TAG, "provider default library not available ... extract from APK");
            }
        }
        catch (Error error)
        {
            // Any other Error is swallowed as well, so nothing from the first attempt reaches the
            // caller.
            if (back_door)
            {
                Log.w(BlackBerryJCA.TAG, "provider default library not available ... extract from APK");
            }
        }

        try
        {
            // Fallback runs when either flag is still false, which means the system loader
            // above did not load both libraries. It depends on the byte buffers filled by the static
            // initializer. If those buffers were never filled, extraction or loading fails here
            // and the failure ends in ProviderException.
            if (!gseLoaded || !bbjcajniLoaded)
            {
                osLibName = library_path + File.separator + System.mapLibraryName(gse_name);
                jniLibName = library_path + File.separator + System.mapLibraryName(bbjc_name);

                // Both buffers are written to new temporary files even when gse is already loaded.
                // If the system loader loaded gse but not bbjcajni, two files are created and only
                // the bbjcajni one is loaded.
                String extractOSPath = BlackBerryJCA.extractLibraryFromCache("gse", gseLibraryBytes);
                String extractJNiPath = BlackBerryJCA.extractLibraryFromCache("bbjcajni", bbjcajniLibraryBytes);

                // gse is loaded before bbjcajni, the same order as the system-loader attempt, and
                // its flag is set only after System.load returns.
                if (!gseLoaded)
                {
                    System.load(extractOSPath);
                    Log.d(BlackBerryJCA.TAG, "provider loadLibrary: libgseBuffer ->" + extractOSPath);
                    gseLoaded = true;
                }

                // No flag check is needed here. In both attempts bbjcajniLoaded becomes true only
                // after gseLoaded, so whenever this block runs bbjcajni is still unloaded.
                System.load(extractJNiPath);
                Log.d(BlackBerryJCA.TAG, "provider loadLibrary: libbbjcajniBuffer ->" + extractJNiPath);
                bbjcajniLoaded = true;
            }
        }
        catch (Exception e)
        {
            // The flags keep the state they reached, so a later call skips what is already loaded.
            // If gse loaded from its temp file and bbjcajni then failed, the next call extracts
            // both buffers again but loads only bbjcajni.
            Log.e(BlackBerryJCA.TAG, "provider Exception:  ", e);
            throw new ProviderException("provider cannot find libraries: ", e);
        }
        catch (final UnsatisfiedLinkError error)
        {
            // UnsatisfiedLinkError from System.load is wrapped the same way, e.g. when the
            // extracted file is empty because the resource was missing when the buffers were read.
            Log.e(BlackBerryJCA.TAG, "provider Error:  ", error);
            throw new ProviderException("provider cannot find libraries: ", error);
        }
        catch (Error error)
        {
            Log.e(BlackBerryJCA.TAG, "provider Error:  ", error);
            throw new ProviderException("provider cannot find libraries: ", error);
        }

    }

    /**
     * Copies the resource at resourcePath
     * to a temp file that will be deleted when the program exits.
     *
     * @param resourceName Represents a desired filename to aid in debugging.
     * @param resourcePath The desired file, within the application resources.
     * @return The full path to the temporary file, or null on error.
     */
    public static String copyResourceToTempFile(String resourceName, String resourcePath)
    {
        // The temp file is created first. If that fails, the error is logged and the method
        // continues with tempFile null, skips the copy and returns null.
        File tempFile = null;

        try
        {
            // File.createTempFile needs a prefix of at least three characters, which "lib"
            // guarantees even for an empty resourceName. The file goes in the default temporary
            // directory with a generated middle part, e.g. "libgse<generated>.so".
            tempFile = File.createTempFile("lib" + resourceName, ".so");
        }
        catch (IOException ioException)
        {
            Log.e(BlackBerryJCA.TAG, "provider IOException:  ", ioException);
        }

        InputStream resourceStream = null;
        OutputStream resourceOutput = null;
        try
        {
            // The resource is looked up through this class. If none is found, the stream is null
            // and the copy is skipped, but the path of the empty temp file is still returned
            // below.
            resourceStream = BlackBerryJCA.class.getResourceAsStream(resourcePath);
            if (resourceStream != null && tempFile != null)
            {
                resourceOutput = new FileOutputStream(tempFile);

                // Copies in 1024-byte chunks until read returns -1, writing only the "read" bytes
                // of each chunk. A 2500-byte resource is written as 1024 + 1024 + 452.
                int read = 0;
                byte[] bytes = new byte[1024];
                while ((read = resourceStream.read(bytes)) != -1)
                {
                    resourceOutput.write(bytes, 0, read);
                }

                // These streams are closed here and again in the finally block. A second close has
                // no effect on them, and the finally call is what closes them when the copy
                // throws.
                resourceOutput.close();
                resourceStream.close();
            }
        }
        catch (IOException ioException)
        {
            // A read or write failure is only logged. The method still returns the path of the
            // partly written file.
            Log.e(BlackBerryJCA.TAG, "provider Exception:  ", ioException);
        }
        finally
        {
            BlackBerryJCA.closeQuietly(resourceOutput);
            BlackBerryJCA.closeQuietly(resourceStream);
        }

        String lib = null;
        if (tempFile != null)
        {
            // Request that the file be deleted on exit.
            tempFile.deleteOnExit();
            lib = tempFile.getAbsolutePath();
        }

        return lib;
    }


    /**
     * Writes the cached library bytes
     * to a temp file that will be deleted when the program exits.
     *
     * @param resourceName a desired filename to aid in debugging.
     * @param buffer The cached library bytes
     * @return The full path to the temporary file, or null on error.
     */
    public static String extractLibraryFromCache(String resourceName, byte[] buffer)
    {
        // Uses the same copy loop as copyResourceToTempFile, but the source is the in-memory
        // buffer, and a write failure throws ProviderException instead of returning a path.
        File tempFile = null;
        String lib = null;

        try
        {
            // A failure to create the temp file is only logged and the method returns null. A null
            // path passed to System.load in loadLibraries fails there with NullPointerException,
            // which its handlers turn into ProviderException.
            tempFile = File.createTempFile("lib" + resourceName, ".so");
        }
        catch (IOException ioException)
        {
            Log.e(BlackBerryJCA.TAG, "extractLibraryFromCache IOException:  ", ioException);
        }

        OutputStream resourceOutput = null;
        try
        {
            // A null buffer makes this constructor throw NullPointerException. That is not an
            // IOException, so it passes straight out of this method. An empty buffer copies
            // nothing and leaves an empty file.
            InputStream resourceStream = new ByteArrayInputStream(buffer);
            if (tempFile != null)
            {
                resourceOutput = new FileOutputStream(tempFile);

                int read = 0;
                byte[] bytes = new byte[1024];
                while ((read = resourceStream.read(bytes)) != -1)
                {
                    resourceOutput.write(bytes, 0, read);
                }

                resourceOutput.close();
                // Closing a ByteArrayInputStream has no effect, which is why the finally block
                // does not need to close resourceStream.
                resourceStream.close();
            }
        }
        catch (IOException ioException)
        {
            Log.e(BlackBerryJCA.TAG, "extractLibraryFromCache Exception:  ", ioException);
            throw new ProviderException("provider cannot extract library: ", ioException);
        }
        finally
        {
            BlackBerryJCA.closeQuietly(resourceOutput);
        }

        if (tempFile != null)
        {
            // Request that the file be deleted on exit.
            tempFile.deleteOnExit();
            // The path comes back whenever the file exists; a failed write has already thrown
            // above.
            lib = tempFile.getAbsolutePath();
        }
        return lib;
    }


    /**
     * Closes the given stream, if any, logging a failure to close.
     */
    private static void closeQuietly(Closeable stream)
    {
        // Accepts null so callers can pass streams that were never opened. An IOException on close
        // is logged and not rethrown, so it cannot replace an exception already leaving the
        // caller's try block.
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException ioException)
            {
                Log.e(BlackBerryJCA.TAG, "provider close IOException:  ", ioException);
            }
        }
    }

    /**
     * Reads the indicated resource into a buffer.
     *
     * @param resourcePath The resource path of the desired library.
     * @return the buffer containing the requested library
     */
    public static byte[] readResourceBytes(String resourcePath)
    {
        // Collects into a growing ByteArrayOutputStream, so the library size need not be known in
        // advance; the whole library is held in memory at once.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try
        {
            // A missing resource gives a null stream, and the method then returns an empty array,
            // never null.
            InputStream resourceStream = BlackBerryJCA.class.getResourceAsStream(resourcePath);
            if (resourceStream != null)
            {
                int read = 0;
                byte[] bytes = new byte[1024];
                // Same 1024-byte chunk loop; each write appends exactly "read" bytes.
                while ((read = resourceStream.read(bytes)) != -1)
                {
                    bos.write(bytes, 0, read);
                }

                // Closing a ByteArrayOutputStream has no effect, and toByteArray below still works
                // after it.
                bos.close();
                resourceStream.close();
            }
        }
        catch (IOException ioException)
        {
            // On a read failure the method logs and returns the bytes collected before the
            // failure.
            Log.e(BlackBerryJCA.TAG, "cacheLibraryFromAPK Exception:  ", ioException);
        }

        return bos.toByteArray(); // may be empty
    }

    /**
     * Describes the platform as OS_proc_bits.
     * <p>
     * Examples:
     * linux_x86_32
     * linux_arm_64
     * </p>
     *
     * @return OS_proc_bits
     */
    public static String getOS()
    {
        // Builds "os_arch_bits" from system properties: os.name "Linux" with os.arch "aarch64"
        // gives "linux_arm_64", and "Windows 10" with "amd64" gives "win_x86_64". Both properties
        // must be set, since toLowerCase is called on them directly.
        String osVersion = null;

        String OS, Version;

        OS = System.getProperty("os.name");
        Version = System.getProperty("os.arch");

        String osName = OS.toLowerCase();
        // Any name containing "win" becomes "win". Other names are kept whole in lower case, so
        // "Mac OS X" gives "mac os x" with its spaces.
        osName = ((osName.indexOf("win") != -1) ? "win" : osName);

        String archTemp;
        archTemp = Version.toLowerCase();

        // The checks run in order and each later match overwrites the earlier result. "amd"
        // matches anywhere in the string, while "i386", "x86", "arm" and "aarch" must start it. So
        // "armv7l" gives "arm", and "mips" stays "unknown".
        String arch = "unknown"; // start somewhere
        arch = ((archTemp.indexOf("amd") != -1) ? "x86" : arch);
        arch = ((archTemp.indexOf("i386") == 0) ? "x86" : arch);
        arch = ((archTemp.indexOf("x86") == 0) ? "x86" : arch);

        arch = ((archTemp.indexOf("arm") == 0) ? "arm" : arch);
        arch = ((archTemp.indexOf("aarch") == 0) ? "arm" : arch);

        // The bit count comes from getArchBits, so "i386" gives "x86_32" and an unrecognized
        // 64-bit arch such as "mips64" gives "unknown_64".
        arch += ("_" + getArchBits());
        osVersion = osName + "_" + arch;

        return osVersion;
    }

    /**
     * @return 64 if on 64-bit platform, 32 otherwise
     */
    public static int getArchBits()
    {
        String Version;
        // Any os.arch containing "64" counts as 64-bit and everything else as 32-bit: "aarch64"
        // and "x86_64" give 64, while "armv7l" and "i686" give 32. Callers use the result to
        // choose between the arm64-v8a and armeabi-v7a resource directories.
        Version = System.getProperty("os.arch");
        int bits = ((Version.indexOf("64") != -1) ? 64 : 32);

        return bits;
    }


    /**
     * Checks if a BlackBerryJCA instance exists and returns it, otherwise one is instantiated and returned.
     *
     * @return The BlackBerryJCA instance.
     */
    public static Provider getInstance()
    {
        // Searches the providers installed in Security in preference order and returns the first
        // that is an instance of this class or a subclass.
        for (Provider provider : Security.getProviders())
        {
            if (provider instanceof BlackBerryJCA)
            {
                return provider;
            }
        }

        // When none is installed, a new instance is built, which runs the full registration again.
        // It is not added to Security, so each such call returns a different object.
        return new BlackBerryJCA();
    }
}
