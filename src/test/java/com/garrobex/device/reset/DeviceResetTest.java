package com.garrobex.device.reset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceResetTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final String brand = Build.BRAND;

    @After
    public void restoreBrand() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
    }

    private void sendReset() {
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("kept", "value").commit();
        application.sendBroadcast(new Intent("tcl.intent.action.LAUNCH_DEVICE_RESET"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aResetOnTheDeviceClearsTheDefaultPreferences() {
        shadowOf(application.getPackageManager()).setSystemFeature("tcl.software.device_reset", true);
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "blackberry");
        sendReset();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(application).contains("kept"));
    }

    @Test
    public void withoutTheResetFeatureNothingIsCleared() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "blackberry");
        sendReset();
        assertEquals("value", PreferenceManager.getDefaultSharedPreferences(application).getString("kept", null));
    }
}
