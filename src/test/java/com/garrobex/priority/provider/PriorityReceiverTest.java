package com.garrobex.priority.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import settings.prefs.ProviderSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PriorityReceiverTest {

    private static final Uri MESSAGE =
            Uri.parse("content://com.garrobex.priority.provider/vnd.android.cursor.item/vnd.bb.email-message/3/42");

    private static long priorityState(ContentResolver resolver) {
        try (Cursor cursor = resolver.query(MESSAGE, new String[] {"priority_state"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    @Test
    public void stateSetIsWrittenToThePriorityStore() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        new ProviderSharedPreferences(resolver, "preferences.priority", "general", true) {
        }.edit().putBoolean("enabled", true).commit();

        Intent intent = new Intent("com.garrobex.action.ACTION_PIM_PRIORITY_ACTION_STATE_SET", MESSAGE);
        intent.putExtra("com.garrobex.intent.extra.PRIORITY_STATE", 1L);
        // the receiver's background task runs on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new PriorityReceiver().onReceive(context, intent);
        ShadowLooper.idleMainLooper();
        assertEquals(1L, priorityState(resolver));
    }
}
