package content.batch;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import crypto.BatchOperation;
import crypto.OperationBatch;

/**
 * A utility class for operating on content Uris.
 */
@SuppressWarnings("checkstyle")
public class UriOperations {

    protected Uri uri;
    protected String selection;
    /**
     * -1 means no row count is required. Only values above zero are applied, and only to deletes;
     * updates always require exactly one row.
     */
    protected int expectedCount = -1;
    /**
     * Columns whose values fill the ? placeholders of selection, in this same order; setKeyColumns
     * sets both together so they stay in step.
     */
    protected String[] keyColumns;

    public UriOperations(final Uri contentUri) {
        uri = contentUri;
    }

    /**
     * Deletes the rows using the values in the ContentValues.
     *
     * @param values Values to select for delete operation.
     * @param batch  The OperationBatch to which the operation will be added.
     * @return The result of adding the operation to the batch.
     */
    protected boolean deleteWithValues(final ContentValues values, final OperationBatch batch) {
        return addDeleteOperation(uri, values, batch);
    }

    /**
     * Adds a delete operation to the OperationBatch.
     *
     * @param uri    The uri of the delete operation.
     * @param values Values to select for delete operation.
     * @param batch  The OperationBatch to which the operation will be added.
     * @return The result of adding the operation to the batch.
     */
    protected boolean addDeleteOperation(final Uri uri, final ContentValues values, final OperationBatch batch) {

        String[] selectionArgs = null;
        // With no key columns the args stay null and selection is used as is. It is null until
        // setKeyColumns runs, so the operation then carries no selection.
        if (keyColumns != null) {
            // set up selection args
            selectionArgs = new String[keyColumns.length];
            int at = 0;

            for (String element : keyColumns) {
                String column = element;
                // Args follow keyColumns order to line up with the placeholders. A key missing
                // from values gives a null arg.
                selectionArgs[at++] = values.getAsString(column);
            }
        }

        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newDelete(uri);

        // require the expected number of affected rows when one is set
        if (expectedCount > 0) {
            operationBuilder = operationBuilder.withExpectedCount(expectedCount);
        }
        return batch.add(new BatchOperation(operationBuilder.withSelection(selection, selectionArgs).build()));
    }

    /**
     * Takes the values in the ContentValues and inserts them into this Uri.
     *
     * @param context Not used; may be null.
     * @param values  Values to be inserted.
     * @param batch   The OperationBatch to which the operation will be added.
     * @return The result of adding the operation to the batch.
     */
    protected boolean insertNewContent(final Context context, final ContentValues values, final OperationBatch batch) {
        // useTypedUri is false here, so the plain uri is used and the supressNotify flag has no
        // effect.
        return insertWithContentType(context, values, batch, false, true);
    }

    /**
     * Takes the values in ContentValues and inserts them into this Uri. When requested, the Uri gets a
     * contentType parameter that asks to suppress change notification.
     *
     * @param context       Not used; may be null.
     * @param values        Values to be inserted.
     * @param batch         The OperationBatch to which the operation will be added.
     * @param supressNotify Whether to suppress notification.
     * @return The result of adding the operation to the batch.
     */
    protected boolean insertSuppressNotify(final Context context, final ContentValues values, final OperationBatch batch,
                                           boolean supressNotify) {
        // When suppressing, the uri gets a contentType query parameter; otherwise it is used
        // unchanged.
        return addInsertOperation(supressNotify ? uri.buildUpon()
                .appendQueryParameter("contentType", "supressNotifySplatInvocation").build() : uri, values,
                batch);
    }

    /**
     * Takes the values in ContentValues and inserts them into this Uri, optionally with a new-content
     * contentType parameter.
     *
     * @param context       Not used; may be null.
     * @param values        Values to be inserted.
     * @param batch         The OperationBatch to which the operation will be added.
     * @param useTypedUri   Whether the uri is typed.
     * @param supressNotify Whether the typed uri's content type requires a splat intent.
     * @return The result of adding the operation to the batch.
     */
    protected boolean insertWithContentType(final Context context, final ContentValues values, final OperationBatch batch, boolean
            useTypedUri, boolean supressNotify) {

        return addInsertOperation(useTypedUri ? buildTypedUri(supressNotify) : uri, values, batch);
    }

    /**
     * Adds an insert operation to the OperationBatch.
     *
     * @param uri    The uri on which the insert operation will be added.
     * @param values The ContentValues that will be inserted into the uri.
     * @param batch  The OperationBatch to which the operation will be added.
     * @return The result of adding the operation to the batch.
     */
    protected boolean addInsertOperation(final Uri uri, final ContentValues values, final OperationBatch batch) {
        return batch.add(new BatchOperation(ContentProviderOperation.newInsert(uri).withValues(values).build()));
    }

    /**
     * Updates the row selected by the key columns with the other values in ContentValues.
     *
     * @param context Not used; may be null.
     * @param values  Key values and values to be updated.
     * @param batch   The OperationBatch to which the operation will be added.
     * @return The result of adding the operation to the batch.
     */
    protected boolean updateValues(final Context context, final ContentValues values, final OperationBatch batch) {
        // useTypedUri is false here, so the update goes to the plain uri.
        return updateWithKeys(context, values, batch, false, true);
    }

    /**
     * Updates the row selected by the key columns with the other non-null values in ContentValues. The key
     * columns and null values are removed from the ContentValues.
     *
     * @param context       Not used; may be null.
     * @param values        Key values and values to be updated.
     * @param batch         The OperationBatch to which the operation will be added.
     * @param useTypedUri   Whether the uri is typed.
     * @param supressNotify Whether the typed uri's content type requires a splat intent.
     * @return The result of adding the operation to the batch.
     */
    protected boolean updateWithKeys(final Context context, final ContentValues values, final OperationBatch batch, boolean useTypedUri,
                                     boolean supressNotify) {

        String[] selectionArgs = null;

        if (keyColumns != null) {
            // set up selection args
            selectionArgs = new String[keyColumns.length];
            int at = 0;

            for (String aMKeyColumns : keyColumns) {
                String column = aMKeyColumns;
                selectionArgs[at++] = values.getAsString(column);
                // Key columns are removed after being read, so only non-key columns are written.
                // This changes the caller's ContentValues.
                values.remove(column);
            }
        }

        // clean out any null values
        String[] keyArray = values.keySet().toArray(new String[]{});

        for (String key : keyArray) {
            // Null values are dropped so those columns are left as they are rather than set to
            // null.
            if (values.get(key) == null) {
                values.remove(key);
            }
        }
        return addUpdateOperation(useTypedUri ? buildTypedUri(supressNotify) : uri, values, batch, selectionArgs);
    }

    /**
     * Adds an update operation to the OperationBatch.
     *
     * @param uri           The uri on which the update operation should be performed.
     * @param values        The ContentValues to use in the update operation.
     * @param batch         The OperationBatch to which the operation will be added.
     * @param selectionArgs String array of selection args.
     * @return The result of adding the operation to the batch.
     */
    protected boolean addUpdateOperation(final Uri uri, final ContentValues values, final OperationBatch batch, String[] selectionArgs) {
        // The expected count of 1 makes applying the batch fail if the selection matches no row or
        // more than one.
        return batch.add(new BatchOperation(ContentProviderOperation.newUpdate(uri).withValues(values).withExpectedCount(1)
                .withSelection(selection, selectionArgs).build()));
    }

    /**
     * Constructs a uri with contentType parameter.
     *
     * @param supressNotify Whether the content type requires a splat intent.
     * @return The uri with the contentType parameter.
     */
    private Uri buildTypedUri(boolean supressNotify) {
        // supressNotify picks the newContentSplatIntentRequired type; otherwise the type is
        // newContent.
        return supressNotify ? uri.buildUpon()
                .appendQueryParameter("contentType", "newContentSplatIntentRequired").build() : uri.buildUpon()
                .appendQueryParameter("contentType", "newContent").build();
    }

    /**
     * Builds the selection from the names, e.g. ("a", "b") gives "a=? AND b=?"; no columns gives
     * an empty string. The passed array itself is stored, so later changes to it change the args.
     */
    public void setKeyColumns(String... columns) {
        StringBuilder sb = new StringBuilder(50);

        for (String column : columns) {
            if (sb.length() != 0) {
                sb.append(" AND ");
            }

            sb.append(column);
            sb.append("=?");
        }

        keyColumns = columns;
        selection = sb.toString();
    }
}
