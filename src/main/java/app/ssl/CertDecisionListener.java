package app.ssl;

import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.ValidationResult;

/**
* Callback for applications that are using the CertNotificationService to let
* them know when a decision was made by the user.
*/
public interface CertDecisionListener {

    /**
    * Callback for when the user accepted a certificate as trusted
    *
    * @param validationResult The validation result with the warnings.
    * @param certificateScope The certificate scope generated using the warnings.
    */
    public void onTrusted(ValidationResult validationResult, CertificateScope certificateScope);

    /**
    * Callback for when the user rejected a certificate as trusted
    *
    * @param validationResult The validation result with the warnings.
    * @param certificateScope The certificate scope generated using the warnings.
    */
    public void onRejected(ValidationResult validationResult, CertificateScope certificateScope);
}
