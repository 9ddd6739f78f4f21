package dav.source;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.account.setup.AccountHelper;
import app.account.setup.MessageStore;
import app.draterix.DavPropertyResponse;
import app.common.Logger2;
import app.errors.CodedException;
import app.ical.IcalEvent;
import app.ical.UniqueEntity;
import app.notification4.AccountNotifier;

import com.garrobex.pimbase.idle.DozeAccountSyncHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import sync.util.AccountUtils;
import sync.util.PasswordCrypto;

/**
 * Base class for DAV sync adapters.
 */
public abstract class DavSyncAdapter<T extends UniqueEntity, R extends DavPropertyResponse> extends AbstractThreadedSyncAdapter {

    private static final String TAG = "DavSyncAdapter";

    private com.garrobex.email.provider.contract.Account providerAccount;
    protected DavSource<R, T> davClient;
    protected ArrayList<ContentProviderOperation> pendingOperations;
    protected Account account;
    protected ContentResolver contentResolver;
    protected AccountManager accountManager;
    protected ContentProviderClient provider;

    // Set to true when the sync is canceled.
    private boolean syncCanceled;

    public DavSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        contentResolver = context.getContentResolver();
        accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // One queue is shared by every collection in a sync, so whatever is left in it carries
        // over into the next commit.
        pendingOperations = new ArrayList<>();
    }

    /**
     * Provides a short description for a calendar entry. Used for logging purpose only.
     *
     * @param entity entry to describe
     * @return short description of the event
     */
    public static String describeCalendar(IcalEvent entity) {
        StringBuilder stringBuilder = new StringBuilder();
        // The output is description, summary and time zone name, separated by colons. "null tzid"
        // stands in when there is no time zone.
        stringBuilder.append(String.format("%s:", entity.description));
        stringBuilder.append(String.format("%s:", entity.summary));
        if (entity.timeZone != null) {
            stringBuilder.append(entity.timeZone.getName());
        } else {
            stringBuilder.append("null tzid");
        }
        return stringBuilder.toString();
    }

    /**
     * Utility method to describe the resource.  Used to get a description for logging purposes.
     *
     * @param resource a resource entity
     * @return a string description of the resource
     */
    public static String describeResource(UniqueEntity resource) {
        StringBuilder stringBuilder = new StringBuilder();
        // The fields are joined with colons and followed by the hash code, which helps tell apart
        // instances that have the same fields.
        stringBuilder.append(String.format("%s:", resource.getLocalId()));
        stringBuilder.append(String.format("%s:", resource.getEtag()));
        stringBuilder.append(String.format("%s:", resource.getHref()));
        stringBuilder.append(String.format("%s:", resource.getParentId()));
        stringBuilder.append(String.format("%s:", resource.getTimestamp()));
        stringBuilder.append(String.format("%s:", resource.getUuid()));
        stringBuilder.append(resource.hashCode());
        return stringBuilder.toString();
    }

    /**
     * Schedules a periodic sync job for the account's calendar or contacts authority when the
     * DAV account has a sync interval set.
     *
     * @param context Context
     * @param account Account
     */
    private static void requestCalendarSync(Context context, Account account) {
        com.garrobex.dav.provider.contract.Account davAccount = PasswordCrypto.findDavAccount(account, context);
        if (davAccount != null) {
            String authority = null;
            if (account.type.equals("com.garrobex.dav.caldav")) {
                authority = "com.android.calendar";
            } else if (account.type.equals("com.garrobex.dav.draterix")) {
                authority = "com.android.contacts";
            }

            // A periodic job is scheduled only for the caldav and draterix account types, and only
            // when the interval is positive. A missing DAV account schedules nothing.
            if (!TextUtils.isEmpty(authority) && (davAccount.syncInterval > 0)) {
                DozeAccountSyncHelper.scheduleAccountSyncJob(account, authority, Bundle.EMPTY,
                        AccountUtils.normalizeId(davAccount.syncInterval), MessageStore.getSyncComponentName(authority),
                        true, true, context);
            }

        }
    }

    /**
     * Clears the notifications for this account after a collection was synced.
     * @param username username used for the sync request.
     */
    private void refreshAccount(final String username) {
        try {
            // Any error here is swallowed so a notification problem cannot abort the sync. The
            // looked-up account is kept in providerAccount.
            providerAccount = AccountHelper.getAccountByEmail(getContext(), username);
            if (providerAccount != null) {
                AccountNotifier.getInstance(getContext()).cancelAllForAccount(providerAccount.getId());
            }
        } catch (Exception ex){
            // Ignore.
        }
    }

    /**
     * Records an authentication failure; after three failures in a row the user is asked for the
     * account's credentials and the count starts again.
     *
     * @param username username
     */
    protected void recordSyncFailure(final String username) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        int numFails = prefs.getInt("auth_failed_requests", 0) + 1;

        Logger2.info(TAG, "DrateRix sync failed syncFailedCount " + numFails);

        // On the third failure in a row the user is notified and the stored count goes back to 0.
        // The counts run 1, 2, then 3, which notifies and stores 0. The counter lives in the
        // default preferences under a single key.
        if (numFails >= 3) {
            disableAccount(username);
            numFails = 0;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("auth_failed_requests", numFails);
        editor.apply();
    }

    protected void resetSyncFailures() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("auth_failed_requests", 0);
        editor.apply();
    }

    /**
     * @return sync canceled
     */
    protected boolean isSyncCanceled() {
        return syncCanceled;
    }

    /**
     * @param account Account to check
     * @return true if account sync is disabled
     */
    protected boolean isSyncDisabled(Account account, String authority) {
        return !ContentResolver.getSyncAutomatically(account, authority);
    }

    protected void disableAccount(final String username) {
        try {
            // Failures while notifying are swallowed, so recordSyncFailure still stores the reset
            // count.
            providerAccount = AccountHelper.getAccountByEmail(getContext(), username);
            if (providerAccount != null) {
                // Create a notification for this account.
                AccountNotifier.getInstance(getContext()).notifyCredentialsRequired(providerAccount);
            }
        } catch (Exception ex){
            // Ignore.
        }
    }

    public String[][] splitIntoBatches(final String[] hrefs, int batchSize) {
        // This gives one slot per batch, rounded up. With 10 hrefs and a batch size of 4 there are
        // 3 batches with bounds 0-4, 4-8 and 8-10. An empty input gives an empty array.
        String[][] batches = new String[(int) Math.ceil((double) hrefs.length / batchSize)][];

        int start = 0;
        int end = 0;
        int currentBatch = 0;

        while (start < hrefs.length) {

            end += batchSize;
            // The end bound is clamped so the last batch stops at the array length.
            if (end > hrefs.length) {
                end = hrefs.length;
            }
            Logger2.debug(TAG, "Creating batch %d->%d", start, end);
            String[] batch = ArrayUtils.subarray(hrefs, start, end);
            batches[currentBatch] = batch;

            start += batchSize;
            currentBatch++;
        }

        return batches;
    }

    /**
     * Pulls the remote changes of a collection into the local provider.
     * @param collectionPath collection path
     * @param collectionId collection id
     * @param isDirty whether local changes were pushed; when false an unchanged ctag skips the pull
     * @param addedList ids of the resources added locally
     */
    public void pullRemoteChanges(String collectionPath, long collectionId, boolean isDirty,
                                  List<Long> addedList) throws CodedException {
        Logger2.verbose(TAG, "pullRemoteChanges on uri: %s", collectionPath);

        try {
            String remoteCTag = davClient.getCtag(collectionPath);
            String localCTag = getCTag(collectionPath);

            // The server gave no ctag, but one is stored locally. The pull is abandoned without
            // touching any data, so the stored ctag stays as it is.
            if (remoteCTag == null && localCTag != null) {
                return;
            }

            // An unchanged ctag skips the pull only when isDirty is false. Callers set isDirty
            // after pushing changes or after a lookback change, and that forces the etag
            // comparison anyway.
            if (localCTag != null && localCTag.equals(remoteCTag)) {
                if (isDirty) {
                    Logger2.debug(TAG, "Remote cTag %s has not changed. But we've pushed some local changes, let's check.", remoteCTag);
                } else {
                    Logger2.debug(TAG, "Remote cTag %s has not changed. Skip!", remoteCTag);
                    return;
                }
            } else {
                Logger2.debug(TAG, "Local cTag '%s' differ from remote '%s'. Start syncing!", localCTag, remoteCTag);
            }

            // prepare data structures for sync
            Map<String, String> remoteEtags = davClient.listResponses();
            Map<String, T> localResources = getLocalResources();
            // A null map means the local query failed or gave no cursor, while an empty map means
            // there are no local rows. Only the null case stops the pull, so deletion never runs
            // on a failed read.
            if (localResources == null) {
                return;
            }
            if (remoteEtags == null) {
                return;
            }

            // On a first sync (no local ctag) an empty server listing is not trusted while local
            // rows exist. Carrying on would leave every local row in localResources, and
            // deleteStaleResources would then delete all of them.
            if (remoteEtags.isEmpty() && localCTag == null && !localResources.isEmpty()) {
                Logger2.warn(TAG, "Getting empty response in middle of initial sync. Ignore and stop syncing.");
                return;
            }

            // The loop below uses remove(), not get(). Each href the server lists is taken out of
            // localResources, so after the loop the map holds only local rows whose href the
            // server no longer reports. That remainder is exactly the set passed to
            // deleteStaleResources.
            Set<String> hrefsToDownload = new HashSet<>();
            Map<String, T> entitiesToUpdate = new HashMap<String, T>();

            // finds desired resources by comparing etags from the provider with what on the server
            for (String href : remoteEtags.keySet()) {
                // if there is no local element for this href, the element needs to be added
                final T local = localResources.remove(href);
                if (local == null) {
                    hrefsToDownload.add(href);
                } else {
                    // we have an element for this href, we need to refresh it if etag has been changed
                    if (remoteEtags.get(href) == null
                            || !remoteEtags.get(href).equals(local.getEtag())) {
                        // A null remote etag never equals the local one, so the row is always
                        // queued for update.
                        entitiesToUpdate.put(href, local);
                    }
                }
            }

            // fetch and add new resources missing on the provider, unless sync was canceled
            if (!isSyncCanceled() && !hrefsToDownload.isEmpty()) {
                addMissingResources(hrefsToDownload, remoteEtags, collectionId);
            }

            if (!isSyncCanceled() && !entitiesToUpdate.isEmpty()) {
                updateLocalResources(entitiesToUpdate, remoteEtags, collectionId, addedList);
            }

            // delete any stale records from the adapter which has not been updated
            deleteStaleResources(localResources.keySet(), collectionId);

            // The ctag is stored only when the sync was not canceled. A canceled pass therefore
            // fails the ctag equality check next time and gets pulled again.
            if (!isSyncCanceled()) {
                // update ctag
                updateCTag(collectionPath, remoteCTag);
            }
        } catch (CodedException davEx) {
            // Code 4 is rethrown so onPerformSync can count an authentication failure and stop
            // syncing further collections. Any other failure is only logged, and the ctag is not
            // stored, so the next sync retries this collection.
            if (davEx.getCode() == 4) {
                // Rethrow.
                throw davEx;
            } else {
                Logger2.error(TAG, davEx, "Caught DAVException: Failed to pull remote changes");
            }
        } catch (Exception e) {
            Logger2.error(TAG, e, "Failed to pull remote changes");
        }

    }

    /**
     * Finds the locally added resources and pushes each of them to the server.
     *
     * @param parentId collection Id
     * @param syncContentUri the sync content Uri pointing to the entity type
     * @return a list of new added rows
     */
    public List<Long> pushLocalAdds(Long parentId, String syncContentUri) {
        List<Long> addedList = new ArrayList<>();
        List<T> adds = findLocalAdds(parentId);
        Logger2.debug(TAG, "Found %d added resources.", adds.size());

        int count = 0;
        for (T resource : adds) {

            Logger2.verbose(TAG, "Adding resource %s", resource.getTimestamp());

            // assign new file name
            resource.assignFileName(syncContentUri);
            String etag = pushNewResource(resource);
            // A resource whose push returns no etag is skipped and keeps dirty=1 with a null etag.
            // findLocalAdds therefore picks it up again on the next sync.
            if (etag == null) {
                Logger2.verbose(TAG, "pushLocalAdd(): etag is null!");
                continue;
            }
            count++;
            resource.setEtag(etag);

            // Passing true also writes the uid, and the href set by assignFileName. Once an etag
            // is stored and dirty is cleared, the row matches neither the add query nor the update
            // query.
            updateEtagClearDirty(resource, true);
            if (resource.getTimestamp() != null) {
                Logger2.verbose(TAG, "Adding localId: %d",  resource.getTimestamp());
            } else {
                Logger2.warn(TAG, "pushLocalAdd(): localId is null");
            }
            if (resource.getTimestamp() != null) {
                // Only rows with a non-null id are reported, so the returned list can be shorter
                // than the number of successful pushes.
                addedList.add(resource.getTimestamp());
            }
        }
        Logger2.verbose(TAG, "pushLocalAdds(): number added: %d", count);

        return addedList;
    }

    /**
     * Push (by adds, updates, and deletes) local changes to the provider.  This method calls commitLocalChanges
     * several times so the provider can interpret the changes as a transaction.  This is required (as the
     * {@link #deleteStaleResources(Set, long)} method is only called after this method) so that the provider can determine the
     * state of what records need processing.
     *
     * @param collectionId the id of the top level record (the collection id)
     * @param syncContentUri the sync content uri
     * @return the ids of the added rows and a count of the number of changes made
     */
    public Pair<List<Long>, Integer> pushLocalChanges(Long collectionId, String syncContentUri) {
        List<Long> addedList;

        int changes = 0;

        Logger2.debug(TAG, "pushLocalChanges parent id: %d", collectionId);

        addedList = pushLocalAdds(collectionId, syncContentUri);
        changes += addedList.size();
        // Apply the changes in this phase before passing onto the next.
        commitLocalChanges();

        changes += pushLocalUpdates(collectionId);
        // Apply the changes in this phase before passing onto the next.
        commitLocalChanges();

        changes += pushLocalDeletes(collectionId);
        // Apply the changes in this phase before passing onto the next.
        commitLocalChanges();

        return new Pair<>(addedList, changes);
    }

    /**
     * Push local deletion to remote.
     *
     * @param parentId collection id
     * @return count of operations
     */
    public int pushLocalDeletes(Long parentId) {
        int count;

        // find delete operations
        List<T> deletes = findLocalDeletes(parentId);
        Logger2.debug(TAG, "Found %s deleted resources.", deletes.size());
        for (T resource : deletes) {

            Logger2.verbose(TAG, "Deleting resource %s, href=%s.", resource.getTimestamp(), resource.getHref());

            // perform remote deletions only for copies which existed on the server before
            if (StringUtils.isNotEmpty(resource.getHref())) {
                Logger2.verbose(TAG, "pushLocalDeletes() Calling deleteRemote()");
                deleteRemote(resource);
            }

            // queue the local deletion
            queueDelete(resource);
        }
        count = deletes.size();
        return count;
    }

    /**
     * Finds the locally updated resources and calls {@link #pushUpdatedResource} for each of them.
     *
     * @param collectionId collection id
     * @return change count
     */
    public int pushLocalUpdates(Long collectionId) {
        int count = 0;
        Logger2.verbose(TAG, "pushLocalUpdates(): parentId: %d", collectionId);

        List<T> updates = findLocalUpdates(collectionId);
        Logger2.debug(TAG, "Found %s updated resources.", updates.size());

        for (T resource : updates) {

            Logger2.verbose(TAG, "Updating resource %s, href=%s.", resource.getTimestamp(), resource.getHref());

            // update dirty records
            String etag = pushUpdatedResource(resource);
            if (etag == null) {
                Logger2.verbose(TAG, "pushLocalUpdates(): etag is null");
                // If the server returns no etag, the row stays dirty with its old etag and shows
                // up as an update again on the next sync.
                continue;
            }
            count++;
            resource.setEtag(etag);
            // update etag and clear dirty flag
            updateEtagClearDirty(resource, false);
        }

        Logger2.verbose(TAG, "pushLocalUpdates(): updated: %d", count);

        return count;
    }

    public void updateEtagClearDirty(T resource, boolean isNew) {
        Logger2.verbose(TAG, "updateEtagClearDirty(): %s isNew: %b", describeResource(resource), isNew);

        ContentValues values;
        if (isNew) {
            values = new ContentValues(4);
            values.put(getUidColumn(), resource.getUuid());
            values.put(getHrefColumn(), resource.getHref());
        } else {
            values = new ContentValues(2);
        }

        values.put(getEtagColumn(), resource.getEtag());
        values.put(getDirtyColumn(), 0);

        try {
            // getTimestamp() serves as the row id in the content URI here, just as it does in
            // queueDelete.
            provider.update(ContentUris.withAppendedId(getContentUri(), resource.getTimestamp()), values, null, new String[]{});
        } catch (RemoteException ex) {
            Logger2.warn(TAG, ex, "updateEtagClearDirty(): caught RemoteException");
        }
    }

    public void commitLocalChanges() {
        // An empty queue returns early, so calling this after every phase costs nothing when there
        // is nothing to apply.
        if (pendingOperations.isEmpty()) {
            Logger2.verbose(TAG, "commitLocalChanges(): no changes");
            return;
        }

        try {
            if (Logger2.isLoggable(TAG, Log.VERBOSE)) {
                Logger2.verbose(TAG, "commitLocalChanges() number of changes: %d", pendingOperations.size());
                for (int i = 0; i < pendingOperations.size(); i++) {
                    Logger2.verbose(TAG, "operation %d : %s", i, pendingOperations.get(i).toString());
                }
            }
            ContentProviderResult[] results = provider.applyBatch(pendingOperations);
            if (Logger2.isLoggable(TAG, Log.VERBOSE)) {
                if (results != null) {
                    Logger2.verbose(TAG, "commitLocalChanges(): apply batch num results: %d", results.length);
                    for (int i = 0; i < results.length; i++) {
                        Logger2.verbose(TAG, "commitLocalChanges(): batch result %d : %s", i, results[i].toString());
                    }
                }
            }
            // The queue is cleared only after applyBatch succeeds. If it throws, the same
            // operations stay queued and are sent again, along with any new ones, at the next
            // commitLocalChanges call.
            pendingOperations.clear();
        } catch (RemoteException e) {
            Logger2.error(TAG, e, "commitLocalChanges() caught RemoteException");
        } catch (OperationApplicationException e) {
            Logger2.error(TAG, e, "commitLocalChanges() caught OperationApplicationException");
        }
    }

    /**
     * Creates a resource from its id, href and etag, without a uid.
     *
     * @param id resource id
     * @param href resource href
     * @param etag resource etag
     * @return the created resource
     */
    public T loadDeletedResource(long id, String href, String etag) {
        return createResource(id, href, etag, null);
    }

    public void queueDelete(T resource) {
        pendingOperations.add(
                ContentProviderOperation.newDelete(ContentUris.withAppendedId(getContentUri(), resource.getTimestamp()))
                        .withYieldAllowed(true)
                        .build()
        );
    }

    public void deleteRemote(T resource) {
        try {
            davClient.deleteResource(resource.getHref());
        } catch (Exception e) {
            Logger2.warn(TAG, e, "DELETE remote resource %s failed. Ignore!", resource.getTimestamp());
        }
    }

    /**
     * Builds the base URI from the host, port and auth flags stored in the account and lets the
     * davClient discover the resource home from it.
     */
    protected Uri discoverResourceHome(String username, String password) throws CodedException {
        Uri baseUri;

        String host;
        int port;
        int authFlags;
        String portStr;
        String authFlagsStr;

        host = accountManager.getUserData(account, getHostKey());
        if (StringUtils.isNotEmpty(host)) {
            // A port that is missing or unparsable stays -1, which the port check below ignores.
            port = -1;
            portStr = accountManager.getUserData(account, getPortKey());
            if (StringUtils.isNotEmpty(portStr)) {
                try {
                    port = Integer.parseInt(portStr);
                } catch (NumberFormatException nfEx) {
                    Logger2.error(TAG, nfEx, "Failed to parse port from Android Account");
                }
            }

            authFlags = 1;
            authFlagsStr = accountManager.getUserData(account, getAuthFlagsKey());
            if (StringUtils.isNotEmpty(authFlagsStr)) {
                try {
                    authFlags = Integer.parseInt(authFlagsStr);
                } catch (NumberFormatException nfEx) {
                    Logger2.error(TAG, nfEx, "Failed to parse authFlags from Android Account");
                }
            }
        } else {
            // The fallback reads the fixed keys "host", "port" and "authflags" when the
            // subclass-specific host key gives nothing usable.
            host = accountManager.getUserData(account, "host");
            port = -1;
            portStr = accountManager.getUserData(account, "port");
            if (StringUtils.isNotEmpty(portStr)) {
                try {
                    port = Integer.parseInt(portStr);
                } catch (NumberFormatException nfEx) {
                    Logger2.error(TAG, nfEx, "Failed to parse (legacy) port from Android Account");
                }
            }

            authFlags = 1;
            authFlagsStr = accountManager.getUserData(account, "authflags");
            if (StringUtils.isNotEmpty(authFlagsStr)) {
                try {
                    authFlags = Integer.parseInt(authFlagsStr);
                } catch (NumberFormatException nfEx) {
                    Logger2.error(TAG, nfEx, "Failed to parse (legacy) authFlags from Android Account");
                }
            }
        }

        if (StringUtils.isEmpty(host)) {
            String msg = "discoverResourceHome: failed to load a valid host to connect to.";
            throw new CodedException(0, msg);
        }

        String uriToParse;
        if (host.contains("://")) {
            uriToParse = host;
        } else {
            // If either of the two low bits is set, the scheme is https. The default of 1 gives
            // https, while a stored value of 4 gives http. A host that already contains "://"
            // keeps its own scheme.
            if ((authFlags & 3) != 0) {
                uriToParse = String.format("https://%s", host);
            } else {
                uriToParse = String.format("http://%s", host);
            }
        }
        baseUri = Uri.parse(uriToParse);
        // A port written into the host string wins. The stored port is added only when the parsed
        // URI has none (getPort() returns -1) and the stored port is positive. For example, a host
        // with no port plus a stored 8443 gives host:8443.
        if ((baseUri.getPort() < 1) && (port > 0)) {
            baseUri = baseUri.buildUpon()
                    .encodedAuthority(String.format("%s:%d", baseUri.getHost(), port))
                    .build();
        }

        return davClient.discoverResourceHome(baseUri, username, password);
    }

    public List<T> findLocalAdds(Long parentId) {
        List<T> adds = new ArrayList<>();

        // Dirty rows with no etag have never been pushed, and this is what separates adds from
        // updates (etag IS NOT NULL).
        String selection = String.format("%s=1 AND %s IS NULL", getDirtyColumn(), getEtagColumn());
        if (getParentColumn() != null) {
            // parentId is put into the SQL text as-is. A null becomes the literal null, and
            // "=null" matches no row. The same applies to the delete and update queries.
            selection += String.format(" AND %s=%s", getParentColumn(), parentId);
        }

        Cursor c = null;
        try {
            c = provider.query(getContentUri(), new String[]{getIdColumn(), getUidColumn()}, selection, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    adds.add(createResource(c.getLong(0), null, null, c.getString(1)));
                }
            } else {
                Logger2.verbose(TAG, "findLocalAdds(): cursor is null");
                return adds;
            }
        } catch (RemoteException ex) {
            Logger2.error(TAG, ex, "findLocalAdds() caught RemoteException");
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (Logger2.isLoggable(TAG, Log.VERBOSE)) {
            Logger2.verbose(TAG, "findLocalAdds(): found adds: %d", adds.size());
            for (int i = 0; i < adds.size(); i++) {
                Logger2.verbose(TAG, "findLocalAdds(): adding %d : %s", i, describeResource(adds.get(i)));
            }
        }

        return adds;
    }

    public List<T> findLocalDeletes(Long parentId) {
        List<T> dels = new ArrayList<>();

        String selection = getDeletedColumn() + "=1";
        if (getParentColumn() != null) {
            selection += String.format(" AND %s=%s", getParentColumn(), parentId);
        }

        Cursor c = null;
        try {
            c = provider.query(getContentUri(), new String[]{getIdColumn(), getHrefColumn(), getEtagColumn()}, selection, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    dels.add(loadDeletedResource(c.getLong(0), c.getString(1), c.getString(2)));
                }
            } else {
                Logger2.verbose(TAG, "findLocalDeletes(): cursor is null");
                return dels;
            }
        } catch (RemoteException ex) {
            Logger2.error(TAG, ex, "findLocalDeletes() caught RemoteException");
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (Logger2.isLoggable(TAG, Log.VERBOSE)) {
            Logger2.verbose(TAG, "findLocalDeletes(): found %d", dels.size());
            for (int i = 0; i < dels.size(); i++) {
                Logger2.verbose(TAG, "findLocalDeletes(): delete %d : %s", i, describeResource(dels.get(i)));
            }
        }

        return dels;
    }

    /**
     * Utility method to load the local resources that have an href.
     *
     * @return a map of href -> resource, or null if the query failed
     */
    public Map<String, T> getLocalResources() {
        Map<String, T> localResources = null;

        try {
            // Resources without an href exist only locally.
            Cursor localCursor = provider.query(getContentUri(),
                    new String[]{getIdColumn(), getHrefColumn(), getEtagColumn()},
                    getHrefColumn() + " IS NOT NULL", null, null);
            if (localCursor != null) {
                try {
                    localResources = new HashMap<>();
                    while (localCursor.moveToNext()) {
                        long id = localCursor.getLong(0);
                        String href = localCursor.getString(1);
                        String etag = localCursor.getString(2);
                        T localResource = loadDeletedResource(id, href, etag);
                        // When two rows share an href, the later row replaces the earlier one in
                        // the map.
                        localResources.put(href, localResource);
                    }
                } finally {
                    localCursor.close();
                }
            }
        } catch (RemoteException e) {
            Logger2.error(TAG, e, "Failed to find local resources");
        }

        return localResources;
    }

    public List<T> findLocalUpdates(Long parentId) {
        Logger2.verbose(TAG, "findLocalUpdates(): parentId: %d", parentId);
        List<T> updates = new ArrayList<>();

        String selection = String.format("%s=1 AND %s IS NOT NULL", getDirtyColumn(), getEtagColumn());
        if (getParentColumn() != null) {
            selection += String.format(" AND %s=%s", getParentColumn(), parentId);
        }

        try {
            try (final Cursor cursor2 = provider.query(getContentUri(), new String[]{getIdColumn(), getHrefColumn(), getEtagColumn(), getUidColumn()}, selection, null, null)) {
                if (cursor2 != null) {
                    while (cursor2.moveToNext()) {
                        updates.add(
                                createResource(cursor2.getLong(0), cursor2.getString(1), cursor2.getString(2), cursor2.getString(3))
                        );
                    }
                } else {
                    Logger2.verbose(TAG, "findLocalUpdates(): cursor is null");
                    return updates;
                }
            }
        } catch (RemoteException e) {
            Logger2.error(TAG, e, "findLocalUpdates(): caught remote exception");
        }

        if (Logger2.isLoggable(TAG, Log.VERBOSE)) {
            Logger2.verbose(TAG, "findLocalUpdates(): found: %d", updates.size());
            for (int i = 0; i < updates.size(); i++) {
                Logger2.verbose(TAG, "findLocalUpdates(): update %d : %s", i, updates.get(i).toString());
            }
        }

        return updates;
    }

    @Override
    public void onPerformSync(Account newAccount, Bundle extras, String authority, ContentProviderClient providerClient, SyncResult result) {
        String loggableUsername = Logger2.redact(newAccount.name);
        String username;

        Logger2.debug(TAG, "Checking permissions before starting sync - account=%s", loggableUsername);
        checkPermissions(newAccount, extras, authority);
        Logger2.debug(TAG, "onPerformSync() account:%s/%s\n\tauthority: %s\n\tprovider:%s\n\tsyncResult:%s", loggableUsername, newAccount.type, authority, providerClient.getClass().getName(), result.toDebugString());

        // Disable sync if user turned it off.
        if (isSyncDisabled(newAccount, authority)) {
            Logger2.debug(TAG, "%s davsync disabled for account: %s.", authority, loggableUsername);
            finishSync();
            return;
        }

        // The cancel flag is cleared only after the disabled check. A sync that is disabled
        // returns before this point, so a flag left set by an earlier cancel is never read there.
        syncCanceled = false;
        boolean doesCollectionHaveRecentChanges;
        Pair<List<Long>, Integer> addAndUpdateResult;
        String path;

        provider = providerClient;
        account = newAccount;

        requestCalendarSync(getContext(), account);

        // copy the calendar sync lookback value into the account's sync lookback setting.
        String calendarSyncLookbackNewValue = accountManager.getUserData(account, "calendar_sync_lookback");
        if (calendarSyncLookbackNewValue != null) {
            accountManager.setUserData(account, "synclookback", calendarSyncLookbackNewValue);
        }

        // a changed sync lookback makes every collection get checked against the server.
        boolean fullSyncAfterLookbackChange = false;
        String calendarSyncLookbackChanged = accountManager.getUserData(account, "calendar_sync_lookback_changed");
        // new Boolean(String) is true only for "true", ignoring case. A missing value (null)
        // counts as false.
        Boolean calendarSyncLookbackChangedFlag = new Boolean(calendarSyncLookbackChanged);
        if (calendarSyncLookbackChangedFlag) {
            Logger2.verbose(TAG, "calendar sync lookback value has changed: %s", calendarSyncLookbackNewValue);
            fullSyncAfterLookbackChange = true;
            // The flag is cleared at once, so only this sync gets the forced full check for every
            // collection.
            accountManager.setUserData(account, "calendar_sync_lookback_changed", "false");

        }

        prepareAccount(newAccount);

        username = AccountUtils.findUsername(getContext(), account.name, account.type);
        if (username == null) {
            // If no stored username is found, the account name is used for both discovery and the
            // credentials.
            username = account.name;
        }
        final String password = PasswordCrypto.getPassword(getContext(), account);

        long syncStartTime = System.currentTimeMillis();
        // discover resource home from account and configure the client, then load collections
        Uri baseUri;
        try {
            baseUri = discoverResourceHome(username, password);
            davClient.supportsBatchUpdates();
            loadRemoteCollections(baseUri, username, password);
        } catch (Exception e) {
            Logger2.error(TAG, e, "Failed to refresh remote collections:");
            // Failed to refresh remote collections!
            if (e instanceof CodedException && ((CodedException) e).getCode() == 4) {
                recordSyncFailure(username);
            }
            return;
        }

        Map<String, Long> collections = getKnownHrefs();

        onBeforeSync();

        boolean authFailed = false;
        // Foreach known Href to sync with:
        for (String collection : collections.keySet()) {
            long collectionId = -1;
            try {
                collectionId = collections.get(collection);

                Uri collectionUri;
                // A known href that starts with "http" is used as a full URL. Anything else
                // replaces the path of baseUri.
                if (collection.startsWith("http")) {
                    collectionUri = Uri.parse(collection);
                } else {
                    collectionUri = baseUri.buildUpon().path(collection).build();
                }

                // push local changes first
                davClient.initialize(collectionUri, username, password);
                path = collectionUri.getPath();
                addAndUpdateResult = pushLocalChanges(collectionId, path);
                int changes = addAndUpdateResult.second != null ? addAndUpdateResult.second : 0;
                Logger2.verbose(TAG, "onPerformSync pushLocalChanges returned: %d for: %d : %s", changes, collectionId, path);

                commitLocalChanges();

                // Forcing the pull after local pushes or a lookback change means an unchanged ctag
                // cannot hide the server's view of rows that were just written.
                doesCollectionHaveRecentChanges = changes > 0 || fullSyncAfterLookbackChange;

                // pull new changes from server
                pullRemoteChanges(path, collectionId, doesCollectionHaveRecentChanges, addAndUpdateResult.first);

                commitLocalChanges();

                refreshAccount(username);

            } catch (CodedException davEx) {
                if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                    Logger2.error(TAG, davEx, "Failed sync: %d : %s", collectionId, collection);
                } else {
                    if (collection != null) {
                        // Below debug level only the href's hash code is logged, which keeps the
                        // collection path out of the log.
                        Logger2.error(TAG, davEx, "Failed sync: %d : %d", collectionId, collection.hashCode());
                    } else {
                        Logger2.error(TAG, davEx, "Failed sync null href: %d", collectionId);
                    }
                }

                // an authentication failure stops the sync of the remaining collections
                if (davEx.getCode() == 4) {
                    // An authentication failure ends the whole loop. Any other error moves on to
                    // the next collection.
                    recordSyncFailure(username);
                    authFailed = true;
                    break;
                }

            } catch (Exception e) {
                if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                    Logger2.error(TAG, e, "Failed sync: %d : %s", collectionId, collection);
                } else {
                    if (collection != null) {
                        Logger2.info(TAG, "Failed sync: %d : %d", collectionId, collection.hashCode());
                    } else {
                        Logger2.error(TAG, e, "Failed sync null href: %d", collectionId);
                    }
                }
            } finally {
                // stop once the sync was canceled
                if (isSyncCanceled()) {
                    // The cancel flag is checked after every collection, whether it succeeded or
                    // failed.
                    break;
                }
            }
        }
        finishSync();

        if (!authFailed) {
            resetSyncFailures();
        }

        Logger2.debug(TAG, "onPerformSync complete for account: %s (%s), %d secs", loggableUsername, authority, (System.currentTimeMillis() - syncStartTime) / 1000);
    }

    @Override
    public void onSyncCanceled() {
        Logger2.verbose(TAG, "Sync is canceled");
        super.onSyncCanceled();
        // The flag is only read between sync phases, so a server request already running is not
        // interrupted.
        syncCanceled = true;
    }

    protected String buildSqlHrefList(Set<String> hrefs) {
        Iterator<String> hrefIt = hrefs.iterator();
        // The set must not be empty, because next() on an empty iterator throws. Each href is
        // quoted and escaped, so {a, b} becomes 'a','b', in the set's iteration order.
        StringBuilder hrefsSqlList = new StringBuilder(DatabaseUtils.sqlEscapeString(hrefIt.next()));
        while (hrefIt.hasNext()) {
            hrefsSqlList.append(',');
            hrefsSqlList.append(DatabaseUtils.sqlEscapeString(hrefIt.next()));
        }
        return hrefsSqlList.toString();
    }

// --------------------------- abstract methods ---------------------------

    public abstract String getHrefColumn();

    public abstract String getUidColumn();

    protected abstract Uri getContentUri();

    public abstract void prepareAccount(Account newAccount);

    /**
     * Adds missing resources
     * @param hrefsToDownload Hrefs to download
     * @param remoteEtags remote etags by href
     * @param collectionId collection id
     */
    public abstract void addMissingResources(Set<String> hrefsToDownload, Map<String, String> remoteEtags, long collectionId);

    public abstract void updateLocalResources(Map<String, T> entitiesToUpdate, Map<String, String> remoteEtags, long collectionId, List<Long> addedList);

    protected abstract void loadRemoteCollections(Uri baseUri, String username, String password);

    public abstract void updateCTag(String collection, String remoteCTag);

    protected void onBeforeSync() {
    }

    public abstract String pushUpdatedResource(T resource);

    public abstract String pushNewResource(T resource);

    protected abstract void checkPermissions(Account account, Bundle extras, String authority);

    protected abstract void finishSync();

    public abstract T createResource(long id, String href, String etag, String uid);

    public abstract void deleteStaleResources(Set<String> collections, long collectionId);

    public abstract String getDeletedColumn();

    public abstract String getEtagColumn();

    public abstract String getDirtyColumn();

    public abstract String getIdColumn();

    public abstract String getCTag(String collection);

    public abstract Map<String, Long> getKnownHrefs();

    protected abstract String getAuthFlagsKey();

    protected abstract String getHostKey();

    protected abstract String getPortKey();

    public abstract String getParentColumn();
}
