/*
 * Handles inserts and queries for category rows on top of the delete-processor base. Queries
 * default to the full category projection. Inserts are checked against the allowed category value
 * columns and against a known account id before the base insert preparation runs.
 */
package app.message.processor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garrobex.message.provider.AccountCache;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;
import com.garrobex.message.provider.processor.DeleteProcessor;
import com.garrobex.message.provider.processor.MessageProcessor;

public class AccountTableProcessor extends DeleteProcessor {

    public AccountTableProcessor(MessageProvider2 messageProvider, ProviderEntry entry,
                                 Uri uri, int match, String selection, String[] selectionArgs) {
        super(messageProvider, entry, uri, match, selection, selectionArgs);
    }

    @Override
    public String[] getDefaultProjection() {
        return app.galsarel.provider.AccountContract.CategoryContract.fullCategoryProjection;
    }

    @Override
    public ContentValues prepareInsert(final SQLiteDatabase db, final ContentValues values) {
        // The column check runs before the account lookup and the base preparation, so both work
        // with values that went through this check first.
        MessageProcessor.checkColumns(values, app.galsarel.provider.AccountContract.CategoryContract.categoryValueColumns);
        /** Make sure that account exists in the cache. */
        AccountCache.validateAccountId(provider.getContext(), db, values.getAsLong("account_id"));
        // Delegates to the base only after both checks, leaving the rest of the insert preparation
        // to DeleteProcessor.
        return super.prepareInsert(db, values);
    }
}
