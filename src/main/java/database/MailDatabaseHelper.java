package database;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;

/**
 * Sets the mail database up: the first query through the email provider creates or upgrades it,
 * restores the backed-up accounts if it was lost and drops orphaned policies.
 */
public final class MailDatabaseHelper {
    private final Context context;

    private MailDatabaseHelper(Context context) {
        this.context = context;
    }

    public static MailDatabaseHelper getInstance(Context context) {
        return new MailDatabaseHelper(context);
    }

    public void initialize() {
        EmailContent.init(context);
        EmailContent.count(context, Account.accountUri);
    }
}
