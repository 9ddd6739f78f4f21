package app.dalroro;

import android.util.Base64;

import com.garrobex.security.dalroro.CertificateExemptionManagerException;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class PeerCertificateIds {

	/**
	 * Create a peer certificate ID from an actual certificate.
	 *
	 * @param cert Certificate to use for the peer certificate ID.
	 * @return Peer certificate ID.
	 */
	static public String toPeerId(Certificate cert) throws CertificateExemptionManagerException {

		String type;
		String encoded;

		if (cert == null) {
			throw new CertificateExemptionManagerException("Invalid input parameters");
		}

		type = cert.getType();
		// Only X.509 certificates are accepted.
		if (0 != type.compareTo("X.509")) {
			throw new CertificateExemptionManagerException(type
					+ " is not a supported peer certificate identifier");
		}

		try {
			X509Certificate x509 = (X509Certificate) cert;
			// Base64.DEFAULT inserts line breaks, so an id only matches ids built by this same
			// method.
			encoded = Base64.encodeToString(x509.getSignature(), Base64.DEFAULT);
		} catch (ClassCastException e) {
			throw new CertificateExemptionManagerException("Invalid X.509 cert: " + e.getMessage());
		}
		// The id has the form "X.509:SIG:<base64 signature>".
		return type + ":SIG:" + encoded;
	}
}
