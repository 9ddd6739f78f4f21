/*
 * Reacts to account-related events for CalDAV and DrateRix accounts. A system account change runs
 * CalDavSyncManager.onAccountChanged at once, unless isPaused() is true. In that case a static
 * flag is set, and onResume later reads it to run the same update. On a package-replaced action,
 * any account password not yet marked as encrypted is encrypted with PasswordCrypto and then
 * marked.
 */
package com.garrobex.dav.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import common.AppLogger;

import com.garrobex.pimbase.service.PimBroadcastProcessorBase;
import com.google.common.collect.ImmutableList;

import app.ids4.DialogStringIds;
import davsync.CalDavSyncManager;
import sync.util.PasswordCrypto;

import java.util.Arrays;
import java.util.List;

/**
 * Handles broadcasts for CalDAV and DrateRix accounts. A system account change that arrives while
 * paused is held back until onResume.
 */
public class DAVBroadcastProcessorWorker extends PimBroadcastProcessorBase {
    /**
     * Static so the static entry point and worker instances share it. It is set only while paused
     * and cleared after each processed change, so several paused changes collapse into one
     * deferred call.
     */
    private static boolean systemAccountChangePending;

    public DAVBroadcastProcessorWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    static void onSystemAccountChanged(Context context) {
        if (isPaused()) {
            AppLogger.info("CalDAVBrdcstProcSrvc",
                    "skipping onSystemAccountChanged as we are paused.");
            // Handled later, when the PIM resumes.
            DAVBroadcastProcessorWorker.systemAccountChangePending = true;
            return;
        }

        processSystemAccountChanged(context);
    }

    private void encryptAccountPasswords(Context context) {
        final AccountManager am = AccountManager.get(context);
        List<Account> accounts = getDavAccounts(context);
        Boolean isEncrypted;
        for (final Account account : accounts) {
            // Boolean.valueOf returns false for null, so an account with no marker at all counts
            // as unencrypted.
            isEncrypted = Boolean.valueOf(am.getUserData(account,
                    "encrypted_password"));
            if (!isEncrypted) {
                am.setPassword(account,
                        PasswordCrypto.encrypt(context, am.getPassword(account)));
                // The marker is written only after the password is replaced, so a later package
                // replace skips this account instead of encrypting the already-encrypted password
                // again.
                am.setUserData(account, "encrypted_password",
                        Boolean.toString(true));
            }
        }
    }

    /**
     * Returns CalDAV accounts first, then DrateRix accounts. The list is immutable.
     */
    private static List<Account> getDavAccounts(Context context) {
        // CalDAV accounts are added before DrateRix ones; an account type with no accounts adds an
        // empty array.
        final AccountManager am = AccountManager.get(context);
        final ImmutableList.Builder<Account> accountsBuilder = new ImmutableList.Builder<>();
        accountsBuilder
                .addAll(Arrays.asList(am
                        .getAccountsByType(context.getString(DialogStringIds.caldavAccountType))));
        accountsBuilder
                .addAll(Arrays.asList(am
                        .getAccountsByType(context.getString(DialogStringIds.draterixAccountType))));
        return accountsBuilder.build();
    }

    private static void processSystemAccountChanged(Context context) {
        AppLogger.verbose("CalDAVBrdcstProcSrvc", "onSystemAccountChanged");

        CalDavSyncManager.onAccountChanged(context);
        // Cleared after the sync manager call, so onResume sees no pending change and skips a
        // second run.
        systemAccountChangePending = false;
    }

    @Override
    protected void onUnknownAction(Data data) {
        final String action = data.getString("com.garrobex.pimbase.extra.ACTION");
        AppLogger.debug("CalDAVBrdcstProcSrvc", "onHandleIntent: action=%s intent=%s", action, data);
        // Only this action does work here; any other action is just logged.
        if ("android.intent.action.MY_PACKAGE_REPLACED".equals(action)) {
            encryptAccountPasswords(getApplicationContext());
        }
    }

    @Override
    protected void onResume() {
        if (systemAccountChangePending) {
            AppLogger.info("CalDAVBrdcstProcSrvc",
                    "onHandlePimResume, calling onSystemAccountChanged now...");
            processSystemAccountChanged(getApplicationContext());
        }
    }

    @Override
    protected void onPause() {
    }
}
