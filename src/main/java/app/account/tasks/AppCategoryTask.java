/*
 * Saves, on a background thread, the category id that the intent carries for a package. When
 * GenericPackageStore reports that the save succeeded, it asks SocialAccounts to confirm accounts.
 */
package app.account.tasks;

import android.content.Context;
import android.content.Intent;

import app.common.Logger2;

import social.GenericPackageStore;
import social.SocialAccounts;

public class AppCategoryTask extends GenericAccountTask {
    private final int categoryId;

    public AppCategoryTask(final Context context, final String packageName, final Intent intent) {
        super(context, packageName);
        // A missing extra gives -1, and that value is still passed to saveGenericPackage.
        this.categoryId = intent.getIntExtra("EXTRA_APP_CATEGORY", -1);
    }

    @Override
    protected Void doInBackground(final Void... params) {
        final Context context = contextRef.get();
        if (context != null) {
            if (GenericPackageStore.saveGenericPackage(context, packageName, categoryId)) {
                SocialAccounts.confirmAccounts(context, true);
            }
        } else {
            Logger2.warn("BBSocial", "Unable to process generic account change (context is null)");
        }

        return null;
    }
}
