/*
 * Base handler for the commands of one synced collection. SyncParser creates one per folder and
 * calls parseAdd, parseChange, parseDelete or parseFetch while the shared WbxmlParser sits on the
 * matching element, then calls applyOperations once the collection has been read. Each parse
 * method collects the ServerId and passes the item data to an overridable hook. The base hooks
 * only skip that data and buildOperations returns an empty list, so subclasses supply the real
 * handling and the batch operations pushed into the shared SyncBatch under folder.id.
 */
package eas.parser;

import android.accounts.Account;
import android.content.Context;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.wbxml.WbxmlParser;

import java.io.IOException;
import java.util.ArrayList;

import app.common.Logger2;
import crypto.BatchOperation;
import eas.folder.sync.FolderSyncStatus;
import eas.sync.SyncBatch;
import email.config.AccountConfig;
import folder.util.FolderUtils;

public class CollectionCommand {

    private static final int END = 3;
    private static final int SYNC_ADD = 7;
    private static final int SYNC_CHANGE = 8;
    private static final int SYNC_DELETE = 9;
    private static final int SYNC_FETCH = 10;
    private static final int SYNC_SERVER_ID = 13;
    private static final int SYNC_APPLICATION_DATA = 29;

    protected final WbxmlParser parser;
    protected final String collectionId;
    protected final long folderId;
    protected final Context context;
    public final FolderSyncStatus folderEntry;
    /**
     * folder is taken from folderEntry. Its id, not the folderId argument, keys every SyncBatch
     * call and the folderIdText string.
     */
    public final FolderValue folder;
    protected final SyncBatch operationStore;
    protected final Account account;
    protected final String folderIdText;
    protected final AccountConfig syncSettings;

    public CollectionCommand(final WbxmlParser parser, final Context context,
            final FolderSyncStatus folderEntry, final SyncBatch operationStore,
                    final String collectionId, final long folderId, final Account account,
                            final AccountConfig syncSettings) {
        this.parser = parser;
        this.collectionId = collectionId;
        this.folderId = folderId;
        this.context = context;
        this.folderEntry = folderEntry;
        this.folder = this.folderEntry.folder;
        this.operationStore = operationStore;
        this.account = account;
        this.folderIdText = Long.toString(folder.id);
        this.syncSettings = syncSettings;
        // Registers this handler's authority for the folder with the batch during construction,
        // before any command is parsed, using whatever getAuthority returns for the runtime class.
        operationStore.setAuthority(folder.id, getAuthority());
    }


    /**
     * parse the add tag
     * @throws IOException
     */
    public void parseAdd() throws IOException {
        String loadedServerId = null;
        // Reads children until the Add element closes. A ServerId must come before the
        // ApplicationData, because onAdd only receives an id already seen inside this same Add.
        while (parser.nextTag(SYNC_ADD) != END) {
            switch (parser.currentTag) {
                case SYNC_SERVER_ID:
                    loadedServerId = parser.getText();
                    break;
                case SYNC_APPLICATION_DATA:
                    // If we have a server id, we can process this.
                    if (loadedServerId != null) {
                        onAdd(loadedServerId);
                    }
                    break;
                default:
                    parser.skip();
            }
        }
    }

    /**
     * SyncParser calls this after the whole collection is parsed. The list from buildOperations is
     * appended to the store for folder.id, and in the base class that list is empty.
     */
    public void applyOperations() {
        ArrayList<BatchOperation> operations = buildOperations();
        Logger2.debug("EAS", "Adding %s operations for authority '%s' for folder %s", operations.size(), getAuthority(), FolderUtils.describeFolder(folder));
        operationStore.addOperations(folder.id, operations);
    }

    /**
     * Only logs a warning. SyncParser calls it when the collection's sync key changed, both after
     * applying operations and on a parse error.
     */
    public void logSyncKeyOperation() {
        Logger2.warn("EAS", "addSyncKeyOperationToMap called for folder %s", FolderUtils.describeFolder(folder));
    }

    public void parseDelete() throws IOException {
        // Each ServerId inside a Delete triggers its own onDelete call, so several ids in one
        // element give several calls. The base onDelete does nothing with them.
        while (parser.nextTag(SYNC_DELETE) != END) {
            switch (parser.currentTag) {
                case SYNC_SERVER_ID:
                    onDelete(parser.getText());
                    break;
                default:
                    parser.skip();
            }
        }
    }

    public void parseFetch() throws IOException {
        String serverId = null;
        // Same ordering rule as parseAdd. SyncParser reaches this from the Responses element
        // rather than from Commands, and catches any failure raised here.
        while (parser.nextTag(SYNC_FETCH) != END) {
            switch (parser.currentTag) {
                case SYNC_SERVER_ID:
                    serverId = parser.getText();
                    break;
                case SYNC_APPLICATION_DATA:
                    // If we have a server id, we can process this.
                    if (serverId != null) {
                        onFetch(serverId);
                    }
                    break;
                default:
                    parser.skip();
            }
        }
    }

    protected ArrayList<BatchOperation> buildOperations() {
        return new ArrayList<BatchOperation>();
    }

    /**
     * Return the sync authority to use in the batch operations
     * @return the authority
     */
    protected String getAuthority() {
        // The base class returns an empty string. Subclasses override this to name the authority
        // handed to setAuthority in the constructor.
        return "";
    }


    /**
     * Consumes every child of the ApplicationData element until it closes. This keeps the
     * enclosing parse loop in step when a subclass does not read the item.
     */
    private void skipCommand() throws IOException {
        while (parser.nextTag(SYNC_APPLICATION_DATA) != END) {
            parser.skip();
        }
    }

    protected void onAdd(final String serverId) throws IOException {
        skipCommand();
    }
    protected void onFetch(final String serverId) throws IOException {
        skipCommand();
    }
    protected void onChange(final String serverId) throws IOException {
        skipCommand();
    }
    protected void onDelete(final String serverId) throws IOException {
    }


    public void parseChange() throws IOException {
        String loadedServerId = null;
        while (parser.nextTag(SYNC_CHANGE) != END) {
            switch (parser.currentTag) {
                case SYNC_SERVER_ID:
                    loadedServerId = parser.getText();
                    break;
                case SYNC_APPLICATION_DATA:
                    // If we have a server id, we can process this.
                    if (loadedServerId != null) {
                        onChange(loadedServerId);
                    }
                    break;
                default:
                    parser.skip();
            }
        }
    }

}
