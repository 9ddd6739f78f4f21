/*
 * Deletes every category row of one account through the category provider, marked as a
 * sync-adapter call.
 */
package app.torrarel;

import android.content.Context;
import android.net.Uri;

import app.galsarel.provider.AccountContract;
import app.common.Logger2;

public class CategoryWiper {

  public static void wipeCategories(Context context, long accountId) {
    Uri deleteUri =
        AccountContract.CategoryContract.categoryUri.buildUpon().appendQueryParameter("caller_is_syncadapter",
            "true").build();

    String categorySelection = "account_id=?";
    String[] categorySelectionArgs = {String.valueOf(accountId)};
    try {
      context.getContentResolver().delete(deleteUri, categorySelection, categorySelectionArgs);
    } catch (IllegalArgumentException ex) {
      Logger2.logThrowable("EWS-EAS", ex, "Unable to wipe categories");
    }
  }

}
