package resources;

import com.garrobex.infrastructure.R;

/**
 * Keys of the secure email app restrictions, exposed as string resource ids.
 */
public final class StringIds {
    public static final int fetchProtocolKey = R.string.secure_email_restriction_cert_fetch_protocol;
    public static final int primaryServersKey = R.string.secure_email_restriction_primary_servers;
    public static final int secondaryServersKey = R.string.secure_email_restriction_secondary_servers;
    public static final int encodingPolicyKey = R.string.secure_email_restriction_encoding_policy;
    public static final int signPolicyKey = R.string.secure_email_restriction_sign_policy;
    public static final int encryptPolicyKey = R.string.secure_email_restriction_encrypt_policy;
    public static final int deleteCaldavMessage = R.string.dav_delete_caldav_message;
    public static final int deleteDraterixMessage = R.string.dav_delete_draterix_message;
    public static final int deleteAccountTitle = R.string.dav_delete_account_title;
    public static final int delete = R.string.dav_delete;
    public static final int cancel = android.R.string.cancel;

    private StringIds() {
    }
}
