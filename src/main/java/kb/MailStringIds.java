package kb;

import com.garrobex.infrastructure.R;

/**
 * Labels of the secure email settings, exposed as constants.
 */
public final class MailStringIds {
    public static final int NONE_LABEL = R.string.secure_email_none;
    public static final int PLAIN_LABEL = R.string.secure_email_plain;
    public static final int SMIME_SIGN_LABEL = R.string.secure_email_smime_sign;
    public static final int SMIME_ENCRYPT_LABEL = R.string.secure_email_smime_encrypt;
    public static final int SMIME_SIGN_ENCRYPT_LABEL = R.string.secure_email_smime_sign_encrypt;
    public static final int YES_LABEL = R.string.secure_email_yes;
    public static final int NO_LABEL = R.string.secure_email_no;

    private MailStringIds() {
    }
}
