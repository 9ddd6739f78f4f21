package app.sync2;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import app.common.Logger2;

/**
 * A sync adapter of the unified account type: each sync is handed to the adapter of the account's
 * protocol, the protocol of its receive host auth.
 */
public class ProtocolSyncAdapter extends AbstractThreadedSyncAdapter {
    private final String name;
    private final AbstractThreadedSyncAdapter eas;
    private final AbstractThreadedSyncAdapter ews;
    private final AbstractThreadedSyncAdapter imapPop;

    /** A null adapter: the protocol does not sync this kind of data. */
    ProtocolSyncAdapter(Context context, String name, AbstractThreadedSyncAdapter eas,
            AbstractThreadedSyncAdapter ews, AbstractThreadedSyncAdapter imapPop) {
        super(context, true);
        this.name = name;
        this.eas = eas;
        this.ews = ews;
        this.imapPop = imapPop;
    }

    /** The protocol of the account's receive host auth, or null without an account row. */
    static String protocolOf(Context context, Account account) {
        final com.garrobex.email.provider.contract.Account dbAccount =
                com.garrobex.email.provider.contract.Account.restoreAccountWithEmail(context, account.name);
        return dbAccount == null ? null : dbAccount.getHostAuthRecv(context).protocol;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        final String protocol = protocolOf(getContext(), account);
        final AbstractThreadedSyncAdapter adapter = "eas".equals(protocol) ? eas
                : "ews".equals(protocol) ? ews
                : "imap".equals(protocol) || "pop3".equals(protocol) ? imapPop : null;
        if (adapter == null) {
            Logger2.d("Sync", "No %s sync for protocol %s", name, protocol);
            return;
        }
        adapter.onPerformSync(account, extras, authority, provider, syncResult);
    }
}
