package com.garrobex.dav.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DAVPIMBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers the action to the receiver the manifest names, then runs the DAV work it queued. */
    private void receive(String action) throws Exception {
        Intent intent = new Intent(action);
        assertTrue(app.getPackageManager().queryBroadcastReceivers(new Intent(intent).setPackage(app.getPackageName()), 0)
                .stream().anyMatch(r -> DAVPIMBroadcastReceiver.class.getName().equals(r.activityInfo.name)));
        new DAVPIMBroadcastReceiver().onReceive(app, intent);
        boolean queued = false;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("concierge_check_runtime_premissions").get()) {
            queued |= info.getTags().contains(DAVBroadcastProcessorWorker.class.getName());
        }
        assertTrue(queued);
        new DAVBroadcastProcessorWorker(app, new WorkerParameters(UUID.randomUUID(),
                PimBroadcastProcessorBase.buildInputData(intent).build(), Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
    }

    private int davAccounts() {
        try (Cursor cursor = app.getContentResolver().query(TestDavAccountProvider.ACCOUNTS, new String[] {"emailAddress"}, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void anAccountChangeWhilePausedWaitsForTheResume() throws Exception {
        TestDavAccountProvider.keptAndGone(app);

        receive("com.garrobex.infrastructure.PIM_PAUSE");
        DAVBroadcastProcessorWorker.onSystemAccountChanged(app);
        assertEquals(2, davAccounts());

        receive("com.garrobex.infrastructure.PIM_RESUME");
        assertEquals(1, davAccounts());
    }
}
