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

    private StringIds() {
    }
}
