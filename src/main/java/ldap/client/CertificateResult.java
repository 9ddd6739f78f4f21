package ldap.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * LDAP fetch result that contains a list with fetched certificates and a list with errors (if there were any).
 */
public class CertificateResult {
    private List<byte[]> certificates;
    private final List<LdapResult> errors;

    /**
     * Package-private, so only this package creates it and fills it through the add methods.
     */
    CertificateResult(){
        certificates = new ArrayList<>();
        errors = new ArrayList<>();
    }
    public void addCertificates(List<byte[]> certsList) {
        certificates.addAll(certsList);
    }

    public void addError(int errorCode, String errorMessage) {
        errors.add(new LdapResult(errorCode, errorMessage));
    }

    /**
     * Read-only view; certificates added later still show through it.
     */
    public List<byte[]> getCertificates() {
        return Collections.unmodifiableList(certificates);
    }

}
