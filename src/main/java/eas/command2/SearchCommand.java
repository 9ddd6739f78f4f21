/*
 * Runs a server-side mailbox search into a local destination folder. perform checks the paging and
 * filter parameters and looks up the destination folder, then executeRequest builds the body
 * through createRequestEntity and buildSearchRequest and passes the reply to onResponse.
 * onResponse parses the messages into results and keeps the server's total, after which
 * saveResults writes the messages in batches and updateFolderState resets the folder state and
 * raises its stored total. The folder field is set in perform and read by onResponse and
 * updateFolderState, so perform must run first. Field-prefixed queries are sent only for Exchange
 * servers at protocol code 3584 or above.
 */
package eas.command2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.account.setup.MessageStore;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import com.garrobex.email.service.SearchParams;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.wbxml.WbxmlSerializer;
import crypto.BatchOperation;
import eas.EasUtils;
import eas.ServerResponse;
import eas.parser.SearchParser;
import email.config.AccountConfig;
import email.config.ServerType;
import folder.util.SyncUriBuilder;
import sync.result.SyncResult2;

import org.apache.http.HttpEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SearchCommand extends EasCommand {

    // Search parameters.
    public final SearchParams searchParams;

    // Server options
    private final boolean smartSearchSupported;

    // Account we're searching for.
    private final com.garrobex.email.provider.contract.Account account;

    // Account sync configuration.
    private final AccountConfig syncContext;

    // Results of the search.
    private List<MessageValue> results;

    // Total results on the server.
    private int serverTotal = 0;

    // The folder that receives the search results.
    private FolderValue folder;

    public SearchCommand(Context context, com.garrobex.email.provider.contract.Account account, SearchParams searchParams,
            AccountConfig syncContext) {
        super(context, account);

        this.account = account;
        this.syncContext = syncContext;
        // Reads syncContext and account, so it must stay after the two assignments above.
        this.smartSearchSupported = computeSmartSearchSupport();
        this.results = new ArrayList<MessageValue>();
        this.searchParams = searchParams;

        // A search with an end date always restarts at offset 0, which also makes
        // buildSearchRequest write the empty tag 985.
        if (searchParams.endDate != null) {
            searchParams.offset = 0;
        }
    }

    private boolean computeSmartSearchSupport() {
        return (syncContext.getServerType() == ServerType.EXCHANGE &&
                EasUtils.protocolVersionToCode(account.protocolVersion) >= 3584);
    }

    /**
     * @return Whether the request is powered by Smart Search (content filtering).
     */
    boolean isFilteredSearch() {
        return smartSearchSupported;
    }

    /**
     * Start\end date search.
     */
    private void addDateRange(WbxmlSerializer serializer) {
        // Each bound is written only when set, so a search may carry a start date, an end date,
        // both or neither, each formatted with EasUtils.utcDateFormat.
        if (searchParams.startDate != null) {
            serializer.startTag(987);
            serializer.startEmptyTag(143);
            serializer.writeStringElement(978, EasUtils.utcDateFormat.format(searchParams.startDate));
            serializer.endTag();
        }

        if (searchParams.endDate != null) {
            serializer.startTag(986);
            serializer.startEmptyTag(143);
            serializer.writeStringElement(978, EasUtils.utcDateFormat.format(searchParams.endDate));
            serializer.endTag();
        }
    }

    private void saveResults() {
        ArrayList<BatchOperation> ops = new ArrayList<>();
        for (MessageValue message : results) {
            MessageStore.buildMessageOperations(context, message, ops, true);

            // Commits once the pending list reaches at least 25 operations; one message may add
            // several, so a batch can go past 25.
            if (ops.size() >= 25) {
                MessageStore.commitOperations(context, MessageContract.authorityUri, ops);
                ops.clear();
            }
        }

        // Write the remaining items
        if (ops.size() > 0) {
            MessageStore.commitOperations(context, MessageContract.authorityUri, ops);
        }
    }

    private void updateFolderState() {
        // serverTotal starts at 0, so this is skipped only when the parser reported a negative
        // total.
        if (serverTotal >= 0) {
            ContentResolver contentResolver;
            ContentValues values;
            int prevTotal = 0;

            contentResolver = context.getContentResolver();
            Uri uri = SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, folder.id, true);

            values = new ContentValues();
            // The folder state is reset to 0 whenever this runs, whatever happens to the stored
            // total.
            values.put("state", Integer.valueOf(0));

            try {
                // sync5 holds the previous total as text; a null or unparsable value counts as 0.
                prevTotal = Integer.valueOf(folder.sync5);
            } catch (NumberFormatException e) {
                prevTotal = 0;
            }

            // The stored total only grows: stored "40" with a new total of 25 is left alone, while
            // "40" with 60 becomes "60"; an empty value is always overwritten.
            if (TextUtils.isEmpty(folder.sync5) || prevTotal < serverTotal) {
                values.put("sync5", String.valueOf(serverTotal));
            }

            contentResolver.update(uri, values, null, null);
        }
    }

    /**
     * Query part for filtered search.
     */
    String buildSearchQuery() {
        StringBuilder query = new StringBuilder();

        // The prefixed form is built only when field 0 is absent and there is a filter; otherwise
        // the raw filter is returned unchanged.
        if (!searchParams.getFieldSet().contains(0) &&
                !TextUtils.isEmpty(searchParams.filter)) {

            final Iterator<Integer> iter = searchParams.getFieldSet().iterator();
            final int typesCount = searchParams.getFieldSet().size();
            final String termInLowercase = searchParams.filter.toLowerCase(Locale.getDefault());
            boolean firstLoop;
            // Each selected field adds its prefix and the lowercased term, joined by " OR ". For
            // example, fields 1 and 5 with filter "Invoice" give "from:invoice OR
            // subject:invoice", in the set's iteration order.
            for (int i = 0; i < typesCount; i++) {
                firstLoop = (i == 0);
                switch (iter.next()) {
                    case 1:
                        query.append(firstLoop ? "from:" : " OR from:");
                        break;
                    case 2:
                        query.append(firstLoop ? "to:" : " OR to:");
                        break;
                    case 3:
                        query.append(firstLoop ? "cc:" : " OR cc:");
                        break;
                    case 4:
                        query.append(firstLoop ? "bcc:" : " OR bcc:");
                        break;
                    case 5:
                        query.append(firstLoop ? "subject:" : " OR subject:");
                        break;
                    case 6:
                        query.append(firstLoop ? "body:" : " OR body:");
                        break;
                }

                query.append(termInLowercase);
            }
            return query.toString();
        }
        return searchParams.filter;
    }


    /** Build WBXML for this search operation. */
    WbxmlSerializer buildSearchRequest() {
        WbxmlSerializer serializer = new WbxmlSerializer();

        serializer.
               startTag(965).
                   startTag(967);

        serializer.writeStringElement(968, "Mailbox");
        serializer.
                   startTag(969).
                       startTag(979);

                serializer.writeStringElement(16, "Email");

                // A folderId of -1 leaves the search unscoped. When a folder is given, it is used
                // only if it is found and has a remote id. This lookup is separate from the
                // destination folder field.
                if (searchParams.folderId != -1L) {
                    final FolderValue folder =
                        FolderValue.findById(context, searchParams.folderId, false);
                    if (folder != null && !TextUtils.isEmpty(folder.remoteId)) {
                        serializer.writeStringElement(18, folder.remoteId);
                    }
                }

                // Only servers that pass computeSmartSearchSupport get the prefixed query; others
                // receive the filter as typed.
                if (isFilteredSearch()) {
                    serializer.writeStringElement(981, buildSearchQuery());
                } else {
                    serializer.writeStringElement(981, searchParams.filter);
                }

                addDateRange(serializer);
            serializer.endTag(); // AND
        serializer.endTag(); // QUERY

        serializer.startTag(970);

        if (searchParams.offset == 0) {
            serializer.startEmptyTag(985);
        }

        if (searchParams.includeSubfolders) {
            serializer.startEmptyTag(983);
        }

        // The range is inclusive: offset 0 with limit 20 gives "0-19".
        serializer.writeStringElement(971, searchParams.offset + "-" +
                (searchParams.offset + searchParams.limit - 1));

        serializer.startTag(1093);
            serializer.writeStringElement(1094, "2");
            serializer.writeStringElement(1095, "20000");
        serializer.endTag(); // BODY_PREFERENCE

        serializer.
                    endTag(). // OPTIONS
                endTag(). // STORE
            endTag(); // SEARCH

        serializer.finish();

        return serializer;
    }

    @Override
    public String getCommandName() {
        return "Search";
    }

    @Override
    protected HttpEntity createRequestEntity() {
        return encodeWbxml(buildSearchRequest());
    }

    @Override
    protected void onResponse(final ServerResponse response, final SyncResult2 result) {
        // The parser gets the result folder looked up in perform, so that lookup has to
        // run before executeRequest.
        final SearchParser parser = new SearchParser(
                response.getInputStream(), context, account, folder, searchParams.filter, syncContext);
        parser.parseSearch();

        // Hang on to what we get from this call.
        results.addAll(parser.getMessages());
        // Overwritten on each response, so updateFolderState sees the last total the parser
        // reported.
        serverTotal = parser.getTotal();

        // The raw search status is kept in collectionId; 1 maps to OK, 11 to a folder sync, and
        // any other value to an unknown error.
        result.collectionId = parser.getSearchStatus();

        if (result.collectionId == 1) {
            result.statusCode = SyncResult2.CODE_OK;
        } else if (result.collectionId == 11) {
            result.statusCode = SyncResult2.CODE_SYNC_FOLDERS;
        } else {
            result.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
        }
    }

    @Override
    public void perform(SyncResult2 result) {
        try {
            // The limit must be 0 to 100 and the offset non-negative; otherwise nothing is sent
            // and the result reports an unknown error.
            if (searchParams.limit < 0 ||
                searchParams.limit > 100 ||
                searchParams.offset < 0) {
                result.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
                return;
            }
            // A filter shorter than 3 characters is rejected before the destination folder is
            // looked up.
            if (searchParams.filter == null || searchParams.filter.length() < 3) {
                result.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
                return;
            } else if ((folder = FolderValue.findById(context, searchParams.destinationFolderId, true)) == null) {
                result.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
                return;
            }

            // Results are saved and the folder updated only after executeRequest returns. Any exception
            // skips both and reports 1000.
            executeRequest(result);

            // Messages are saved only after the whole request has returned; any exception in
            // between leaves the folder untouched.
            saveResults();

            updateFolderState();
        } catch (Exception e) {
            result.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
            Logger2.errorException("EAS", e, "Search failed");
        }
    }
}
