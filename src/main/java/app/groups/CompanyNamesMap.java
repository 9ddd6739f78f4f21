/*
 * Caches company names per profile and contact, refreshed whenever the raw-contact entity data of
 * a profile changes. The first load creates an observer, registers it once per profile id on the
 * profile or regular raw-contacts-entity URI, and loads the map synchronously. Later changes rerun
 * the load from the observer callback. Readers see null until a load finishes; a read made while a
 * load is running triggers a change notification once the new map is in place, so the reader can
 * ask again. The shared fields are guarded by this object's monitor, while the query itself runs
 * outside it.
 */
package app.groups;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.ContactsContract;

import app.galsarel.provider.UnifiedContactsContract;

import app.common.Logger2;

import com.garrobex.profile.ProfileManager;

import java.util.Map;

/**
 * Caches company names keyed by profile id, then by contact id. load and unload are
 * reference-counted: only the first load registers the observer and loads, and only the last
 * unload unregisters it and drops the map.
 */
public class CompanyNamesMap {

    /**
     * The outer key is the profile id and the inner key the contact id. The map is null before the
     * first load finishes, after a failed load and after the final unload.
     */
    private Map<Long, Map<Long, String>> companyNames;
    /**
     * Set by a read made during a load, and consumed when that load ends to decide whether to send
     * a change notification.
     */
    private boolean reloadPending;
    private CompanyNamesObserver observer;
    private boolean profileMode = false;
    private int refCount;
    private boolean loading;

    public CompanyNamesMap(boolean profileMode) {
        this.profileMode = profileMode;
    }

    /**
     * The query runs without holding the lock, so readers are not blocked during it. On failure
     * the map is cleared and the flags are reset before the error is rethrown. On success the
     * result is kept only if an observer still exists, so a load that finishes after the last
     * unload leaves the map null.
     */
    private void loadCompanyNames(Context context) {
        final Map<Long, Map<Long, String>> names;
        try {
            names = UnifiedContactUtils.getCompanyNamesByProfile(context, profileMode);
        } catch (Throwable th) {
            synchronized (this) {
                companyNames = null;
                loading = false;
                reloadPending = false;
            }
            throw th;
        }

        boolean reload;
        final CompanyNamesObserver currentObserver;
        synchronized (this) {
            currentObserver = observer;
            if (currentObserver != null) {
                companyNames = names;
            }
            loading = false;
            reload = reloadPending;
            reloadPending = false;
        }
        // The notification is sent outside the lock, through the observer captured while the lock
        // was held.
        if (reload && currentObserver != null) {
            currentObserver.notifyChanged();
        }
    }

    /**
     * Setting loading first makes any read during the query ask for a follow-up notification.
     */
    private void reloadCompanyNames(Context context) {
        synchronized (this) {
            loading = true;
        }
        loadCompanyNames(context);
    }

    public synchronized String getCompanyName(long profileId, long contactId) {
        // Example: a reader calls while an observer-triggered reload runs. It gets the old names,
        // or null, and reloadPending makes that load send a notification when it ends.
        if (loading) {
            reloadPending = true;
        }
        if (companyNames != null) {
            Map<Long, String> profileNames = companyNames.get(profileId);
            if (profileNames != null) {
                return profileNames.get(contactId);
            }
        }
        return null;
    }

    public void load(Context context) {
        synchronized (this) {
            if (++refCount > 1) {
                return;
            }
            // The observer must be assigned before syncAccounts runs, because syncAccounts
            // registers the outer observer field rather than its own reference.
            observer = new CompanyNamesObserver(context);
            observer.syncAccounts(profileMode);
            loading = true;
        }
        // Only the first caller gets here, and it blocks until the query finishes or throws.
        loadCompanyNames(context);
    }

    /**
     * Extra unload calls are clamped back to zero after a warning, so the next load registers
     * again.
     */
    public synchronized void unload() {
        if (--refCount <= 0) {
            if (observer != null) {
                observer.unregisterAccounts();
            }
            observer = null;
            companyNames = null;

            if (refCount < 0) {
                // more unload calls than load calls
                Logger2.warning("CompanyNamesMap", "Unbalance calls of load() and unload()");
                refCount = 0;
            }
        }
    }

    class CompanyNamesObserver extends ContentObserver {
        private Context context;

        CompanyNamesObserver(Context context) {
            // No Handler is given, so onChange runs on the thread that delivers the change.
            super(null);
            this.context = context;
        }

        public void notifyChanged() {
            // The observer passes itself to notifyChange as the originating observer of the
            // change.
            context.getContentResolver().notifyChange(UnifiedContactsContract.buildNoIdUri(profileMode ? ContactsContract.RawContactsEntity.PROFILE_CONTENT_URI : ContactsContract.RawContactsEntity.CONTENT_URI), this, false);
        }

        public void syncAccounts(boolean profileMode) {
            Long[] profiles = UnifiedContactUtils.getProfileIds(context);

            if (profiles != null && profiles.length > 0) {
                for(Long profileId : profiles) {
                    if (profileMode) {
                        ProfileManager.registerContentObserver(context, profileId, ContactsContract.RawContactsEntity.PROFILE_CONTENT_URI, false, observer);
                    } else {
                        ProfileManager.registerContentObserver(context, profileId, ContactsContract.RawContactsEntity.CONTENT_URI, false, observer);
                    }
                }
            }
        }

        public void unregisterAccounts() {
            Long[] profiles = UnifiedContactUtils.getProfileIds(context);

            if (profiles != null && profiles.length > 0) {
                for(Long profileId : profiles) {
                    ProfileManager.unregisterContentObserver(context, profileId, this);
                }
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The reload runs synchronously on the delivering thread.
            reloadCompanyNames(context);
        }
    }
}
