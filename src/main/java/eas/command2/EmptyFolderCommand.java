/*
 * Asks the server to empty one folder, named by its server id, and records the server's answer.
 * perform hands off to the inherited executeRequest. createRequestEntity and onResponse are the
 * overrides that supply the encoded WBXML body and read the reply. onResponse copies the parsed
 * collection id and status code into the SyncResult2 it was given.
 */
package eas.command2;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;

import java.io.InputStream;

import org.apache.http.HttpEntity;

import app.common.Logger2;
import com.garrobex.wbxml.WbxmlSerializer;
import eas.ServerResponse;
import eas.parser.ItemDataParser;
import sync.result.SyncResult2;

public class EmptyFolderCommand extends EasCommand {
    /**
     * folderServerId is the id written into the request; folderId is the local id and is used here
     * only for logging.
     */
    private final String folderServerId;
    private final long folderId;

    public EmptyFolderCommand(Context context, Account account, String serverId, long folderId) {
        super(context, account);
        this.folderServerId = serverId;
        this.folderId = folderId;
    }

    /**
     * Build WBXML data for an empty-folder request.
     * <p>
     * Structure:
     * ItemOperations
     *   EmptyFolderContents
     *     CollectionId=<folder id>
     *     Options
     *       DeleteSubFolders
     */
    private WbxmlSerializer buildEmptyFolderRequest() {
        WbxmlSerializer s = new WbxmlSerializer();
        s.startTag(1285);
        s.startTag(1298);
        s.writeStringElement(18, folderServerId);
        s.startTag(1288);
        // startEmptyTag writes a content-less flag element with no matching endTag, so the three
        // endTag calls below close the tags opened at 43, 41 and 40, innermost first.
        s.startEmptyTag(1299);
        s.endTag(); // end Options
        s.endTag(); // end EmptyFolderContents
        s.endTag(); // end ItemOperations
        s.finish();


        return s;
    }

    @Override
    public void perform(SyncResult2 syncResult2) {
        Logger2.d("EAS", "Performing Empty Folder for account: %d and folder: %d", accountId, folderId);
        executeRequest(syncResult2);
    }

    @Override
    protected HttpEntity createRequestEntity() {
        return encodeWbxml(buildEmptyFolderRequest());
    }

    /**
     * Parse the ItemOperations response and record its status in the result.
     */
    @Override
    protected void onResponse(final ServerResponse response, final SyncResult2 syncResult2) {
        InputStream in = null;
        try {
            in = response.getInputStream();
            // Only the collection id and status code are read from this parser, and the other
            // constructor arguments are passed as null and -1.
            ItemDataParser parser = new ItemDataParser(in, null, -1L, null);
            parser.parse();
            syncResult2.collectionId = parser.getCollectionId();
            syncResult2.statusCode = parser.getStatusCode();

            Logger2.i("EAS", "ItemOperations (EmptyFolder) status:%s", syncResult2.isSuccess() ? "Success" : syncResult2.collectionId);
        } finally {
            // Runs even when getInputStream or parse throws; in is still null if getInputStream
            // itself failed.
            closeQuietly(in);
        }
    }

    @Override
    public String getCommandName() {
        // Emptying a folder travels inside an ItemOperations request, so that is the name reported
        // rather than a name of its own.
        return "ItemOperations";
    }
}
