package app.profile2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

/**
 * Singleton facade for the Profile-related API.
 */
public class ProfileGateway {

    /**
     * The holder class is loaded only on the first getInstance call, so INSTANCE is created lazily
     * and the JVM's class initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static ProfileGateway INSTANCE = new ProfileGateway();
    }
    /**
     * Get the singleton {@link ProfileGateway} object
     * @return The singleton {@link ProfileGateway} object
     */
    public static ProfileGateway getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Delete data from a given profile authority
     * @param context the context to use.
     * @param profileId the Id of the profile
     * @param uri the URI of the profile data
     * @param selection An optional restriction to apply to rows when deleting.
     * @param selectionArgs You may include ?s in selection, which will be
     *        replaced by the values from selectionArgs, in order that they appear
     *        in the selection. The values will be bound as Strings.
     * @return the number of rows affected.
     */
    public int delete(Context context, long profileId, Uri uri, String selection, String[] selectionArgs){
        // Passes straight through to ProfileManager and returns its row count unchanged, with no
        // checks on the arguments.
        return ProfileManager.deleteProfileData(context, profileId, uri, selection, selectionArgs);
    }

    /**
     * Insert data to a given profile authority
     * @param context the context to use.
     * @param profileId the id of the profile
     * @param uri the URI of the profile data
     * @param values The map of column names and new values to apply to the columns.
     * @return the URI returned by the profile manager for the inserted data
     */
    public Uri insert(Context context, long profileId, Uri uri, ContentValues values){
        // The returned URI comes from ProfileManager as is and is not inspected here.
        return ProfileManager.insertProfileData(context, profileId, uri, values);
    }

    /**
     * Pull data associated with the profile from provider
     * @param context the context to use.
     * @param profile the profile
     * @param uri The URI to query.
     * @param projection The list of columns to put into the cursor.
     * @param selection A selection criteria to apply when filtering rows.
     * @param selectionArgs You may include ?s in selection, which will be replaced by
     *   the values from selectionArgs, in order that they appear in the selection.
     *   The values will be bound as Strings.
     * @param sortOrder How the rows in the cursor should be sorted.
     * @return a Cursor from the profile manager
     */
    public Cursor query(Context context,
                        ProfileValue profile,
                        Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder){
        // Unlike the other data calls, this one takes a ProfileValue rather than a numeric profile
        // id.
        return ProfileManager.queryProfile(context, profile, uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Register a content observer
     * @param context the context to use
     * @param profileId the id of the profile
     * @param uri the URI to observe
     * @param notifyForDescendents When false, the observer will be notified
     *             whenever a change occurs to the exact URI specified by uri or to one of the
     *             URI's ancestors in the path hierarchy.  When true, the observer will also be
     *             notified whenever a change occurs to the URI's descendants in the path hierarchy.
     * @param observer the {@link ContentObserver} object that will receive
     *             callbacks when changes occur
     */
    public void registerObserver(Context context,
                                 long profileId,
                                 Uri uri,
                                 final boolean notifyForDescendents,
                                 final ContentObserver observer){
        // This class keeps no record of registrations; callers must keep the observer and pass the
        // same instance and profile id to unregisterObserver.
        ProfileManager.registerContentObserver(context, profileId, uri, notifyForDescendents, observer);
    }

    /**
     * Unregister a content observer
     * @param context the context to use
     * @param profileId the id of the profile
     * @param observer the {@link ContentObserver} object to unregister
     */
    public void unregisterObserver(Context context,
                                   long profileId,
                                   final ContentObserver observer){
        // The observer must be the same instance that was given to registerObserver.
        ProfileManager.unregisterContentObserver(context, profileId, observer);
    }

    /**
     * Start an activity with a profile
     * @param context the context to use
     * @param profileValue the profile value to use
     * @param intent the {@link Intent} to dispatch.
     */
    public void dispatchIntent(Context context, ProfileValue profileValue, Intent intent){
        // Despite the method name, this starts an activity rather than sending a broadcast.
        ProfileManager.startActivity(context, profileValue, intent);
    }

    /**
     * Start an activity for a result with a profile
     * @param fromActivity the {@link Activity} used to dispatch the intent
     * @param profileValue the profile value to use
     * @param intent the {@link Intent} to dispatch.
     * @param requestCode the request code to use
     * @param options the options to use. null if not applicable.
     */
    public void startActivityWithProfile(Activity fromActivity,
                                         final ProfileValue profileValue,
                                         final Intent intent,
                                         int requestCode,
                                         Bundle options){
        // All arguments are passed through unchanged, including a null options bundle.
        ProfileManager.startActivityForResult(fromActivity, profileValue, intent, requestCode, options);
    }

    /*Not meant to be used externally*/
    private ProfileGateway(){

    }
}
