package com.garrobex.runtimepermissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.permissions.PermissionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private final List<String> outcome = new ArrayList<>();

    private PermissionRequestActivity request(RuntimePermission permission, int result) {
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onRequestCancelled(PermissionRequest request) {
                outcome.add("cancelled");
            }

            @Override
            public void onPermissionsGranted(PermissionRequest request, RuntimePermission[] rejected) {
                outcome.add("granted " + rejected.length);
            }

            @Override
            public void onPermissionsDenied(PermissionRequest request, RuntimePermission[] allowed) {
                outcome.add("denied");
            }
        };
        PermissionManager.requestPermissions(new PermissionRequest.PermissionRequestBuilder(application,
                Collections.singletonList(permission), callback).build());

        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
        return activity;
    }

    @Test
    public void aGrantedRequestIsAnnouncedAndEndsTheRequest() {
        PermissionRequestActivity activity = request(
                new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.READ_CONTACTS).build(),
                PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.isFinishing());
        // All granted: the package's receivers hear of it and the caller's request ends.
        assertEquals("[cancelled]", outcome.toString());
        assertTrue(shadowOf(application).getBroadcastIntents().stream()
                .anyMatch(sent -> "com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED".equals(sent.getAction())));
    }

    @Test
    public void aDeniedDangerousPermissionIsReportedDenied() {
        request(new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.READ_CONTACTS).setDangerous(true).build(),
                PackageManager.PERMISSION_DENIED);
        assertEquals("[denied]", outcome.toString());
    }
}
