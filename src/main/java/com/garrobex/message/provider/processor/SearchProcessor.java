/*
 * Runs full-text message searches. setProjection rewrites the selection through MessageFtsHelper
 * and, for the search content URI, switches to its projection map. getTableName joins the base
 * table to Message_View by docid and adds Folder. query runs all of this through SectionUtils,
 * grouping rows by the timestamp column, and attaches the notification URI to the cursor.
 */
package com.garrobex.message.provider.processor;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.calllog.SectionUtils;
import app.calllog.SectionUtils.DateSectionGrouping;
import app.galsarel.provider.EntityColumns;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import com.garrobex.message.provider.MessageFtsHelper;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;

public class SearchProcessor extends MessageProcessor {

    public SearchProcessor(MessageProvider2 provider, ProviderEntry tableInfo, Uri uri, int matchCode, String defaultSelection, String[] projection) {
        super(provider, tableInfo, uri, matchCode, defaultSelection, projection);
    }

    @Override
    public String[] getDefaultProjection() {
        return EntityColumns.entityProjection;
    }

    @Override
    public String getTableName() {
        String baseTable = super.getTableName();
        String viewTable = "Message_View";
        String viewId = "Message_View._id";

        // For a base table T the result is "T INNER JOIN Message_View ON  Message_View._id =
        // FtsSearch.docid, Folder". Folder is only comma-joined, so any condition tying it to the
        // other tables has to come from the selection.
        return baseTable + " INNER JOIN " + viewTable + " ON  " + viewId + " = " + "FtsSearch.docid" + ", " + "Folder";
    }

    @Override
    public void setProjection(SQLiteDatabase db, String[] inputProjection) {

        // The selection and the column map are both set before the base call, so that call runs
        // with them already in place.
        String newSelection = MessageFtsHelper.buildSelection(selection, uri);
        selection = newSelection;

        // The column map changes only on an exact path match with the search content URI; other
        // URIs keep the current map.
        if (uri.getPath().equals(MessageContract.SearchColumns.contentUri.getPath())) {
            columnMap = MessageFtsHelper.getProjectionMap();
        }

        super.setProjection(db, inputProjection);
    }

    @Override
    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // limit comes from the uri argument. Table, projection, selection and arguments come from
        // this processor's state, which the setProjection call below prepares.
        String limit = uri.getQueryParameter("limit");
        setProjection(db, projection);
        Cursor cursor = null;
        long time = System.currentTimeMillis();

        try {
            String tableName = getTableName();
            String[] newProjection = getProjection();
            Logger2.v("MessageProvider", getSelection(), getSelectionArgs(), "pimQuery: Selection for table %s", tableName);

            cursor = SectionUtils.queryBuilderSectioned(db, new DateSectionGrouping("timestamp"), tableName, newProjection, getSelection(), getSelectionArgs(), null, null, sortOrder, limit);

            Logger2.i("MessageProvider", "pimQuery: %s %d", tableName, cursor.getCount());
            Logger2.i("MessageProvider", "pimQuery: %d %s", (System.currentTimeMillis() - time), " ms");
        } catch (SQLException e) {
            Logger2.e("MessageProvider", e, "pimQuery: SQLException - ");
        }

        if (cursor != null) {
            Uri notify = getNotificationUri();
            if (notify != null) {
                cursor.setNotificationUri(provider.getContext().getContentResolver(), notify);
            }
        }

        return cursor;
    }

}
