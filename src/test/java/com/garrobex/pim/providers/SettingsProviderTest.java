package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri sound = Uri.parse("content://com.garrobex.settings.provider/preferences.hub/work#sound");

    @Test
    public void preferenceIsWrittenReadAndRemoved() {
        ContentValues values = new ContentValues();
        values.put("Boolean", true);
        assertEquals(1, resolver.update(sound, values, null, null));
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences("preferences.hub.work", 0).getBoolean("sound", false));

        try (Cursor c = resolver.query(sound, new String[]{"Boolean"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(1));
        }

        assertEquals(1, resolver.delete(sound, null, null));
        assertNull(resolver.query(sound, new String[]{"Boolean"}, null, null, null));
        // Preferences are only written by update.
        assertNull(resolver.insert(sound, values));
    }

    @Test
    public void unknownGroupOrMissingKeyChangesNothing() {
        ContentValues values = new ContentValues();
        values.put("String", "x");
        assertEquals(0, resolver.update(Uri.parse("content://com.garrobex.settings.provider/preferences.mail/work#a"), values, null, null));
        assertEquals(0, resolver.update(Uri.parse("content://com.garrobex.settings.provider/preferences.hub/work"), values, null, null));
        values.clear();
        values.put("Double", 1.0);
        assertEquals(0, resolver.update(sound, values, null, null));
    }
}
