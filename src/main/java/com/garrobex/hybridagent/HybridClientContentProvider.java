/*
 * Forwards every content-provider operation it receives to a remote provider selected by user id.
 * Each query, insert, delete, bulkInsert, update, getType and openTypedAssetFile call rewrites the
 * incoming URI's query string into a "hybridrpccontentprovider" URI, acquires a
 * ContentProviderClient for the id carried in that URI, runs the same operation on it and releases
 * it. call() dispatches on the method name: two cross-profile lookups are answered locally or
 * through the content resolver, and the command and observer methods are relayed to a client
 * acquired for the id in arg. Remote failures are logged and turn into null, zero or an empty
 * Bundle.
 */
package com.garrobex.hybridagent;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import app.common.Logger2;

import com.garrobex.hybridagentclient.CrossProfileState;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import renmelor.AgentUtils;
import renmelor.HybridRestrictionsUtil;

/**
 * Holds no per-request state, so each operation acquires and releases its own remote client.
 */
public class HybridClientContentProvider extends ContentProvider {
    private static final String TAG = "HybridAgent_Client";
    /**
     * Method names accepted by call(); any other name falls through to an empty Bundle.
     */
    private static final String HYBRID_AGENT_GET_CROSS_PROFILE_PACKAGE_ENABLED_METHOD_NAME = "com.garrobex.HybridAgent.getCrossProfilePackageEnabled";
    private static final String HYBRID_AGENT_GET_CROSS_PROFILE_STATE_METHOD_NAME = "com.garrobex.HybridAgent.getCrossProfileState";
    private static final String HYBRID_AGENT_GET_CROSS_PROFILE_STATE_METHOD_NAME_RESULT = "com.garrobex.HybridAgent.getCrossProfileState.result";
    private static final String HYBRID_AGENT_CALL_COMMAND = "com.garrobex.hybridagent.callCommand";
    private static final String HYBRID_AGENT_REMOTE_CONTENT_OBSERVER_METHOD = "com.garrobex.hybridagent.remoteContentObserver.method";
    private static final String HYBRID_AGENT_REMOTE_CONTENT_OBSERVER_UNREGISTER = "com.garrobex.hybridagent.remoteContentObserver.unregister";

    public HybridClientContentProvider() {

    }

    @Override
    public boolean onCreate() {
        // Runs once when the provider is created, before any request.
        HybridRestrictionsUtil.refreshRestrictions(getContext());
        return true;
    }

    // Implements ContentProvider. Query.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Taken before forwarding so the perf log below covers the whole remote round trip.
        long startTime = SystemClock.uptimeMillis();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            AgentUtils.logDebug(TAG,"Content Provider, query: client uid= "+ Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " uri= " + Logger2.formatUri(TAG, uri));
        }

        // Every forwarding operation repeats this init before it touches AgentUtils helpers.
        AgentUtils.init(getContext().getApplicationContext());
        // A query without an "@"-separated query string yields a null wrapped URI, and the method
        // then returns a null cursor.
        Cursor cursor = queryRemote(wrapUri(uri), projection, selection, selectionArgs, sortOrder);
        if(cursor!=null && Log.isLoggable(TAG, Log.DEBUG)) {
            int cursorSize = cursor.getCount();

            // getQuery() is non-null here, because a non-null cursor means wrapUri succeeded, and
            // wrapUri needs a query string.
            String actualUri = uri.getQuery().toString();
            long endTime = SystemClock.uptimeMillis();
            // Perf timing is logged only for queries whose inner URI names this entity endpoint.
            if (actualUri.toString().contains("com.garrobex.datagraph.provider/entity_w_sep")) {
               Log.d(TAG, "Perf: Category: " + "NonUI-CLIENT" + " Time: " + (endTime-startTime) + " Count: " + cursorSize + " Uri: " + actualUri);
            }
        }
        return cursor;
    }

    /**
     * Returns null when no client can be acquired or the remote call throws RemoteException.
     */
    private Cursor queryRemote(Uri hybridAgentUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        ContentProviderClient remoteClient = getRemoteClient(hybridAgentUri);
        if (remoteClient != null) {
            try {
                cursor = remoteClient.query(hybridAgentUri, projection, selection, selectionArgs, sortOrder);
            } catch (RemoteException ex) {
                Log.e(TAG, "queryUnstable() remote error: ", ex);
            } finally {
                // Runs on both success and failure so the acquired client is always released; the
                // returned cursor is not closed here.
                remoteClient.release();
            }
        }
        return cursor;
    }

    /**
     * Returns null when the URI has no query or the query cannot be split.
     */
    private Uri wrapUri(Uri uri) {
        String wrapped = wrapQueryUri(uri.getQuery());
        return wrapped == null ? null : Uri.parse(wrapped);
    }

    private ContentProviderClient getRemoteClient(Uri hybridAgentUri) {
        if (hybridAgentUri == null) {
            return null;
        }
        // The target id comes from the URI's user info, else the calling uid is used.
        String userInfo = hybridAgentUri.getUserInfo();
        int UserIdFromUri = userInfo == null || userInfo.isEmpty()?Binder.getCallingUid():Integer.valueOf(userInfo);
        return AgentUtils.acquireProviderClient(getContext(), UserIdFromUri);
    }

    // Implements ContentProvider. Insert.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            AgentUtils.logDebug(TAG,"Content Provider, insert: client uid= "+ Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " uri= " + Logger2.formatUri(TAG, uri));
        }
        AgentUtils.init(getContext().getApplicationContext());
        return insertRemote(wrapUri(uri), values);
    }

    /**
     * Returns null if the URI could not be wrapped, no client is available, or the remote insert
     * throws RemoteException.
     */
    private Uri insertRemote(Uri hybridAgentUri, ContentValues values) {
        Uri profileUri = null;
        ContentProviderClient remoteClient = getRemoteClient(hybridAgentUri);
        if (remoteClient != null) {
            try {
                profileUri = remoteClient.insert(hybridAgentUri, values);
            } catch (RemoteException ex) {
                Log.e(TAG, "insertUnstable() remote error: ", ex);
            } finally {
                remoteClient.release();
            }
        }
        return profileUri;
    }

    // Implements ContentProvider. Delete.
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            AgentUtils.logDebug(TAG,"Content Provider, delete: client uid= "+ Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " uri= " + Logger2.formatUri(TAG, uri));
        }

        AgentUtils.init(getContext().getApplicationContext());
        return deleteRemote(wrapUri(uri), selection, selectionArgs);
    }

    /**
     * Yields 0 rows when wrapping, acquisition or the remote delete fails, so callers can't tell
     * failure from an empty match.
     */
    private int deleteRemote(Uri hybridAgentUri, String selection, String[] selectionArgs) {
        int rowCount = 0;
        ContentProviderClient remoteClient = getRemoteClient(hybridAgentUri);
        if (remoteClient != null) {
            try {
                rowCount = remoteClient.delete(hybridAgentUri, selection, selectionArgs);
            } catch (RemoteException ex) {
                Log.e(TAG, "deleteUnstable() remote error: ", ex);
            } finally {
                remoteClient.release();
            }
        }
        return rowCount;
    }

    // Implements ContentProvider. BulkInsert.
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            AgentUtils.logDebug(TAG,"Content Provider, bulkInsert: client uid= "+ Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " url= " + Logger2.formatUri(TAG, uri));
        }
        AgentUtils.init(getContext().getApplicationContext());
        return bulkInsertRemote(wrapUri(uri), values);
    }

    /**
     * Same fallback as delete: 0 when the client is missing or the remote bulkInsert throws.
     */
    private int bulkInsertRemote(Uri hybridAgentUri, ContentValues[] values) {
        int rowCount = 0;
        ContentProviderClient remoteClient = getRemoteClient(hybridAgentUri);
        if (remoteClient != null) {
            try {
                rowCount = remoteClient.bulkInsert(hybridAgentUri, values);
            } catch (RemoteException ex) {
                Log.e(TAG, "bulkInsertUnstable() remote error: ", ex);
            } finally {
                remoteClient.release();
            }
        }
        return rowCount;
    }

    private String wrapQueryUri(String queryUri) {

        // Rewrites the wrapped URI so that it targets the hybrid RPC content provider,
        // keeping the leading part before the first "@" and encoding the rest as the query.
        if (queryUri == null) {
            return null;
        }
        // StringTokenizer skips empty tokens, so leading, trailing or doubled "@" signs vanish
        // from the rebuilt string.
        StringTokenizer stringTokenizer = new StringTokenizer(queryUri, "@");
        String authority;
        try {

            // An empty query has no first token and throws NoSuchElementException here, which ends
            // up as a null result.
            String token = stringTokenizer.nextToken();
            authority = token;
            // The token count only sets the builder's starting capacity, not its length.
            StringBuilder sb = new StringBuilder(stringTokenizer.countTokens());
            String uri;
            while(true) {
                // Needs at least one token after the first; a query without "@" throws here and is
                // treated as malformed.
                String string = stringTokenizer.nextToken();
                sb.append(string);
                if (!stringTokenizer.hasMoreTokens()) {
                    break;
                }
                sb.append("@");
            }
            uri = sb.toString();
            // URL-encoding packs the rest, including any rejoined "@" and "/", into one query
            // component so it survives Uri.parse intact.
            return authority+"@"+"hybridrpccontentprovider"+"/query?" + URLEncoder.encode(uri,"UTF-8");
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch(NoSuchElementException e) {
            Log.e(TAG, "wrapQueryUri() malformed query");
        }
        return null;
    }

    // Implements ContentProvider.call
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Used only by the cross-profile state branch's perf log.
        long startTime = SystemClock.uptimeMillis();
        // Verify if the call is for getting cross profile availability
        if(HYBRID_AGENT_GET_CROSS_PROFILE_PACKAGE_ENABLED_METHOD_NAME.equals(method)) {
            // Runs outside the try block, so a non-numeric arg or a resolver failure propagates to
            // the caller instead of becoming an empty Bundle.
            return getContext().getContentResolver().call(AgentUtils.buildAuthorityUri(Integer.parseInt(arg)), HYBRID_AGENT_GET_CROSS_PROFILE_PACKAGE_ENABLED_METHOD_NAME, arg, extras);
        } else if(HYBRID_AGENT_GET_CROSS_PROFILE_STATE_METHOD_NAME.equals(method)) {
            // Get the state of the target profile
            CrossProfileState remoteState = HybridRestrictionsUtil.getCrossProfileState(getContext(), Integer.parseInt(arg));
            // Generate a bundle with the returned state
            Bundle retBundle = new Bundle(1);
            // The state travels as a Serializable under the result key, for the caller to read
            // back with that key.
            retBundle.putSerializable(HYBRID_AGENT_GET_CROSS_PROFILE_STATE_METHOD_NAME_RESULT, remoteState);
            if(Log.isLoggable(TAG, Log.DEBUG)){
                long duration = (SystemClock.uptimeMillis()-startTime);
                Log.d(TAG, "Perf: Category: " + "NonUI-Call-Get-State" + " Time: " + duration + " Count: " + 0 + " Uri: " + "NA");
            }
            return retBundle;
        } 
        
        // Held outside the try so the finally block can release it whichever branch acquired it.
        ContentProviderClient rem = null;
        Bundle retBundle;
        try {

            AgentUtils.init(getContext().getApplicationContext());

            if (HYBRID_AGENT_CALL_COMMAND.equals(method)) {

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    AgentUtils.logDebug(TAG,"Command: Content Provider call. client uid= "+ Binder.getCallingUid() + " client pid= " + Binder.getCallingPid());
                }

                // NumberFormatException from parseInt is an IllegalArgumentException, so a
                // non-numeric arg is logged by the catch below and an empty Bundle is returned.
                rem = AgentUtils.acquireProviderClient(getContext(), Integer.parseInt(arg));

                if (rem != null) {
                    // The arg is not forwarded; the remote side receives only the method name and
                    // extras.
                    retBundle = rem.call(method, null, extras);
                    return retBundle;
                }
            } else if (HYBRID_AGENT_REMOTE_CONTENT_OBSERVER_METHOD.equals(method) || HYBRID_AGENT_REMOTE_CONTENT_OBSERVER_UNREGISTER.equals(method)) {

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    AgentUtils.logDebug(TAG,"Command: " + method + ". client uid= "+ Binder.getCallingUid() + " client pid= " + Binder.getCallingPid());
                }

                rem = AgentUtils.acquireProviderClient(getContext(), Integer.parseInt(arg));

                if (rem != null) {
                    retBundle = rem.call(method, null, extras);
                    return retBundle;
                }
            }
        } catch (RemoteException re) {
            Log.e(TAG, "call() remote error: ", re);
        } catch (IllegalArgumentException | SecurityException iae) {
            Log.e(TAG, "call() profile permission error: " + iae.getMessage());
        } finally {
            // Also runs after the early returns above, so the remote client is released before the
            // Bundle reaches the caller.
            if (rem != null) {
                rem.release();
            }
        }
        // Reached for unknown methods, a null client or any caught exception; callers get an empty
        // Bundle rather than null.
        retBundle = new Bundle();
        return retBundle;
    }

    /**
     * Returns 0 when no client is available or the remote update throws RemoteException.
     */
    private int updateRemote(Uri hybridAgentUri, ContentValues values, String selection, String[] selectionArgs) {
        int rowValue = 0;
        ContentProviderClient remoteClient = getRemoteClient(hybridAgentUri);
        if (remoteClient != null) {
            try {
                rowValue = remoteClient.update(hybridAgentUri, values, selection, selectionArgs);
            } catch (RemoteException ex) {
                Log.e(TAG, "updateUnstable() remote error: ", ex);
            } finally {
                remoteClient.release();
            }
        }
        return rowValue;
    }

    // Implements ContentProvider. Update.
    @Override
    public int update(Uri uri, ContentValues values, String selection,  String[] selectionArgs) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            AgentUtils.logDebug(TAG,"Content Provider, update: client uid= "+ Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " uri= " + Logger2.formatUri(TAG, uri));
        }
        AgentUtils.init(getContext().getApplicationContext());
        return updateRemote(wrapUri(uri), values, selection, selectionArgs);
    }

    /**
     * RemoteException is logged and gives null, while FileNotFoundException from the remote side
     * passes up to the caller.
     */
    private AssetFileDescriptor openTypedAssetFileRemote(Uri hybridAgentUri, String mimeTypeFilter, Bundle queryOptions) throws FileNotFoundException {
        AssetFileDescriptor profileFile = null;
        ContentProviderClient remoteClient = getRemoteClient(hybridAgentUri);
        if (remoteClient != null) {
            try {
                // The descriptor returned is handed back to the caller, and the client is released
                // right after the call.
                profileFile = remoteClient.openTypedAssetFileDescriptor(hybridAgentUri, mimeTypeFilter, queryOptions);
            } catch (RemoteException ex) {
                Log.e(TAG, "openTypedAssetFileUnstable() remote error: ", ex);
            } finally {
                remoteClient.release();
            }
        }
        return profileFile;
    }

    @Override
    public String getType(Uri uri) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            AgentUtils.logDebug(TAG,"Content Provider, getType: client uid= "+ Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " uri= " + Logger2.formatUri(TAG, uri));
        }
        AgentUtils.init(getContext().getApplicationContext());
        return getTypeRemote(wrapUri(uri));
    }

    /**
     * Gives null when no client is available or the remote getType fails.
     */
    private String getTypeRemote(Uri hybridAgentUri) {
        String typeValue = null;
        ContentProviderClient remoteClient = getRemoteClient(hybridAgentUri);
        if (remoteClient != null) {
            try {
                typeValue = remoteClient.getType(hybridAgentUri);
            } catch (RemoteException ex) {
                Log.e(TAG, "getTypeUnstable() remote error: ", ex);
            } finally {
                remoteClient.release();
            }
        }
        return typeValue;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle queryOptions) throws FileNotFoundException {
        // Unlike the other operations this logs at info level on every call, and it shows the raw
        // query instead of the formatted URI.
        AgentUtils.logInfo(TAG,"Content Provider, openTypedAssetFile: client uid= "+ Binder.getCallingUid() + " client pid= " + Binder.getCallingPid() + " uri= " + uri.getQuery());
        AgentUtils.init(getContext().getApplicationContext());
        return openTypedAssetFileRemote(wrapUri(uri), mimeTypeFilter, queryOptions);
    }
}
