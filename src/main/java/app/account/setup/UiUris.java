/*
 * Builds content URIs for the UI authority and reads or writes the ACCOUNT_ID query parameter,
 * using -1 for no account in both directions.
 */
package app.account.setup;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public final class UiUris {

    /**
     * To build Ui URI
     */
    public static Uri.Builder buildUiUri(final String contentPath) {
        final Uri.Builder builder = new Uri.Builder();

        builder.scheme("content");
        builder.authority("ui.email.garrobex.com");
        builder.path(contentPath);

        return builder;
    }

    public static long getAccountId(Intent intent) {
        return getLongData(intent, "ACCOUNT_ID");
    }

    private static long getLongData(Intent intent, String key) {
        // An intent without data yields -1, the same as a missing parameter.
        if (intent.getData() == null) {
                return -1L;
        }

        return getLongParam(intent.getData(), key, -1L);
    }

    private static long getLongParam(Uri uri, String name, long defaultValue) {
        String param = uri.getQueryParameter(name);
        // Missing, empty or non-numeric values give the default; for example, ACCOUNT_ID=abc
        // yields -1.
        if (!TextUtils.isEmpty(param)) {
            try {
                return Long.parseLong(param);
            } catch (NumberFormatException e) {
                // Ignore
            }
        }
        return defaultValue;
    }


    public static void appendAccountId(Uri.Builder builder, long accountId) {
        // -1 is not written, so getAccountId on the result still returns -1.
        if (accountId != -1L) {
            builder.appendQueryParameter("ACCOUNT_ID", Long.toString(accountId));
        }
    }
}
