/*
 * Chooses how rows are deleted from the request URI. Sync-adapter calls delete rows outright,
 * while other calls soft-delete by setting dirty and deleted. A delete_type query parameter of 2
 * or 4 selects LOCAL or SENT_DRAFT instead.
 */
package com.garrobex.message.provider.processor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garrobex.message.provider.MessageProvider;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;

import messaging.store.UriParams;

public class DeleteProcessor extends MessageProcessor {
    protected boolean hard = false;
    protected boolean cacheable = false;
    /**
     * Stays -1 when the URI lacks delete_type; -1 matches no case below.
     */
    protected int deleteType = -1;

    public DeleteProcessor(MessageProvider2 provider, ProviderEntry providerEntry, Uri uri, int uriMatch,
            String selection, final String[] selectionArgs) {
        super(provider, providerEntry, uri, uriMatch, selection, selectionArgs);
        hard = MessageProvider.isSyncAdapterCall(uri);
        cacheable = MessageProvider.shouldNotifyChange(uri);
        deleteType = UriParams.getIntQueryParameter(uri, "delete_type", -1);
    }

    @Override
    public boolean isCacheable() {
        return cacheable;
    }

    @Override
    public DeleteType getDeleteType(SQLiteDatabase db) {
        // This is checked before the hard flag, so 2 or 4 wins even for sync-adapter calls. Any
        // other value falls through.
        switch (deleteType) {
            case 2:
                return DeleteType.LOCAL;
            case 4:
                return DeleteType.SENT_DRAFT;
        }

        return hard ? DeleteType.HARD : DeleteType.SOFT;
    }

    @Override
    public ContentValues prepareUpdate(SQLiteDatabase db, ContentValues values) {
        // Updates from non-sync-adapter callers are marked dirty; sync-adapter updates are left
        // unmarked.
        if (!hard) {
            values.put("dirty", 1);
        }
        return super.prepareUpdate(db, values);
    }

    @Override
    public void prepareSoftDelete(SQLiteDatabase db, ContentValues values) {
        values.put("dirty", 1);
        values.put("deleted", 1);
    }
}
