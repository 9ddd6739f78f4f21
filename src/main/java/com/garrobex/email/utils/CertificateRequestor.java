/*
 * Opens the system KeyChain certificate picker for a host, port and preselected alias read from
 * the launching intent, then returns the chosen alias as the activity result. onCreate starts the
 * picker, and the KeyChainAliasCallback method alias answers with RESULT_OK and the alias, or with
 * RESULT_CANCELED when none was picked, then finishes.
 */
package com.garrobex.email.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import com.garrobex.concierge.ConciergeUtils;

/**
 * This allows client certificate picker to be launched through Intent.
 */
public class CertificateRequestor extends Activity implements KeyChainAliasCallback {

    public static final String ACTION_REQUEST_CERT = "com.garrobex.email.REQUEST_CERT";
    public static final String EXTRA_HOST = "CertificateRequestor.host";
    public static final String EXTRA_PORT = "CertificateRequestor.port";
    public static final String EXTRA_ALIAS = "CertificateRequestor.alias";

    public static final Uri CERT_REQUEST_URI = Uri.parse("eas://com.garrobex.email/certrequest");
    /**
     * Uses the same key string as EXTRA_ALIAS, so the request extra and the result extra share one
     * name.
     */
    public static final String EXTRA_ALIAS_RESULT = "CertificateRequestor.alias";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ends without a result when ConciergeUtils.hasRequiredPermissions fails, so the caller gets
        // RESULT_CANCELED.
        if (!ConciergeUtils.hasRequiredPermissions(this)) {
            finish();
            return;
        }

        final Intent intent = getIntent();
        final String host = intent.getStringExtra(EXTRA_HOST);
        // Defaults to -1 when the caller supplies no port.
        final int port = intent.getIntExtra(EXTRA_PORT, -1);
        final String alias = intent.getStringExtra(EXTRA_ALIAS);

        // Skipped when restoring from saved state, so a recreated activity does not open a second
        // picker.
        if (savedInstanceState == null) {
            KeyChain.choosePrivateKeyAlias(this, this, null, null, host, port, alias);
        }
    }

    @Override
    public void alias(String alias) {
        if (alias == null) {
            setResult(RESULT_CANCELED);
        } else {
            final Intent res = new Intent();
            res.putExtra(EXTRA_ALIAS_RESULT, alias);
            setResult(RESULT_OK, res);
        }
        finish();
    }
}
