package cert;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Loads a client certificate from the system key chain.
 */
public final class KeyChainHelper {

    private KeyChainHelper() {
    }

    /** The certificate chain of the alias; fails when the key chain cannot give it (locked or removed). */
    public static X509Certificate[] loadCertificate(Context context, String alias) throws CertificateException {
        try {
            X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
            if (chain == null || chain.length == 0) {
                throw new CertificateException("No certificate chain for alias " + alias);
            }
            return chain;
        } catch (KeyChainException e) {
            throw new CertificateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CertificateException(e);
        }
    }
}
