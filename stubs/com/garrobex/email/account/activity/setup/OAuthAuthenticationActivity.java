/*
 * Stand-in for the Google sign-in screen that the mail setup starts for Gmail over IMAP
 * (OAuthSetupHelper.buildOAuthIntent). The first commit does not hold it, and Google sign-in is a
 * sign-in service that is not rebuilt: the screen never gets a token and closes as cancelled.
 */
package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.os.Bundle;

public class OAuthAuthenticationActivity extends Activity {

    /** The result code that the setup screens read as "cancelled by the user". */
    static final int RESULT_OAUTH_CANCELLED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OAUTH_CANCELLED);
        finish();
    }
}
