package crypto;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

/**
 * One entry of a batch that BatchExecutor applies: a built ContentProviderOperation, or a builder
 * whose columns in values are filled from the results of earlier entries (back references).
 * A separator entry ends a transaction: the entries up to it are applied together, the next ones
 * in a new applyBatch call. A separator without an operation is only a marker.
 */
public class BatchOperation {
    public final ContentProviderOperation operation;
    final ContentProviderOperation.Builder builder;
    final boolean isSeparator;

    /** Back references: column -> position in the batch of the entry whose new row id fills it. */
    public ContentValues values;
    /** The values the operation was built from, kept by the code that adds it. */
    public ContentValues contentValues;

    public boolean isDeferred;
    public boolean isOptional;
    public boolean isMessageOp;

    public BatchOperation(ContentProviderOperation operation) {
        this(operation, null, false);
    }

    public BatchOperation(ContentProviderOperation.Builder builder) {
        this(null, builder, false);
    }

    public BatchOperation(ContentProviderOperation.Builder builder, String column, int position) {
        this(null, builder, false);
        values = new ContentValues();
        values.put(column, position);
    }

    public BatchOperation(ContentProviderOperation operation, boolean isSeparator) {
        this(operation, null, isSeparator);
    }

    public BatchOperation(ContentProviderOperation operation, boolean isDeferred, boolean isOptional) {
        this(operation, null, false);
        this.isDeferred = isDeferred;
        this.isOptional = isOptional;
    }

    private BatchOperation(ContentProviderOperation operation, ContentProviderOperation.Builder builder,
            boolean isSeparator) {
        this.operation = operation;
        this.builder = builder;
        this.isSeparator = isSeparator;
    }
}
