package com.garrobex.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import app.common.UpdateReminder;

import com.garrobex.hybridagent.HybridActivityProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileUnifiedChangeReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The probe's answers are kept in statics, which outlive this test's application. */
    @After
    public void forgetTheProbe() {
        ReflectionHelpers.setStaticField(UpdateReminder.class, "profileSupported", false);
        ReflectionHelpers.<Map<String, ?>>getStaticField(ProfileManager.class, "communicationObservers").remove("test");
        ProfileManager.resetCrossProfileState();
    }

    @Test
    public void aCrossProfileChangeProbesTheStateAgain() {
        // The agent answers for the profile intent sender, so the state is probed through it.
        ComponentName proxy = new ComponentName(app, HybridActivityProxy.class);
        IntentFilter supports = new IntentFilter("com.garrobex.intent.action.ACTION_SUPPORTS_PROFILE_INTENT_SENDER");
        supports.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(proxy, supports);
        ProfileManager.resetCrossProfileState();
        List<Integer> states = new ArrayList<>();
        ProfileManager.registerCommunicationObserver("test", (code, result) -> states.add(code), null);

        ProfileManager.isCrossProfileEnabled(app);
        ProfileManager.isCrossProfileEnabled(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, states.size());

        app.sendBroadcast(new Intent("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED")
                .setClass(app, ProfileUnifiedChangeReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // A single profile: the state is found disabled again, and the observers hear of it.
        assertEquals(List.of(2, 2), states);
    }

    @Test
    public void aCursorWithANewNotificationUriStillHearsTheInfrastructureChange() {
        MatrixCursor rows = new MatrixCursor(new String[] {"_id"});
        rows.setNotificationUri(app.getContentResolver(), Uri.parse("content://com.garrobex.message.provider/message"));
        ProfileCursor cursor = new ProfileCursor(app, rows, ProfileManager.getCurrentProfile(app));
        cursor.setNotificationUri(app.getContentResolver(), Uri.parse("content://com.garrobex.message.provider/conversation"));
        List<Boolean> changes = new ArrayList<>();
        cursor.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.add(selfChange);
            }
        });

        app.getContentResolver().notifyChange(Uri.parse("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), changes);
        cursor.close();
    }
}
