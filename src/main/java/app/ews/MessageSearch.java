/*
 * Runs a server-side message search over EWS for one account and copies the hits into a local
 * search-results folder. searchMessages checks the account, folders, parameters and client, then
 * builds one query-string filter from the chosen fields and search text. It then searches either
 * the single requested folder or every folder from getSearchFolders. Each remote folder is queried
 * with the same property set, paging view and filter. Returned items go to SearchResultSync, and
 * reportResults records a total on the results folder.
 */
package app.ews;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.SearchParams;
import com.garrobex.folder.service.FolderValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.account.setup.SearchFolders;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import ews.FolderMapping;
import ews.FolderSyncFactory;
import ews.ServiceFactory;
import email.ews.sync.SearchResultSync;
import exchange.ews.EwsClient;
import exchange.ews.FindResults;
import exchange.ews.FolderId;
import exchange.ews.IndexedPageView;
import exchange.ews.ItemTraversal2;
import exchange.ews.PropertySet;
import exchange.ews.QueryStringElement;
import exchange.ews.XmlElementBase;
import folder.util.FolderUtils;

public final class MessageSearch {

    /**
     * Ors the search value across all six supported fields, so "bob" yields "(from:bob OR to:bob
     * OR cc:bob OR bcc:bob OR subject:bob OR body:bob)"; the value is inserted as is, with no
     * quoting or escaping.
     */
    private static StringBuilder buildAllFieldsQuery(final String value) {
        return new StringBuilder().append("(").append("from:").append(value).append(" OR ").append("to:").append(value).append(" OR ")
                .append("cc:").append(value).append(" OR ").append("bcc:").append(value).append(" OR ").append("subject:").append(value)
                .append(" OR ").append("body:").append(value).append(")");

    }

    // eg [from, to,cc]
    private static StringBuilder buildFieldQuery(final HashSet<Integer> fields, final String value) {
        // Adds one clause per field id, in the set's iteration order; for example fields {1, 5}
        // and value "foo" give "(from:foo OR subject:foo)".
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Integer fid : fields) {
            // start the query with a (
            if (first) {
                // The first field opens the group, and every later field is preceded by " OR ".
                builder.append("(");
                first = false;
            } else {
                builder.append(" OR ");
            }
            switch (fid) {
            case 1:
                builder.append("from:");
                builder.append(value);
                break;
            case 2:
                builder.append("to:");
                builder.append(value);
                break;
            case 3:
                builder.append("cc:");
                builder.append(value);
                break;
            case 4:
                builder.append("bcc:");
                builder.append(value);
                break;
            case 5:
                builder.append("subject:");
                builder.append(value);
                break;
            case 6:
                builder.append("body:");
                builder.append(value);
                break;
            // An id of 0 anywhere in the set drops whatever was already built and returns the
            // all-fields query instead.
            case 0:
                return buildAllFieldsQuery(value);
            default:
                break;
            }
        }
        // Closes the group opened by the first field.
        builder.append(")");
        return builder;
    }

    /**
     * Perform a search on the given account and syncs any results into the passed in folderToRefresh
     * 
     * @param context
     * @param accountId
     * @param params
     * @param folderToRefresh the Local FolderValue Id
     */
    public static void searchMessages(final Context context, final long accountId, final SearchParams params, final long folderToRefresh) {
        // Each failed precondition reports through updateFolderState before returning. Exceptions
        // thrown later are logged and also reported through updateFolderState.
        try {
            Logger2.info("EWS", "Search messages for account:%d", accountId);
            Account account = Account.restoreAccount(context, accountId);
            FolderValue searchFolder = SearchFolders.getSearchFolder(context, params, accountId);
            FolderValue searchResultsFolder = FolderValue.findById(context, folderToRefresh, true);
            // All three lookups must succeed: the account, the folder the params point to, and the
            // local results folder named by folderToRefresh.
            if (account == null || searchFolder == null || searchResultsFolder == null) {
                Logger2.error("EWS", "Unable to search messages for null account/folder information");
                FolderUtils.updateFolderState(context, 0, folderToRefresh);
                return;
            }
            // Parameter checks come after the lookups, so a missing account or folder is reported
            // before the parameters are looked at.
            if (!SearchFolders.isValidSearch(params)) {
                Logger2.warn("EWS", "Unable to seach messages invalid params");
                FolderUtils.updateFolderState(context, 0, folderToRefresh);
                return;
            }
            EwsClient service = ServiceFactory.getServiceForAccount(context, account);
            if (service == null) {
                Logger2.warn("EWS", "Unable to seach messages service was null");
                FolderUtils.updateFolderState(context, 0, folderToRefresh);
                return;
            }
            // Build our filter once for all folders
            QueryStringElement query = MessageSearch.buildFilter(params);
            // infrequent case we are just searching within one folder
            if (params.folderId == searchFolder.id) {
                // Only the folder chosen in params is searched, addressed on the server by its
                // remote id.
                searchSingleFolder(context, params, account, new FolderId(searchFolder.remoteId), searchResultsFolder, service, query);
            } else {
                // When the params' folder id differs from the resolved search folder's id, every
                // folder from getSearchFolders is searched instead.
                List<FolderId> folders = getSearchFolders(context, accountId);
                // frequent case we will search all folders by default
                searchAllFolders(context, params, account, folders, searchResultsFolder, service, query);
            }
        } catch (Throwable ex) {
            // Throwable is caught, so runtime errors from any step above also end in the
            // folder-state update.
            Logger2.errorWithCause("EWS", ex, "Error performing Search");
            FolderUtils.updateFolderState(context, 0, folderToRefresh);
        }
    }

    /**
     * @param params
     * @param folder
     * @param service
     * @return
     */
    private static FindResults searchFolder(final SearchParams params, final FolderId folder, final EwsClient service, QueryStringElement query) {
        // Only this one folder is passed to findItems, and the first FindResults entry is taken as
        // its result.
        List<FolderId> folders = new ArrayList<>();
        folders.add(folder);
        List<FindResults> results = service.findItems(folders, getMessageProperties(), null, null, null, buildSortOrder(params),
                ItemTraversal2.SHALLOW, query);
        return results.get(0);
    }

    private static PropertySet getMessageProperties() {
        return FolderSyncFactory.getSyncPropertySet(22);
    }

    private static QueryStringElement buildFilter(SearchParams params) {
        // The field set and filter text from params become one query string, built once and reused
        // for every folder searched.
        StringBuilder builder = buildFieldQuery(params.getFieldSet(), params.filter);
        return new QueryStringElement(builder.toString());
    }

    /**
     * In order to search the network we need the remote IDs so this will search all local FolderValue IDs
     * 
     * @param context
     * @param accountId
     * @return
     */
    private static List<FolderId> getSearchFolders(Context context, final long accountId) {
        List<FolderId> remoteIds = new ArrayList<>();
        List<FolderValue> folders = app.torrarel.FolderUtils.getFoldersByType(context, accountId, FolderMapping.getEquivalentFolderIds(1));
        for (FolderValue f : folders) {
            // skip folders without a remote id
            if (!TextUtils.isEmpty(f.remoteId) && !"-1L".equals(f.remoteId)) {
                // Folders whose remote id is empty or the literal "-1L" are left out, because the
                // server search needs a remote id.
                remoteIds.add(new FolderId(f.remoteId));
            }
        }
        // May be empty; searchAllFolders then makes no server calls and passes zero counts to
        // reportResults.
        return remoteIds;
    }

    private static XmlElementBase buildSortOrder(SearchParams params) {
        // Use a paged query method and return the requested number at a time
        IndexedPageView res = new IndexedPageView(params.limit);
        // For example, limit 20 and offset 40 ask each folder for at most 20 items starting at
        // index 40; the same window applies to every folder searched.
        res.setIndex(params.offset);
        return res;
    }

    /**
     * Search local folders one at a time and get the total response
     * 
     * @param context
     * @param params
     * @param account
     * @param foldersToSearch
     * @param service
     */
    private static void searchAllFolders(final Context context, final SearchParams params, final Account account, final List<FolderId> foldersToSearch,
            final FolderValue searchResultsFolder, final EwsClient service, QueryStringElement query) {
        // totalRemoteResults sums the server's count of matches per folder, while localResults
        // counts only the items actually returned in this page.
        int totalRemoteResults = 0;
        int localResults = 0;
        // One SearchResultSync is shared across all folders, so all their items land in the same
        // results folder.
        SearchResultSync searchProvider = new SearchResultSync(context, service, account, searchResultsFolder, MessageContract.uri, new Bundle());
        for (FolderId currentFolder : foldersToSearch) {
            FindResults results = searchFolder(params, currentFolder, service, query);
            // A failed folder search is skipped and does not stop the remaining folders.
            if (results.isSuccess()) {
                totalRemoteResults += results.getTotalItemsInView();
                if (!results.getItems().isEmpty()) {
                    localResults += results.getItems().size();
                    try {
                        searchProvider.handleSearchResults(results);
                    } catch (IOException e) {
                        // An IOException while storing results ends the whole search at once:
                        // remaining folders are not searched and reportResults is not called.
                        Logger2.warn("EWS", "Error during search, Search folder likely removed");
                        return;
                    }
                }
            }
        }
        // For example, two folders with 12 and 3 matches and a limit of 10 give totalRemoteResults
        // 15 and localResults 10 + 3 = 13.
        reportResults(context, searchResultsFolder, totalRemoteResults, localResults);
    }

    /**
     * @param context
     * @param params
     * @param account
     * @param folder
     * @param service
     */
    private static void searchSingleFolder(final Context context, final SearchParams params, final Account account, final FolderId folder,
            final FolderValue searchResultsFolder, final EwsClient service, QueryStringElement query) {
        SearchResultSync searchProvider;
        FindResults results = searchFolder(params, folder, service, query);
        int totalRemoteResults = 0;
        int cachedResults = 0;
        // A null result is tolerated here and reported as zero matches.
        if (results != null && results.isSuccess()) {
            totalRemoteResults = results.getTotalItemsInView();
            if (!results.getItems().isEmpty()) {
                cachedResults = results.getItems().size();
                // The sync helper is created only when there are items to store.
                searchProvider = new SearchResultSync(context, service, account, searchResultsFolder, MessageContract.uri, new Bundle());
                try {
                    searchProvider.handleSearchResults(results);
                } catch (IOException e) {
                    Logger2.warn("EWS", "Error during single folder search, Search folder likely removed");
                    // As in searchAllFolders, a storage failure returns before reportResults.
                    return;
                }
            }
        }
        reportResults(context, searchResultsFolder, totalRemoteResults, cachedResults);
    }

    private static void reportResults(Context context, FolderValue searchResultsFolder, int totalRemoteResults, int cachedResults) {
        int total = totalRemoteResults;
        try {
            // A numeric sync5 value on the results folder replaces the remote total, while a null
            // or non-numeric value keeps totalRemoteResults; for example, sync5 "40" with 15
            // remote matches gives total 40.
            total = Integer.valueOf(searchResultsFolder.sync5);
        } catch (NumberFormatException e) {
            // keep the reported total
        }
        Logger2.info("EWS", "Remote search results reported:%d retrieved:%d", total, cachedResults);
        // A total of zero leaves the folder's sync state unchanged, and cachedResults is only
        // logged.
        if (total > 0) {
            SearchFolders.setSyncState(context, searchResultsFolder.id, total);
        }
    }

}
