package com.garrobex.security.secureemail.constants;

/**
 * Object representation of a certificate.
 */
public class Certificate {

    /**
     * The identifier type of this Certificate.
     */
    public EntityIdentifierType mIdType;

    /**
     * The identifier for this Certificate.
     */
    public byte[] mIdentifier;

    /**
     * The name related to this Certificate.
     */
    public String mName;

    /**
     * The encoding action support by this Certificate.
     */
    public EncodingAction mEncodingAction;

    /**
     * The optional Certificate's data.
     */
    public byte[] mCertificateData;

    /**
     * The Certificate class constructor
     * @param idType The identifier type for this Certificate.
     * @param identifier The identifier for this Certificate.
     * @param encodingAction The encoding action supported by this certificate.
     * @param name The name associated with this certificate.
     * @param certificateData The optional certificate data.
     */
    public Certificate(final EntityIdentifierType idType, final byte[] identifier, final EncodingAction encodingAction,
                       final String name, final byte[] certificateData) {
        // The arrays are kept by reference, not copied, so later changes the caller makes to them
        // show through here.
        mIdType = idType;
        mIdentifier = identifier;
        mName = name;
        mEncodingAction = encodingAction;
        mCertificateData = certificateData;
    }

    /**
     * Whether this certificate has the ability to encrypt/decrypt content.
     * @return true if this certificate can be used in encrypt/decrypt operations, or not.
     */
    public boolean isEncryptionCapable() {
        // Needs a non-null mEncodingAction. ENCRYPT and SIGN_ENCRYPT give true; NONE and SIGN give
        // false.
        return mEncodingAction.isEncrypted();
    }

    /**
     * Whether this certificate has the ability to sign/verify content.
     * @return true if this certificate can be used in sign/verify operations, or not.
     */
    public boolean isSigningCapable() {
        // Needs a non-null mEncodingAction. SIGN and SIGN_ENCRYPT give true; NONE and ENCRYPT give
        // false.
        return mEncodingAction.isSigned();
    }

}
