/*
 * Bundles an account id, kept as a string, with one entry's body and mime URIs.
 */
package com.garrobex.message.provider;

import android.net.Uri;

public class ProviderEntry {

    public String accountId;
    public Uri bodyUri;
    public Uri mimeUri;

    ProviderEntry(String accountId, Uri bodyUri, Uri mimeUri) {
        this.accountId = accountId;
        this.bodyUri = bodyUri;
        this.mimeUri = mimeUri;
    }
}
