package account;

import android.content.Context;

import app.common.Logger2;
import app.common.UnifiedEmailConfig;
import imap.settings.SettingsStore;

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

    /** A repository logging under the application's tag. */
    public static AccountRepository getInstance(Context context) {
        return new AccountRepository(context.getApplicationContext(), UnifiedEmailConfig.getAppName());
    }

    /**
     * The initial-sync state that the account's sync keeps: -1 before the first sync, 100 while it
     * runs, 120 once it is complete.
     */
    public int getSyncState(long accountId) {
        return SettingsStore.getInt(context, accountId, "__intital_sync_state__");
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
