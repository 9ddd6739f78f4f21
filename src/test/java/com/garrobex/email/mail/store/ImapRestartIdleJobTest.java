package com.garrobex.email.mail.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobParameters;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.galsarel.provider.FolderContract;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImapRestartIdleJobTest {

    @Test
    public void restartsIdleByRequestingASyncOfTheImapAccount() {
        Context context = RuntimeEnvironment.getApplication();
        EmailContent.init(context);
        ContentResolver resolver = context.getContentResolver();
        ContentValues host = new ContentValues();
        host.put("protocol", "imap");
        host.put("address", "127.0.0.1");
        long hostId = ContentUris.parseId(resolver.insert(HostAuth.CONTENT_URI, host));
        ContentValues values = new ContentValues();
        values.put("displayName", "Idle");
        values.put("emailAddress", "idle@127.0.0.1");
        values.put("hostAuthKeyRecv", hostId);
        long accountId = ContentUris.parseId(resolver.insert(Account.accountUri, values));

        assertEquals(0, requestedSyncs());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImapRestartIdleJob job = Robolectric.setupService(ImapRestartIdleJob.class);
        try {
            assertTrue(job.onStartJob(parameters(accountId)));
            ShadowLooper.idleMainLooper();
        } finally {
            ShadowPausedAsyncTask.reset();
        }

        assertEquals(1, requestedSyncs());
        Bundle extras = ShadowContentResolver.getStatus(new android.accounts.Account("idle@127.0.0.1", "com.garrobex.email.unified"),
                FolderContract.authority).syncExtras;
        assertTrue(extras.getBoolean("__restart_idle__"));
    }

    private static int requestedSyncs() {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(
                new android.accounts.Account("idle@127.0.0.1", "com.garrobex.email.unified"), FolderContract.authority, true);
        return status.syncRequests;
    }

    private static JobParameters parameters(long accountId) {
        PersistableBundle extras = new PersistableBundle();
        extras.putLong("account_id", accountId);
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class);
        ReflectionHelpers.setField(params, "extras", extras);
        return params;
    }
}
