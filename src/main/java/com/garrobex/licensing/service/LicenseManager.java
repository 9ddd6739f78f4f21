package com.garrobex.licensing.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import app.common.Logger2;

import billing.BillingManager;
import billing.BillingStateListener;

import bulk.subscription.BulkSubscriptionManager;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.hybridagentclient.HybridContentResolver;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import app.profile.ProfileHelper;

import licensing.LicenseChecker;
import app.profile.LicenseState;
import licensing.StringDecoder;
import licensing.SubscriptionMonitor;

import trial.SharedPrefsTrialTracker;
import trial.TrialInfo;
import trial.TrialTracker;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LicenseManager {
    @SuppressLint("StaticFieldLeak")
    private static LicenseManager instance;

    private Context context;
    private BillingManager billing;
    private BulkSubscriptionManager enterpriseProvider;
    private SubscriptionMonitor subscriptionMonitor;
    private TrialTracker trialStore;
    private SharedPreferences prefs;
    private final Object lock = new Object();
    private LicenseState cachedState = null; // this is the master state set when we query software licensing
    private boolean enterpriseSubscribed;

    private LicenseManager(Context context) {
        this.context = context;
        this.billing = BillingManager.create(context);
        this.enterpriseProvider = new BulkSubscriptionManager(this.context);
        this.trialStore = new SharedPrefsTrialTracker(this.context);
        this.subscriptionMonitor = new SubscriptionMonitor();
        subscriptionMonitor.start(this.context, this);
        LicenseChecker.register(this);
        prefs = this.context.getSharedPreferences("com.garrobex.licensing.service.lm_prefs", 0);
        loadTrackedPackages();

        // start shortly, then run this every 12 hours.
        new Handler().postDelayed(new PeriodicRefreshTask(), 100);

    }

    private final ConcurrentHashMap<String, LicenseState> licenseResults = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Integer> nagStates = new ConcurrentHashMap<String, Integer> ();
    private final Set<String> trackedPackages = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static LicenseManager getInstance(Context context) {
        if(instance == null) {
            instance = new LicenseManager(context);
        }
        return instance;
    }

    private static String nagShownKey(final String packageName) {
        return "com.garrobex.licensing.service.lm_prefs.nag_shown." + packageName;
    }

    private void loadTrackedPackages() {
        Set<String> trackedPackagesPref = prefs.getStringSet("com.garrobex.licensing.service.lm_prefs.tracked_packages", trackedPackages);
        synchronized (trackedPackages) {
            trackedPackages.addAll(trackedPackagesPref);
        }
    }

    private void saveTrackedPackages() {
        prefs.edit().putStringSet("com.garrobex.licensing.service.lm_prefs.tracked_packages", trackedPackages).apply();
    }

    private void saveLastUnreliableTimestamp(long timeMillis) {
        prefs.edit().putLong("bsm_last_unreliable_timestamp", timeMillis).apply();
    }

    /**
     * Read the last cached state<br>
     * If it is not available we will return the NOT_PAID state.
     *
     */
    private LicenseState readCachedState() {
        String appDetailsString = prefs.getString("bsm_last_known_state", LicenseState.NOT_PAID.toString());
        long lastTimestamp =  prefs.getLong("bsm_last_unreliable_timestamp", 0);
        // get now
        long nowTimestamp = System.currentTimeMillis();

        if(lastTimestamp == 0){
            // last timestamp was 0 so it's never been set. Set it to now and see if in 1 hour to be safe.
            saveLastUnreliableTimestamp(nowTimestamp);
            return LicenseState.valueOf(appDetailsString);
        }
        if((nowTimestamp - lastTimestamp) > TimeUnit.HOURS.toMillis(1)){
            return LicenseState.NOT_PAID;
        } else {
            // within an hour of it being last unreliable so we'll go with it.
            return LicenseState.valueOf(appDetailsString);
        }
    }

    // return true if packageName had a different LicenseResult than the
    // specified input values
    private boolean updateLicenseResult(String packageName, LicenseState newState, int newNagState) {
        boolean updated = false;
        synchronized (licenseResults) {
            LicenseState oldState = licenseResults.get(packageName);
            if (oldState != newState) {
                updated = true;
                licenseResults.put(packageName, newState);
            }
        }

        synchronized (nagStates) {
            Integer oldNagState = nagStates.get(packageName);
            if (oldNagState == null || oldNagState != newNagState) {
                updated = true;
                nagStates.put(packageName, newNagState);
            }
        }

        return updated;
    }

    /**
     * Update, if existing cached state is different from what's been passed in.
     * Does NOT update cached values in {@code licenseResults} for each profile
     *
     * @return {@code true} if the cached state was updated
     */
    private boolean updateCachedState(LicenseState newState) {
        if (newState != cachedState) {
            cachedState = newState;
            prefs.edit().putString("bsm_last_known_state", cachedState.toString()).apply();
            return true;
        } else {
            return false;
        }
    }

    private void sendUpdateToAllPackages() {
        for (String packageName : trackedPackages) {
            sendUpdateIntent(packageName);
        }
    }

    // send intent about LCS change for this package on all available profiles
    private void sendUpdateIntent(String packageName) {
        Intent lcsIntent = new Intent();
        lcsIntent.setAction("com.garrobex.concierge.action.LCS");
        lcsIntent.putExtra("com.garrobex.extra.PACKAGE_NAME", packageName);
        lcsIntent.setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);

        for (ProfileValue p : ProfileHelper.getVisibleProfiles(context)) {
            ProfileManager.sendBroadcast(context, p, lcsIntent);
        }
    }

    // send intent about LTP change for from this profile
    private void broadcastPurchaseChanged() {
        Intent ltpIntent = new Intent();
        ltpIntent.setAction("com.garrobex.concierge.action.LTP");
        ltpIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        for (ProfileValue p : ProfileHelper.getVisibleProfiles(context)) {
            ProfileManager.sendBroadcast(context, p, ltpIntent);
        }
    }

    /**
     * Figure out what LicenseState the user is in, based on hybrid / billing / subscription.
     *
     * @return either {@code LicenseState.NOT_PAID} or {@code LicenseState.PAID}.
     */
    private LicenseState resolveCurrentState() {
        if (StringDecoder.isOverridden()) {
            return LicenseState.PAID;
        }

        if (!ProfileManager.isCrossProfileEnabled(context)) {
            return querySubscriptionState();
        }
        // get all the current profiles
        ProfileValue[] profiles = ProfileManager.getCachedProfiles(context);

        if (profiles == null) {
            return LicenseState.NOT_PAID;
        }

        final CountDownLatch latch = new CountDownLatch(profiles.length);
        final AtomicBoolean foundPaid = new AtomicBoolean(false);

        for (final ProfileValue profile : profiles) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    LicenseState state = LicenseState.NOT_PAID;
                    try {
                        if (ProfileManager.isCurrentProfile(context, profile)) {
                            // we are on this profile, just query our local value
                            state = querySubscriptionState();
                        } else {
                            // go across profiles and query this profile's licensing state
                            BaseBundle result = HybridContentResolver.callOtherProfile(Uri.parse("content://com.garrobex.licensing.service"),
                                Integer.toString(102),
                                null, null, context, Binder.getCallingUid());

                            // if we aren't able to determine subscription state from another profile, assume not paid
                            if (result != null) {
                                state = LicenseState.valueOf(result.getString("com.garrobex.extra.EXTRA_RESULT", state.toString()));
                            }
                        }

                        if (state == LicenseState.PAID) {
                            // since we found at least one paid account, decrement latch to release the waiting thread
                            foundPaid.set(true);
                            for (int i = 0; i < latch.getCount(); i++) {
                                latch.countDown();
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        // the result couldn't be read, fall back on the last known state
                        if (LicenseState.valueOf(prefs.getString("bsm_last_known_state", LicenseState.NOT_PAID.toString()))
                                .equals(LicenseState.PAID)) {
                            foundPaid.set(true);
                        }
                    } finally{
                        latch.countDown();
                    }
                }
            });
        }

        try {
            // block waiting for paid status to be returned
            //   - once paid status is returned, we will reduce the countdown latch count to 0, ignoring other threads
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return foundPaid.get() ? LicenseState.PAID : LicenseState.NOT_PAID;
    }

    /**
     * Query this device's billing state, and then disconnect.
     */
    private LicenseState queryBillingState() {
        // BillingManager.create gives null when its key can't be built: no billing, not paid.
        if (billing == null) {
            return LicenseState.NOT_PAID;
        }
        // serialize access to the BillingManager
        synchronized (lock) {
            final CountDownLatch connected = new CountDownLatch(1);
            final AtomicBoolean success = new AtomicBoolean(true);

            billing.setListener(new BillingStateListener() {
                @Override
                public void onSubscriptionSupported() {
                    connected.countDown();
                }

                @Override
                public void onSubscriptionUnsupported() {
                    connected.countDown();
                    Logger2.error("LM", "Billing not supported");
                    success.set(false);
                }

                @Override
                public void onDisconnected() {
                    connected.countDown();
                }

                @Override
                public void onPaidStatusChanged(LicenseState state) {
                    // no-op
                }
            });
            if (!billing.startConnection()) {
                // If billing connection fails, end it.
                billing.endConnection();
                return LicenseState.NOT_PAID;
            } else {
                try {
                    Logger2.verbose("LM", "Awaiting connection to BillingClient");
                    boolean timedOut = !connected.await(10, TimeUnit.SECONDS);
                    if(timedOut) {
                        // fall back on the last known state
                        billing.endConnection();
                        Logger2.error("LM", "timed out connecting to BillingClient");
                        return readCachedState();
                    } else {
                        // connected in time, so clear the unreliable timestamp
                        saveLastUnreliableTimestamp(0);
                    }
                    if(!success.get()){
                        // if subscription is not supported, then discard the billing client
                        // no point keeping it around if we can't use the subscription API
                        billing.endConnection();
                        return LicenseState.NOT_PAID;
                    }
                } catch (InterruptedException ex) {
                    billing.endConnection();
                    Logger2.error("LM", "Interrupted connecting to BillingClient");
                    return LicenseState.NOT_PAID;
                }
            }

            if (billing.isReady()) {
                Logger2.debug("LM", "Connected to BillingClient");

                LicenseState result = billing.queryPaidStatus();

                // the connection is only needed for purchasing, so end it
                Logger2.debug("LM", "Disconnecting from BillingClient");
                billing.endConnection();

                return result;
            } else {
                billing.endConnection();
                Logger2.error("LM", "Failed connecting to BillingClient.");
                return LicenseState.NOT_PAID;
            }
        }
    }

    public void handleNagUpdate(final Bundle data) {
        final String packageName = data.getString("com.garrobex.extra.PACKAGE_NAME");
        int updatedNagState = data.getInt("com.garrobex.exra.UPDATED_NAG_STATE", 0);

        // touch nag shown
        synchronized (this) {
            int oldNagValue = prefs.getInt(nagShownKey(packageName), 0);
            if (updatedNagState > oldNagValue) {
                prefs.edit().putInt(nagShownKey(packageName), updatedNagState).apply();
                sendUpdateIntent(packageName);
            }
        }
        //  did they complete a purchase
        if (data.getBoolean("com.garrobex.concierge.extra.PURCHASE_COMPLETED", false)) {
            // push updated license state to all packages tracked to all available profiles
            sendUpdateToAllPackages();
            // tell everyone
            broadcastPurchaseChanged();
        }
    }

    /**
     * Refresh license state for all tracked packages
     */
    public void refreshAllPackages() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                for (String packageName : trackedPackages) {
                    queryLicense(packageName);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Query license for the specified package
     * @param packageName the package which needs to be queried
     */
    public void refreshPackage(final String packageName) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                queryLicense(packageName);
                return null;
            }
        }.execute();
    }

    protected boolean isEnterpriseSubscribed(){
        return enterpriseSubscribed;
    }


    public void clearCachesAndRefresh() {
        enterpriseProvider.clearCache();
        refreshAllPackages();
    }

    public ConciergeContract.ConciergeLicenseQueryResult queryLicense(String packageName) {
        synchronized (trackedPackages) {
            if (trackedPackages.add(packageName)) {
                saveTrackedPackages();
            }
        }
        LicenseState state = resolveCurrentState();

        TrialInfo trialInfo = TrialInfo.resolve(context, trialStore, packageName, state);
        int days = -1;
        LicenseState packageState;
        if (state == LicenseState.PAID) {
            packageState = LicenseState.PAID;
        } else if (trialInfo.isActive()) {
            packageState = LicenseState.TRIAL;
            days = trialInfo.daysRemaining();
        } else {
            packageState = LicenseState.NOT_PAID;
        }
        // Send any updated license state to all tracked packages
        if (updateCachedState(state)) {
            sendUpdateToAllPackages();
        }
        // ...or just notify this specific package
        else if (updateLicenseResult(packageName, packageState, days)) {
            sendUpdateIntent(packageName);
        }

        ConciergeContract.ConciergeLicenseQueryResult result = new ConciergeContract.ConciergeLicenseQueryResult();
        result.licenseKey = packageName;
        result.licenseStatus = packageState;
        result.expiryDays = days;
        result.upgradeRequired = false;
        result.gracePeriodDays = prefs.getInt(nagShownKey(packageName), 0);
        return result;
    }
    /**
     * Query the subscription state from the enterprise and billing sources.
     *  */
    protected LicenseState querySubscriptionState(){
        // an override always counts as paid
        if (StringDecoder.isOverridden()) {
            return LicenseState.PAID;
        }

        enterpriseSubscribed = enterpriseProvider.isBulkSubscribed();
        if(enterpriseSubscribed){
            Logger2.info("LM","querySubscriptionState: isEnterpriseSubsribed:true ... Subscription is PAID");
            return LicenseState.PAID;
        }
            Logger2.info("LM","querySubscriptionState: isEnterpriseSubsribed:false ... checking GooglePlay for an active subscription");

            LicenseState state = queryBillingState();

            Logger2.info("LM","querySubscriptionState: BillingApi found paid subscription:%s", (state==LicenseState.PAID));

            return state;
    }

    private class PeriodicRefreshTask implements Runnable {

        @Override
        public void run() {
            new Handler().postDelayed(new PeriodicRefreshTask(), 43200000L);
            sendUpdateToAllPackages();
        }
    }
}
