package profile;

import android.net.Uri;

/**
 * The secure-message provider's sender-certificate query: its uri and the columns of its one row.
 */
public final class ProfileQueryHelper {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/sendercert");

    public static final String[] DEFAULT_PROJECTION = {"signing_cert_status", "encrypt_cert_status",
            "send_options", "valid", "account_id", "encoding"};

    private ProfileQueryHelper() {
    }
}
