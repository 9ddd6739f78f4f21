/*
 * Collects content-provider inserts and deletes for several analytics tables and the
 * unprocessed-message queue, then submits them together. Each add or delete method builds one
 * ContentProviderOperation and appends it, wrapped in a BatchOperation, to a shared list. Nothing
 * reaches the provider until applyOperations runs. applyOperations copies the list into an
 * OperationBatch and hands it to BatchExecutor under the com.garrobex.analytics authority, so
 * every queued operation goes out in one call, in the order it was added.
 */
package app.analytics;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;

import app.common.Logger2;
import app.common.UnifiedEmailConfig;

import analytics.provider.AccountContacts;
import analytics.provider.ComponentUse;
import analytics.provider.ComponentUseTable;
import analytics.provider.ContactValueList;
import analytics.provider.ContactsTable;
import analytics.provider.MeetingHistoryTable;
import analytics.provider.SuggestTable;

import com.garrobex.analytics.provider.AnalyticsMeetingHistoryValue;

import crypto.BatchExecutor;
import crypto.BatchOperation;
import crypto.OperationBatch;

import mail.queue.UnprocessedMessageUri;

import java.io.IOException;
import java.util.ArrayList;

public class ContactOperationBatch
{
    private static final String TAG = UnifiedEmailConfig.getAppName();
    private final ContentResolver resolver;
    /**
     * Pending operations, kept in insertion order. Each add and delete method appends to this
     * list, and applyOperations reads from it.
     */
    private ArrayList<BatchOperation> operations;

    public ContactOperationBatch(ContentResolver resolver)
    {
        this.operations = new ArrayList<BatchOperation>();
        this.resolver = resolver;
    }

    public void addPhoneContactInsert(ComponentUse value)
    {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ComponentUseTable.contentUri);
        builder.withValues(value.toContentValues());
        ContentProviderOperation operation = builder.build();
        operations.add(new BatchOperation(operation));
    }
    public void addMeetingInsert(AnalyticsMeetingHistoryValue value) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(MeetingHistoryTable.contentUri);
        builder.withValues(value.toContentValues());
        ContentProviderOperation operation = builder.build();
        operations.add(new BatchOperation(operation));
    }


    public void addMessageContactInsert(ContentValues values)
    {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(UnprocessedMessageUri.UNPROCESSED_URI);
        builder.withValues(values);
        ContentProviderOperation operation = builder.build();
        operations.add(new BatchOperation(operation));
    }

    /**
     * These inserts target ContactsTable.recentUri, which is the same URI that applyOperations
     * registers alongside every operation.
     */
    public void addEmailContactInsert(ContactValueList values)
    {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsTable.recentUri);
        builder.withValues(values.toContentValues());
        ContentProviderOperation operation = builder.build();

        operations.add(new BatchOperation(operation));
    }
    public void addSuggestedContactInsert(AccountContacts values) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(SuggestTable.contentUri);
        builder.withValues(values.toContentValues());
        ContentProviderOperation operation = builder.build();
        operations.add(new BatchOperation(operation));
        Logger2.info(TAG, "addSuggestedContactInsertOperation: values="+values);
    }

    public void applyOperations()
    {
        try
        {
            // A new OperationBatch is built on each call. The pending list is not emptied
            // afterwards, so a second call submits everything already added once more.
            OperationBatch contactOperations = new ContactOperationList();
            for (BatchOperation operation : operations)
            {
                // A null entry is logged and skipped instead of stopping the whole batch.
                if (operation != null)
                {
                    contactOperations.add(operation);
                    // Runs once for each non-null operation, not once per batch, so recentUri is
                    // passed to addDeleteUriNoCheck as many times as there are operations.
                    contactOperations.addDeleteUriNoCheck(ContactsTable.recentUri);
                }
                else
                {
                    Logger2.warn(TAG, "Null Contact operation for message contacts.");
                }
            }
            // All operations are sent in a single execute call. An IOException is logged and not
            // rethrown, so callers get no sign that the batch failed.
            BatchExecutor.execute(resolver,
                    "com.garrobex.analytics",
                    contactOperations.getOperations());
        } catch (IOException e) {
            Logger2.error(TAG, e, e.getMessage());
        }
    }

    /**
     * Queues a delete of unprocessed-message rows whose message_id equals the argument. The id is
     * bound as a selection argument rather than pasted into the selection string.
     */
    public void deleteByMessageId(String messageId)
    {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(UnprocessedMessageUri.UNPROCESSED_URI);
        builder.withSelection("message_id=?", new String[]{messageId});
        ContentProviderOperation operation = builder.build();
        operations.add(new BatchOperation(operation));

    }

    /**
     * Empty subclass that exists only to give applyOperations a concrete OperationBatch to create.
     */
    static class ContactOperationList extends OperationBatch
    {
        private static final long serialVersionUID = 1L;
    }
}
