/*
 * Classifies a KeyChain alias into one of three approval states. An empty or null alias means no
 * certificate; otherwise the result depends on whether KeyChain returns a certificate chain for
 * the alias.
 */
package app.ssl;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;

import java.security.cert.X509Certificate;

public class CertApprovalChecker {
    public static CertApprovalState checkApproval(Context context, String alias) {
        if (TextUtils.isEmpty(alias)) {
            return CertApprovalState.NoCert;
        }
        // A null chain and a caught lookup failure are both reported as unapproved.
        if (fetchCertificateChain(context, alias) == null) {
            return CertApprovalState.CertUnapproved;
        } else {
            return CertApprovalState.CertApproved;
        }
    }

    /**
     * KeyChain, interrupt and runtime failures all become null here.
     */
    private static X509Certificate[] fetchCertificateChain(
            Context context, String alias) {
        try {
            return KeyChain.getCertificateChain(context, alias);
        } catch (KeyChainException e) {
            return null;
        } catch (InterruptedException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public enum CertApprovalState {
        NoCert,             // no cert alias given
        CertUnapproved,     // with a cert alias but no accessible certificate chain
        CertApproved        // certificate chain is accessible
    }
}
