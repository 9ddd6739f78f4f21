/*
 * Certificate states, each carrying an int code from 0 to 4 that equals its declaration position
 * and is returned by getCode.
 */
package app.certificate;

public enum CertificateStatus {
    CERTIFICATE_STATUS_GOOD(0),
    CERTIFICATE_STATUS_WARNING(1),
    CERTIFICATE_STATUS_CRITICAL(2),
    CERTIFICATE_STATUS_PENDING(3),
    CERTIFICATE_STATUS_UNKNOWN(4);

    private final int code;

    CertificateStatus(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
