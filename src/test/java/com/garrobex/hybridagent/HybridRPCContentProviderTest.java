package com.garrobex.hybridagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.hybridagentclient.CrossProfileState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class HybridRPCContentProviderTest {
    private static final Uri RPC = Uri.parse("content://hybridrpccontentprovider");
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void otherProfileBroadcastIsSentHere() {
        Bundle data = new Bundle();
        data.putParcelable("com.garrobex.HybridAgent.sendBroadcast.intent.key", new Intent("com.garrobex.test.CROSS"));
        application.getContentResolver().call(RPC, "com.garrobex.HybridAgent.sendBroadcast", null, data);
        assertTrue(shadowOf(application).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.garrobex.test.CROSS".equals(sent.getAction())));
    }

    @Test
    public void crossProfileStateIsAnswered() {
        Bundle result = application.getContentResolver().call(RPC, "com.garrobex.HybridAgent.getCrossProfileState", null, null);
        assertNotNull((CrossProfileState) result.getSerializable("com.garrobex.HybridAgent.getCrossProfileState.result"));
    }

    private void callFrom(String callingPackage) {
        ContentProvider provider = application.getContentResolver().acquireContentProviderClient(RPC).getLocalContentProvider();
        shadowOf(provider).setCallingPackage(callingPackage);
    }

    private static Uri throughTheAgent(String target) throws Exception {
        return Uri.parse("content://hybridrpccontentprovider/query?" + URLEncoder.encode(target, "UTF-8"));
    }

    @Test(expected = SecurityException.class)
    public void anotherPackageMayNotUseTheAgent() throws Exception {
        callFrom("com.example.other");
        application.getContentResolver().delete(throughTheAgent("content://com.garrobex.triggeredintent/clientintent"), null, null);
    }

    @Test
    public void rowsInsertedThroughTheAgentLandInTheTargetProvider() throws Exception {
        callFrom(application.getPackageName());
        String target = "content://com.garrobex.triggeredintent/clientintent";
        ContentValues values = new ContentValues();
        values.put("intent_action", "com.garrobex.test.REMIND");
        values.put("intent_mime_type", "");
        values.put("intent_uri", "content://com.garrobex.tasks/task/9");
        values.put("intent_type", 3);
        values.put("intent_component", "");
        assertNotNull(application.getContentResolver().insert(throughTheAgent(target), values));
        try (Cursor cursor = application.getContentResolver().query(Uri.parse(target), null,
                "intent_uri = ?", new String[] {"content://com.garrobex.tasks/task/9"}, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void remoteActivityForResultStartsTheProxy() {
        callFrom(application.getPackageName());
        Bundle data = new Bundle();
        data.putParcelable("com.garrobex.HybridAgent.startRemoteActivityForResult.intent",
                new Intent(application, HybridActivityProxy.class));
        application.getContentResolver().call(RPC, "com.garrobex.HybridAgent.startRemoteActivityForResult", null, data);
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(HybridActivityProxy.class.getName(),
                application.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }
}
