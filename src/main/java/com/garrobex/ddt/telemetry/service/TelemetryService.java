/*
 * Foreground service that starts the telemetry pipeline and takes events from bound clients.
 * onCreate prepares the files, temp and properties directories, then device info, debug tools,
 * data collection and the event queue wired to the manager's scheduler. It also schedules jobs
 * 1000000 and 2000000 and registers the shutdown and PIN receivers. TelemetryBinder.sendEvent
 * checks the caller, hashes fields whose keys contain "hash:", and queues the event when the send
 * state is 1. onDestroy stops the binder first, which shuts down and clears the scheduler, and
 * then releases the other parts.
 */
package com.garrobex.ddt.telemetry.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.UserHandle;
import android.util.Base64;

import app.common.NotificationHelper;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergePermissionCheckResult;
import com.garrobex.ddt.ITelemetryService;
import com.garrobex.ddt.telemetry.TelemetryManager;
import com.garrobex.ddt.telemetry.collection.DataCollector;
import com.garrobex.ddt.telemetry.collection.DeviceShutdownBroadcastReceiver;
import com.garrobex.ddt.telemetry.deviceinfo.DeviceInfoManager;
import com.garrobex.ddt.telemetry.event.EventScheduler;
import com.garrobex.ddt.telemetry.queue.EventQueue;
import com.garrobex.ddt.telemetry.util.JNIUtils;
import com.garrobex.ddt.telemetry.util.TelemetryDebug;
import com.garrobex.ddt.telemetry.util.TelemetryLog;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class TelemetryService extends Service {

    static {
        // Loads the native library before any instance exists, so the native pieces set up in
        // onCreate can be called.
        System.loadLibrary("telemetrycore");
    }

    private UserHandle userHandle;
    /**
     * Cleared by TelemetryBinder.stop, so readers must allow for null.
     */
    private EventScheduler eventSender;
    private final TelemetryBinder binder = new TelemetryBinder();
    private TelemetryManager telemetryManager;
    private DeviceInfoManager deviceInfo;
    /**
     * Registered in onCreate and kept here so onDestroy can unregister the same instance.
     */
    private SetPinReceiver pinReceiver;
    private EventQueue eventQueue;
    private DeviceShutdownBroadcastReceiver shutdownReceiver;
    private DataCollector dataCollector;

    /**
     * Replaces, in place, every value whose key contains "hash:" anywhere. It returns false only
     * when SHA-256 is unavailable, which stops the loop and leaves earlier entries already
     * replaced. A bundle without "event_data" passes through unchanged and the method returns
     * true.
     */
    private boolean hashEventData(Bundle eventBundle) {
        Map<String, Object> eventData = (Map<String, Object>) eventBundle.getSerializable("event_data");
        if (eventData != null) {
            for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                if (entry.getKey().contains("hash:")) {
                    try {

                        Object dataObj = entry.getValue();
                        // The salt is fetched once per matching entry rather than once per event.
                        String salt = DeviceInfoManager.getInstance(getApplicationContext()).getSalt();
                        // Default result for values that are neither String nor byte[]; for
                        // example, an Integer 42 becomes "hash:null".
                        String hashedData = "hash:null";
                        if (salt != null) {
                            MessageDigest md = MessageDigest.getInstance("SHA-256");
                            // The digest covers the salt bytes followed by the value bytes, both
                            // String values encoded with the platform default charset.
                            md.update(salt.getBytes());

                            if (dataObj instanceof String) {
                                md.update(((String) dataObj).getBytes());
                            } else if (dataObj instanceof byte[]) {
                                md.update((byte[]) dataObj);
                            } else {
                                // The continue skips the shared setValue below because the value
                                // has already been replaced.
                                entry.setValue(hashedData);
                                continue;
                            }
                            // A SHA-256 digest is 32 bytes, so this gives "hash.256:" followed by
                            // 44 Base64 characters with no line breaks.
                            hashedData = "hash.256:" + Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                        } else {
                            // With no salt, every matching value becomes "salt:null" whatever its
                            // type, because the salt is checked before the type.
                            hashedData = "salt:null";
                        }

                        entry.setValue(hashedData);
                    } catch (NoSuchAlgorithmException e) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onCreate() {
        userHandle = Process.myUserHandle();
        TelemetryLog.info("telemetry", "onCreate - " + userHandle);

        // Enters the foreground in onCreate and again in onStartCommand.
        NotificationHelper.startForegroundNotification(this);

        telemetryManager = TelemetryManager.getInstance(getApplicationContext());

        // Initialize filesystem
        File baseDir = getApplicationContext().getNoBackupFilesDir();
        // Telemetry files go under the no-backup directory, so they are left out of device
        // backups.
        File fileDir = new File(baseDir.getAbsolutePath() + "/telemetry/files");
        if (!fileDir.exists()) {
            TelemetryLog.d("telemetry", "Creating file dir: " + fileDir.getAbsolutePath());
            // The mkdirs result is not checked; the path is passed to the manager either way.
            fileDir.mkdirs();
        }
        telemetryManager.setFilesDir(fileDir.getAbsolutePath());

        File tempDir = new File(baseDir.getAbsolutePath() + "/telemetry/temp");
        if (!tempDir.exists()) {
            TelemetryLog.d("telemetry", "creating temp dir: " + tempDir.getAbsolutePath());
            tempDir.mkdirs();
        }
        telemetryManager.setTempDir(tempDir.getAbsolutePath());

        File configDir = new File(baseDir.getAbsolutePath() + "/telemetry/properties");
        if (!configDir.exists()) {
            TelemetryLog.d("telemetry", "creating property dir: " + configDir.getAbsolutePath());
            configDir.mkdirs();
        }
        telemetryManager.setPropertiesDir(configDir.getAbsolutePath());

        // Initialize JNI Helper class
        JNIUtils.setContext(this);

        // Setup event sender
        eventSender = telemetryManager.getEventScheduler();

        deviceInfo = DeviceInfoManager.getInstance(this);
        // Device info is initialised before onStartCommand, which reads it for the device check
        // and the PIN request.
        deviceInfo.init();

        // Initialize debug utilities
        TelemetryDebug.init(this);

        // Automatic collection ...
        dataCollector = DataCollector.getInstance();
        // Collection starts before the queue is wired to the scheduler.
        dataCollector.start(getApplicationContext());

        // Attach the event sender to the Event Queue
        eventQueue = EventQueue.getInstance(getApplicationContext());
        // Queued events go to the same scheduler that sendEvent uses.
        eventQueue.attachScheduler(eventSender);

        // Schedule the two telemetry jobs for the client
        TelemetryJobScheduler.scheduleJob(this, 1000000, false);
        // The two job ids stay fixed, so a repeated onCreate replaces the existing jobs rather
        // than adding new ones.
        TelemetryJobScheduler.scheduleJob(this, 2000000, false);

        /**
         *
         * Register Intent receivers for dynamic events
         *
         */

        try {
            TelemetryLog.d("telemetry", "Registering DeviceShutdownBroadcastReceiver");
            IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
            shutdownReceiver = new DeviceShutdownBroadcastReceiver();
            // If registration fails, only an error is logged and the service keeps starting
            // without the shutdown receiver.
            this.registerReceiver(shutdownReceiver, shutdownFilter);
            TelemetryLog.info("telemetry", "Registered DeviceShutdownBroadcastReceiver");
        } catch (Exception e) {
            TelemetryLog.e("telemetry", "Unable to register DeviceShutdownBroadcastReceiver", e);
        }

        try {
            TelemetryLog.d("telemetry", "Registering SetPinReceiver");
            IntentFilter pinFilter = new IntentFilter("com.garrobex.ddt.intent.SET_PIN");
            pinReceiver = new SetPinReceiver();
            // Exported so other apps can send the SET_PIN action, but only senders holding
            // SEND_TELEMETRY_EVENTS get through.
            this.registerReceiver(pinReceiver, pinFilter, "com.garrobex.ddt.permission.SEND_TELEMETRY_EVENTS", null,
                    RECEIVER_EXPORTED);
            TelemetryLog.info("telemetry", "Registered SetPinReceiver");
        } catch (Exception e) {
            TelemetryLog.e("telemetry", "Unable to register SetPinReceiver", e);
        }
    }

    @Override
    public void onDestroy() {
        TelemetryLog.info("telemetry", "onDestroy - " + userHandle);

        // Runs first. It shuts down and clears eventSender, so the check below finds null and does
        // not call shutdown a second time.
        binder.stop();
        try {
            // Wrapped in try, because a receiver whose registration failed in onCreate may make
            // this call throw.
            this.unregisterReceiver(pinReceiver);
        } catch (Exception e) {
            TelemetryLog.e("telemetry", "Unable to unregister SetPinReceiver", e);
        }
        try {
            this.unregisterReceiver(shutdownReceiver);
        } catch (Exception e) {
            TelemetryLog.e("telemetry", "Unable to unregister DeviceShutdownBroadcastReceiver", e);
        }
        deviceInfo.release();

        TelemetryDebug.release();

        if (eventSender != null) {
            eventSender.shutdown();
        }

        if (dataCollector != null) {
            dataCollector.stop();
        }

        if (eventQueue != null) {
            eventQueue.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TelemetryLog.info("telemetry", "onStartCommand Intent: " + intent + " user - " + userHandle);

        NotificationHelper.startForegroundNotification(this);

        // Only these devices go through the permission check and PIN request; on other devices the
        // service goes straight to the dev-mode handling below.
        if (deviceInfo.isNonBlackBerryDevice()) {
            TelemetryLog.info("telemetry", "onStartCommand: requesting permissions " +
                    "for non-BlackBerry device.");
            ConciergeManager conciergeManager = ConciergeManager.getInstance();
            ConciergePermissionCheckResult result;
            if (intent != null) {
                // Points the intent back at this service, so the PendingIntent restarts it with
                // the same intent once permissions are settled.
                intent.setClass(this, getClass());
                // FLAG_IMMUTABLE stops the receiving side from changing the wrapped intent.
                PendingIntent target = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                result = conciergeManager.checkPermissionsWithIntent(this, target, intent);
            } else {
                // Null intent case: after a sticky restart Android calls onStartCommand with a
                // null intent, so there is nothing to re-deliver.
                result = conciergeManager.checkPermissionsAsync(this);
            }
            if (!result.isGranted()) {
                TelemetryLog.warn("telemetry", "onStartCommand: no permission (no event will be sent)! ");
                deviceInfo.onPermissionDenied();
                // START_STICKY keeps the service restartable even without permission, but the PIN
                // is not requested and dev-mode intents are not handled on this path.
                return START_STICKY;
            }
            TelemetryLog.info("telemetry", "onStartCommand: got permissions, requesting PIN.");
            deviceInfo.requestPin();
        }

        if (intent != null) {
            // Dev-mode intents are handled only after any permission check has passed.
            if ("com.garrobex.ddt.intent.TELEMETRY_DEV_MODE".equals(intent.getAction())) {
                TelemetryDebug.handleDevModeIntent(intent);
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        TelemetryLog.info("telemetry", "onBind Intent: " + intent + ", user: " + userHandle);
        // Every client gets the single TelemetryBinder created with the service.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        TelemetryLog.d("telemetry", "onUnbind intent: " + intent  + ", user: " + userHandle);
        // Returning true makes later binds after an unbind go through onRebind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        TelemetryLog.d("telemetry", "onRebind intent: " + intent);

        // When a client is binding to the service with bindService(), after onUnbind() has already been called, the onRebind() method is called instead of onBind()
    }

    /**
     * Inner, non-static class, so it reads and clears the service's eventSender, telemetryManager
     * and dataCollector directly.
     */
    class TelemetryBinder extends ITelemetryService.Stub {

        private TelemetryBinder() {
            super();
        }

        /**
         * After stop, sendEvent finds no scheduler and returns -1.
         */
        void stop() {
            if (eventSender != null) {
                eventSender.shutdown();
                eventSender = null;
            }
        }

        /**
         * Returns 1 when the event is queued, -1 when hashing fails or there is no scheduler, and
         * otherwise the send-state code from getSendState.
         */
        @Override
        public long sendEvent(Bundle eventData) {
            // The calling uid is used here only in the denial log and exception text.
            int uid = Binder.getCallingUid();

            // If it is not the EMM Migration SDK, check permissions
            if (checkCallingPermission("com.garrobex.ddt.permission.SEND_TELEMETRY_EVENTS") != PackageManager.PERMISSION_GRANTED) {
                // Fallback for callers without the permission: a uid can map to several packages,
                // so every one is checked against the migration package name.
                PackageManager pkgs = getPackageManager();
                String[] callers = pkgs.getPackagesForUid(Binder.getCallingUid());
                boolean isMigrationSdk = false;
                if (callers != null && callers.length > 0) {
                    for (String caller : callers) {
                        // Matching ignores case and surrounding whitespace.
                        if ("com.mediamushroom.easymigrate".equalsIgnoreCase(caller.trim())) {
                            isMigrationSdk = true;
                            break;
                        }
                    }
                }
                if (!isMigrationSdk) {
                    TelemetryLog.info("telemetry", "Permission denied for uid " + uid);
                    // Throwing SecurityException in a binder method reports the failure back to
                    // the calling process.
                    throw new SecurityException("Permission denied for uid " + uid);
                }
            }

            // Hash what needs to be hashed
            if (!hashEventData(eventData)) {
                // The event is dropped unless hashing fully succeeds, so partly hashed data is
                // never queued.
                return -1;
            }

            // A local copy means a concurrent stop setting eventSender to null cannot cause a null
            // pointer partway through.
            EventScheduler sender = eventSender;
            if (sender != null) {
                int canSendEvent = sender.getSendState(telemetryManager.getApplicationContext());
                // Only state 1 queues the event; any other value is returned to the caller
                // unchanged.
                if (canSendEvent == 1) {
                    TelemetryDebug.inspectEvent(eventData);
                    // The event is recorded locally before queueing and after hashing, so recorded
                    // data holds the hashed values.
                    dataCollector.recordEvent(eventData);
                    // Binder calls can run on several threads at once; locking on the scheduler
                    // serialises queueEvent calls to it.
                    synchronized (sender) {
                        sender.queueEvent(eventData);
                    }
                    return 1;
                }
                TelemetryLog.d("telemetry", "Cannot send event, reason: " + canSendEvent);
                return canSendEvent;
            }
            return -1;
        }
    }
}
