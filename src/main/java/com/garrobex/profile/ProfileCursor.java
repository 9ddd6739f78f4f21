package com.garrobex.profile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

/**
 * Class that wraps a Cursor that is linked to one or all profiles and a
 * ProfileValue that represents the profile the cursor is linked to. Prefer
 * calling close() over relying on the finalize() path to prevent leaking memory.
 * This class will automatically subscribe to changes in multiple profiles if
 * no specific profile is given.
 */
public class ProfileCursor extends CrossProcessCursorWrapper {

    // Internal variables for context, wrapped cursor,
    // uri, and profile settings
    private Context context;

    // Internal observer for watching for change notifications
    // and when they are fired notifying the registered listeners.
    private final ContentObservable contentObservable = new ContentObservable();
    // Internal observer for picking up changes to the notification
    // Uri and then re-subscribing to all applicable Uris for all profiles
    private final ContentObserver notifyObserver = new CursorObserver(this);
    // Internal observer for picking up changes to the applicable
    // Uris for all profiles and then firing the cursor notification
    private final ContentObserver cursorObserver = new CursorObserver(this);

    // Synchronization object to ensure two threads can't
    // interleave notification registrations and unregistrations
    private final Object lock = new Object();

    // The profile this cursor has a one-to-one mapping with
    private ProfileValue profile = null;
    // The set of profiles this cursor is registered against at the
    // cursorObserver level: May get updated if notifyObserver
    // fires a change
    private ProfileValue[] profiles = null;

    // The Uri to fire notification against
    private Uri notificationUri = null;

    /**
     * Instantiates a new ProfileCursor.
     *
     * @param context     The context of calling component, used for a variety of
     *                    operations (e.g. getting content resolves, profiles, etc.)
     * @param cursor      The cursor to wrap and delegate to.
     * @param profileFrom The profile to fetch data from for this cursor.
     */
    public ProfileCursor(Context context, Cursor cursor, 
                         ProfileValue profileFrom) {
        super(cursor);
        this.context = context;
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(cursor);

        // Save the from profile value
        this.profile = profileFrom;
        // profile must be assigned before registerNotifications runs, because
        // updateNotificationUri chooses this one profile or all profiles based on it.
        Preconditions.checkNotNull(profileFrom);

        // Register for notifications on the newly wrapped cursor
        registerNotifications();
    }

    /**
     * Unregisters from notifications from the profiles this cursor is linked
     * against. Should be called much like a close method. No operations should
     * be performed after this call is made.
     */
    private void unregisterProfiles() {
        // Reached from close, deactivate, finalize and updateNotificationUri. The profiles array
        // is not cleared, so a later call unregisters the same observers again.
        synchronized (lock) {
            if (profiles != null) {
                for (ProfileValue profile : profiles) {
                    ProfileManager.unregisterContentObserver(context, profile.serialNumber, cursorObserver);
                }
            }
            // notifyObserver is removed even when no profile observers were registered.
            context.getContentResolver().unregisterContentObserver(notifyObserver);
            if (notificationUri != null) {
                notificationUri = null;
            }
        }
    }

    /**
     * Registers for notifications from the profiles this cursor is linked
     * against.
     */
    private void registerNotifications() {
        // If the platform Cursor has no getNotificationUri, the error is logged. Only the observer
        // on the shared change Uri below is then registered.
        try {
            // Cache the Uri that is being notified against so we can
            // fire notifications when one of the profile Uri's updates
            notificationUri = getWrappedCursor().getNotificationUri();

            // Register to receive notifications for all profiles
            if (notificationUri != null) {
                updateNotificationUri(notificationUri);
            }
        } catch (NoSuchMethodError e) {
            Log.e("ProfileCursor", "Problem retrieving notification uri for cursor", e);
        }

        // Register on the notification Uri so we can be told when to re-subscribe
        context.getContentResolver().registerContentObserver(
                Uri.parse("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED"),
                true, notifyObserver);
    }

    /**
     * Held under lock so notificationUri cannot be swapped by updateNotificationUri while
     * listeners are being notified.
     */
    private void dispatchChange(boolean selfChange) {
        synchronized (lock) {
            // Fire a notification to all listeners of this cursor
            contentObservable.dispatchChange(selfChange, notificationUri);
        }
    }

    private void updateNotificationUri(Uri notifyUri) {
        synchronized (lock) {
            // Ensure we are registered to the proper Uri and those Uris' for the
            // profiles we are working with
            if (profiles != null) {
                // Uris are compared by reference, so an equal but distinct Uri instance also
                // causes full re-registration. Besides the profile observers, unregisterProfiles
                // also removes notifyObserver and clears notificationUri.
                if (notifyUri == null || notificationUri != notifyUri) {
                    unregisterProfiles();
                    context.getContentResolver().registerContentObserver(
                            Uri.parse("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED"),
                            true, notifyObserver);
                }
            }

            // Register on the actual data Uri
            if (profile == null) {
                // If no profile is supplied fetch all profiles
                profiles = ProfileManager.getProfiles(context);
            } else {
                // A fixed profile always yields a one-element array. Without one, the current
                // profile list is fetched again on every update.
                profiles = new ProfileValue[] {profile};
            }

            // Save the notificationUri so we can dispatch notifications for it
            notificationUri = notifyUri;

            // Register to get notifications for them all
            if (notifyUri != null) {
                // The single cursorObserver is registered once per profile, so a change in any
                // profile triggers one dispatch.
                for (ProfileValue profile : profiles) {
                    ProfileManager.registerContentObserver(context, profile.serialNumber,
                            notifyUri, true, cursorObserver);
                }
            }
        }
    }

    /*
     * Override close to ensure we close the wrapped cursor
     * and also unregister from all notifications. Also calling
     * unregister on this cursor will not close it out. It must be
     * closed separately.
     */
    @Override
    public void close() {
        // The wrapped cursor is closed first, then local listeners are dropped, then profile and
        // notify registrations are removed.
        super.close();

        // Unregister all listeners from the contentObservable
        contentObservable.unregisterAll();

        unregisterProfiles();
    }

    /*
     * Override deactivate to ensure we also unregister from all
     * notifications. Calling unregister on the cursor will not
     * deactivate the wrapped cursor, and it will have to be
     * independently deactivated.
     */
    @Override
    public void deactivate() {
        // Unlike close, listeners registered on contentObservable are kept.
        super.deactivate();
        unregisterProfiles();
    }

    /*
     * This is our last ditch effort to make sure that if the service is closed or killed
     * for memory reasons or the app asplodes that we will still unregister from the content
     * observers to prevent memory leaks and thrashing of people updating the Uris we listen on.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unregisterProfiles();
    }

    /*
     * Override to make sure listeners registered on this cursor also get
     * notifications from it.
     */
    @Override
    public void registerContentObserver(ContentObserver observer) {
        // The observer is registered both on the wrapped cursor and locally. It therefore hears
        // the wrapped cursor's own changes as well as profile-level changes sent through
        // dispatchChange.
        super.registerContentObserver(observer);

        contentObservable.registerObserver(observer);
    }

    /*
     * Override the respond method to ensure we add a profile value to this bundle.
     * Also ensure we return a non null bundle to make contract of the method easier.
     */
    @Override
    public Bundle respond(Bundle extras) {
        // extras must be non-null. When the profile id is the only request and this cursor has a
        // fixed profile, the wrapped cursor is not asked.
        boolean hadProfileId = extras.containsKey("com.garrobex.extras.profile.id");
        Bundle ret = (extras.size() == 1 && hadProfileId && profile != null)
                ? null : super.respond(extras);

        // Make sure we always return a non-null result
        if (ret == null || ret == Bundle.EMPTY) {
            // A new Bundle replaces the shared Bundle.EMPTY, so putLong below never writes into
            // it.
            ret = new Bundle();
        }

        // The profile id is written only when requested. A fixed profile overrides any id returned
        // by the wrapped cursor. Otherwise the wrapped cursor's id is kept, or the current
        // profile's id is used if none was returned.
        if (hadProfileId && (profile != null || !ret.containsKey("com.garrobex.extras.profile.id"))) {
            final ProfileValue _profile = (profile == null)
                    ? ProfileManager.getCurrentProfile(context) : profile;
            ret.putLong("com.garrobex.extras.profile.id", _profile.serialNumber);
        }
        return ret;
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        // The wrapped cursor registers on the new Uri first. Then the per-profile registrations
        // are rebuilt for it.
        super.setNotificationUri(cr, uri);
        try {
            updateNotificationUri(uri);
        } catch (NoSuchMethodError e) {
            Log.e("ProfileCursor", "Problem updating the notification uri", e);
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        super.unregisterContentObserver(observer);

        contentObservable.unregisterObserver(observer);
    }

    /**
     * Both notifyObserver and cursorObserver use this class, so either one only forwards a change
     * to the cursor's listeners. The weak reference lets a still-registered observer avoid keeping
     * the cursor reachable, so finalize can run. A null Handler means onChange runs on the
     * delivering thread.
     */
    private static class CursorObserver extends ContentObserver {
        private final WeakReference<ProfileCursor> cursorRef;

        public CursorObserver(ProfileCursor cursor) {
            super(null);
            cursorRef = new WeakReference<ProfileCursor>(cursor);
        }

        @Override
        public void onChange(boolean selfChange) {
            ProfileCursor cursor = cursorRef.get();
            if (cursor != null) {
                // Listeners are always told selfChange is false, with the cursor's
                // notificationUri.
                cursor.dispatchChange(false);
            }
        }
    }
}
