package com.garrobex.concierge.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.infrastructure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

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

    private static Application installHub(String versionName) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo hub = new PackageInfo();
        hub.packageName = "com.garrobex.hub";
        hub.versionName = versionName;
        shadowOf(application.getPackageManager()).installPackage(hub);
        return application;
    }

    @Test
    public void anOutdatedHubInTheForegroundCheckOpensTheUpdateScreen() {
        Application application = installHub("1.2.0");

        ConciergeManager.getInstance().checkDependentPackages(application, true);
        Intent update = shadowOf(application).getNextStartedActivity();
        assertEquals(BbciUpdateRequestActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(Arrays.asList("com.garrobex.hub"), update.getStringArrayListExtra("com.garrobex.concierge.EXTRA_APP_PKG"));
        BbciUpdateRequestActivity screen = Robolectric.buildActivity(BbciUpdateRequestActivity.class, update).setup().get();
        assertFalse(screen.isFinishing());
        LinearLayout panel = screen.findViewById(R.id.ids_view_resource_ids_second_view_res_id);
        String name = update.getStringArrayListExtra("com.garrobex.concierge.EXTRA_APP_NAME").get(0);
        assertEquals(name + " needs an update to work with these services.", ((TextView) panel.getChildAt(0)).getText().toString());
        panel.getChildAt(1).performClick();
        assertEquals("market://details?id=com.garrobex.hub", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void aHubAtTheMinimumVersionIsNotOutdated() {
        Application application = installHub("1.2.1");

        ConciergeManager.getInstance().checkDependentPackages(application, true);
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void notificationTapOpensThePermissionScreen() {
        Application application = RuntimeEnvironment.getApplication();
        new NotificationResultReceiver().onReceive(application, new Intent(application, NotificationResultReceiver.class));
        assertEquals(BbciPermissionRequestActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }
}
