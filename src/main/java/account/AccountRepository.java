package account;

import android.content.Context;

import app.common.Logger2;

import com.garrobex.message.service.AccountValue;

/**
 * Looks up the message accounts for a processor service, logging under the caller's tag.
 */
public class AccountRepository {
    private final Context context;
    private final String tag;

    public AccountRepository(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    /**
     * The account with the given id, or null when there is none.
     */
    public AccountValue getAccount(long accountId) {
        AccountValue account = AccountValue.load(context, accountId);
        if (account == null) {
            Logger2.warn(tag, "No account found for id %d", accountId);
        }
        return account;
    }
}
