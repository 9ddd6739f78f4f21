/*
 * Handles broadcasts forwarded to it as service intents. After an app update it encrypts any
 * stored CalDAV or DrateRix account password not yet flagged as encrypted. System account changes
 * go to the CalDAV sync manager; while the PIM service is paused, they are remembered in a static
 * flag and applied once on resume.
 */
package com.garrobex.dav.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.garrobex.pimbase.service.PimBaseService;
import com.google.common.collect.ImmutableList;

import davsync.CalDavSyncManager;

import common.ServiceStarter;

import logging.PimLog;

import java.util.Arrays;
import java.util.List;

import app.ids4.DialogStringIds;

import sync.util.PasswordCrypto;

public class DAVBroadcastProcessorService extends PimBaseService {

    private static final String MODULE_NAME = "CalDAVBrdcstProcSrvc";

    /**
     * Static, so the deferral is shared across service instances. Several changes during one pause
     * collapse into a single call on resume.
     */
    private static boolean pendingAccountChange = false;

    public DAVBroadcastProcessorService() {
        super(DAVBroadcastProcessorService.class);
    }

    /**
     * Hands a received broadcast, action and extras as they came, to this service.
     */
    public static void processBroadcast(final Context context, final Intent intent) {
        // Copied so the caller's intent is not retargeted at this service.
        final Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, DAVBroadcastProcessorService.class);
        ServiceStarter.start(context, serviceIntent);
    }

    static void handleSystemAccountChanged(final Context context) {
        if (PimBaseService.isPaused()) {
            PimLog.info(MODULE_NAME, "skipping onSystemAccountChanged as we are paused.");
            pendingAccountChange = true;
        } else {
            applyAccountChange(context);
        }
    }

    /**
     * Boolean.valueOf returns false for a missing flag, so accounts without it are encrypted. The
     * flag is set after each password, so a later update skips accounts already done.
     */
    private void encryptStoredPasswords(final Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        for (Account account : getDavAccounts(context)) {
            final String encryptedStatus = accountManager.getUserData(account, "encrypted_password");
            final boolean encrypted = Boolean.valueOf(encryptedStatus);
            if (!encrypted) {
                accountManager.setPassword(account, PasswordCrypto.encrypt(context,
                    accountManager.getPassword(account)));
                accountManager.setUserData(account, "encrypted_password", Boolean.toString(true));
            }
        }
    }

    /**
     * CalDAV accounts are listed first, then DrateRix accounts.
     */
    private static List<Account> getDavAccounts(final Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final ImmutableList.Builder<Account> builder = ImmutableList.builder();
        builder.addAll(Arrays.asList(
                accountManager.getAccountsByType(context.getString(DialogStringIds.caldavAccountType))));
        builder.addAll(Arrays.asList(
                accountManager.getAccountsByType(context.getString(DialogStringIds.draterixAccountType))));
        return builder.build();
    }

    private static void applyAccountChange(final Context context) {
        PimLog.verbose(MODULE_NAME, "onSystemAccountChanged");
        CalDavSyncManager.onAccountChanged(context);
        // Cleared after the manager call, so if that call throws, the change stays pending for the
        // next resume.
        pendingAccountChange = false;
    }

    @Override
    protected void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        PimLog.debug(MODULE_NAME, "onHandleIntent: action=%s intent=%s", action, intent);

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // After an update, encrypt any passwords not yet flagged as encrypted.
            final Context context = getApplicationContext();
            encryptStoredPasswords(context);
        }
    }

    @Override
    protected void onPimResume() {
        if (pendingAccountChange) {
            PimLog.info(MODULE_NAME, "onHandlePimResume, calling onSystemAccountChanged now...");
            applyAccountChange(this);
        }
    }

    @Override
    protected void onPimPause() {
    }
}
