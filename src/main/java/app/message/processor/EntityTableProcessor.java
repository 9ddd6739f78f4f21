/*
 * Processes folder-table requests on top of the delete-processor base, using the folder column map
 * and the full folder projection. Before an insert it checks the columns and the account and
 * stamps the creation time. After the insert it completes entity_uri and _id in the caller's
 * values and caches them. Updates drop the two columns that only the provider sets.
 */
package app.message.processor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.galsarel.provider.FolderContract;

import com.garrobex.message.provider.AccountCache;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;
import com.garrobex.message.provider.processor.DeleteProcessor;
import com.garrobex.message.provider.processor.MessageProcessor;

/**
 * Overrides {@link #prepareInsert} for correct handling of obligatory columns.
 */
public class EntityTableProcessor extends DeleteProcessor {

    public EntityTableProcessor(MessageProvider2 messageProvider, ProviderEntry entry,
                                 Uri uri, int match, String selection, String[] selectionArgs) {
        super(messageProvider, entry, uri, match, selection, selectionArgs);
        // Assigned after super so queries through this processor map column names with the folder
        // map.
        this.columnMap = MessageProvider2.getFolderColumnMap();
    }

    @Override
    public String[] getDefaultProjection() {
        return FolderContract.FolderColumns.fullFolderProjection;
    }

    @Override
    public void onInserted(SQLiteDatabase db, Uri uri, ContentValues values,
                           ContentValues extra) {
        // A client-supplied entity_uri is kept; otherwise the new row's own content URI, as a
        // string, is stored.
        if (values.getAsString("entity_uri") == null) {
            values.put("entity_uri", uri.toString());
        }

        // The row id is the URI's last path segment; Long.valueOf below throws
        // NumberFormatException if that segment is not numeric.
        String id = uri.getLastPathSegment();
        values.put("_id", id);
        // values is changed in place, so the cache entry, keyed by the table's account id and row
        // id, includes _id and entity_uri, and the base callback then sees the same completed
        // values.
        provider.putCachedValues(tableInfo.accountId, Long.valueOf(id), values);

        super.onInserted(db, uri, values, extra);
    }

    @Override
    public ContentValues prepareInsert(final SQLiteDatabase db, final ContentValues values) {
        MessageProcessor.checkColumns(values, FolderContract.FolderColumns.folderValueColumns);
        /** Make sure that account exists in the cache. */
        AccountCache.validateAccountId(provider.getContext(), db, values.getAsLong("account_id"));
        /* Set by the provider; any client value is overwritten. */
        values.put("creation_timestamp", System.currentTimeMillis());
        return super.prepareInsert(db, values);
    }

    @Override
    public ContentValues prepareUpdate(SQLiteDatabase db, ContentValues values) {
        /* these values may not be changed by the client */
        values.remove("creation_timestamp");
        // entity_uri is dropped along with creation_timestamp because both are filled by the
        // provider at insert time.
        values.remove("entity_uri");
        return super.prepareUpdate(db, values);
    }
}
