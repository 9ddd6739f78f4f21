package crypto;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Applies a list of BatchOperation to a provider. Separators split the list into transactions;
 * a back reference to an entry of an earlier transaction is filled with that entry's new row id.
 * The results are those of the applied operations, in order (markers have none).
 */
public final class BatchExecutor {
    private BatchExecutor() {}

    public static ContentProviderResult[] execute(ContentResolver resolver, String authority,
            ArrayList<BatchOperation> operations) throws IOException {
        ArrayList<ContentProviderResult> results = new ArrayList<>(operations.size());
        ArrayList<ContentProviderOperation> transaction = new ArrayList<>();
        // position in operations -> index of its result, -1 for a marker
        int[] resultIndex = new int[operations.size()];
        int transactionStart = 0;
        for (int position = 0; position < operations.size(); position++) {
            BatchOperation op = operations.get(position);
            if (op.operation == null && op.builder == null) {
                resultIndex[position] = -1;
            } else {
                resultIndex[position] = transactionStart + transaction.size();
                transaction.add(build(op, resultIndex, results, transactionStart));
            }
            if (op.isSeparator) {
                apply(resolver, authority, transaction, results);
                transactionStart = results.size();
            }
        }
        apply(resolver, authority, transaction, results);
        return results.toArray(new ContentProviderResult[0]);
    }

    public static ContentProviderResult[] applyBatch(ContentResolver resolver, String authority,
            ArrayList<BatchOperation> operations) throws IOException {
        return execute(resolver, authority, operations);
    }

    public static ContentProviderResult[] executeBatch(ContentResolver resolver, String authority,
            ArrayList<BatchOperation> operations) throws IOException {
        return execute(resolver, authority, operations);
    }

    private static ContentProviderOperation build(BatchOperation op, int[] resultIndex,
            ArrayList<ContentProviderResult> results, int transactionStart) {
        if (op.operation != null) {
            return op.operation;
        }
        if (op.values != null) {
            for (String column : op.values.keySet()) {
                int index = resultIndex[op.values.getAsInteger(column)];
                if (index >= transactionStart) {
                    op.builder.withValueBackReference(column, index - transactionStart);
                } else {
                    op.builder.withValue(column, ContentUris.parseId(results.get(index).uri));
                }
            }
        }
        return op.builder.build();
    }

    private static void apply(ContentResolver resolver, String authority,
            ArrayList<ContentProviderOperation> transaction, ArrayList<ContentProviderResult> results)
            throws IOException {
        if (transaction.isEmpty()) {
            return;
        }
        try {
            Collections.addAll(results, resolver.applyBatch(authority, transaction));
        } catch (RemoteException | OperationApplicationException e) {
            throw new IOException("applyBatch failed for " + authority, e);
        } finally {
            transaction.clear();
        }
    }
}
