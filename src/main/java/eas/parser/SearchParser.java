/*
 * Parses a Search reply from a WBXML stream into a list of MessageValue objects, along with the
 * reported status and total. parseSearch checks the root tag and reads the status, then descends
 * through parseResults, parseStore and parseResult. Each of these loops on findTag with its own
 * element tag until it returns 3 and skips tags it does not use. Inside a Result, a
 * MessageSyncHandler built for that message decodes it. The message's folder type comes from a map
 * of folder remote ids to types, loaded from the folder provider on first use and then reused.
 * Callers read the outcome through the three getters after parseSearch returns.
 */
package eas.parser;

import android.content.Context;
import android.database.Cursor;

import app.galsarel.provider.FolderContract;
import app.common.Logger2;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.wbxml.WbxmlParser;
import eas.folder.sync.FolderSyncStatus;
import eas.sync.SyncBatch;
import eas.sync2.MessageSyncHandler;
import email.config.AccountConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchParser extends WbxmlParser {

    /**
     * Column order matters: loadFolderTypes reads index 0 as the remote id and index 1 as the
     * type.
     */
    private static final String[] PROJECTION = {
        "remote_id",
        "type"};

    private final String collectionId;
    private final Context context;
    private final Account account;
    private final FolderValue folder;
    private final AccountConfig accountConfig;

    // Messages found by the search.
    private List<MessageValue> messages;
    // The status and total count indicated in the returned response.
    private int searchStatus;
    private int total;
    // Cached map of folder remote ids to folder types.
    private Map<String, Integer> remoteIdTypes;
    private final android.accounts.Account androidAccount;

    public SearchParser(InputStream in, Context context, Account account,
                        FolderValue folder, String collectionId, AccountConfig accountConfig) {
        super(in);
        this.total = 0;
        this.messages = new ArrayList<MessageValue>();
        this.searchStatus = 0;
        this.collectionId = collectionId;
        this.context = context;
        this.account = account;
        this.folder = folder;
        this.accountConfig = accountConfig;
        // Built once here and handed to every MessageSyncHandler this parser creates.
        androidAccount = new android.accounts.Account(account.emailAddress, "com.garrobex.email.unified");
    }

    private void parseResults() {
        while (findTag(973) != 3) {
            if (currentTag == 967) {
                parseStore();
            } else {
                // Any other tags are ignored.
                skip();
            }
        }
    }

    private void parseResult() {
        MessageValue message = new MessageValue();

        while (findTag(974) != 3) {
            switch (currentTag) {
                case 16:
                    // The value is read and dropped so that the stream moves past it.
                    getText();
                    break;

                case 18:
                    message.sync4 = getText();
                    break;

                case 984:
                    message.extraText = getText();
                    break;

                case 975:
                    message.accountId = account.id;

                    // Relies on tag 18 having appeared earlier in the same Result to supply the
                    // remote id used as the lookup key.
                    Integer accountType = lookupFolderType(message.sync4);
                    // An unknown remote id falls back to the searched folder's own type; for
                    // example, a result from a folder missing from the map gets folder.type. The
                    // folder id is always the searched folder's id.
                    message.setFolderId(folder.id, (accountType == null) ? folder.type : (int) accountType);

                    // A new handler and SyncBatch are made for every matching result, and this
                    // parser is passed in as the handler's source.
                    MessageSyncHandler handler = new MessageSyncHandler(this,
                        context, new FolderSyncStatus(folder), new SyncBatch(),
                        account.emailAddress, account.id, androidAccount, accountConfig);
                    handler.parseMessage(message, 975);
                    message.markStateSet(32768L);

                    // And add it to our results.
                    messages.add(message);
                    break;

                default:
                    // Not interested in these.
                    skip();
            }
        }
    }

    private void parseStore() {
        while (findTag(967) != 3) {
            switch (currentTag) {
                case 976:
                    // getInt replaces any earlier value, so when several Store elements are
                    // present the last total wins.
                    total = getInt();
                    break;

                case 974:
                    parseResult();
                    break;

                case 972:
                    // Read only to advance the stream; this status text is not kept.
                    getText();
                    break;

                default:
                    // Not interested in the rest.
                    skip();
            }
        }
    }

    private Integer lookupFolderType(String remoteId) {
        // Loaded lazily on the first lookup and kept for the life of the parser, so folders added
        // after that point are not seen.
        if (remoteIdTypes == null) {
            remoteIdTypes = loadFolderTypes();
        }
        return remoteIdTypes.get(remoteId);
    }

    public List<MessageValue> getMessages() {
        return messages;
    }

    public int getSearchStatus() {
        return searchStatus;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Looks for search tags in the stream and parses the response.
     *
     * @throws IOException
     */
    public void parseSearch() {
        if (findTag(0) != 965) {
            throw sneakyThrow(new IOException());
        }

        while (findTag(0) != 3) {
            switch (currentTag) {
                case 972:
                    String statusString = getText();
                    Logger2.d("EAS", "Search status: " + statusString);
                    try {
                        // For example, "1" yields 1, while text that is not a number falls into
                        // the catch below and yields 0.
                        searchStatus = Integer.valueOf(statusString);
                    } catch (NumberFormatException e) {
                        searchStatus = 0;
                    }
                    break;

                case 973:
                    parseResults();
                    break;

                default:
                    // Not interested in these.
                    skip();
            }
        }
    }

    /**
     * Queries all folder remote ids and types of the account, and creates a map that associates them.
     */
    Map<String, Integer> loadFolderTypes() {
        Map<String, Integer> types = new HashMap<String, Integer>();
        // The selection argument limits rows to this account's folders.
        Cursor cursor = context.getContentResolver().query(
            FolderContract.FolderColumns.folderNotifyUri, PROJECTION,
            "account_id=?", new String[]{Long.toString(account.id)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // A duplicate remote id overwrites the earlier entry, so the last row's type
                    // is kept.
                    types.put(cursor.getString(0), cursor.getInt(1));
                }
            } finally {
                cursor.close();
            }
        } else {
            // A null cursor only logs a warning and returns an empty map, so every lookup then
            // falls back to the folder's own type.
            Logger2.warn("EAS", "%s - null database cursor", Logger2.getCallerName());
        }
        return types;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception is thrown unchanged; the
        // RuntimeException return type exists only so callers can write throw.
        throw (T) thrown;
    }

}
