/*
 * Removes a package's generic entry on a background thread, then reports the application as
 * removed to SocialAccounts. If the store removal fails, it falls back to deleting the account by
 * the id from the intent, or only logs when no id was given.
 */
package app.account.tasks;

import android.content.Context;
import android.content.Intent;

import app.common.Logger2;

import social.GenericPackageStore;
import social.SocialAccounts;

public class GenericPackageRemovalTask extends GenericAccountTask {
    private final long accountId;

    public GenericPackageRemovalTask(final Context context, final String packageName, final Intent intent) {
        super(context, packageName);
        // -1 when the extra is absent; doInBackground reads -1 as no id and skips the delete
        // fallback.
        this.accountId = intent.getLongExtra("EXTRA_ACCOUNT_ID", -1);
    }

    @Override
    protected Void doInBackground(final Void... params) {
        final Context context = contextRef.get();
        if (context != null) {
            if (GenericPackageStore.removeGenericPackage(context, packageName)) {
                SocialAccounts.onApplicationRemoved(context, packageName);
            } else if (accountId != -1) {
                Logger2.warn("BBSocial", "unable to remove generic package:%s from shared preferences, trying to delete the account by id:%d", packageName, accountId);
                SocialAccounts.deleteAccountById(context, accountId);
            } else {
                Logger2.warn("BBSocial", "unable to remove generic package:%s without an account id", packageName);
            }
        } else {
            Logger2.warn("BBSocial", "Unable to process generic account change (context is null)");
        }

        return null;
    }
}
