/*
 * Drives one batch of sync work: a subclass turns either a server response (commit) or a
 * collection (processCollection) into operations buffered in changeBuffer, and commitChanges then
 * writes them. The outcome is stored in one TaskResult created per instance, so every call returns
 * the same object and its status reflects the latest call. A parse error returns at once, before
 * any write. After a write attempt, commit clears the buffer and, on success, removes the
 * single-item flag from the arguments bundle; processCollection does neither.
 */
package ews.sync2;

import android.content.Context;
import android.os.Bundle;

import app.common.Logger2;
import app.job.TaskResult;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import crypto.OperationBatch;

import exchange.ews.EwsClient;
import exchange.ews.ErrorCode;

import java.io.IOException;
import java.util.Collection;

public abstract class BatchOperation<T extends Collection, U> {
    protected final Context context;
    protected final EwsClient connection;
    protected final Account account;
    protected final FolderValue folder;
    protected final String authority;
    protected final TaskResult result;
    protected final Bundle arguments;

    /**
     * Parse methods add operations here and commitChanges writes them; a parse error in commit
     * returns before the clear, so those operations stay buffered.
     */
    public OperationBatch changeBuffer;

    protected BatchOperation(Context context, EwsClient client, Account account, FolderValue folder, String authority, Bundle workingArgs) {
        this.changeBuffer = new OperationBatch();

        this.context = context;
        this.connection = client;
        this.account = account;
        this.folder = folder;
        this.authority = authority;
        this.result = new TaskResult();
        this.arguments = workingArgs;
    }

    /**
     * Logs any write failure and reports it as ERROR_DB_ERROR; subclasses can override this to
     * pick another code.
     */
    protected ErrorCode handleCommitError(IOException e) {
        Logger2.errorWithCause("EWS", e, "Error commiting operations for authority:%s", authority);
        return ErrorCode.ERROR_DB_ERROR;
    }

    public TaskResult commit(U response) {
        ErrorCode code = parseResponse(response);
        // A failed parse skips the write entirely, and the result carries the parser's own code.
        if(ErrorCode.NO_ERROR != code) {
            result.status = code;
            return result;
        }

        try {
            commitChanges();
            result.status = code;
        } catch (IOException e) {
            result.status = handleCommitError(e);
        }

        // Cleared whether the write succeeded or failed, so a later commit on this instance starts
        // from an empty buffer.
        this.changeBuffer.clear();
        if(result.isSuccess()) {
            // A successful commit ends single-item mode, so the next run asks for items in batches
            // again.
            arguments.remove("__SYNC_ONE_ITEM__");
        }

        return result;
    }

    public TaskResult processCollection(T values) {
        ErrorCode code = parseCollection(values);
        // NO_ERROR_QUEUE_SYNC counts as success here, so its changes are still written and the
        // code is passed through to the caller unchanged.
        if(ErrorCode.NO_ERROR != code && ErrorCode.NO_ERROR_QUEUE_SYNC != code) {
            result.status = code;
            return result;
        }

        try {
            commitChanges();
            result.status = code;
        } catch (IOException e) {
            result.status = handleCommitError(e);
        }

        return result;
    }

    protected abstract void commitChanges() throws IOException;

    protected abstract ErrorCode parseResponse(U values);

    protected abstract ErrorCode parseCollection(T values);
}
