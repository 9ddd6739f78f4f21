/*
 * Wraps an X509Certificate and turns its fields into display strings, with label text taken from
 * Android string resources through the stored Context. The constructor reads the subject
 * alternative names once and precomputes the SHA-1 and SHA-256 fingerprints. Later getters work
 * from these fields, from the platform SslCertificate view of the subject and issuer, and from the
 * SBUtil and TpX509Certificate helpers for curve IDs, UPNs and the email address. Each alternative
 * name entry is a list: element 0 is the numeric GeneralName type and element 1 is the value, and
 * several methods branch on that type. Parsing and encoding exceptions caught here are logged and
 * become null or empty results.
 */
package com.garrobex.security.galsarel;

import android.content.Context;
import android.net.http.SslCertificate;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.security.sb.pkic.SBUtil;
import com.garrobex.security.sb.pkic.SBUtilResult;
import com.garrobex.security.tp.TpX509Certificate;

import app.galsarel.ui.StringRes;
import app.galsarel.ui.ValidationDisplay;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CertificateInfo
{
    private static final String TAG = "b";

    /**
     * EKU_OIDS and EKU_NAME_RES are parallel arrays: the label for EKU_OIDS[i] is EKU_NAME_RES[i],
     * so both must keep the same length and order. getUsageName matches exact OID strings.
     */
    public final static String[] EKU_OIDS = {
        "2.5.29.37.0",            // any Extended Key Usage
        "1.3.6.1.5.5.7.3.1",      // TLS server
        "1.3.6.1.5.5.7.3.2",      // TLS client
        "1.3.6.1.5.5.7.3.3",      // Code signing
        "1.3.6.1.5.5.7.3.4",      // Email
        "1.3.6.1.5.5.7.3.8",      // Time stamping
        "1.3.6.1.5.5.7.3.9"       // OCSP response
    };

    public final static int[] EKU_NAME_RES = { 
        StringRes.eku_any, StringRes.eku_server_auth, StringRes.eku_client_auth, StringRes.eku_code_signing,
        StringRes.eku_email_protection, StringRes.eku_time_stamping, StringRes.eku_ocsp_signing
    };

    // Key usage name resources, indexed by key usage bit
    private static ArrayList<Integer> KEY_USAGE_RES = new ArrayList<Integer>();

    static {
        // The list position is the key usage bit index, from 0 for digital signature to 8 for
        // decipher only. getKeyUsageText looks up every set bit here, so it covers indexes 0 to 8.
        KEY_USAGE_RES.add(StringRes.key_usage_digital_signature);
        KEY_USAGE_RES.add(StringRes.key_usage_non_repudiation);
        KEY_USAGE_RES.add(StringRes.key_usage_key_encipherment);
        KEY_USAGE_RES.add(StringRes.key_usage_data_encipherment);
        KEY_USAGE_RES.add(StringRes.key_usage_key_agreement);
        KEY_USAGE_RES.add(StringRes.key_usage_key_cert_sign);
        KEY_USAGE_RES.add(StringRes.key_usage_crl_sign);
        KEY_USAGE_RES.add(StringRes.key_usage_encipher_only);
        KEY_USAGE_RES.add(StringRes.key_usage_decipher_only);
    }

    /**
     * Cache for getEmail. Null means not looked up yet, and "" means looked up with no address
     * found.
     */
    private String emailAddress = null;
    private final Context context;
    private final X509Certificate certificate;
    private final SslCertificate sslCertificate;
    /**
     * Null when the certificate has no alternative names extension or the extension failed to
     * parse; it is read only in the constructor.
     */
    private Collection<List<?>> subjectAltNames;
    private final String sha1Fingerprint;
    private final String sha256Fingerprint;

    /**
     * Each constant carries the string resource of its display label. As an EnumMap key, iteration
     * follows declaration order: OtherName comes before RFC822Name, which comes before DnsName.
     */
    public enum CertificateField {
        CommonName(StringRes.label_common_name),
        OrganizationUnit(StringRes.label_organization_unit),
        Organization(StringRes.label_organization),
        NotValidBefore(StringRes.label_not_valid_before),
        NotValidAfter(StringRes.label_not_valid_after),
        OtherName(StringRes.label_other_name),
        RFC822Name(StringRes.label_rfc822_name),
        DnsName(StringRes.label_dns_name),
        URI(StringRes.label_uri),
        IPAddress(StringRes.label_ip_address),
        DirectoryName(StringRes.label_directory_name),
        SHA1(StringRes.label_sha1),
        SHA256(StringRes.label_sha256);
        
        private int resId;

        CertificateField(int resId) {
            this.resId = resId;
        }
        
        public int getResId() {
            return resId;
        }
    };
       

    public CertificateInfo(X509Certificate certificate, Context context) {
        this.context = context;
        this.certificate = certificate;
        // SslCertificate supplies the parsed subject and issuer DNames used by getSubjectNames and
        // getIssuerNames.
        sslCertificate = new SslCertificate(certificate);
        try {
            subjectAltNames = certificate.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            // getSerialNumber reads only the certificate field, which is already assigned at this
            // point.
            Log.e(TAG, "Certificate subjectAltName parsing error, serial number:" + getSerialNumber(), e);
            subjectAltNames = null;
        }
        // Computed once and kept; each is "" on failure, so the getters never return null.
        sha1Fingerprint = computeHash(this.certificate, "SHA1");
        sha256Fingerprint = computeHash(this.certificate, "SHA256");
    }


    /**
     * Digests the DER encoding with the named MessageDigest algorithm and formats the result with
     * toHexString. Returns "" for a null certificate, an encoding failure or an unknown algorithm
     * name.
     */
    private String computeHash(X509Certificate certificate, String algorithm) {
        if (certificate == null) {
            return "";
        }
        try {
            byte[] encoded = certificate.getEncoded();
            return toHexString(MessageDigest.getInstance(algorithm).digest(encoded));
        } catch (CertificateEncodingException e) {
            Log.e(TAG, "Certificate encoding error", e);
            return "";
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Cannot find hash algorithm", e);
            return "";
        }
    }


    // Upper-case hex bytes separated by spaces
    private static String toHexString(byte[] bytes) {
        // Null gives "". For bytes 0x0A and -1 the result is "0A FF": %02X prints a Byte as
        // unsigned, and a space goes only between bytes, never at the end.
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < bytes.length) {
            builder.append(String.format("%02X", Byte.valueOf(bytes[i])));
            i++;
            if (i != bytes.length) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    
    /**
     * getBasicConstraints returns -1 for a non-CA, otherwise the path length limit
     * (Integer.MAX_VALUE when unlimited). For a limit of 0 the result is the CA text, ", ", then
     * the path length text formatted with 0. Returning null makes the adapter skip the section.
     */
    public String getBasicConstraintsText() {
        int certBasicConstraints = certificate.getBasicConstraints();
        if (certBasicConstraints >= 0) {
            return context.getResources().getString(StringRes.basic_constraints_ca) + ", "
                    + context.getResources().getString(StringRes.basic_constraints_path_length, certBasicConstraints);
        }
        return null;
    }


    /**
     * Falls back from the subject CN to the first non-empty value of getAltNames, in
     * CertificateField order (an OtherName value keeps its UPN prefix), and then to the hex serial
     * number.
     */
    public String getCommonName() {
        String commonName = getSubjectNames().get(CertificateField.CommonName);
        if (!TextUtils.isEmpty(commonName)) {
            return commonName;
        }

        EnumMap<CertificateField, String> altNames = getAltNames();
        if (altNames != null) {
            for (CertificateField fieldName : altNames.keySet()) {
                String value = altNames.get(fieldName);
                if ((value != null) && (value.length() > 0)) {
                    return value;
                }
            }
        }

        return getSerialNumber();
    }
    

    public String getKeyUsageText() {
        // Null when the key usage extension is absent; the array index is the bit number.
        boolean[] ku = certificate.getKeyUsage();
        if (ku == null) {
            return null;
        }

        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ku.length; i++) {
            if (ku[i]) {
                b.append(context.getResources().getString(KEY_USAGE_RES.get(i)));
                b.append("\n");
            }
        }

        // Drops the trailing newline. For example, bits 0 and 2 set give the digital signature
        // label, "\n", then the key encipherment label. With no bits set, b is empty and "" is
        // returned.
        if (b.length() > 1) {
            // Remove final newline
            return b.substring(0, b.length() - 1);
        }
        return b.toString();
    }
    

    public Date getNotAfter() {
        return certificate.getNotAfter();
    }

    
    public Date getNotBefore() {
        return certificate.getNotBefore();
    }
    

    public String getSerialNumber() {
        // BigInteger.toByteArray uses two's complement, so a serial whose top bit is set gets a
        // leading zero byte: 128 becomes "00 80".
        return toHexString(certificate.getSerialNumber().toByteArray());
    }

    
    /**
     * Uses the same test as getBasicConstraintsText: any value of 0 or more marks a CA.
     */
    public boolean isCA() {
        return certificate.getBasicConstraints() >= 0;
    }
    

    /**
     * Returns null on an encoding failure; getEmail passes this result to TpX509Certificate.
     */
    public byte[] getEncoded() {
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            Log.e(TAG, "Certificate encoding error", e);
            return null;
        }
    }


    public String getSha1() {
        return sha1Fingerprint;
    }


    public String getSha256() {
        return sha256Fingerprint;
    }


    public String getSignatureAlgorithm() {
        return certificate.getSigAlgName();
    }


    /**
     * For RSA the result is the algorithm name, a space, the modulus bit length and then the
     * key_size_bits text, appended with no separator. For EC it is the name plus the curve, or the
     * name and a trailing space if no curve name is known. A failed curve lookup falls through to
     * the bare algorithm name.
     */
    public String getKeyAlgorithm() {
        Key publicKey = certificate.getPublicKey();
        if (publicKey instanceof RSAPublicKey) {
            return publicKey.getAlgorithm() + " " + ((RSAPublicKey)publicKey).getModulus().bitLength() + context.getResources().getString(StringRes.key_size_bits);
        } else if (publicKey instanceof ECPublicKey) {
            try {
                String curveName = getCurveName((ECPublicKey)publicKey);
                if (curveName == null) {
                    curveName = "";
                }
                return publicKey.getAlgorithm() + " " + curveName;
            } catch (CertificateParsingException e) {
                Log.e(TAG, "[getKeyAlgorithm] error", e);
            }
        }

        return publicKey.getAlgorithm();
    }

    
    /**
     * SBUtil derives a curve ID from the encoded public key. A nonzero return code becomes a
     * CertificateParsingException. ValidationDisplay maps the ID to a name, and the caller treats
     * a null name as empty.
     */
    private static String getCurveName(ECPublicKey publicKey) throws CertificateParsingException {
        SBUtil sbUtil = new SBUtil();
        SBUtilResult res = sbUtil.getCurveID(publicKey.getEncoded());
        int returnCode = res.getRetCode();
        if (returnCode != 0) {
            throw new CertificateParsingException("Cannot get CurveId rc=" + returnCode);
        }

        int curveId = res.getCurveID();
        return ValidationDisplay.getCurveName(curveId);
    }


    /**
     * The TreeSet ignores case, so names differing only in case collapse into one and iteration is
     * sorted ignoring case. It gathers the email address, rfc822Names (type 1) and otherName UPNs
     * (type 0); other types are ignored.
     */
    public Set<String> getAlternativeNames() {
        TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        // The email address counts as an alternative name too.
        String email = getEmail();
        if (email != null) {
            names.add(email);
        }

        if (subjectAltNames != null && !subjectAltNames.isEmpty()) {
            for (List<?> altName : subjectAltNames) {
                // Element 0 is an Integer; comparing with an int literal unboxes it.
                Integer type = (Integer) altName.get(0);
                if (type == 1) {
                    Object value = altName.get(1);
                    if (value instanceof String) {
                        names.add((String) value);
                    }
                    continue;
                }

                if (type == 0) {
                    Object value = altName.get(1);
                    String name = getUpn(value);
                    if (name != null) {
                        names.add(name);
                    }                     
                }
            }
        }               

        return names;
    }

    
    /**
     * Two passes let an rfc822Name anywhere in the list win over an otherName UPN that comes
     * earlier. With neither present it returns the email address, or null if there is none.
     */
    public String getAlternativeName() {
        if (subjectAltNames != null) {
            // Prefer an rfc822Name, then a UPN from an otherName
            for (List<?> altName : subjectAltNames) {
                Integer type = (Integer) altName.get(0);
                if (type == 1) {
                    Object value = altName.get(1);
                    if (value instanceof String) {
                        return (String) value;
                    }
                }
            }

            for (List<?> altName : subjectAltNames) {
                Integer type = (Integer) altName.get(0);
                if (type == 0) {
                    Object value = altName.get(1);
                    String name = getUpn(value);
                    if (name != null) {
                        return name;
                    }
                }
            }
        }

        // use email address as a fall back approach
        return getEmail();
    }


    
    /**
     * Keeps one value per field: a later entry of the same type overwrites an earlier one, so with
     * two DNS names the last wins. Only types 0, 1, 2, 4 and 7 are mapped. The result is an empty
     * map when every entry has another type.
     */
    public EnumMap<CertificateField, String> getAltNames() {
        if (subjectAltNames == null) {
            return null;
        }

        EnumMap<CertificateField, String> names = new EnumMap<CertificateField, String>(CertificateField.class);
        for (List<?> altName : subjectAltNames) {
            Integer type = (Integer) altName.get(0);
            if (type == 0) {
                Object value = altName.get(1);
                String name = getUpn(value);
                if (name != null) {
                    // The OtherName display value is the upn_prefix text followed by the UPN.
                    String nameString = context.getResources().getString(StringRes.upn_prefix) + name;
                    names.put(CertificateField.OtherName, nameString);
                }

                continue;
            }

            if (type == 1) {
                Object value = altName.get(1);
                if (value instanceof String) {
                    names.put(CertificateField.RFC822Name, (String) value);
                }

                continue;
            } 
            
            if (type == 2) {
                Object value = altName.get(1);
                if (value instanceof String) {
                    names.put(CertificateField.DnsName, (String) value);
                }

                continue;
            } 

            if (type == 4) {
                Object value = altName.get(1);
                if (value instanceof String) {
                    names.put(CertificateField.DirectoryName, (String) value);
                }

                continue;
            }

            if (type == 7) {
                Object value = altName.get(1);
                if (value instanceof String) {
                    names.put(CertificateField.IPAddress, (String) value);
                }

                continue;
            }
        }

        return names;
    }


    /**
     * Uses the same type mapping as getAltNames, but keeps every value per field in encounter
     * order through addMapValue; the adapter lists each one.
     */
    public EnumMap<CertificateField, List<String>> getAltNameValues() {
        if (subjectAltNames == null) {
            return null;
        }

        EnumMap<CertificateField, List<String>> names = new EnumMap<CertificateField, List<String>>(CertificateField.class);
        for (List<?> altName : subjectAltNames) {
            Integer type = (Integer) altName.get(0);
            if (type == 0) {
                Object value = altName.get(1);
                String name = getUpn(value);
                if (name != null) {
                    String nameString = context.getResources().getString(StringRes.upn_prefix) + name;
                    addMapValue(names, CertificateField.OtherName, nameString);
                }

                continue;
            }

            if (type == 1) {
                Object value = altName.get(1);
                if (value instanceof String) {
                    addMapValue(names, CertificateField.RFC822Name, (String) value);
                }

                continue;
            } 
            
            if (type == 2) {
                Object value = altName.get(1);
                if (value instanceof String) {
                    addMapValue(names, CertificateField.DnsName, (String) value);
                }

                continue;
            } 

            if (type == 4) {
                Object value = altName.get(1);
                if (value instanceof String) {
                    addMapValue(names, CertificateField.DirectoryName, (String) value);
                }

                continue;
            }

            if (type == 7) {
                Object value = altName.get(1);
                if (value instanceof String) {
                    addMapValue(names, CertificateField.IPAddress, (String) value);
                }

                continue;
            }
        }

        return names;
    }


    /**
     * otherName values arrive as encoded byte arrays, and SBUtil extracts the UPN from them. A
     * nonzero return code, a null UPN or a value of any other type gives null. The bytes are
     * decoded with the default charset and trimmed.
     */
    private static String getUpn(Object value) {
        if (value instanceof byte[]) {
            SBUtil sbUtil = new SBUtil();
            SBUtilResult result = sbUtil.getUPN((byte[])value);
            if ((result.getRetCode() == 0) && (result.getUPN() != null)) {
                return new String(result.getUPN()).trim();
            }
        }

        return null;
    }


    /**
     * Creates the list for a field on its first value, so a field present in the map always has at
     * least one entry.
     */
    private static void addMapValue(EnumMap<CertificateField, List<String>> names, CertificateField field, String value) {
        List<String> values = names.get(field);
        if (values == null) {
            values = new ArrayList<String>();
            names.put(field, values);
        }

        values.add(value);
    }
    
    
    /**
     * The lookup runs at most once, because "" is stored when no address is found.
     * try-with-resources closes the TpX509Certificate after reading.
     */
    private String getEmail() {
        if (emailAddress == null) {
            try (TpX509Certificate tpCert = new TpX509Certificate(getEncoded())) {
                emailAddress = tpCert.getEmailAddress();
                if (emailAddress == null) {
                    emailAddress = "";
                }
            }
        }

        // Turns the "" marker back into null for callers.
        return emailAddress.equals("") ? null : emailAddress;
    }

    
    /**
     * Null when the extension is absent or fails to parse. Unrecognized OIDs are skipped, so the
     * result is "" when none is known. Recognized names are joined by "\n"; server and client
     * authentication, for example, give two lines.
     */
    public String getExtendedKeyUsage() {
        List<String> keyUsageOids = null;
        try {
            keyUsageOids = certificate.getExtendedKeyUsage();
        } catch (CertificateParsingException e) {
            Log.e(TAG, "Certificate extention decoding fails", e);
        }

        if (keyUsageOids == null) {
            return null;
        }

        StringBuilder usages = new StringBuilder();
        // Empty for the first name, so the result never starts with a newline.
        String delimeter = "";
        for (String usageOid : keyUsageOids) {
            String description = getUsageName(usageOid);
            if (description == null) {
                continue;
            }                

            usages.append(delimeter);
            usages.append(description);
            delimeter = "\n";
        }

        return usages.toString();
    }
    

    /**
     * Linear search over EKU_OIDS; returns null for an OID not in the table.
     */
    private String getUsageName(String oid) {
        String name = null;
        for (int i = 0; i < EKU_OIDS.length; i++) {
            if (oid.equals(EKU_OIDS[i])) {
                name = context.getResources().getString(EKU_NAME_RES[i]);
                break;
            }
        }

        return name;
    }


    /**
     * Reads only CN, OU and O from the SslCertificate subject and skips null or empty parts. The
     * result is never null, but may be empty, which makes the adapter omit the subject section.
     */
    public EnumMap<CertificateField, String> getSubjectNames() {
        EnumMap<CertificateField, String> names = new EnumMap<CertificateField, String>(CertificateField.class);
        SslCertificate.DName subject = sslCertificate.getIssuedTo();
        if (subject != null) {
            String commonName = subject.getCName();
            if (commonName != null && commonName.length() > 0) {
                names.put(CertificateField.CommonName, commonName);
            }

            String organizationalUnit = subject.getUName();
            if (organizationalUnit != null && organizationalUnit.length() > 0) {
                names.put(CertificateField.OrganizationUnit, organizationalUnit);
            }

            String organization = subject.getOName();
            if (organization != null && organization.length() > 0) {
                names.put(CertificateField.Organization, organization);
            }
        }

        return names;
    }


    /**
     * Same rules as getSubjectNames, applied to the issuer DName.
     */
    public EnumMap<CertificateField, String> getIssuerNames() {
        EnumMap<CertificateField, String> names = new EnumMap<CertificateField, String>(CertificateField.class);
        SslCertificate.DName issuer = sslCertificate.getIssuedBy();
        if (issuer != null) {
            String commonName = issuer.getCName();
            if (commonName != null && commonName.length() > 0) {
                names.put(CertificateField.CommonName, commonName);
            }

            String organizationalUnit = issuer.getUName();
            if (organizationalUnit != null && organizationalUnit.length() > 0) {
                names.put(CertificateField.OrganizationUnit, organizationalUnit);
            }

            String organization = issuer.getOName();
            if (organization != null && organization.length() > 0) {
                names.put(CertificateField.Organization, organization);
            }
        }
        
        return names;
    }
}
