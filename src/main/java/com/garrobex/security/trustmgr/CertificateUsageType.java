package com.garrobex.security.trustmgr;

import com.garrobex.security.trustmgr.internal.CodecProvider;

/**
 * Represents the intended usage of a certificate.
 */
public enum CertificateUsageType {
    /**
     * Indicates that the certificate is not specific about key usage or did not specify extended key
     * usages.
     */
    ANY("any"),
    /**
     * Indicates that the certificate should be valid for SSL/TLS server side authentication.
     */
    SSL_SERVER("ssl_server"),
    /**
     * Indicates that the certificate should be valid for SSL/TLS client side (mutual) authentication.
     */
    SSL_CLIENT("ssl_client"),
    /**
     * Indicates that the certificate should be valid for an S/MIME peer.
     */
    SMIME_PEER("smime_peer");

    private final String mId;

    private CertificateUsageType(String id) {
        mId = id;
        // Each constant registers its identifier with the codec's enum registry as it is created.
        // Once the enum class is initialized, decode can map every identifier back to its
        // constant.
        CodecProvider.getCodec().getEncoder().encode(CertificateUsageType.class, id, this);
    }

    /**
     * Returns this type's string identifier.
     *
     * @return string identifier of this type.
     */
    public String encode() {
        return mId;
    }

    /**
     * Returns type corresponding to the supplied string identifier.
     *
     * @param id string identifier for the type.
     * @return type corresponding to the string identifier.
     */
    public static CertificateUsageType decode(String id) {
        // Calling decode initializes the enum first, so every constant is already in the registry
        // this lookup uses.
        return CodecProvider.getCodec().getEncoder().decode(CertificateUsageType.class, id, CertificateUsageType.class);
    }
}
