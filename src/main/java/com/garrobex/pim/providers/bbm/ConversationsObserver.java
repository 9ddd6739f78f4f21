/*
 * Turns change notifications on the observed content into a full sync request through
 * BbmSyncRequester, logging the URI lowercased. onChange runs on the handler passed to the
 * constructor.
 */
package com.garrobex.pim.providers.bbm;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import app.common.BbmSyncRequester;
import app.common.Logger2;

import java.util.Locale;

public class ConversationsObserver extends ContentObserver {

    private Context context;

    ConversationsObserver(Handler handler, Context context){
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // A null URI is dropped entirely, so that notification triggers no sync.
        if (uri != null) { // onChange may be called with a null uri
            Logger2.info("BbmProvider", "BBMe content change notification: %s", uri.toString().toLowerCase(Locale.ROOT));
            BbmSyncRequester.requestSyncAll(this.context);
        }
    }
}
