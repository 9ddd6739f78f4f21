package com.garrobex.concierge.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.infrastructure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConciergeServiceTest {
    private static final Uri URI = Uri.parse("content://com.garrobex.concierge.service");

    private Bundle checkWithoutRequest() {
        return RuntimeEnvironment.getApplication().getContentResolver().call(URI,
                "com.garrobex.concierge.ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST", null, null);
    }

    @Test
    public void grantedPermissionsPassTheCheck() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        Bundle result = checkWithoutRequest();
        assertTrue(result.getBoolean("com.garrobex.extra.EXTRA_RESULT"));
        assertNotNull(result.getBinder("binder"));
    }

    @Test
    public void missingPermissionsFailTheCheck() {
        assertFalse(checkWithoutRequest().getBoolean("com.garrobex.extra.EXTRA_RESULT", true));
    }

    @Test
    public void permissionScreenShowsAllGrantedAndGoesOnToTheDozeRequest() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BbciPermissionRequestActivity activity = Robolectric.buildActivity(BbciPermissionRequestActivity.class).setup().get();
        TextView summary = activity.findViewById(R.id.ids_view_resource_ids_first_view_res_id);
        Button button = activity.findViewById(R.id.ids_view_resource_ids_third_view_res_id);
        assertEquals("All permissions are granted.", summary.getText().toString());
        assertEquals("Done", button.getText().toString());

        button.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BbciDozeWhitelistRequestActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void moduleListComesFromThePackagedAsset() {
        Bundle modules = RuntimeEnvironment.getApplication().getContentResolver().call(URI, "getModuleList", null, null);
        assertEquals("infrastructure", modules.getString("commonInfrastructure"));
        assertEquals("com.garrobex.infrastructure", modules.getString("infrastructure.package"));
        assertEquals("Hub Services", modules.getString("infrastructure.public-name"));
    }

    @Test
    public void notificationTapOpensThePermissionScreen() {
        Application application = RuntimeEnvironment.getApplication();
        new NotificationResultReceiver().onReceive(application, new Intent(application, NotificationResultReceiver.class));
        assertEquals(BbciPermissionRequestActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }
}
