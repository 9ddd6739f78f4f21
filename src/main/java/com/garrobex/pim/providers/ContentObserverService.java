/*
 * Watches call log, contact, account, priority-state and text-message content for changes, giving
 * each group of observers its own background HandlerThread looper. onStartCommand checks
 * permissions and then registers the observers in a fixed order. The contacts observer comes
 * before the call log observers so that each new call log observer can be added to it as a
 * listener. Call log observers are kept per SIM subscription id, and onSubscriptionsLoaded adds
 * more of them once the call log looper exists. A local broadcast receiver sends locale-change and
 * resume actions on to the observers. onDestroy unregisters every observer, quits the loopers and
 * drops the receiver.
 */
package com.garrobex.pim.providers;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.telephony.SubscriptionManager;
import android.util.Log;

import app.common.Logger2;
import app.common.NotificationHelper;
import app.galsarel.provider.AccountsContract;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergePermissionCheckResult;
import com.garrobex.profile.ProfileManager;
import com.garrobex.runtimepermissions.PermissionManager;

import infrastructure.receivers.SimSubscriptionCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This service watches various providers for changes, including call logs, text messages, SIM updates etc.
 */
public class ContentObserverService extends Service implements SimSubscriptionCallback {

    /**
     * Log tag of this service.
     */
    private static final String LOG_TAG = "ContentObserverService";
    /**
     * Map between subscription id and call log observer
     */
    private HashMap<Integer, CallLogContentObserver> callLogObservers = new HashMap<Integer, CallLogContentObserver>();
    /**
     * Created only in multi-SIM mode and registered on the call log URI; dump prints its
     * diagnostics when it exists.
     */
    private CallLogObserver diagnosticObserver;
    /**
     * Anonymous observer on the accounts content of every profile; it turns each change into
     * explicit broadcasts.
     */
    private ContentObserver contentUpdateRelayObserver;
    private PimContentObserverBase txtMsgObserver;
    private ContactsObserver contactObserver;
    private PriorityStateObserver priorityStateObserver;
    /**
     * Each looper comes from a background HandlerThread created lazily in onStartCommand, is
     * reused on later starts and is quit in onDestroy.
     */
    private Looper callLogLooper;
    private Looper txtMsgLooper;
    private Looper contactLooper;
    private Looper priorityLooper;
    /**
     * Non-null only once registerLocaleReceiver has run, which happens only when both call log
     * permissions are granted.
     */
    private BroadcastReceiver localReceiver;
    public static boolean enabled = true;
    private static final Uri SIM_INFO_URI = Uri.parse("content://telephony/siminfo");

    /**
     * Set true at the end of a permitted onStartCommand and false in onDestroy.
     */
    private boolean running = false;

    /**
     * Requires callLogLooper to be set, because each observer gets a Handler on it. Repeated calls
     * add observers only for subscriptions not yet in callLogObservers.
     */
    private void createCallLogObservers() {
        if (!isMultiSim()) {
            Logger2.info(LOG_TAG, "create single call logs observer");
            // id of the single observer that is not bound to a SIM subscription
            createCallLogObserver(-2);
        } else {
            createDiagnosticObserver();

            ArrayList<Integer> subscriptionIds = new ArrayList<>();
            // Each siminfo row's _id is taken as a subscription id; a null projection returns all
            // columns.
            Cursor cursor = getContentResolver().query(SIM_INFO_URI, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Throws IllegalArgumentException when the cursor has no _id column;
                        // nothing here catches it, so it reaches the caller.
                        int index = cursor.getColumnIndexOrThrow("_id");
                        subscriptionIds.add(cursor.getInt(index));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                // A failed query leaves no per-SIM observers, but the diagnostic observer created
                // above stays registered.
                Logger2.info(LOG_TAG, "Query siminfo failed");
                return;
            }
            Logger2.info(LOG_TAG, "subscriptionIds total=%d", subscriptionIds.size());
            for (int subscriptionId : subscriptionIds) {
                // Because existing ids are skipped here, the re-initialization branch of
                // createCallLogObserver is reached only through the single-SIM id -2.
                if (callLogObservers.containsKey(subscriptionId)) {
                    continue;
                }
                Logger2.info(LOG_TAG, "create call logs observer for SIM subscription id %d", subscriptionId);
                createCallLogObserver(subscriptionId);
            }
        }
    }

    /**
     * Create a call log observer for the given subscription id.
     * @param subscriptionId the subscription id
     */
    private void createCallLogObserver(final int subscriptionId) {
        // Three cases: no observer yet creates and registers one, an observer with account id 0 is
        // registered again, and any other observer is left as it is.
        if (null == callLogObservers.get(subscriptionId)) {
            Logger2.info(LOG_TAG, "Creating new call log observer for %d", subscriptionId);
            // The cast expects the factory to return a CallLogContentObserver for a subscription
            // id; any other type throws ClassCastException.
            CallLogContentObserver obs = (CallLogContentObserver)
                    ContentObserverFactory.create(new Handler(callLogLooper), this, subscriptionId);
            // notifyForDescendants is true, so changes to rows below the observed URI also reach
            // the observer.
            getContentResolver().registerContentObserver(obs.getObservedUri(), true, obs);

            // let the new observer listen for contact changes as well
            if (contactObserver != null) {
                // contactObserver is created in onStartCommand before any call log observer. When
                // this runs from onSubscriptionsLoaded before that, the new observer gets no
                // contact updates.
                contactObserver.addListener(obs);
            }

            // Stored only after registration, so the map never holds an observer that was not
            // registered.
            callLogObservers.put(subscriptionId, obs);
        } else if (callLogObservers.get(subscriptionId).accountId == 0L) {
            // an account id of 0 means the observer was set up without an account; initialize it again
            Logger2.info(LOG_TAG, "Reinitializing call log observer for %d", subscriptionId);
            callLogObservers.get(subscriptionId).registerWithRetry();
        } else {
            Logger2.info(LOG_TAG, "Reusing call log observer for %d", subscriptionId);
        }
    }

    /**
     * Create the diagnostic call log observer if it does not exist yet.
     */
    private void createDiagnosticObserver() {
        // The broad catch keeps a failure from stopping createCallLogObservers. If the constructor
        // throws, the field stays null and the next call tries again; if registration throws after
        // assignment, it is not retried.
        try {
            if (null == diagnosticObserver) {
                Logger2.info(LOG_TAG, "Creating diagnostic call log observer");
                diagnosticObserver = new CallLogObserver(new Handler(callLogLooper), this);
                getContentResolver().registerContentObserver(diagnosticObserver.getCallLogUri(), true,
                        diagnosticObserver);
                // dispatchCallLogChange() runs after registration, so changes made during initialization are
                // also observed.
                diagnosticObserver.dispatchCallLogChange();
            }
        } catch (Exception ex) {
            Logger2.error(LOG_TAG, "Unable to create diagnostic call log observer");
        }
    }

    /**
     * Runs at most once per service instance because of the null check; the receiver is registered
     * without a scheduler, so onReceive runs on the main thread, not on the observer loopers.
     */
    private void registerLocaleReceiver() {
        if (null == localReceiver) {
            localReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger2.info(LOG_TAG, "setupReceiverForLocaleChange action %s", intent.getAction());

                    // A locale change makes each call log observer and the text message observer
                    // update their account names.
                    if (intent.getAction().equals("com.garrobex.ACTION_LOCALE_CHANGED")) {
                        for (CallLogContentObserver observer : callLogObservers.values()) {
                            if (null != observer) {
                                observer.updateAccountName();
                            }
                        }

                        if (null != txtMsgObserver) {
                            txtMsgObserver.updateAccountName();
                        }

                    } else if (intent.getAction().equals("com.garrobex.infrastructure.PIM_RESUME")) {
                        // A resume action makes every call log observer and the text message
                        // observer run registerWithRetry.
                        for (CallLogContentObserver observer : callLogObservers.values()) {
                            if (null != observer) {
                                observer.registerWithRetry();
                            }
                        }

                        if (null != txtMsgObserver) {
                            txtMsgObserver.registerWithRetry();
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garrobex.ACTION_LOCALE_CHANGED");
            filter.addAction("com.garrobex.infrastructure.PIM_RESUME");

            // Only senders holding the internal permission are delivered; RECEIVER_EXPORTED also
            // accepts such senders from other apps.
            registerReceiver(localReceiver, filter, "com.garrobex.pim.permission.INTERNAL", null,
                    Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * Decides whether to keep one call log observer per SIM or a single observer keyed -2.
     */
    private boolean isMultiSim()
    {
        // figure out what mode we are running in
        SubscriptionManager subscriptionManager = SubscriptionManager.from(this);
        // The maximum number of active subscriptions the device supports, which works as the SIM
        // slot count.
        int slots = subscriptionManager.getActiveSubscriptionInfoCountMax();
        Logger2.info(LOG_TAG, "Total SIM slot %d", slots);
        // For any count other than 1, a non-matching brand, or one of the two listed device codes,
        // forces single-SIM mode.
        if (slots != 1) {
            if (!"blackberry".equals(Build.BRAND)) {
                Logger2.info(LOG_TAG, "Using Single SIM mode for NonBB Device");
                return false;
            }
            String device = Build.DEVICE;
            if ("bbg100".equals(device) || "bbh100".equals(device)) {
                Logger2.info(LOG_TAG, "Using Single SIM mode for BB Evolve");
                return false;
            }
        }

        // Example: 2 slots, matching brand, device not in the list gives true; 1 slot gives false;
        // 0 slots with matching brand and device also gives false.
        return slots > 1;
    }

    @Override
    public void onSubscriptionsLoaded() {
        Logger2.info(LOG_TAG, "Subscription info changed.");
        // A null callLogLooper means onStartCommand has not yet set up call logs, so the callback
        // does nothing until then. Permissions are checked again because they can change while the
        // service runs.
        if (null != callLogLooper &&
                PermissionManager.isSystemPermissionGranted(this, Manifest.permission.READ_CALL_LOG) &&
                PermissionManager.isSystemPermissionGranted(this, Manifest.permission.WRITE_CALL_LOG)) {
            createCallLogObservers();
        }
    }

    /**
     * Writes build details, the tracked SIMs and the diagnostic observer's report to the dump
     * output. Any exception is printed to the same writer rather than thrown.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        try {
            writer.format("Build Fingerprint: %s\n", Build.FINGERPRINT);
            writer.format("System info: P:%s; D:%s; Bo:%s; M:%s; Br:%s; M:%s; H:%s; R:%s\n",
                    Build.PRODUCT, Build.DEVICE, Build.BOARD,
                    Build.MANUFACTURER, Build.BRAND, Build.MODEL,
                    Build.HARDWARE, Build.getRadioVersion());

            writer.println("Call Log Diagnostics");
            /*
             * Dump information about the SIM subscriptions being tracked
             */
            writer.println("Tracked SIMs");
            for (CallLogContentObserver obs : callLogObservers.values()) {
                // In single-SIM mode the only entry shows subscription id -2.
                writer.format("  Observing SIM %s, %s\n", obs.subscriptionId, obs.getSimName());
            }

            /*
             * Dump information from the diagnostic observer
             */
            if (null != diagnosticObserver) {
                diagnosticObserver.dumpDiagnostics(writer);
            } else {
                writer.println("Diagnostic call log observer not available.");
            }

            writer.println("End of Call Log Diagnostics");
        } catch (Exception e) {
            writer.print("Couldn't get diagnostics");
            e.printStackTrace(writer);
        }
    }

    @Override
    public void onCreate() {
        // The service is put in the foreground before anything else is set up; onStartCommand does
        // the same on every start.
        NotificationHelper.startForegroundNotification(this);
        Log.v(LOG_TAG, "Creating service");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Observers are unregistered before the loopers quit, so no new changes are posted to
        // stopped threads.
        for (CallLogContentObserver observer : callLogObservers.values()) {
            getContentResolver().unregisterContentObserver(observer);
        }
        if (null != contentUpdateRelayObserver) {
            getContentResolver().unregisterContentObserver(contentUpdateRelayObserver);
        }
        if (null != diagnosticObserver) {
            getContentResolver().unregisterContentObserver(diagnosticObserver);
        }
        if (null != txtMsgObserver) {
            getContentResolver().unregisterContentObserver(txtMsgObserver);
        }
        if (null != contactObserver) {
            getContentResolver().unregisterContentObserver(contactObserver);
        }
        if (null != priorityStateObserver) {
            Logger2.verbose(LOG_TAG, "PriorityStateContentObserver unregistered");
            getContentResolver().unregisterContentObserver(priorityStateObserver);
        }
        if (null != callLogLooper) {
            // Looper.quit drops messages still queued, so changes that have not yet been handled
            // are lost.
            callLogLooper.quit();
        }
        if (null != txtMsgLooper) {
            txtMsgLooper.quit();
        }
        if (null != contactLooper) {
            contactLooper.quit();
        }
        if (null != priorityLooper) {
            priorityLooper.quit();
        }

        running = false;

        if (localReceiver != null) {
            // Only a receiver that was registered is non-null, so unregisterReceiver is never
            // called for one that was never registered.
            unregisterReceiver(localReceiver);
        }

        super.onDestroy();
    }

    /**
     * Binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated on each start, since a sticky restart may call onStartCommand without a
        // preceding onCreate in the same process.
        NotificationHelper.startForegroundNotification(this);
        Log.v(LOG_TAG, "Starting observers");

        ConciergeManager manager = ConciergeManager.getInstance();
        ConciergePermissionCheckResult result;
        if (null != intent) {
            // Points the intent back at this service, so the pending intent from the permission
            // check restarts it.
            intent.setClass(this, this.getClass());
            PendingIntent pendingIntent = NotificationHelper.getForegroundPendingIntent(this, 0, intent, 0);
            result = manager.checkPermissionsWithIntent(this, pendingIntent, intent);
        } else {
            // A null intent means a sticky restart with no intent to return to, so only an
            // asynchronous check is made.
            result = manager.checkPermissionsAsync(this);
        }

        if (!result.getAllGranted()) {
            Log.w(LOG_TAG, "missing BBCI essential permissions, skipping");
            // stopSelf with startId stops the service only if no later start request has arrived.
            stopSelf(startId);
            return START_STICKY;
        }

        boolean hasReadCallLog =
                PermissionManager.isSystemPermissionGranted(this, Manifest.permission.READ_CALL_LOG);
        boolean hasWriteCallLog =
                PermissionManager.isSystemPermissionGranted(this, Manifest.permission.WRITE_CALL_LOG);
        boolean hasReadSMS =
                PermissionManager.isSystemPermissionGranted(this, Manifest.permission.READ_SMS);

        // The locale and resume receiver is needed only for the call log path, which requires both
        // read and write access.
        if (hasReadCallLog && hasWriteCallLog) {
            registerLocaleReceiver();
        }

        if (null == contactLooper) {
            HandlerThread contactObserverThread =
                    new HandlerThread("ContactObserverThread", Process.THREAD_PRIORITY_BACKGROUND);
            contactObserverThread.start();
            contactLooper = contactObserverThread.getLooper();
        }

        // Created before any call log observer so createCallLogObserver can add each new observer
        // as a listener.
        if (null == contactObserver) {
            contactObserver = new ContactsObserver(new Handler(contactLooper), this);
            // notifyForDescendants is false, so only changes reported on the exact observed URI
            // reach this observer.
            getContentResolver().registerContentObserver(contactObserver.getObservedUri(), false,
                    contactObserver);
        }

        if (null == contentUpdateRelayObserver) {
            // With a null handler, onChange runs directly on the thread that delivers the
            // notification instead of on a looper.
            contentUpdateRelayObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    // relay the change to every receiver of the update relay intent
                    PackageManager packageManager = getPackageManager();
                    Intent intent = new Intent("com.garrobex.settings.CONTENT_UPDATE_RELAY_INTENT");
                    // The same intent object gets a new component on each pass, so every matching
                    // receiver gets its own explicit broadcast.
                    List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(intent, 0);
                    for (ResolveInfo resolveInfo : resolveInfos) {
                        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
                                resolveInfo.activityInfo.name));
                        sendBroadcast(intent);
                    }
                }
            };

            // Registered through ProfileManager for every profile, not only the current one.
            ProfileManager.registerContentObserverForAll(this, AccountsContract.CONTENT_URI,
                    true, contentUpdateRelayObserver);
        }

        if (null == priorityLooper) {
            HandlerThread priorityObserverThread =
                    new HandlerThread("PriorityStateObserverThread", Process.THREAD_PRIORITY_BACKGROUND);
            priorityObserverThread.start();
            priorityLooper = priorityObserverThread.getLooper();
        }

        if (null == priorityStateObserver) {
            Logger2.verbose(LOG_TAG, "PriorityStateContentObserver registered");
            priorityStateObserver = new PriorityStateObserver(new Handler(priorityLooper),this);
            // notifyForDescendants is true, so changes anywhere under the base URI are reported.
            getContentResolver().registerContentObserver(priorityStateObserver.getBaseUri(), true,
                    priorityStateObserver);
        }

        if (hasReadCallLog && hasWriteCallLog) {
            // The looper must exist before createCallLogObservers, which builds a Handler on it
            // for each observer.
            if (null == callLogLooper) {
                HandlerThread logObserverThread =
                        new HandlerThread("CallLogObserverThread", Process.THREAD_PRIORITY_BACKGROUND);
                logObserverThread.start();
                callLogLooper = logObserverThread.getLooper();
            }
            createCallLogObservers();
        }

        // Text messages are observed only with READ_SMS and only when the current profile is
        // enabled.
        if (hasReadSMS && ProfileManager.getCurrentProfile(this).isEnabled(this)) {
            if (null == txtMsgLooper) {
                HandlerThread txtMsgObserverThread =
                        new HandlerThread("TxtMsgObserverThread", Process.THREAD_PRIORITY_BACKGROUND);
                txtMsgObserverThread.start();
                txtMsgLooper = txtMsgObserverThread.getLooper();
            }
            if (null == txtMsgObserver) {
                txtMsgObserver = ContentObserverFactory.createForType(ContentObserverFactory.ObserverType.TEXT_MESSAGES,
                        new Handler(txtMsgLooper), this);
                // An account id of 0 on a later start leads to registerWithRetry instead of a
                // second observer.
                getContentResolver().registerContentObserver(txtMsgObserver.getObservedUri(), false, txtMsgObserver);
            } else if (0L == txtMsgObserver.accountId) {
                // an account id of 0 means the observer was set up without an account; initialize it again
                txtMsgObserver.registerWithRetry();
            }
        }
        // Reached only after the permission check passed; the early return above leaves running
        // unchanged.
        running = true;
        return START_STICKY;
    }
}
