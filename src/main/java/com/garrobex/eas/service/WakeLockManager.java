/*
 * Manages one account's partial wake lock together with an inexact elapsed-realtime alarm. When
 * the alarm fires, WakeupReceiver interrupts that account's sync thread through the sync manager.
 * acquireWakeLockAndCancelWakeup is meant for active work, and scheduleWakeupAndReleaseWakeLock or
 * its delayed variant for going idle, so the lock is dropped only after the next wakeup is set. A
 * single WakeLockReleaser carries the delayed release, which acquireWakeLockAndCancelWakeup
 * cancels.
 */
package com.garrobex.eas.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import app.common.Logger2;
import common.PendingIntentFlags;

import com.garrobex.eas.service.syncadapter.EmailSyncAdapterService;

import java.util.concurrent.TimeUnit;

public class WakeLockManager
{
    public static class WakeupReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Null intents and intents without an address are ignored with a warning.
            if (intent == null) {
                Logger2.warn("EAS", "WakeupReceiver: null intent");
                return;
            }

            String emailAddress = intent.getStringExtra("EMAIL_ADDRESS");
            if (emailAddress == null) {
                Logger2.warn("EAS", "WakeupReceiver: missing email address");
                return;
            }
            // The sync manager does nothing if no thread is registered for this address.
            EmailSyncAdapterService.getSyncManager().interruptUser(emailAddress);
        }
    }

    private final PendingIntent wakeupIntent;
    private final AlarmManager alarmManager;
    private final PowerManager.WakeLock wakeLock;
    private final WakeLockReleaser releaser;
    private static final long MAX_WINDOW_MS = TimeUnit.MINUTES.toMillis(2);
    /**
     * Elapsed-realtime time of the last acquire from an unheld state, used only to log how long
     * the lock was held.
     */
    private long acquiredAtMs = 0;
    /**
     * Delayed releases run on the main thread, whatever thread posted them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    WakeLockManager(Context context, String emailAddress, String wakeLockTag)
    {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        // Not reference counted, so a single release frees the lock however many times acquire was
        // called.
        wakeLock.setReferenceCounted(false);
        releaser = new WakeLockReleaser();
        Intent intent = new Intent(context, WakeupReceiver.class);
        intent.putExtra("EMAIL_ADDRESS", emailAddress);
        // The data makes each account's pending intent distinct from the others.
        intent.setData(Uri.fromParts("wakeup", wakeLockTag, null));
        // Extras are ignored when pending intents are matched and the request code is always 0, so
        // only the data URI keeps accounts' intents apart.
        wakeupIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntentFlags.adjust(0));
    }

    private void cancelWakeup()
    {
        alarmManager.cancel(wakeupIntent);
    }

    private void scheduleWakeup(long delayTime)
    {
        // The window is capped at two minutes: a 30 s delay gives a 30 s window, and a 10 min
        // delay gives a 2 min window. The window length passed is that window, so 30 s and
        // 2 min.
        long windowDuration = Math.min(delayTime, MAX_WINDOW_MS);
        // ELAPSED_REALTIME_WAKEUP wakes a sleeping device, and setting it with the same
        // PendingIntent replaces any alarm this account set earlier.
        alarmManager.setWindow(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + delayTime,
            windowDuration,
            wakeupIntent);
    }

    synchronized public void acquireWakeLock()
    {
        boolean wasHeld = wakeLock.isHeld();
        if (!wasHeld) {
            wakeLock.acquire();
            // The time is recorded only on a fresh acquire, so heldTime counts from the start of
            // the held period.
            acquiredAtMs = SystemClock.elapsedRealtime();
        }
        Logger2.debug("EAS", "Acquire wake lock, %s, wasHeld=%b", wakeLock.toString(), wasHeld);
    }

    synchronized public void acquireWakeLockAndCancelWakeup()
    {
        Logger2.debug("EAS", "acquireWakeLockAndCancelWakeup");
        // Cancelling the pending releaser first keeps an earlier delayed release from dropping the
        // lock just taken.
        handler.removeCallbacks(releaser);
        acquireWakeLock();
        cancelWakeup();
    }

    synchronized public void releaseWakeLock()
    {
        boolean wasHeld = wakeLock.isHeld();
        // Stays 0 in the log when the lock was not held.
        long heldTime = 0;
        if (wasHeld) {
            wakeLock.release();
            heldTime = SystemClock.elapsedRealtime() - acquiredAtMs;
        }
        Logger2.debug(
            "EAS",
            "Release wake lock, %s, wasHeld=%b, heldTime=%d",
            wakeLock.toString(),
            wasHeld,
            heldTime);
    }

    synchronized public void scheduleWakeupAndReleaseWakeLock(long delayMs)
    {
        Logger2.debug("EAS", "scheduleWakeupAndReleaseWakeLock: %sms", delayMs);
        // The alarm is set before the lock is dropped, so the device stays awake until the next
        // wakeup exists.
        scheduleWakeup(delayMs);
        releaseWakeLock();
    }

    public void scheduleWakeupAndReleaseWakeLockDelayed(long delayReleaseMs, long wakeDelayMs)
    {
        Logger2.debug("EAS", "scheduleWakeupAndReleaseWakeLockDelayed: %sms", delayReleaseMs);
        // Example: with (5000, 60000), the lock is released about 5 s later, and an alarm is set
        // 60 s after that with a 60 s window.
        releaser.wakeDelayMs = wakeDelayMs;
        handler.postDelayed(releaser, delayReleaseMs);
    }

    private class WakeLockReleaser implements Runnable
    {
        /**
         * Written before the runnable is posted and read when run executes on the main thread; it
         * holds only the most recent delay.
         */
        private long wakeDelayMs;

        @Override
        public void run()
        {
            Logger2.debug("EAS", "WakeLockReleaser:run");
            scheduleWakeupAndReleaseWakeLock(wakeDelayMs);
        }
    };

}
