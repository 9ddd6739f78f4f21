package app.resources;

import com.garrobex.infrastructure.R;

/**
 * The restriction values naming the content ciphers that secure email may use.
 */
public final class EmailServiceInterface {
    public static final int cipher_aes256 = R.string.secure_email_cipher_aes256;
    public static final int cipher_triple_des = R.string.secure_email_cipher_triple_des;
    public static final int cipher_aes128 = R.string.secure_email_cipher_aes128;
    public static final int cipher_rc2_64 = R.string.secure_email_cipher_rc2_64;
    public static final int cipher_rc2_40 = R.string.secure_email_cipher_rc2_40;

    private EmailServiceInterface() {
    }
}
