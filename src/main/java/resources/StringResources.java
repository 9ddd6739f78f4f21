package resources;

/**
 * Strings the note sync writes into note bodies, and the email protocol and account types
 * the email broadcast processor compares.
 */
public final class StringResources {
    public static final int truncatedMessage = com.garrobex.infrastructure.R.string.ews_truncated_message;
    public static final int protocol_imap = com.garrobex.infrastructure.R.string.email_protocol_imap;
    public static final int account_type_pre_launch = com.garrobex.infrastructure.R.string.email_account_type_pre_launch;
    public static final int account_type_pre_launch_exchange = com.garrobex.infrastructure.R.string.email_account_type_pre_launch_exchange;
    public static final int account_type_pre_launch_pop3 = com.garrobex.infrastructure.R.string.email_account_type_pre_launch_pop3;

    private StringResources() {
    }
}
