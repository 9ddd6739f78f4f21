package com.garrobex.pim.providers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.garrobex.message.service.AccountValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PostUpgradeServiceTest {

    @Test
    public void upgradeCompleteMarksDavAccountsAndDeletesTheSyncedEmailsFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountValue dav = new AccountValue();
        dav.name = "dav@example.com";
        dav.type = "com.garrobex.dav";
        dav.save(app);
        File synced = new File(app.getFilesDir(), "SyncedEmails.json");
        assertTrue(synced.createNewFile());

        Intent intent = new Intent("com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE").setClass(app, PostUpgradeService.class);
        Robolectric.buildService(PostUpgradeService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 100 && synced.exists(); i++) {
            Thread.sleep(50);
        }

        assertFalse(synced.exists());
        assertTrue(AccountValue.load(app, dav.id).hasCapability(1073741824L));
        assertTrue(app.getSharedPreferences("pimproviders_private_prefs", 0).getBoolean("key_bbm_upgraded", false));
    }
}
