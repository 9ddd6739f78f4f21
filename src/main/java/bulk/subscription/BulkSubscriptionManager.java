package bulk.subscription;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.common.Logger2;

import com.garrobex.profile.ProfileManager;

import java.util.concurrent.TimeUnit;

/**
 * A helper class to check for Bulk Subscriptions.
 */
public class BulkSubscriptionManager {

    /**
     * Cache entry invalidation interval
     */
    private static final long cacheDurationMillis = TimeUnit.DAYS.toMillis(1);

    /**
     * Monitor used only by handleLeapResult; the public methods lock on the manager instance
     * itself.
     */
    private final Object cacheLock = new Object();

    /**
     * Null means unknown and makes isBulkSubscribed query the provider. loadCache can only restore
     * true.
     */
    private Boolean bulkSubscribed;

    /**
     * Cached values expiration timestamps.
     */
    private long cacheExpiryTime;

    /**
     * Set once in the constructor. When false, no receiver is registered and isBulkSubscribed
     * always returns false.
     */
    private boolean workProfile;

    private Context appContext;

    private PackageChangeReceiver packageReceiver = new PackageChangeReceiver();

    public BulkSubscriptionManager(Context context) {
        workProfile = ProfileManager.isManagedProfile(context, ProfileManager.getCurrentProfile(context));
        Logger2.info("BSM", "work profile ? " + workProfile);
        // We should be dealing only with the app context to prevent some nasty leaks
        appContext = context.getApplicationContext();
        if(workProfile){
            loadCache();
            registerPackageReceiver();
        }
    }

    /**
     * Check if cached bulkSubscribed value is no longer valid.
     * @return true if expired, false otherwise
     */
    private boolean isCacheExpired() {
        // An expiry of 0, read when no expiry key was stored, always counts as expired.
        return cacheExpiryTime < System.currentTimeMillis();
    }

    private boolean handleLeapResult(Bundle b) {
        Logger2.verbose("BSM", "handling bundle result from LEAP");
        boolean valid = b.getBoolean("com.garrobex.leap.BULK_PURCHASE_RESULT", false);
        String packageName = b.getString("com.garrobex.leap.PACKAGE_NAME", "");
        Logger2.debug("BSM", "valid? " + valid + " package name: " + packageName);
        synchronized (cacheLock) {
            // A positive result counts only when the bundle also names the expected provider
            // package. A missing name reads as "" and fails this test.
            boolean _valid = valid && packageName.equals("com.garrobex.infrastructure.leape");
            cacheLock.notifyAll();
            return _valid;
        }
    }

    private void loadCache() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // A missing key reads as 0, so bulkSubscribed stays null and the first check queries the
        // provider.
        boolean valid = prefs.getInt("bsm_current_v", 0) > 0;
        if (valid) {
            bulkSubscribed = true;
            cacheExpiryTime = prefs.getLong("bsm_cache_expiry", 0);
        } else {
            Logger2.debug("BSM", "loadCache: not valid");
        }
    }

    /**
     * A call to LEAP to figure out if our app has bulk
     * subscriptions or not.
     * It also caches the result with an automatically expiring value.
     * Once it expires, it will have to query LEAP again.
     */
    private void queryLeaps() {
        // Negative and failed answers are cached too, so within this process the provider is asked
        // at most once per day unless clearCache runs.
        boolean valid = queryProvider();
        if (valid) {
            Logger2.debug("BSM", "queryLeaps: found active bulk subscription");
            updateCache(true);
        } else {
            Logger2.debug("BSM", "queryLeaps: bulk subscription is not valid");
            updateCache(false);
        }
    }

    private boolean queryProvider() {
        Bundle result;
        try {
            Uri uri = Uri.parse("content://com.garrobex.infrastructure.leape");
            Logger2.verbose("BSM", "queryProvider: reaching to " + uri);
            // Any exception from the call is logged and treated as not subscribed, as is a null
            // bundle.
            result = appContext.getContentResolver().call(
                    uri,
                    "queryProvider",
                    null,
                    null
            );
            if (result == null) {
                Logger2.debug("BSM", "queryProvider: no LEAP");
                return false;
            }
        } catch (Exception e) {
            Logger2.warn("BSM", e,"queryProvider: failed to communicate with LEAP provider");
            Logger2.error("BSM", "queryProvider: failed to communicate with LEAP provider");
            return false;
        }
        return handleLeapResult(result);
    }

    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry package: URIs, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");

        appContext.registerReceiver(packageReceiver, filter,
                Context.RECEIVER_EXPORTED);
    }

    private void saveCache() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor edit = prefs.edit();

        // Only true is persisted, together with its expiry. False and null remove the flag, so
        // after a restart the state is unknown again.
        if(bulkSubscribed != null && bulkSubscribed){
            edit.putInt("bsm_current_v", 0x1);
            edit.putLong("bsm_cache_expiry", cacheExpiryTime);
        } else {
            edit.remove("bsm_current_v");
        }
        edit.apply();
    }

    private void updateCache(Boolean _bulkSubscribed){
        bulkSubscribed = _bulkSubscribed;
        // Example: a value stored at time t stays valid until t + 86,400,000 ms.
        cacheExpiryTime = System.currentTimeMillis() + cacheDurationMillis;

        saveCache();
    }

    public synchronized void clearCache(){
        // Leaves the value null, so the next isBulkSubscribed queries the provider whatever the
        // expiry.
        updateCache(null);
        Logger2.debug("BSM", "clearCache: caches cleared");
    }
    /**
     * Check if one of our apps has bulk subscription
     * @return true if found a bulk subscribed app on this profile
     */
    public synchronized boolean isBulkSubscribed(){
        if(!workProfile){
            Logger2.debug("BSM", "isBulkSubscribed: not in work profile");
            return false;
        }

        if ((bulkSubscribed == null) || isCacheExpired()) {
            Logger2.info("BSM", "cache expired or empty");
            // Reset before querying. queryLeaps always stores true or false, so after a query the
            // value is non-null.
            bulkSubscribed = null;
            queryLeaps();
        }

        if (bulkSubscribed != null){
            return bulkSubscribed;
        } else {
            Logger2.debug("BSM", "isBulkSubscribed: no subscriptions were found");
            return false;
        }
    }

    /**
     * A private receiver responsible for tracking package install, update and removal events.
     * When a package matching 'com.garrobex.infrastructure.leape' changes,
     * the licensing service is asked to clear its cache.
     */
    private static class PackageChangeReceiver extends BroadcastReceiver {
        /**
         * Static, so it holds no reference to the manager. It acts through the licensing service
         * provider, never this instance, for any package whose name starts with the provider
         * package.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Checks the action again, so intents outside the four registered actions are ignored.
            if (!TextUtils.equals(action, Intent.ACTION_PACKAGE_ADDED)
                    && !TextUtils.equals(action, Intent.ACTION_PACKAGE_FULLY_REMOVED)
                    && !TextUtils.equals(action, Intent.ACTION_PACKAGE_REPLACED)
                    && !TextUtils.equals(action, Intent.ACTION_PACKAGE_CHANGED)) {
                return;
            }

            final Uri data = intent.getData();
            if (data == null) {
                return;
            }

            // For a package: URI the scheme-specific part is the package name.
            final String packageName = data.getEncodedSchemeSpecificPart();
            if (packageName == null) {
                return;
            }

            if (packageName.startsWith("com.garrobex.infrastructure.leape")) {
                Logger2.debug("BSM", "onReceive: package updated: %s, clearing cache", packageName);
                context.getContentResolver().call(Uri.parse("content://com.garrobex.licensing.service"), Integer.toString(103), null, null);
            }
        }
    }
}
