/*
 * Reads a certificate-validation response and leaves its results in the public fields for the
 * caller. validateCertificate requires the stream to open with the ValidateCert tag, then walks
 * its children. Each Certificate element goes to parseCertificate, and a top-level status is
 * stored directly in certStatus.
 */
package eas.parser;

import java.io.IOException;
import java.io.InputStream;

import app.common.Logger2;
import com.garrobex.wbxml.WbxmlParser;

public class CertValidationParser extends WbxmlParser {
    private static final int END = 3;
    private static final int VALIDATE_CERT = 709;
    private static final int CERTIFICATE = 711;
    private static final int CERT_STATUS = 714;

    int certCount;
    public int certStatus;    
    
    public CertValidationParser(InputStream in) {
        super(in);
    }
    
    private void parseCertificate() throws IOException {
        int status;
        // The status inside one Certificate always goes into certCount, but it reaches certStatus
        // only when the value is 2. Any other per-certificate value leaves the earlier overall
        // status in place.
        while (nextTag(CERTIFICATE) != END) {
            switch (currentTag) {
                case CERT_STATUS:
                    status = getInt();
                    certCount = status;
                    if(certCount == 2) {
                        certStatus = 2;
                    }
                    Logger2.info("EAS", "ValidateCert Tag:'Certificate', Status:'%d'", status);
                    break;
                default:
                    skip();
                    break;
            }
        }
    }
    
    public void validateCertificate() throws IOException {
        int statusCode;
        // Any other opening tag ends parsing with a bare IOException before either field is set.
        if (nextTag(0) != VALIDATE_CERT) {
            throw new IOException();
        }
        while (nextTag(0) != END) {

            switch (currentTag) {
                case CERTIFICATE:
                    parseCertificate();
                    break;
                case CERT_STATUS:
                    statusCode = getInt();
                    Logger2.info("EAS", "Validate Certificate status:'%d'", statusCode);
                    certStatus = statusCode;
                    break;
                default:
                    skip();
                    break;
            }
        }

    }
}
