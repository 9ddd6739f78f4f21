package com.garrobex.pimbase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PimStartupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void startupProviderUpgradesTheProvidersAndStartsTheAccounts() {
        app.getContentResolver().acquireContentProviderClient("com.garrobex.pimbase.startup").close();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> actions = broadcastActions();
        assertTrue(actions.contains("com.garrobex.infrastructure.PIM_STARTING"));
        assertTrue(actions.indexOf("com.garrobex.infrastructure.PIM_PAUSE")
                < actions.indexOf("com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE"));
        assertTrue(actions.contains("com.garrobex.infrastructure.PIM_RESUME"));
        assertTrue(actions.contains("com.garrobex.infrastructure.ACTION_STARTING_ACCOUNTS"));

        SharedPreferences settings = app.getSharedPreferences("pimcpm_share_pref", 0);
        assertEquals(0, settings.getInt("should_upgrade_databases", -1));
        assertEquals(0, settings.getInt("should_start_users", -1));
        // The health check alarm is set.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void failedDatabaseIsRecordedForTheNextStart() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        app.sendBroadcast(new Intent("com.garrobex.infrastructure.PIM_DB_RESET")
                .putExtra("__database_name__", "NoteProvider.db"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("pimcpm_share_pref", 0).getStringSet("failed_databases", null)
                .contains("NoteProvider.db"));
    }
}
