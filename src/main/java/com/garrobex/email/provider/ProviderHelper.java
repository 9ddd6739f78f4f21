/*
 * Prompts the email provider by sending an empty update to its account backup URI.
 */
package com.garrobex.email.provider;

import android.content.Context;

public class ProviderHelper {
    public static void touchProvider(final Context context) {
        context.getContentResolver().update(EmailProvider.accountBackupUri, null, null, null);
    }
}
