package com.garrobex.note.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.note.NoteValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void noteInsertQueryUpdateDelete() {
        ContentValues values = new ContentValues();
        values.put("subject", "Ideas");
        values.put("body", "<p>first</p>");
        Uri note = resolver.insert(NoteContract.NOTES_URI, values);
        assertNotNull(note);

        values.clear();
        values.put("subject", "More ideas");
        assertEquals(1, resolver.update(note, values, null, null));

        try (Cursor c = resolver.query(note, new String[]{"subject", "bodyType", "dirty"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("More ideas", c.getString(0));
            assertEquals(1, c.getInt(1));
            assertEquals(1, c.getInt(2));
        }
        try (Cursor c = resolver.query(note, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        assertEquals(1, resolver.delete(note, null, null));
        try (Cursor c = resolver.query(NoteContract.NOTES_URI, NoteContract.ID_PROJECTION, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void propertiesAreStoredByName() {
        Uri properties = Uri.parse("content://com.garrobex.note.provider/property");
        ContentValues values = new ContentValues();
        values.put("license.lState", "2");
        resolver.insert(properties, values);
        try (Cursor c = resolver.query(Uri.withAppendedPath(properties, "license.lState"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("2", c.getString(0));
        }
    }

    @Test
    public void aNewNoteKeepsItsCreationDate() {
        NoteValue value = new NoteValue();
        value.subject = "Imported";
        value.creationDate = 1000L;
        Uri note = resolver.insert(NoteContract.NOTES_URI, value.toContentValues());
        try (Cursor c = resolver.query(note, new String[]{"creationDate"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1000L, c.getLong(0));
        }
    }
}
