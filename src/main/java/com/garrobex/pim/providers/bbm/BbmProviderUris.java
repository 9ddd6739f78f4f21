/*
 * Content URIs for the menu provider and the observed conversation and setup-state data;
 * BbmMenuConfig copies the latter two.
 */
package com.garrobex.pim.providers.bbm;

import android.net.Uri;

public final class BbmProviderUris {

    static final Uri menuProviderUri = Uri.parse("content://com.garrobex.bbm.menu.provider");
    static final Uri conversationsUri = Uri.parse("content://com.bbm.enterprise/Conversations");
    static final Uri setupStateUri = Uri.parse("content://com.bbm.enterprise/SetupState");

}
