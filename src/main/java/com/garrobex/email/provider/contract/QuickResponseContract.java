package com.garrobex.email.provider.contract;

import android.net.Uri;

/**
 * The quick responses of the email provider: short texts of an account ("QuickResponses" table).
 */
public final class QuickResponseContract {
    public static final Uri contentUri = Uri.parse(EmailContent.CONTENT_URI_BASE + "/quickresponse");

    public static final String[] PROJECTION = {"_id", "quickResponse", "account_key"};

    private QuickResponseContract() {
    }
}
