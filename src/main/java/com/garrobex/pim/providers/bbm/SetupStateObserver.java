/*
 * Answers every change notification, null URI included, by logging it and asking BbmSyncRequester
 * for a package check. String.valueOf keeps a null URI from failing the log call.
 */
package com.garrobex.pim.providers.bbm;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import app.common.BbmSyncRequester;
import app.common.Logger2;

public class SetupStateObserver extends ContentObserver {

    private Context context;

    SetupStateObserver(Handler handler, Context context){
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Logger2.info("BbmProvider", "BBMe state change notification: %s", String.valueOf(uri));
        BbmSyncRequester.requestPackageCheck(this.context);
    }
}
