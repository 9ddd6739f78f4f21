/*
 * Fetches the folder hierarchy with a FolderSync request built from the account's stored sync key,
 * and retries up to four times when the key is rejected. createRequestEntity keeps the raw request
 * bytes so the response parser receives them along with the response. In normal use, onResponse
 * resets the account when needed, parses into a FolderSyncResultHandler and then processes the
 * folder results. With isValidation set, as the credentials check does, the account reset and the
 * result processing are skipped and only parsing runs.
 */
package eas.command2;

import android.content.Context;

import app.torrarel.EasAccountHelper;
import app.common.Logger2;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.wbxml.WbxmlSerializer;
import eas.ServerResponse;
import eas.SyncHandlerFactory;
import eas.command.FolderRequestBuilder;
import eas.parser.FolderSyncResponseParser;
import folder.sync.FolderSyncResultHandler;
import org.apache.http.HttpEntity;
import sync.result.SyncResult2;

/**
 * FolderSync gets the folder hierarchy from the server and hands the parsed folders to the account store.
 */
public class FolderSyncCommand extends EasCommand {

    /**
     * Not set in this class; ValidateCredentialsCommand fills it from a provisioning response.
     */
    Policy policy;

    /**
     * When true, the response is only parsed: the account is not reset and the folder results are
     * not processed.
     */
    boolean isValidation = false;
    private int retryCount = 0;

    private final Account account;
    private final SyncHandlerFactory handlerFactory;
    private byte[] requestBytes;

    public FolderSyncCommand(Context context, Account account) {
        super(context, account);
        this.account = account;
        this.handlerFactory = new SyncHandlerFactory();
    }

    @Override
    public void perform(SyncResult2 result) {
        Logger2.debug("EAS", "Performing folder sync for account %d", this.account.id);
        executeRequest(result);

        while (result.statusCode == SyncResult2.CODE_FOLDERS_INVALID_KEY) {
            if (this.retryCount > 3) {
                break;
            }
            this.retryCount++;

            result.reset();
            executeRequest(result);
        }
    }

    @Override
    protected HttpEntity createRequestEntity() {
        WbxmlSerializer s = FolderRequestBuilder.buildFolderGet(this.account.syncKey);
        // onResponse passes these bytes to FolderSyncResponseParser, so it relies on this method
        // having run for the same request.
        this.requestBytes = s.toBytes();

        return encodeWbxml(s);
    }

    @Override
    protected void onResponse(ServerResponse response, SyncResult2 result) {
        if (!response.isEmpty()) {
            FolderSyncResultHandler processor = this.handlerFactory.createAccountStore(this.context, this.account,
                    this.isValidation);

            // Computed once, before parsing, and reused afterwards, so the reset and the result
            // processing agree on whether this is a full sync.
            boolean isFullSync = EasAccountHelper.needsFullSync(this.account);

            if (!this.isValidation) {
                // Runs before the parser touches the processor.
                processor.resetAccountIfNeeded(this.accountId, isFullSync);
            }

            FolderSyncResponseParser parser = new FolderSyncResponseParser(response.getInputStream(), this.isValidation, processor,
                    result, this.requestBytes);
            parser.parseFolderSyncResponse();

            if (!this.isValidation && result.isSuccess()) {
                // A false return from processResults turns a parsed success into
                // CODE_SYNC_FOLDERS.
                if (!processor.processResults(isFullSync)) {
                    result.statusCode = SyncResult2.CODE_SYNC_FOLDERS;
                }
            }
        }
    }

    @Override
    public String getCommandName() {
        return "FolderSync";
    }

    FolderSyncCommand(Context context, Account account, HostAuth hostAuth) {
        super(context, account, hostAuth);
        this.account = account;
        // Mutates the passed Account, copying hostAuth.login into its email address.
        account.setEmailAddress(hostAuth.login);

        this.handlerFactory = new SyncHandlerFactory();
    }
}
