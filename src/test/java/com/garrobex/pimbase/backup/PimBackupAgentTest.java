package com.garrobex.pimbase.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garrobex.pimbase.provider.PimContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PimBackupAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean shouldRestore() {
        return app.getSharedPreferences(PimBackupAgent.PREF_FILE_NAME, 0).getBoolean("should_restore", false);
    }

    @Test
    public void restoreWaitsWhileTheProvidersAreLocked() {
        Object lock = new Object();
        PimContentProvider.lockProviders(lock, new String[0], app.getContentResolver());
        try {
            assertTrue(PimBackupAgent.storeLockState(app));
            assertTrue(shouldRestore());
        } finally {
            PimContentProvider.unlockProviders(lock, new String[0], app.getContentResolver());
        }
        assertFalse(PimBackupAgent.storeLockState(app));
        assertFalse(shouldRestore());
    }
}
