package com.garrobex.hybridagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renmelor.AgentUtils;

@RunWith(RobolectricTestRunner.class)
public class CrossProfileReceiverActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity receive(Uri uri) {
        Intent intent = new Intent(app, CrossProfileReceiverActivityPrimary.class)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("", uri));
        return Robolectric.buildActivity(CrossProfileReceiverActivityPrimary.class, intent).setup().get();
    }

    @Test
    public void theOtherProfilesGrantIsKeptAndAStrangeUriIsNot() {
        Uri agent = AgentUtils.buildAuthorityUri(AgentUtils.getProfileId(app));
        assertTrue(receive(agent).isFinishing());
        assertEquals(agent, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        assertTrue(receive(Uri.parse("content://elsewhere")).isFinishing());
        assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());
    }
}
