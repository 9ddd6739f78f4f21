package provider;

import android.net.Uri;

/**
 * The per-account secure email settings table of the secure message provider (authority
 * com.garrobex.securemessage.provider, path "settings"). Rows are keyed by account_id.
 */
public final class AccountContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/settings");
    public static final Uri NOTIFY_URI = CONTENT_URI;

    /**
     * Stored columns and the ones the provider derives from the account's restrictions.
     * user_selected_hash_algorithm comes before chosen_hash_algorithm, which may replace it.
     */
    public static final String[] PROJECTION = {"_id", "account_id", "default_encoding", "allowed_encodings",
            "suggest_default_encoding", "smime_enabled", "smime_forced",
            "smime_clear_sign_possible", "smime_send_clear_sign", "smime_warn_key_problems", "smime_signing_key",
            "smime_encryption_key", "user_selected_hash_algorithm", "chosen_hash_algorithm"};

    private AccountContract() {
    }
}
