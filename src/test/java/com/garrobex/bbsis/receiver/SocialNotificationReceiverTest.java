package com.garrobex.bbsis.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;

import app.galsarel.provider.MessageContract;
import com.garrobex.concierge.ConciergeContract;
import com.garrobex.message.provider.ChangeLogExecutors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import social.SocialAccounts;

@RunWith(RobolectricTestRunner.class)
public class SocialNotificationReceiverTest {

    private static final String KEY = "0|com.facebook.katana|7|tag|0";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private void send(Bundle bundle) {
        bundle.putString("string_package_name", "com.facebook.katana");
        bundle.putString("string_key", KEY);
        bundle.putLong("long_post_time", 1000L);
        app.sendBroadcast(new Intent().setClass(app, SocialNotificationReceiver.class).putExtra("notification_event", bundle));
    }

    /** The read bits (state & 192) of the message saved for KEY, once the provider shows it. */
    private long readBits(long expected) throws InterruptedException {
        long bits = -1;
        for (int i = 0; i < 100 && bits != expected; i++) {
            ShadowLooper.idleMainLooper();
            try (Cursor cursor = app.getContentResolver().query(MessageContract.MessageTable.CONTENT_URI,
                    new String[] {"subject", "state"}, "sync1 = ? AND subject = ?", new String[] {KEY + "1000", "See you at noon"}, null)) {
                bits = cursor.moveToFirst() ? cursor.getLong(1) & 192L : -1;
            }
            Thread.sleep(50);
        }
        return bits;
    }

    @Test
    public void aNoticeIsSavedAndItsRemovalMarksItRead() throws InterruptedException {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        SocialAccounts.createForType(app, "com.facebook.katana");

        Bundle notice = new Bundle();
        notice.putBoolean("notice", true);
        notice.putCharSequence("charsequence_ticker_text", "See you at noon");
        send(notice);
        assertEquals(128L, readBits(128L));

        Bundle remove = new Bundle();
        remove.putBoolean("remove", true);
        send(remove);
        assertEquals(64L, readBits(64L));
    }
}
