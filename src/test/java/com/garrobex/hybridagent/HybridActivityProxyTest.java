package com.garrobex.hybridagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.hybridagentclient.HybridOnActivityResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HybridActivityProxyTest {
    private static final String KEY = "com.garrobex.HybridAgent.startRemoteActivityForResult";

    @Test
    public void theRemoteResultGoesBackToTheCallersCallback() {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> results = new ArrayList<>();
        Bundle binder = new Bundle();
        binder.putBinder(KEY + ".callbackBinder", new HybridOnActivityResultCallback.HybridCallbackStub() {
            public int getCallbackId() { return 1; }
            public int getVersion() { return 2; }
            public void onActivityResult(int requestCode, int resultCode, Intent data) { results.add(requestCode); }
        });
        Intent remote = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts/people"))
                .putExtra(KEY + ".callbackBinder", binder).putExtra(KEY + ".requestCode", 7);
        Bundle request = new Bundle();
        request.putParcelable(KEY + ".intent", remote);

        Activity proxy = Robolectric.buildActivity(HybridActivityProxy.class,
                new Intent(app, HybridActivityProxy.class).putExtra(KEY, request)).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        shadowOf(proxy).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(List.of(7), results);
        assertTrue(proxy.isFinishing());
    }
}
