package com.garrobex.hybridagentclient;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.common.Logger2;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Mirrors the methods of android.content.ContentResolver, but routes each request through the Hybrid Agent
 * content provider to the given profile.
 */
public class HybridContentResolver {

    private static final String TAG = "HybridContentResolver";

    /**
     * Every request goes to this one authority. The real target URI and profile travel inside the
     * request.
     */
    private static final Uri authorityUri = Uri.parse("content://hybridclientcontentprovider");

    /**
     * The registrations sent to other profiles for each observer, kept so unregisterObserver can
     * name each binder proxy there.
     */
    private static final Map<ContentObserver, List<Bundle>> remoteRegistrations = Collections.synchronizedMap(new HashMap<ContentObserver, List<Bundle>>());

    /**
     * Calls the Hybrid Agent content provider with the given method, argument and extras, targeting the given profile.
     *
     * @param uri Content URI to contact.
     * @param cmd Agent side implementation to run for the request.
     * @param arg String to send.
     * @param extras Bundle to send.
     * @param otherUserId The user ID to connect to.
     * @param context The caller Context.
     * @param callingUid The Android concept of UID.
     * @return The result bundle, or an empty bundle if the provider was unavailable or failed.
     *
     * @see ContentResolver#call(Uri, String, String, Bundle)
     */
    public static Bundle callProvider(
            final Uri uri, final String cmd, final String arg, final Bundle extras, final int otherUserId,
            final Context context, final int callingUid) throws RemoteException {
        // Checked first so a null target fails fast, before uri.toString() below.
        if (uri == null) {
            throw new NullPointerException("Authority can not be null.");
        }

        // The capacity of five matches the five keys written below. These key strings form the
        // request format, so both sides must use identical names.
        final Bundle hybridAgentExtras = new Bundle(5);
        hybridAgentExtras.putString("com.garrobex.hybridagent.method", cmd);
        hybridAgentExtras.putString("com.garrobex.hybridagent.arg", arg);
        hybridAgentExtras.putBundle("com.garrobex.hybridagent.extras", extras);
        hybridAgentExtras.putString("com.garrobex.hybridagent.authority", uri.toString());
        hybridAgentExtras.putInt("com.garrobex.hybridagent.callingApplication.uid", callingUid);

        ContentProviderClient contentProviderClient = null;
        try {
            // An unstable client is used so a crash of the agent process reaches this caller as an
            // exception rather than ending this process too.
            contentProviderClient = context.getContentResolver()
                    .acquireUnstableContentProviderClient(authorityUri);

            // No provider with this authority is reachable. Return an empty bundle rather than
            // null.
            if (contentProviderClient == null) {
                return new Bundle();
            }

            // The target profile goes in the arg slot as a decimal string, e.g. user 10 becomes
            // "10". A RemoteException here is not caught and reaches the caller.
            return contentProviderClient.call(
                    "com.garrobex.hybridagent.callCommand",
                    Integer.toString(otherUserId),
                    hybridAgentExtras);
        }
        catch (final IllegalStateException e) {
            // Only logged. Execution falls through to the empty bundle below.
            Log.e(TAG, "ContentResolver.call() error: ", e);
        }
        finally {
            // Released on every path, including the early return and exceptions, so the provider
            // connection does not leak.
            if (contentProviderClient != null) {
                contentProviderClient.release();
            }
        }

        // Fall back to an empty bundle when the call failed.
        return new Bundle();
    }


    /**
     * Calls over to Hybrid Agent to the other profile, so the caller does not have to know the other profile's id.
     *
     * @param uri    Content URI to contact.
     * @param cmd    Agent side implementation to run for the request.
     * @param arg    String to send.
     * @param extras Bundle to send.
     * @param context The caller Context.
     * @param callingUid The Android concept of UID.
     *
     * @see ContentResolver#call(Uri, String, String, Bundle)
     */
    public static Bundle callOtherProfile(
        final Uri uri, final String cmd, final String arg, final Bundle extras, final Context context, final int callingUid)
        throws RemoteException {
        // getOtherProfileUserId falls back to this profile when there is no other one.
        return callProvider(uri, cmd, arg, extras, CrossProfileUris.getOtherProfileUserId(context), context,
            callingUid);
    }

    /**
     * Deletes rows through Hybrid Agent in the given profile.
     *
     * @see ContentResolver#delete(Uri, String, String[])
     */
    public static int deleteRows(
            final Uri url, final String where, final String[] selectionArgs, final int otherUserId, final Context context,
            final int callingUid) {
        return context.getContentResolver().delete(CrossProfileUris.buildProfileUri(url, otherUserId, callingUid), where, selectionArgs);
    }

    /**
     * Template that calls deleteRows to the other profile.
     *
     * @see ContentResolver#delete(Uri, String, String[])
     */
    public static int deleteOtherProfile(final Uri url, final String where, final String[] selectionArgs, final Context context, final int callingUid) {
        return deleteRows(url, where, selectionArgs, CrossProfileUris.getOtherProfileUserId(context), context, callingUid);
    }

    /**
     * Synchronously computes whether a cross profile connection exists.
     *
     * @param otherUserId  The profile to contact.
     * @param context      The caller Context.
     * @param callingUid The Android concept of UID.
     * @return CrossProfileState which indicates the state of the other profile, {@link CrossProfileState#UNKNOWN} if
     *         the call failed.
     */
    public static CrossProfileState getCrossProfileState(final int otherUserId, final Context context, final int callingUid) {
        // Stays UNKNOWN if the call throws one of the caught exceptions.
        CrossProfileState rv = CrossProfileState.UNKNOWN;
        try {
            final Bundle callerExtras = new Bundle(1);
            callerExtras.putInt("com.garrobex.hybridagent.callingApplication.uid", callingUid);
            // No target resource is needed, so an empty URI is wrapped. buildProfileUri still
            // carries the profile and the caller uid.
            final Bundle bundle = context.getContentResolver()
                .call(CrossProfileUris.buildProfileUri(Uri.EMPTY, otherUserId, callingUid),
                    "com.garrobex.HybridAgent.getCrossProfileState", Integer.toString(otherUserId), callerExtras);
            if (bundle != null) {
                // If the bundle lacks this key, getSerializable gives null and that null is
                // returned.
                rv = (CrossProfileState)bundle.getSerializable("com.garrobex.HybridAgent.getCrossProfileState.result");
            }
            else {
                Logger2.debug(TAG, "getCrossProfileState null bundle");
            }
        }
        catch (NullPointerException | IllegalStateException | IllegalArgumentException ex) {
            // Covers a provider that is missing or rejects the call. rv keeps UNKNOWN.
            Logger2.logFormatted(TAG, "getCrossProfileState error %s", ex.getMessage());
        }
        return rv;
    }


    /**
     * Inserts a row through Hybrid Agent in the given profile.
     *
     * @see ContentResolver#insert(Uri, ContentValues)
     */
    public static Uri insertRow(
            final Uri url, final ContentValues values, final int otherUserId, final Context context, final int callingUid) {
        return context.getContentResolver().insert(CrossProfileUris.buildProfileUri(url, otherUserId, callingUid), values);
    }

    /**
     * Template that calls insertRow to the other profile.
     *
     * @see ContentResolver#insert(Uri, ContentValues)
     */
    public static Uri insertOtherProfile(final Uri url, final ContentValues values, final Context context, final int callingUid) {
        return insertRow(url, values, CrossProfileUris.getOtherProfileUserId(context), context, callingUid);
    }

    /**
     * Opens a typed asset file descriptor through Hybrid Agent in the given profile.
     *
     * @see ContentResolver#openTypedAssetFileDescriptor(Uri, String, Bundle)
     */
    public static AssetFileDescriptor openAssetFile(final Context context, final Uri uri, final String mode, final Bundle opts, final int otherUserId, final int callingUid)
        throws FileNotFoundException {
        return context.getContentResolver().openTypedAssetFileDescriptor(CrossProfileUris
            .buildProfileUri(uri, otherUserId, callingUid), mode, opts);
    }

    /**
     * Queries rows through Hybrid Agent in the given profile.
     *
     * @return The cursor, or null if Hybrid Agent returned none or the query failed.
     * @see ContentResolver#query(Uri, String[], String, String[], String)
     */

    public static Cursor queryRows(
            final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder, final int otherUserId,
            final Context context, final int callingUid) {
        // Only IllegalStateException is caught. Anything else thrown by the query reaches the
        // caller.
        try {
            final Cursor returnCursor = context.getContentResolver().query(CrossProfileUris.buildProfileUri(uri, otherUserId, callingUid),
                projection,
                selection,
                selectionArgs,
                sortOrder);

            // ContentResolver.query gives null when the provider cannot be reached. That null is
            // passed on after logging.
            if (returnCursor == null) {
                Log.e(TAG, "Hybrid Agent returned a null cursor.");
                return null;
            }

            return returnCursor;
        }
        catch (final IllegalStateException e) {
            Log.e(TAG, "contentResolver.query() error: ", e);
            return null;
        }
    }

    /**
     * Template that calls queryRows to the other profile.
     *
     * @see ContentResolver#query(Uri, String[], String, String[], String)
     */
    public static Cursor queryOtherProfile(
            final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder, final Context context,
            final int callingUid) {
        return queryRows(uri, projection, selection, selectionArgs, sortOrder, CrossProfileUris.getOtherProfileUserId(context), context, callingUid);
    }

    /**
     * Registers a content observer in the given profile. Changes are delivered back through a binder proxy.
     */
    public static void registerObserver(final ContentObserver contentObserver, final Uri uri, final boolean notifyForDescendants, final int otherUserId, final Context context, final int callingUid) {
        final Bundle extraBundle = new Bundle(6);

        // Wraps the observer in a Binder so the other side can call it back across processes.
        final IBinder contentObserverProxy = new ObserverBinder(contentObserver);

        // Build a packet to send to the other profile.
        extraBundle.putBinder("com.garrobex.hybridagent.remoteContentObserver.iContentObserverProxy", contentObserverProxy);
        // uri must be non-null here.
        extraBundle.putString("com.garrobex.hybridagent.remoteContentObserver.uri", uri.toString());
        extraBundle.putBoolean("com.garrobex.hybridagent.remoteContentObserver.notifyForDecedents", notifyForDescendants);
        extraBundle.putInt("com.garrobex.hybridagent.remoteContentObserver.uid", otherUserId);
        extraBundle.putInt("com.garrobex.hybridagent.callingApplication.uid", callingUid);
        remoteRegistrations.computeIfAbsent(contentObserver, observer -> new CopyOnWriteArrayList<Bundle>()).add(extraBundle);

        // Sent straight to the agent authority, not through buildProfileUri, with the profile as
        // the arg string. The returned bundle is ignored, so the caller gets no confirmation.
        context.getContentResolver()
            .call(authorityUri,
                "com.garrobex.hybridagent.remoteContentObserver.method",
                Integer.toString(otherUserId),
                extraBundle);
    }

    /**
     * Template for registerObserver to the other profile.
     */
    public static void registerObserverOtherProfile(final ContentObserver contentObserver, final Uri uri, final boolean notifyForDescendants, final Context context,
        final int callingUid) {
        registerObserver(contentObserver, uri, notifyForDescendants, CrossProfileUris.getOtherProfileUserId(context), context, callingUid);
    }

    /**
     * Unregisters the observer here and, wherever registerObserver registered it in another
     * profile, there too.
     *
     * @see ContentResolver#unregisterContentObserver(ContentObserver)
     */
    public static void unregisterObserver(final ContentObserver contentObserver, final Context context, final int callingUid) {
        context.getContentResolver().unregisterContentObserver(contentObserver);
        final List<Bundle> registrations = remoteRegistrations.remove(contentObserver);
        if (registrations != null) {
            for (final Bundle registration : registrations) {
                context.getContentResolver().call(authorityUri, "com.garrobex.hybridagent.remoteContentObserver.unregister",
                        Integer.toString(registration.getInt("com.garrobex.hybridagent.remoteContentObserver.uid")), registration);
            }
        }
    }


    /**
     * Updates rows through Hybrid Agent in the given profile.
     *
     * @see ContentResolver#update(Uri, ContentValues, String, String[])
     */
    public static int updateRows(
            final Uri url, final ContentValues values, final String where, final String[] selectionArgs, final int otherUserId, final Context context,
            final int callingUid) {
        return context.getContentResolver().update(CrossProfileUris.buildProfileUri(url, otherUserId, callingUid), values, where, selectionArgs);
    }

    /**
     * Template that calls updateRows to the other profile.
     *
     * @see ContentResolver#update(Uri, ContentValues, String, String[])
     */
    public static int updateOtherProfile(final Uri url, final ContentValues values, final String where, final String[] selectionArgs, final Context context,
        final int callingUid) {
        return updateRows(url, values, where, selectionArgs, CrossProfileUris.getOtherProfileUserId(context), context, callingUid);
    }

    /**
     * Receives change notifications from the other side over binder and replays them on the local
     * observer.
     */
    private static class ObserverBinder extends ContentObserverProxy.Stub {
        private final ContentObserver observer;

        @Override
        public boolean deliverSelfNotifications() {
            return observer.deliverSelfNotifications();
        }

        @Override
        public void dispatchChange(final boolean selfChange) {
            // The one-argument form carries no URI, so null is passed, as
            // ContentObserver.dispatchChange(boolean) itself does.
            observer.dispatchChange(selfChange, null);
        }

        @Override
        public void dispatchChangeWithUri(final boolean selfChange, final Uri uri) {
            observer.dispatchChange(selfChange, uri);
        }

        private ObserverBinder(final ContentObserver observer) {
            this.observer = observer;
        }
    }

    private static class HybridAgentCursorWrapper extends CursorWrapper {
        private Cursor cursor;

        @Override
        public void close() {
            cursor.close();
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            cursor.registerContentObserver(observer);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            cursor.registerDataSetObserver(observer);
        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri) {
            cursor.setNotificationUri(cr, uri);
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            cursor.unregisterContentObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            cursor.unregisterDataSetObserver(observer);
        }

        protected HybridAgentCursorWrapper() {
            super(null);        // this is not a real cursor
        }
    }
}
