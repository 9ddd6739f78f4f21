/*
 * Runs one Twitter sync per handled intent. It resolves the stored account and session, decides
 * whether the request may proceed and whether it is full or incremental, then fetches direct
 * messages and, once they arrive, the activity timeline. The two fetches are chained through
 * callbacks, and performSync blocks on a one-count latch until the activity callback or an error
 * path counts it down. Parsed direct messages and activities are held in fields, so the activity
 * step can merge both lists and hand them to the message store under the account's folder.
 */
package com.garrobex.bbsis.service;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import resources.AppResources;

import com.garrobex.message.service.AccountValue;
import com.twitter.sdk.android.core.TwitterSession;
import com.garrobex.message.service.MessageValue;
import com.garrobex.pimbase.service.PimIntentServiceBase;
import com.garrobex.pimbase.service.PimBaseService;

import twittermodel.DirectMessage;
import twittermodel.Tweet;

import twitterparser.ActivityParser;
import twitterparser.DirectMessageParser;

import logging.PimLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import social.FolderUtils;
import social.MessageSyncHelper;
import social.ProviderRegistry;
import social.SocialAccounts;
import socialutil.NotificationHelper;
import socialutil.SessionManager;
import socialutil.SyncPrefs;

import accounts.AccountLifecycle;

import twitterapi.Response;
import twitterapi.ResponseCallback;
import twitterapi.ServiceException;

import org.json.JSONException;

public class TwitterSyncService extends PimIntentServiceBase {

    private static final String MODULE_NAME = "BBSocial";

    /**
     * Six hours. A sync whose last full run is at least this old becomes full: a last full sync
     * five hours ago gives an incremental sync, seven hours ago a full one.
     */
    static final long fullSyncInterval = TimeUnit.HOURS.toMillis(6);
    /**
     * Thirty seconds. A request arriving 20 s after the last recorded sync is dropped, and one
     * arriving 40 s after proceeds.
     */
    private static final long throttleInterval = TimeUnit.SECONDS.toMillis(30);
    private TwitterSession session = null;
    private AccountValue accountValue;
    /**
     * Filled by the direct-message step and read by the activity step, so both lists belong to the
     * same sync run; each parser replaces its list rather than appending to it.
     */
    private List<MessageValue> directMessages = new ArrayList<MessageValue>();
    private List<MessageValue> activities = new ArrayList<MessageValue>();
    private FeedSyncer feedSyncer;
    /**
     * Created fresh for each sync with a count of one. Every path that ends the callback chain
     * must count it down, or the thread waiting in performSync stays blocked.
     */
    private CountDownLatch syncLatch;
    private boolean fullSync;
    /**
     * Kept as a field so the direct-message callback can start the activity fetch with it.
     */
    private ActivityTimelineCallback activityCallback;

    public TwitterSyncService() {
        super(TwitterSyncService.class);
    }

    /**
     * Checks run in order and the first failure ends the check: permissions, global pause, an
     * unexpedited hub refresh, the throttle window, then a missing session. It needs accountValue
     * already set, since the throttle reads its id.
     */
    private boolean isSyncAllowed(final Context context, final Account account,
            final Bundle extras) {
        if (!SocialAccounts.hasRequiredPermissions(context, "TwitterSyncService.isAllowedToSync")) {
            return false;
        }

        if (PimBaseService.isPaused()) {
            PimLog.warn(MODULE_NAME, "Pim paused, sync blocked for account:%s", account.type);
            return false;
        }

        // Automatic hub-triggered syncs are ignored unless they are expedited.
        if (extras.getBoolean("__ui_refresh__") && !extras.getBoolean("expedited")) {
            PimLog.info(MODULE_NAME, "Ignoring automatic HUB sync, extras:%s", extras);
            return false;
        }

        final Long lastSync = SyncPrefs.getLastSyncTime(context, accountValue.id);
        final boolean tooSoon = (lastSync != null)
                && ((System.currentTimeMillis() - lastSync) < throttleInterval);
        if (tooSoon) {
            PimLog.info(MODULE_NAME, "Throttling sync request (too soon)");
            return false;
        }

        // A missing session is not looked up again here; reinitializeSession may clear it and
        // prompt re-authorization, and this request is dropped.
        if (session == null) {
            reinitializeSession(this);
            return false;
        }

        return true;
    }

    /**
     * Synchronized, so a second intent waits until the current run's latch is released. The early
     * returns all happen before any fetch starts, so nothing awaits the latch in those cases.
     */
    private synchronized void performSync(final Account account, final Bundle extras) {
        try {
            syncLatch = new CountDownLatch(1); // Set for sync in progress.
            // An account missing from the store is recreated instead of synced.
            accountValue = AccountValue.findByNameAndType(this, account.name, "com.twitter.android");
            if (accountValue == null) {
                recreateAccount(this, account.name);
                return;
            }
            session = AccountLifecycle.findAccountForToken(this, accountValue.name);

            if (!isSyncAllowed(this, account, extras)) {
                return;
            }

            fullSync = shouldFullSync(this, extras);
            PimLog.info(MODULE_NAME, "Start Twitter sync, accountId:%d, full:%b", accountValue.id,
                    fullSync);
            // Recorded before fetching, so even a failed fetch starts the throttle window and, for
            // a full run, resets the full-sync clock.
            recordSyncTime(fullSync);

            feedSyncer = new FeedSyncer(session);
            directMessages.clear();
            activities.clear();

            activityCallback = new ActivityTimelineCallback();
            ResponseCallback<List<DirectMessage>> directMessageCallback
                    = new DirectMessageCallback();

            // A full sync passes no cutoff, while an incremental one passes the stored cutoff
            // time.
            Long cutOffMs = null;
            if (!fullSync) {
                cutOffMs = SyncPrefs.getSyncCutoffTime(this, accountValue.id);
            }
            feedSyncer.fetchDirectMessages(directMessageCallback, cutOffMs);

            // Blocks until a callback or handleError counts the latch down.
            syncLatch.await(); // wait for async call to complete befor returning.

        } catch (Exception e) {
            PimLog.errorWithThrowable(MODULE_NAME, e, "Twitter onPerformSync error");
        }
    }

    /**
     * Direct messages come first in the merged list, then activities. Nothing is written when both
     * lists are empty, or when the account id or folder id resolves to -1.
     */
    private void deliverMessages(final SyncResult syncResult, final boolean full,
                                 final Context context) {
        PimLog.info(MODULE_NAME, "Parsing complete. Found %d direct messages and %d activities",
                directMessages.size(), activities.size());

        final List<MessageValue> messages = new ArrayList<MessageValue>();
        messages.addAll(directMessages);
        messages.addAll(activities);
        if (messages.size() == 0) {
            return;
        }

        // session is non-null here, because handleActivityResponse only calls this after checking
        // it.
        long accountId = SocialAccounts.getAccountId(context, "twitter", session.getUserId());
        if (accountId == -1) {
            PimLog.warn(MODULE_NAME, "Processing twitter entries, no accountId");
            return;
        }

        long folderId = FolderUtils.findFolderId(context, accountId);
        if (folderId == -1) {
            PimLog.warn(MODULE_NAME, "Processing twitter entries, no folderId");
            return;
        }

        MessageSyncHelper.syncMessages(syncResult, full, context, messages, accountId, folderId);
    }

    private void recreateAccount(final Context context, final String accountName) {
        try {
            PimLog.warn(MODULE_NAME, "Twitter account does not, skipping sync and re-creating account.");
            SocialAccounts.createAccount(context, accountName,
                    ProviderRegistry.getProviderForApplication(context, "twitter"));
        } catch (Exception e) {
            PimLog.errorWithThrowable(MODULE_NAME, e, "Error re-registering twitter account");
        }
    }

    private void reinitializeSession(final Context context) {
        PimLog.error(MODULE_NAME, "Twitter Session is null, reinitialize");
        // Only an account with status 2 has its session cleared and a re-authorization
        // notification shown; otherwise only the error is logged.
        if ((accountValue != null) && (accountValue.status == 2)) {
            PimLog.debug(MODULE_NAME, "Account still active. Clean up & re-authorize");
            SessionManager.clearSession(accountValue, context);
            NotificationHelper.showReauthorizeNotification(context, accountValue.id,
                    context.getString(AppResources.reauthorize));
        }
    }

    private void recordSyncTime(boolean full) {
        final long now = System.currentTimeMillis();
        SyncPrefs.setLastSyncTime(this, accountValue.id, now);
        if (full) {
            SyncPrefs.setLastFullSyncTime(this, accountValue.id, now);
        }
    }

    /**
     * Replaces activities with the parsed timeline, then delivers the merged results. A JSON error
     * skips delivery for the whole run.
     */
    private void handleActivityResponse(final Response<List<Tweet>> response,
                                        final SyncResult syncResult,
                                        final boolean full) {
        if (session != null) {
            try {
                activities = new ActivityParser().parse(this, response);
                deliverMessages(syncResult, full, this);
            } catch (JSONException e) {
                PimLog.errorWithThrowable(MODULE_NAME, e, "JSON error processing messages");
            }
        }
    }

    /**
     * Only parses; delivery waits for the activity step. On a JSON error the list stays empty, as
     * performSync cleared it.
     */
    private void handleDirectMessageResponse(final Response<List<DirectMessage>> response) {
        if (session != null) {
            try {
                directMessages = (new DirectMessageParser(this, accountValue.id)).parse(response);
            } catch (JSONException e) {
                PimLog.errorWithThrowable(MODULE_NAME, e, "JSON error parsing direct messages");
            }
        }
    }

    /**
     * Reads an HTTP status from the exception text. A message containing "401 " clears the session
     * and asks the user to re-authorize, while "403 " is only logged. The latch is always counted
     * down, so the sync ends whichever fetch failed.
     */
    void handleError(final ServiceException e, final String msg) {
        PimLog.errorWithThrowable(MODULE_NAME, e, msg);

        final String msgError = e.getMessage();
        final Pattern regex = Pattern.compile("(40[13]) ");
        final Matcher matcher = regex.matcher(msgError != null ? msgError : "");
        if (matcher.find() && matcher.groupCount() > 0) {
            final String statusCode = matcher.group(1);
            switch (statusCode) {
                case "401": {
                    PimLog.error(MODULE_NAME, "401 error on account %d", accountValue.id);
                    SessionManager.clearSession(accountValue, this);
                    NotificationHelper.showReauthorizeNotification(this, accountValue.id,
                            getString(AppResources.reauthorize));
                    break;
                }
                case "403": {
                    PimLog.error(MODULE_NAME, "403 Rate limit hit on account %d", accountValue.id);
                    break;
                }
                default: {
                    PimLog.error(MODULE_NAME, "Unexpected error code %s in msg: %s",
                            statusCode, msgError);
                }
            }
        }
        syncLatch.countDown();
    }

    /**
     * A force extra always wins. With no recorded full sync the run is full; otherwise the elapsed
     * time is compared with fullSyncInterval. Without an account it returns false.
     */
    boolean shouldFullSync(final Context context, final Bundle extras) {
        if (accountValue != null) {
            if (extras.getBoolean("force", false)) {
                return true;
            }
            Long last = SyncPrefs.getLastFullSyncTime(context, accountValue.id);
            if (last == null) {
                return true;
            }
            return ((System.currentTimeMillis() - last) >= fullSyncInterval);
        }

        return false;
    }

    // Background sync entry point.
    @Override
    protected void onHandleIntentImpl(final Intent intent) {

        // The account type is fixed here; only the name comes from the intent.
        final String accountName = intent.getStringExtra("extra_account");
        Account account = new Account(accountName, "com.twitter.android.auth.login");
        Bundle extras = intent.getExtras();
        PimLog.verbose(MODULE_NAME, "onPerformSync for twitter, account=%s bundle=%s", account.name,
                extras);

        performSync(account, extras);
    }

    /**
     * Response callback for activity timeline
     * <p/>
     * Delivers the parsed messages when the activity timeline is received
     */
    private class ActivityTimelineCallback extends ResponseCallback<List<Tweet>> {

        @Override
        public void onError(final ServiceException e) {
            handleError(e, "Get Twitter activity timeline failed");
        }

        @Override
        public void onSuccess(final Response<List<Tweet>> response) {

            // A null timeline ends the sync without delivering, so direct messages parsed earlier
            // are not written.
            if (response == null) {
                syncLatch.countDown();
                return;
            }

            try {
                // A fresh SyncResult is passed, so any counts recorded into it are discarded after
                // this call.
                handleActivityResponse(response, new SyncResult(), fullSync);
            } catch (Exception e) {
                PimLog.errorWithThrowable(MODULE_NAME, e, "Error updating feed data");
            }

            // Counted down whether delivery succeeded or threw.
            syncLatch.countDown();
        }
    }

    /**
     * Response callback for direct messages
     * <p/>
     * Triggers the refresh of activities when the direct messages are received
     */
    private class DirectMessageCallback extends ResponseCallback<List<DirectMessage>> {

        @Override
        public void onError(final ServiceException e) {
            handleError(e, "Get direct messages failed");
        }

        @Override
        public void onSuccess(final Response<List<DirectMessage>> response) {
            // A null list ends the sync before activities are fetched.
            if (response == null) {
                PimLog.error(MODULE_NAME, "Direct message request list is null");
                syncLatch.countDown();
                return;
            }

            try {
                handleDirectMessageResponse(response);

                // The next step in the sync operation is to fetch the activities
                // and deliver all results at that point.
                feedSyncer.fetchActivities(activityCallback);

            } catch (Exception e) {
                PimLog.errorWithThrowable(MODULE_NAME, e, "Error Updating local feed data");
                // Only failures while parsing or starting the activity fetch count down here; on
                // success the activity callback does it.
                syncLatch.countDown();
            }
        }
    }
}
