package com.garrobex.bbsis.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * The Twitter sync adapter: each sync the system asks for is handed, with its extras, to the
 * Twitter sync service, which names the account by extra_account.
 */
public class TwitterSyncAdapter extends AbstractThreadedSyncAdapter {

    public TwitterSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        Intent intent = new Intent(getContext(), com.garrobex.bbsis.service.TwitterSyncService.class);
        intent.putExtras(extras);
        intent.putExtra("extra_account", account.name);
        getContext().startService(intent);
    }
}
