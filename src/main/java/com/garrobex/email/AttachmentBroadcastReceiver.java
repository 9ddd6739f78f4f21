/*
 * Forwards boot, app-update and sync-adapter-started broadcasts to the attachment download
 * service, but only after a permission check on the received intent passes. After boot or an
 * update of this package it asks the service to restart if needed. When the sync adapter starts,
 * it cancels in-progress downloads for the account id carried in the intent.
 */
package com.garrobex.email;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.Logger2;
import common.PendingIntentFlags;
import app.common.UnifiedEmailConfig;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.email.service.AttachmentDownloadService;

public class AttachmentBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = UnifiedEmailConfig.getAppName();

    private boolean hasEssentialPermissions(Context context, Intent intent) {
        // Intent.setClass changes the received intent itself and returns it, pointing its
        // component at this receiver before the PendingIntent used for the permission check is
        // built; the action read later is unchanged.
        final Intent fakeintent = intent.setClass(context, getClass());
        PendingIntent fakePendingIntent = PendingIntent.getBroadcast(context, 0, fakeintent, PendingIntentFlags.compatFlags(0));
        return ConciergeManager.getInstance()
                .checkPermissionsWithIntent(context, fakePendingIntent, fakeintent).isGranted();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (hasEssentialPermissions(context, intent)) {
            final String action = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                    Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                AttachmentDownloadService.restartIfNeeded(context);
            } else if ("com.garrobex.infrastructure.SYNCADAPTER_STARTED".equals(action)) {
                // -1 is the fallback when the extra is absent, and the check below then skips
                // cancellation entirely.
                long account = intent.getLongExtra("ACCOUNT_ID", -1L);
                if (account != -1L) {
                    Logger2.info(TAG, "AttachmentBroadcastReceiver cancel in-progress downloads account:%d", account);
                    AttachmentDownloadService.cancelInProgressDownloads(account);
                }
            }
        } else {
            // When the check fails, every action is ignored.
            Logger2.warn(TAG, "AttachmentBroadcastReceiver missing BBCI essential permissions, skipping");
        }
    }
}
