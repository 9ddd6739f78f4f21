/*
 * Routes content, broadcast, activity and service operations either to the current profile or to
 * another profile on the device. Each operation first asks isCurrentProfile. Local requests go
 * straight to the Context or its ContentResolver. Requests for another profile go to
 * ProfileRouter.instance, or for content operations to HybridContentResolver, and the content path
 * is taken only when refreshCrossProfileState reports ENABLED. Static state is shared by all
 * callers: the current profile is computed once, the profile list is cached only while no owner
 * admin is active and is dropped by a broadcast receiver, and cross-profile state changes are
 * posted to registered observers on the main thread.
 */
package com.garrobex.profile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import app.common.Logger2;
import app.common.NotificationHelper;
import app.common.UpdateReminder;

import app.device2.DeviceIds;

import com.garrobex.hybridagentclient.CrossProfileState;
import com.garrobex.hybridagentclient.CrossProfileUris;
import com.garrobex.hybridagentclient.HybridContentResolver;

import lombok.SneakyThrows;

import resources.ResourceIds;
import resources.ResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public final class ProfileManager {

    /**
     * Also read by AggregateQueryTask to decide whether to record per-profile timings.
     */
    static final String TAG = "ProfileManager";

    // map of communication state observers, each entry indexed by a caller-supplied identity string
    private static Map<String, ObserverEntry> communicationObservers =
            new ConcurrentHashMap<String, ObserverEntry>();
    /**
     * Pairs a callback with the object that is handed back to it as the second argument of
     * onResult.
     */
    private final static class ObserverEntry {
        public ResultCallback observer;
        public Object identity;
    }

    /**
     * Set lazily by getCurrentProfile and not reassigned once non-null, so it stays fixed for the
     * life of the process.
     */
    private static ProfileValue currentProfile = null;

    // lock for managing cross-profile state
    private static CrossProfileState crossProfileState = CrossProfileState.UNKNOWN;
    private static final Object crossProfileLock = new Object();
    /**
     * Uptime in milliseconds of the last probe; it limits rechecks from DISABLED_RECHECK to one
     * per second.
     */
    private static long lastCrossProfileCheck = 0;

    // lock to protect the list of profiles
    private static final Object
            profilesLock = new Object();
    /**
     * Null until the first load and again after the profile-change receiver fires;
     * getCachedProfiles reloads it on demand.
     */
    private static ProfileValue[] cachedProfiles;
    /**
     * Three values: 0 means not checked yet, 1 means no owner admin was found, -1 means one was
     * found; once set it is not reset.
     */
    private static byte managedFlag;
    /**
     * Non-null means the receiver is already registered, which keeps registration to a single
     * instance.
     */
    private static BroadcastReceiver profileChangeReceiver;

    /**
     * Unbounded pool used by queryProfilesConcurrently; threads are created as needed, so every
     * profile query can run at once.
     */
    private static final Executor executor = Executors.newCachedThreadPool();

    // ------------------- APIs called by application code -------------------

    // register a callback to be notified of changes to cross-profile communication state
    public static void registerCommunicationObserver(final String identity, final ResultCallback observer, final Object context) {
        // The identity string is the map key, so registering again with the same identity replaces
        // the earlier entry; the context argument becomes the object passed back to the callback.
        ObserverEntry entry = new ObserverEntry();
        entry.observer = observer;
        entry.identity = context;
        communicationObservers.put(identity, entry);
        Log.d(TAG, "register profile communication observer: " + identity);
    }

    /**
     * Called under profilesLock from getCachedProfiles, which serializes the null check and the
     * assignment; the receiver is registered on the application context, so its lifetime is not
     * tied to the calling component.
     */
    private static void registerProfilesReceiver(final Context context) {
        if (profileChangeReceiver != null) {
            return;
        }
        profileChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Log.i(TAG, "onReceive: profiles changed; " +intent);
                // Only clears the cache; the reload happens on the next getCachedProfiles call.
                cachedProfiles = null;
            }
        };
        Context appContext = context.getApplicationContext();
        IntentFilter profileAddFilter = new IntentFilter();
        profileAddFilter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
        profileAddFilter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
        appContext.registerReceiver(profileChangeReceiver, profileAddFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * UNKNOWN makes the next refreshCrossProfileState probe again, unless one of its early
     * DISABLED checks applies first.
     */
    static void resetCrossProfileState() {
        synchronized (crossProfileLock) {
            Log.i(TAG, "Reset cross-profile state");
            crossProfileState = CrossProfileState.UNKNOWN;
        }
    }

    /* send a broadcast to another user/profile. */
    public static void sendBroadcast(final Context context, final ProfileValue serial, final Intent intent) {
        Intent newIntent = new Intent(intent);

        // Any profile other than the current one goes through ProfileRouter; unlike the content
        // operations, cross-profile state is not checked here.
        if (isCurrentProfile(context, serial)) {
            context.sendBroadcast(newIntent);
        } else {
            ProfileRouter.instance.sendBroadcast(context, serial, newIntent);
        }
        // serial must be non-null, because it is dereferenced here after the send.
        Log.i(TAG, "(profile " + serial.serialNumber + ") SEND_BROADCAST " + intent);
    }

    /* send a broadcast to another user/profile, requiring the given receiver permission. */
    public static void sendBroadcastWithPermission(final Context context, final ProfileValue serial, final Intent intent, String permission) {
        Intent newIntent = new Intent(intent);
        if (isCurrentProfile(context, serial)) {
            context.sendBroadcast(newIntent, permission);
        } else {
            ProfileRouter.instance.sendBroadcastWithPermission(context, serial, newIntent, permission);
        }
        Log.i(TAG, "(profile " + serial.serialNumber + ") SEND_BROADCAST " + intent + " permission:" + permission);
    }

    /* start an activity in particular user space */
    public static void startActivity(final Context context, final ProfileValue serial, final Intent intent) {
        // These flags are OR'ed into the intent only on the cross-profile path in
        // startActivityInternal; requestCode 0 is passed along.
        int flags =
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK;

        startActivityWithFlags(context, serial, intent, flags, 0);

    }

    /* Start an activity in particular user space, passing the provided flags.
     * Shows a toast if the activity cannot be started.
     */
    public static void startActivityWithFlags(Context context, ProfileValue serial, Intent intent, int flags, int requestCode) {
        try {
            // Only IllegalArgumentException becomes a toast naming the target profile; any other
            // exception reaches the caller.
            startActivityInternal(context, serial, intent, flags, requestCode);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "(profile " + serial.serialNumber + ") START_ACTIVITY error starting activity: " + e);
            // getProfileName supplies the managed or unmanaged profile label that is formatted
            // into the error text.
            Toast.makeText(context, String.format(context.getString(ResourceIds.activity_start_error), getProfileName(context, serial)), Toast.LENGTH_SHORT).show();
        }
    }

    public static void startActivityForResult(final Activity activity, final ProfileValue serial, final Intent intent,
                                              final int requestCode, final Bundle options) {
        // The application context serves the profile check and the toast, while the launch itself
        // goes through the Activity so a result can return to it.
        Context context = activity.getApplicationContext();
        if (isCurrentProfile(context, serial)) {
            // The local launch is not wrapped in the catch; only the router path turns
            // IllegalArgumentException into a toast.
            activity.startActivityForResult(intent, requestCode, options);
        } else {
            try {
                ProfileRouter.instance.startActivityForResult(activity, serial, intent, requestCode, options);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "(profile " + serial.serialNumber + ") START_ACTIVITY_FOR_RESULT error starting activity: " + e);
                Toast.makeText(context, String.format(context.getString(ResourceIds.activity_start_error), getProfileName(context, serial)), Toast.LENGTH_SHORT).show();
            }
        }
        Log.i(TAG, "(profile " + serial.serialNumber + ") START_ACTIVITY_FOR_RESULT " + intent);
    }

    /**
     * A local launch uses the intent unchanged and ignores flags and requestCode; another profile
     * gets a copy whose flags are OR'ed with the extra ones, so an intent carrying
     * FLAG_ACTIVITY_CLEAR_TOP, started through startActivity, keeps that flag plus NEW_TASK and
     * MULTIPLE_TASK.
     */
    public static void startActivityInternal(Context context, ProfileValue serial, Intent intent, int flags, int requestCode) {

        Log.i(TAG, "(profile " + serial.serialNumber + ") START_ACTIVITY " + intent);

        if (isCurrentProfile(context, serial)) {
            context.startActivity(intent);
        } else {
            Intent newIntent = new Intent(intent);
            newIntent.setFlags(intent.getFlags() | flags);
            ProfileRouter.instance.startActivity(context, serial, newIntent, requestCode);
        }
    }

    public static boolean startForegroundService(Context context, ProfileValue serial, Intent service) {
        boolean result = false;

        if (isCurrentProfile(context, serial)) {
            // A non-null return from startForegroundServiceSafely counts as success.
            result = NotificationHelper.startForegroundServiceSafely(context, service) != null;
        } else {
            // For another profile the result is whatever ProfileRouter reports; cross-profile
            // state is not consulted here.
            result = ProfileRouter.instance.startForegroundService(context, serial, service);
        }
        Log.i(TAG, "(profile " + serial.serialNumber + ") START_FOREGROUND_SERVICE " + service + "; result: " + result);
        return result;
    }

    public static void unbindService(Context context, ProfileValue serial, final ServiceConnection conn) {
        // The local path unbinds directly, and another profile is unbound through ProfileRouter,
        // the same router that bindService uses for it.
        if (isCurrentProfile(context, serial)) {
            context.unbindService(conn);
        } else {
            ProfileRouter.instance.unbindService(serial, conn);
        }
        Log.i(TAG, "(profile " + serial.serialNumber + ") UNBIND_SERVICE");
    }

    /**
     * Returns the number of rows updated, or 0 when the target is another profile and
     * cross-profile communication is off, or when the cross-profile call throws SecurityException;
     * the INFO log is written on every call, the elapsed time only under DEBUG.
     */
    public static int updateProfileData(Context context, long profileId, final Uri uri, final ContentValues values, final String where, final String[] selectionArgs) {
        long start = SystemClock.uptimeMillis();

        int rowsUpdated = 0;
        // The id is compared as a user serial number, because the current profile is built from
        // getSerialNumberForUser.
        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(profileId))) {
            rowsUpdated = context.getContentResolver().update(uri, values, where, selectionArgs);
        } else if (isCrossProfileEnabled(context)) {
            try {
                // Binder.getCallingUid() yields the uid of the current IPC caller, or this
                // process's own uid when no binder call is in progress.
                rowsUpdated = HybridContentResolver.updateOtherProfile(uri, values, where, selectionArgs, context, Binder.getCallingUid());
            } catch (SecurityException se) {
            }
        }
        Log.i(TAG, "(profile " + profileId + ") UPDATE " + uri);
        // 3 is Log.DEBUG.
        if (Log.isLoggable(TAG, 3)) {
            long finish = SystemClock.uptimeMillis();
            long elapsed = finish - start;
            String message = new StringBuilder().append("(profile ").append(profileId).append(") UPDATE ")
                    .append(uri).append("; elapsed time: ").append(elapsed).append(" ms").toString();
            Log.d(TAG, message);
        }
        return rowsUpdated;
    }

    /**
     * Queries each profile from getProfiles one after another and wraps every non-null cursor in a
     * ProfileCursor. A failing profile is logged and skipped, and the first exception is kept. For
     * example, with two profiles where one throws, the result holds the other one's cursor; if
     * both throw, the first exception propagates.
     */
    public static Cursor[] queryProfiles(Context context, final Uri queryUri, final String[] projection, final String where, final String selectionArgs[], final String orderBy) {
        ProfileValue[] profiles = getProfiles(context);
        List<Cursor> cursors = new ArrayList<Cursor>();
        if (profiles != null) {
            int exceptions = 0;
            RuntimeException rethrowed = null;
            for(ProfileValue profile : profiles) {
                Cursor cursor = null;
                try {
                    cursor = queryProfile(context, profile, queryUri, projection, where, selectionArgs, orderBy);
                } catch (RuntimeException rex) {
                    Log.w(TAG, "Query failed on profile " + profile.toString(), rex);
                    if (exceptions++ == 0) {
                        rethrowed = rex;
                    }
                }
                if (cursor != null) {
                    cursors.add(new ProfileCursor(context, cursor, profile));
                }
            }
            // The kept exception is rethrown only when the failure count reaches the number of
            // profiles, so partial failure still returns results.
            if (exceptions >= profiles.length) {
                throw rethrowed;
            }
        }
        // An empty array, not null, is returned when no profile produced a cursor.
        return cursors.toArray(new Cursor[cursors.size()]);
    }

    public static Cursor queryProfileById(Context context, final long profile, final Uri queryUri, final String[] projection, final String where, final String[] selectionArgs, final String orderBy) {
        return queryProfile(context, ProfileValue.fromSerialNumber(profile), queryUri, projection, where, selectionArgs, orderBy);
    }

    /**
     * Returns null when the target is another profile and cross-profile communication is off, or
     * when the cross-profile query throws SecurityException; the local path returns whatever the
     * ContentResolver gives.
     */
    public static Cursor queryProfile(Context context, final ProfileValue profile, final Uri queryUri, final String[] projection, final String where, final String[] selectionArgs, final String orderBy) {
        Cursor cursor = null;
        long start = SystemClock.uptimeMillis();

        if (isCurrentProfile(context, profile)) {
            cursor = context.getContentResolver().query(queryUri, projection, where, selectionArgs, orderBy);
        } else if (isCrossProfileEnabled(context)) {
            try {
                cursor = HybridContentResolver.queryOtherProfile(queryUri, projection, where, selectionArgs, orderBy, context, Binder.getCallingUid());
            } catch (SecurityException se) {
            }
        }
        if (Log.isLoggable(TAG, 3)) {
            Log.d(TAG, "(profile " + profile.serialNumber + ") QUERY " + queryUri);
        }

        if (cursor != null)  {
            if (Log.isLoggable(TAG, 3)) {
                // Row count and elapsed time are computed only under DEBUG logging, and are logged
                // only for one specific entity URI.
                int count = cursor.getCount();
                long finish = SystemClock.uptimeMillis();

                if (queryUri.toString().contains("com.garrobex.datagraph.provider/entity_w_sep")) {
                    Log.d(TAG, "Perf: Category: NonUI-Single-" + profile.serialNumber  + " Time: "+ (finish - start) + " Count: "+count + " Uri: " + queryUri);
                }
            }
        }
        return cursor;
    }

    /**
     * Queries every profile from getCachedProfiles in parallel and returns the non-null cursors in
     * profile order. With one profile the task runs on the calling thread; otherwise one
     * AggregateQueryTask per profile runs on the executor, and the caller blocks on the latch.
     * Unlike queryProfiles, the list is not filtered by getProfiles' managed-profile check.
     */
    public static Cursor[] queryProfilesConcurrently(Context context, final Uri queryUri, final String[] projection, final String where, final String selectionArgs[], final String orderBy) {
        long start = SystemClock.uptimeMillis();
        // One-element arrays give all tasks a shared, mutable slot for the timing text and for the
        // count of stored cursors.
        final String[] timings = new String[] {""};
        ProfileValue[] profiles = getCachedProfiles(context);
        // Slot i belongs to profiles[i], so packing the non-null slots keeps profile order.
        Cursor[] cursors = new Cursor[profiles.length];
        final int[] counter = new int[] {0};
        if (profiles.length == 1) {
            // a single profile is queried on the calling thread
            new AggregateQueryTask(profiles[0], context, queryUri, projection, where,
                                   selectionArgs, orderBy, timings, cursors, counter).run();
        }
        else {
            // Starts at one per task, and each task counts down in its finally block, so await
            // returns once every task has ended, whether or not its query succeeded.
            final CountDownLatch latch = new CountDownLatch(profiles.length);
            for (int index = 0; index < profiles.length; index += 1) {
                executor.execute(new AggregateQueryTask(profiles[index], latch, index, context,
                                                        queryUri, projection, where, selectionArgs, orderBy, timings, cursors, counter));
            }
            try {
                // Actions before each countDown happen-before await returns, so cursor slots and
                // counter[0] written by worker threads are visible here.
                latch.await();
            } catch (InterruptedException e) {
                // On interruption the method goes on with the cursors stored so far.
                Log.e(TAG, "Interrupted while waiting for cursor countdown latch", e);
            }
        }
        Cursor[] filteredCursors;
        // When every profile produced a cursor the array is returned as it is; otherwise the
        // non-null entries are packed in order, so slots [A, null, C] with counter 2 become [A,
        // C].
        if (counter[0] == cursors.length) {
            filteredCursors = cursors;
        } else {
            int sourceIndex = 0, targetIndex = 0;
            filteredCursors = new Cursor[counter[0]];
            for (; sourceIndex < cursors.length; sourceIndex += 1) {
                if (cursors[sourceIndex] != null) {
                    filteredCursors[targetIndex++] = cursors[sourceIndex];
                }
            }
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            long elapsed = SystemClock.uptimeMillis() - start;
            Log.d(TAG, "AGGREGATED_QUERY total " + elapsed + " ms (" + timings[0] + "); " +
                    queryUri + ": " + where);

            if (queryUri.toString().contains("com.garrobex.datagraph.provider/entity_w_sep")) {
                Log.d(TAG, "Perf: Category: NonUI-Total Time: "+ (elapsed) + " Count: "+filteredCursors.length + " Uri: " + queryUri);
            }
        }

        return filteredCursors;
    }

    @SneakyThrows
    public static AssetFileDescriptor openTypedAssetFileDescriptor(Context context, final long providerProfileId, final Uri queryUrl, final String mimeType, final Bundle extras) throws java.io.FileNotFoundException {
        AssetFileDescriptor afd = null;
        long start = SystemClock.uptimeMillis();
        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(providerProfileId))) {
            afd = context.getContentResolver().openTypedAssetFileDescriptor(queryUrl, mimeType, extras);
        } else if (isCrossProfileEnabled(context)) {
            // The target user comes from CrossProfileUris.getOtherProfileUserId, so
            // providerProfileId decides only between the local and the cross-profile path.
            afd = HybridContentResolver.openAssetFile(context, queryUrl, mimeType, extras,CrossProfileUris.getOtherProfileUserId(context), Binder.getCallingUid());
        }
        if (afd != null && Log.isLoggable(TAG, 3)) {
            long finish = SystemClock.uptimeMillis();
            StringBuilder sb = new StringBuilder();
            sb.append("Elapsed time to get ");
            sb.append(queryUrl);
            sb.append(" from profile ");
            sb.append(providerProfileId);
            sb.append(" in milliseconds ");
            sb.append(finish - start);
            Log.d(TAG, sb.toString());
        }
        Log.i(TAG, "(profile " + providerProfileId + ") OPEN_TYPED_ASSET_FILE" + queryUrl);
        return afd;
    }


    /**
     * Returns the URI of the inserted row, or null when the target is another profile and
     * cross-profile communication is off, or when the call throws SecurityException.
     */
    public static Uri insertProfileData(final Context context, final long profileId, final Uri uri, final ContentValues values) {
        long start = SystemClock.uptimeMillis();

        Uri value = null;
        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(profileId))) {
            value = context.getContentResolver().insert(uri, values);
        } else if (isCrossProfileEnabled(context)) {
            try {
                value = HybridContentResolver.insertOtherProfile(uri, values, context, Binder.getCallingUid());
            }  catch (SecurityException se) {
            }
        }
        Log.i(TAG, "(profile " + profileId + ") INSERT " + uri);
        if (Log.isLoggable(TAG, 3)) {
            long finish = SystemClock.uptimeMillis();
            long elapsed = finish - start;
            String message = new StringBuilder().append("(profile ").append(profileId).append(") INSERT ").append(uri).append("; elapsed time: ").append(elapsed).append(" ms").toString();
            Log.d(TAG, message);
        }

        return value;

    }

    /**
     * Registers the observer only on profiles other than the current one, each through
     * registerContentObserver with that profile's serial number; changes in the current profile
     * are not covered by this call.
     */
    public static void registerContentObserverForAll(Context context, final Uri uri, boolean descendents, final ContentObserver observer) {
        ProfileValue[] profiles = getProfiles(context);
        if (profiles != null) {
            for (ProfileValue profile : profiles) {
                if (!isCurrentProfile(context, profile)) {
                    registerContentObserver(context, profile.serialNumber, uri, descendents, observer);
                }
            }
        }
    }

    /**
     * A non-current id with cross-profile communication off registers nothing and reports nothing
     * back.
     */
    public static void registerContentObserver(final Context context, final long profileId, final Uri uri, final boolean notifyForDescendents, final ContentObserver observer) {
        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(profileId))) {
            context.getContentResolver().registerContentObserver(uri, notifyForDescendents, observer);
        } else if (isCrossProfileEnabled(context)) {
            try {
                HybridContentResolver.registerObserverOtherProfile(observer, uri, notifyForDescendents, context, Binder.getCallingUid());
            }  catch (SecurityException se) {
            }
        }
    }


    // unregister the observer.
    public static void unregisterContentObserver(final Context context, final long profileId, final ContentObserver observer) {
        // The id only selects the local or the cross-profile path; the cross-profile call is given
        // the observer alone, with no URI.
        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(profileId))) {
            context.getContentResolver().unregisterContentObserver(observer);
        } else if (isCrossProfileEnabled(context)) {
            try {
                HybridContentResolver.unregisterObserver(observer, context, Binder.getCallingUid());
            }  catch (SecurityException se) {
            }
        }
    }
    /*
    * Bind to a service in the given profile
    */
    public static boolean bindService(Context context, final ProfileValue profile, Intent service, ServiceConnection conn, int flags) {
        // Cross-profile binding goes through ProfileRouter without the flags argument, which only
        // the local bindService receives.
        boolean isSuccess = false;
        if (isCurrentProfile(context, profile)) {
            isSuccess = context.bindService(service, conn, flags);
        } else {
            isSuccess = ProfileRouter.instance.bindService(context, profile, service, conn);
        }
        Log.i(TAG, "(profile " + profile.serialNumber + ") BIND_SERVICE " + service + "; result = " + isSuccess);
        return isSuccess;
    }

    // return the profile value for which the given cursor's data originated
    public static ProfileValue getProfileFromCursor(Context context, Cursor cursor) {
        // Starts from the current profile, so a null or closed cursor, or one whose reply lacks
        // the key, yields the current profile. Otherwise Cursor.respond is asked with the
        // profile-id key, using Long.MIN_VALUE as the request value, and a reply bundle that
        // contains the key supplies the serial number.
        ProfileValue value = getCurrentProfile(context);
        if (cursor == null || cursor.isClosed()) {
            // no info
        } else {
            Bundle params = new Bundle();
            params.putLong("com.garrobex.extras.profile.id", Long.MIN_VALUE);
            try {
                Bundle options = cursor.respond(params);
                if (options.containsKey("com.garrobex.extras.profile.id")) {
                    long serial = options.getLong("com.garrobex.extras.profile.id");
                    value = ProfileValue.fromSerialNumber(serial);
                }
            } catch (StaleDataException sde) {
                Log.w(TAG, "exception in Cursor.respond(): " + sde);
            }
        }
        return value;
    }

    public static String getProfileName(Context context, ProfileValue profile) {
        // The label follows isManagedProfile, so its fallback rules decide which string a profile
        // gets.
        if (ProfileManager.isManagedProfile(context, profile)) {
            return context.getString(ResourceIds.managed_profile_name);
        } else {
            return context.getString(ResourceIds.unmanaged_profile_name);
        }
    }


    /**
     * False when the current profile could not be determined, so callers then take their
     * cross-profile path.
     */
    public static boolean isCurrentProfile(Context context, ProfileValue profile) {
        ProfileValue currentProfile = getCurrentProfile(context);
        return (currentProfile != null && currentProfile.equals(profile));
    }

    /**
     * Synchronized on the class so the lazy lookup runs once under concurrent callers; a missing
     * UserManager leaves the field null, and the lookup is retried on the next call. A serial of
     * -1 is logged as invalid but is still cached and returned.
     */
    public static synchronized ProfileValue getCurrentProfile(Context context) {
        if (currentProfile == null) {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (um != null) {
                UserHandle user = android.os.Process.myUserHandle();
                currentProfile = ProfileValue.fromSerialNumber(um.getSerialNumberForUser(user));
            } else {
                Log.e(TAG, "Could not access user service");
            }
        }
        if (currentProfile == null || currentProfile.serialNumber == -1) {
            Log.e(TAG, "The current profile is not valid: " + currentProfile);
        }
        return currentProfile;
    }


    /**
     * Returns the profile with the smallest serial number, or null for an empty list; serials 10,
     * 0 and 11 yield the profile with serial 0, and on a tie the first occurrence is kept, because
     * an equal minimum does not change the result.
     */
    public static ProfileValue getLowestSerialProfile(Context context) {
        long minimum = Long.MAX_VALUE;
        ProfileValue current = null;
        ProfileValue[] profiles = getCachedProfiles(context);
        for(ProfileValue profile : profiles) {
            long next = Math.min(minimum, profile.serialNumber);
            if (next != minimum) {
                minimum = next;
                current = profile;
            }
        }
        return current;
    }

    // returns the user id of the given profile, or -1 if it cannot be resolved
    static int getUserId(final Context context, final ProfileValue profile) {
        // The handle's hashCode() serves as the numeric user id; -1 comes back when UserManager is
        // missing or no user has that serial number.
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um != null) {
            UserHandle user = um.getUserForSerialNumber(profile.serialNumber);
            if (user != null) {
                return user.hashCode();
            }
        }
        return -1;
    }

    @SneakyThrows
    public static Bundle callProvider(final Context context, final long profileId, final Uri uri, final String flag, final String data, final Bundle extras) throws RemoteException {
        Bundle bundle = null;
        ContentProviderClient unstableProvider = null;
        long start = SystemClock.uptimeMillis();
        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(profileId))) {
            try {
                // An unstable client makes a crash of the provider's process surface as
                // DeadObjectException, instead of taking this process down with it.
                unstableProvider = context.getContentResolver().acquireUnstableContentProviderClient(uri);
                if (unstableProvider!=null)
                    bundle = unstableProvider.call(flag, data, extras);
            } catch (DeadObjectException e) {
                Log.e(TAG, "exception in call() of " + flag, e);
                throw e;
            } finally {
                //Release the provider if it is not null
                if (unstableProvider != null) {
                    // Released in finally, so the client is returned on success, on a null reply
                    // and on a rethrown exception alike.
                    unstableProvider.release();
                }
            }
        } else if (isCrossProfileEnabled(context)) {
            try {
                bundle = HybridContentResolver.callOtherProfile(uri, flag, data, extras, context, Binder.getCallingUid());
            }  catch (SecurityException se) {
            }
        }
        Log.i(TAG, "(profile " + profileId + ") CALL " + uri + "; method " + flag);
        if (Log.isLoggable(TAG, 3)) {
            long finish = SystemClock.uptimeMillis();
            long elapsed = finish - start;
            String message = new StringBuilder().append("(profile ").append(profileId).append(") CALL ")
                    .append(uri).append("; method ").append(flag).append("; elapsed time: ").append(elapsed).append(" ms").toString();
            Log.d(TAG, message);
        }

        return bundle;
    }

    /**
     * hasOwnerAdmin runs at most once per process, so admins that become active or inactive
     * afterwards do not change this answer.
     */
    private static boolean isManagedDeviceCached(Context context) {
        // true when no device or profile owner admin is active; the result of the first check is cached
        if (managedFlag == 0) {
            managedFlag = hasOwnerAdmin(context) ? (byte)-1 : (byte)1;
        }
        return managedFlag == 1;
    }

    // return true if cross-profile communication is currently enabled
    public static boolean isCrossProfileEnabled(Context context) {
        // Every call may probe the other profile and notify observers, since
        // refreshCrossProfileState does both when the state is UNKNOWN or a recheck is due.
        CrossProfileState next = refreshCrossProfileState(context);
        return (next == CrossProfileState.ENABLED);
    }

    /**
     * Returns the number of rows deleted, or 0 when the other profile is not reachable or the
     * cross-profile call throws SecurityException.
     */
    public static int deleteProfileData(Context context, final long profileId, final Uri uri, final String where, final String[] selectionArgs) {
        long start = SystemClock.uptimeMillis();

        int rowsDeleted = 0;
        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(profileId))) {
            rowsDeleted = context.getContentResolver().delete(uri, where, selectionArgs);
        } else if (isCrossProfileEnabled(context)) {
            try {
                rowsDeleted = HybridContentResolver.deleteOtherProfile(uri, where, selectionArgs, context, Binder.getCallingUid());
            }  catch (SecurityException se) {
            }
        }
        Log.i(TAG, "(profile " + profileId + ") DELETE " + uri);
        if (Log.isLoggable(TAG, 3)) {
            long finish = SystemClock.uptimeMillis();
            long elapsed = finish - start;
            String message = new StringBuilder().append("(profile ").append(profileId).append(") DELETE ")
                    .append(uri).append("; elapsed time: ").append(elapsed).append(" ms").toString();
            Log.d(TAG, message);
        }

        return rowsDeleted;
    }

    /**
     * With cross-profile communication off the result is just the current profile. Otherwise it
     * keeps the current profile plus every profile that isManagedProfile accepts. For example,
     * serials 0 (current), 10 and 11 with no owner admin give [0, 11], because 11 is the highest
     * serial and 10 is dropped.
     */
    public static ProfileValue[] getProfiles(Context context) {
        if (!isCrossProfileEnabled(context)) {
            return new ProfileValue[]{getCurrentProfile(context)};
        }

        ProfileValue[] profiles = getCachedProfiles(context);
        List<ProfileValue> profilesList = new ArrayList<ProfileValue>();
        ProfileValue currentProfile = getCurrentProfile(context);
        for (ProfileValue profile : profiles) {
            if (profile.equals(currentProfile) ||
                    isManagedProfile(context, profile)) {
                profilesList.add(profile);
            }
        }
        return profilesList.toArray(new ProfileValue[profilesList.size()]);
    }

    /**
     * Probes HybridContentResolver only when the state is UNKNOWN, or DISABLED_RECHECK more than
     * one second after the last probe; other states are returned unchanged until
     * resetCrossProfileState. The two early checks force DISABLED without probing or notifying
     * observers.
     */
    private static CrossProfileState refreshCrossProfileState(Context context)
    {
        if (DeviceIds.isHijacked()) {
            return (crossProfileState = CrossProfileState.DISABLED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !UpdateReminder.syncServiceSupported(context)) {
            return (crossProfileState = CrossProfileState.DISABLED);
        }

        CrossProfileState state_old = ProfileManager.crossProfileState;
        CrossProfileState state_new = state_old;
        boolean updateObservers = false;
        long now = SystemClock.uptimeMillis();

        // probe on first use, and while a recheck is pending at most once a second
        if ((state_old == CrossProfileState.UNKNOWN) ||
                ((state_old == CrossProfileState.DISABLED_RECHECK) && ((now - lastCrossProfileCheck) > 1000))) {
            // The probe runs outside crossProfileLock, and the lock is held only for the compare
            // and store that follow.
            state_new = HybridContentResolver.getCrossProfileState(CrossProfileUris.getOtherProfileUserId(context), context, Binder.getCallingUid());
            synchronized (crossProfileLock) {
                if (state_new != crossProfileState) {
                    updateObservers = true;
                    crossProfileState = state_new;
                    Log.i(TAG, "cross-profile state changed to " + crossProfileState);
                }
            }
            // Recorded after every probe, so a probe at 5000 ms allows the next one only once
            // uptime exceeds 6000 ms.
            lastCrossProfileCheck = SystemClock.uptimeMillis();
        }

        /* notify communication observers when the state changed */
        if (updateObservers) {
            // 1 when enabled, 2 otherwise
            final int communicationState = ((state_new != CrossProfileState.ENABLED) ? 2 : 1);

            // Observers run on the main thread one after another, and a throwing observer is
            // logged while the rest still run; the state value is fixed before posting, so each
            // observer receives the state of this change.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<String, ObserverEntry> entry: communicationObservers.entrySet()) {
                        Log.d(TAG, "communicationChanged observer: " + entry.getKey());
                        ObserverEntry observerEntry = entry.getValue();
                        try {
                            observerEntry.observer.onResult(communicationState, observerEntry.identity);
                        } catch (Throwable ex) {
                            Log.w(TAG, "ProfileCommunicationObserver error, identity:" + entry.getKey(), ex);
                        }
                    }
                }
            });
        }
        return state_new;
    }

    /**
     * Get copies of the user profiles. While no device or profile owner admin is active the list is
     * cached, and the cache is cleared when a managed profile is added or removed; otherwise the
     * profiles are enumerated on every call.
     * @param context Application context
     * @return profile values
     */
    public static ProfileValue[] getCachedProfiles(Context context) {
        ProfileValue[] profiles;

        synchronized (profilesLock) {
            if (isManagedDeviceCached(context)) {
                profiles = cachedProfiles;
                if (profiles == null) {
                    // The receiver is registered before the first load, so later profile changes
                    // clear the cache.
                    registerProfilesReceiver(context);
                    profiles = ProfileManager.loadProfiles(context);
                    cachedProfiles = profiles;
                }
                if (profiles == null) {
                    // loadProfiles does not return null, so this early return is reached only if
                    // the cached field held null.
                    return null;
                }
                // Callers get a fresh array filled with values rebuilt from the serial numbers, so
                // changing its slots leaves the cache intact.
                ProfileValue[] profiles_copy = profiles.clone();
                int index = 0;
                for (ProfileValue profileValue : profiles) {
                    profiles_copy[index++] = ProfileValue.fromSerialNumber(profileValue.serialNumber);
                }
                return profiles_copy;
            }
        }

        // With an owner admin present the profiles are enumerated on every call, outside the lock.
        return loadProfiles(context);
    }

    /**
     * UserHandle.hashCode() is its user id, so this compares user ids.
     */
    private static boolean isExcludedUser(UserHandle user) {
        // users with an id of 100 or above are excluded
        return user.hashCode() >= 100;
    }

    /**
     * Lists this user's profiles from UserManager as serial numbers, skipping any other user whose
     * id is 100 or above, while the current user is kept. Returns an empty array, not null, when
     * the service is missing.
     */
    private static ProfileValue[] loadProfiles(Context context) {
        List<ProfileValue> profiles = new ArrayList<ProfileValue>();
        UserHandle currentUser = android.os.Process.myUserHandle();
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um != null) {
            final List<UserHandle> profileList = um.getUserProfiles();
            for (UserHandle user : profileList) {
                if (!currentUser.equals(user) && isExcludedUser(user)) {
                    Logger2.d(TAG, "User profile excluded from enumeration: %s", user);
                    continue;
                }
                profiles.add(ProfileValue.fromSerialNumber(um.getSerialNumberForUser(user)));
            }
        }

        return profiles.toArray(new ProfileValue[profiles.size()]);
    }

    /**
     * Returns false when DevicePolicyManager is missing or no admin is active, and stops at the
     * first owner found.
     */
    public static boolean hasOwnerAdmin(Context context) {
        // true if any active admin is a device owner or profile owner app
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ComponentName> admins = manager.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                String pkg = admin.getPackageName();
                if (manager.isDeviceOwnerApp(pkg) || manager.isProfileOwnerApp(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An active device-owner admin marks every profile as managed, while a profile-owner admin
     * counts only for the current profile. Without either, the profile with the highest serial
     * among several cached profiles counts as managed: for serials [0, 10], 10 is managed and 0 is
     * not, and a lone profile is never managed by this fallback.
     */
    public static boolean isManagedProfile(Context context, ProfileValue profile) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isCurrent = isCurrentProfile(context, profile);
        List<ComponentName> admins = manager.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                String pkg = admin.getPackageName();
                if (manager.isDeviceOwnerApp(pkg)) {
                    return true;
                } else if (isCurrent && manager.isProfileOwnerApp(pkg)) {
                    return true;
                }
            }
        }

        // if it's not obviously a managed profile, check using logic
        ProfileValue[] profiles = getCachedProfiles(context);
        boolean isManagedProfile = false;
        // contains relies on ProfileValue.equals, because getCachedProfiles returns rebuilt
        // values; a profile absent from the list is logged and reported as unmanaged.
        if (Arrays.asList(profiles).contains(profile)) {
            long highest = profile.serialNumber;
            for (ProfileValue profileEntry : profiles) {
                highest = Math.max(highest, profileEntry.serialNumber);
            }
            // if this value is highest, and there are other profiles, then this user is the managed profile
            isManagedProfile = (profiles.length > 1 && profile.serialNumber == highest);
        } else {
            Log.e(TAG, "Cannot determine managed state for profile: " + profile);
        }
        return isManagedProfile;
    }

    /**
     * Whether the policy of a managed profile lets social notifications in: the "allow_social"
     * restriction its administrator sets on this application, allowed when none is set.
     */
    public static boolean isSocialAllowed(Context context, ProfileValue profile) {
        final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        final Bundle restrictions = userManager.getApplicationRestrictions(context.getPackageName());
        // A null restrictions Bundle or a missing key both count as allowed.
        return restrictions == null || restrictions.getBoolean("allow_social", true);
    }

    /**
     * Check for the case where there is only one profile on the device, and it is the managed profile
     * @param context
     * @param serial
     * @return true if the given profile is the only profile on the device and it is managed
     */
    public static boolean isSoleManagedProfile(Context context, ProfileValue serial) {
        // With a single cached profile the serial-number fallback in isManagedProfile never
        // answers true, so only an active device-owner admin, or a profile-owner admin for the
        // current profile, can make this true.
        return ProfileManager.isManagedProfile(context, serial) && getCachedProfiles(context).length == 1;
    }
}
