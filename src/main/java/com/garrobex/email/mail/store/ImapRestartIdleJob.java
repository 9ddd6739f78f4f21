package com.garrobex.email.mail.store;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Bundle;

import app.account.setup.MessageStore;
import app.galsarel.provider.FolderContract;
import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;

/**
 * Job that restarts IMAP IDLE for an account after a timeout.
 */
public class ImapRestartIdleJob extends JobService {

    /**
     * Spawns an AsyncTask that performs the work and returns true.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning true keeps the job running until jobFinished is called from the task.
        new RestartIdleTask().execute(params);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger2.warn("MailImapPop", "Got IDLE onStopJob for account %d", params.getExtras().getLong("account_id"));
        // Returning false asks the scheduler not to reschedule a stopped job.
        return false;
    }

    /**
     * The task needs the enclosing service for getBaseContext and jobFinished.
     */
    @SuppressLint("StaticFieldLeak")
    private class RestartIdleTask extends AsyncTask<JobParameters, Void, Void> {
        /**
         * Requests a sync to restart IDLE, returns after the sync has been requested.
         * Does not wait on the request.
         * @return always false
         */
        private boolean restartIdle(long accountId) {
            // If account isn't present do not restart IDLE
            Account acct = Account.restoreAccount(getBaseContext(), accountId);
            if (acct == null) {
                Logger2.warn("MailImapPop", "ImapRestartIdleTask: account %d not found", accountId);
                return false;
            }

            EmailServiceUtils.EmailServiceInfo svcInfo = EmailServiceUtils.getServiceInfoForAccount(getBaseContext(), accountId);
            if (svcInfo == null) {
                Logger2.warn("MailImapPop",
                        "ImapRestartIdleTask: Unable to retrieve EmailServiceInfo for account %d " +
                                "- not issuing a restart idle request", accountId);
                return false;
            }
            // The sync framework needs the Android account type from the service info.
            android.accounts.Account androidAccount = acct.toAndroidAccount(svcInfo.accountType);
            final Bundle extras = new Bundle();
            extras.putBoolean("__restart_idle__", true);
            String authority = FolderContract.authority;
            DozeAccountSyncHelper.requestSync(androidAccount, authority, extras,
                    MessageStore.getSyncComponentName(authority), getBaseContext());
            // The requested sync is not waited on.
            return false;
        }

        @Override
        protected Void doInBackground(JobParameters... jobParameters) {
            final JobParameters params = jobParameters[0];
            // A missing extra reads as 0.
            final long accountId = params.getExtras().getLong("account_id");
            boolean needJobReschedule = false;
            try {
                Logger2.info("MailImapPop", "Restarting IDLE for account %d after timeout", accountId);
                // restartIdle returns false on every path, so the job is never rescheduled.
                needJobReschedule = restartIdle(accountId);
            } catch (Exception e) {
                Logger2.exception("MailImapPop", e, "Couldn't request sync from IDLE for account: %d", accountId);
            } finally {
                // Always report the job as finished; reschedule only if requested.
                ImapRestartIdleJob.this.jobFinished(params, needJobReschedule);
            }
            return null;
        }
    }
}
