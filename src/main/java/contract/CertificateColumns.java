package contract;

import android.net.Uri;

/**
 * The certificates table of the secure message provider (authority
 * com.garrobex.securemessage.provider, path "certificates").
 */
public final class CertificateColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/certificates");
    public static final Uri NOTIFY_URI = CONTENT_URI;

    private CertificateColumns() {
    }
}
