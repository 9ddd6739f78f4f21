/*
 * Long-running foreground service whose only job is to hold dynamically registered broadcast
 * receivers for as long as it lives. onCreate posts the foreground notification and then registers
 * five receivers, each through its own method that stores the instance in a field. onDestroy hands
 * every field to unregisterReceiverSafely. Each registration catches its own exceptions, so one
 * failure leaves its field null or unregistered while the others still register. The service
 * cannot be bound and asks to be recreated after being killed.
 */
package com.garrobex.infrastructure.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import common.AppLogger;
import app.common.NotificationHelper;

import infrastructure.receivers.ChangeReceiver;

import com.garrobex.triggeredintent.service.DateChangedReceiver;

import com.garrobex.account.service.AccountBroadcastReceiver;
import pim.broadcast.PimIntentRebroadcaster;

import com.garrobex.security.secureemail.receiver.SecureEmailStorageChangedReceiver;

public class ReceiverRegistrationService extends Service {

    private PimIntentRebroadcaster rebroadcastReceiver;
    private ChangeReceiver policyChangeReceiver;
    private AccountBroadcastReceiver deviceConfigReceiver;
    private SecureEmailStorageChangedReceiver secureEmailStorageReceiver;
    private DateChangedReceiver dateChangedReceiver;

    /**
     * Each call is independent of the others and catches its own failures, so one bad registration
     * does not stop the rest.
     */
    private void registerAllReceivers() {
        registerRebroadcastReceiver();
        registerPolicyChangeReceiver();
        registerDeviceConfigReceiver();
        registerSecureEmailStorageReceiver();
        registerDateChangedReceiver();
    }

    private void registerDateChangedReceiver() {
        try {
            AppLogger.debug("PimIntent", "Registering DateChangedReceiver");
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_DATE_CHANGED);

            dateChangedReceiver = new DateChangedReceiver();
            // ACTION_DATE_CHANGED is also in the rebroadcast receiver's third filter, so a date
            // change reaches both receivers; this one is registered with no required sender
            // permission.
            registerReceiver(dateChangedReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            AppLogger.info("PimIntent", "Registered DateChangedReceiver");
        } catch (Exception e) {
            AppLogger.error("PimIntent", e, "Error registering DateChangedReceiver");
        }
    }

    private void registerDeviceConfigReceiver() {
        try {
            AppLogger.debug("PimIntent", "Registering DeviceConfigBroadcastReceiver");
            final IntentFilter intentFilter = new IntentFilter("com.garrobex.deviceconfig.action.configchanged.pim");
            // With a data scheme on the filter, only intents carrying a content: URI match; a
            // broadcast of this action with no data is not delivered here.
            intentFilter.addDataScheme(ContentResolver.SCHEME_CONTENT);

            deviceConfigReceiver = new AccountBroadcastReceiver();
            // The field is assigned before registering, so if registerReceiver throws it holds a
            // receiver that was never registered; the catch in unregisterReceiverSafely absorbs
            // the resulting unregister error in onDestroy.
            registerReceiver(deviceConfigReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            AppLogger.info("PimIntent", "Registered DeviceConfigBroadcastReceiver");
        } catch (Exception e) {
            AppLogger.error("PimIntent", e, "Error registering DeviceConfigBroadcastReceiver");
        }
    }

    private void registerPolicyChangeReceiver() {
        try {
            AppLogger.debug("PimIntent", "Registering PolicyChangeReceiver");

            final IntentFilter intentFilter = new IntentFilter("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED");
            policyChangeReceiver = new ChangeReceiver();
            // Exported, so broadcasts with this action sent from other packages are delivered.
            registerReceiver(policyChangeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            AppLogger.info("PimIntent", "Registered PolicyChangeReceiver");
        } catch (Exception e) {
            AppLogger.error("PimIntent", e, "Error registering PolicyChangeReceiver");
        }
    }

    /**
     * Registers the rebroadcast receiver for package, calendar provider, ringer mode and date changes.
     */
    private void registerRebroadcastReceiver() {
        try {
            AppLogger.debug("PimIntent", "Registering RebroadcastReceiver");
            // Package changes
            IntentFilter broadcastNoPermFilter = new IntentFilter();
            broadcastNoPermFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            broadcastNoPermFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            broadcastNoPermFilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
            broadcastNoPermFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            broadcastNoPermFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
            broadcastNoPermFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            // Package broadcasts carry a package: URI, so without this scheme none of the six
            // actions would match.
            broadcastNoPermFilter.addDataScheme("package");

            rebroadcastReceiver = new PimIntentRebroadcaster();
            // Senders of these package actions must hold the internal permission; the null
            // scheduler means onReceive runs on the main thread.
            registerReceiver(rebroadcastReceiver, broadcastNoPermFilter, "com.garrobex.pim.permission.INTERNAL", null, Context.RECEIVER_EXPORTED);

            // Calendar change
            IntentFilter changeFilter = new IntentFilter();
            changeFilter.addAction(Intent.ACTION_PROVIDER_CHANGED);
            changeFilter.addDataScheme(ContentResolver.SCHEME_CONTENT);
            changeFilter.addDataAuthority("com.android.calendar", null);
            // The same receiver instance is registered again, this time with no sender permission;
            // it matches provider-change broadcasts whose content URI has the calendar authority,
            // with any port.
            registerReceiver(rebroadcastReceiver, changeFilter, Context.RECEIVER_EXPORTED);

            // Ringer mode and date changes
            IntentFilter hubBroadcastFilter = new IntentFilter();
            hubBroadcastFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            hubBroadcastFilter.addAction(Intent.ACTION_DATE_CHANGED);
            // This is the third registration of the same instance; the single unregisterReceiver
            // call in onDestroy removes all three filters at once.
            registerReceiver(rebroadcastReceiver, hubBroadcastFilter, "com.garrobex.pim.permission.INTERNAL", null, Context.RECEIVER_EXPORTED);


            AppLogger.info("PimIntent", "Registered RebroadcastReceiver");
        } catch (Exception e) {
            AppLogger.error("PimIntent", e, "Error registering RebroadcastReceiver");
        }
    }

    private void registerSecureEmailStorageReceiver() {
        try {
            AppLogger.debug("PimIntent", "Registering SecureEmailStorageChangedReceiver");
            final IntentFilter intentFilter = new IntentFilter("android.security.STORAGE_CHANGED");

            secureEmailStorageReceiver = new SecureEmailStorageChangedReceiver();
            registerReceiver(secureEmailStorageReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            AppLogger.info("PimIntent", "Registered SecureEmailStorageChangedReceiver");
        } catch (Exception e) {
            AppLogger.error("PimIntent", e, "Error registering SecureEmailStorageChangedReceiver");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service; clients calling bindService get no
        // interface.
        return null;
    }

    @Override
    public void onCreate() {
        AppLogger.debug("PimIntent", "ReceiverRegistrationService onCreate");
        super.onCreate();

        // Called here and again in onStartCommand, so the notification is posted whether the
        // service is newly created or receives another start request.
        NotificationHelper.startForegroundNotification(this);

        registerAllReceivers();
    }

    @Override
    public void onDestroy() {
        AppLogger.debug("PimIntent", "ReceiverRegistrationService onDestroy");
        super.onDestroy();

        // Fields that stayed null because their registration failed are skipped inside
        // unregisterReceiverSafely.
        unregisterReceiverSafely(rebroadcastReceiver);
        unregisterReceiverSafely(policyChangeReceiver);
        unregisterReceiverSafely(deviceConfigReceiver);
        unregisterReceiverSafely(secureEmailStorageReceiver);
        unregisterReceiverSafely(dateChangedReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.startForegroundNotification(this);

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and re-registers every receiver; the intent may then be null, but it is
        // not read.
        return START_STICKY;
    }

    private void unregisterReceiverSafely(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (RuntimeException e) {
                AppLogger.error("PimIntent", e, "Error trying to unregister a receiver");
            }
        }
    }
}
