package com.garrobex.hybridagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renmelor.AgentUtils;

@RunWith(RobolectricTestRunner.class)
public class CrossProfileReceiverActivityManagedTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName managed = new ComponentName(app, CrossProfileReceiverActivityManaged.class);

    private void receive(Intent intent) {
        Uri agent = AgentUtils.buildAuthorityUri(AgentUtils.getProfileId(app));
        intent.setComponent(managed).setClipData(ClipData.newRawUri("", agent));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        assertTrue(Robolectric.buildActivity(CrossProfileReceiverActivityManaged.class, intent).setup().get().isFinishing());
        assertEquals(agent, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    /** On the primary user the kick-back turns its own managed receiver off before granting back. */
    @Test
    public void onlyAKickbackSendsTheGrantBackToTheOtherProfile() {
        PackageManager pm = app.getPackageManager();
        receive(new Intent());
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(managed));

        receive(new Intent().putExtra("kickback", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(managed));
    }
}
