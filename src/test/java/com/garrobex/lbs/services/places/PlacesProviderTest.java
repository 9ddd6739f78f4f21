package com.garrobex.lbs.services.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlacesProviderTest {

    @Test
    public void refusesDataOperations() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://com.garrobex.lbs.places/places");
        ContentValues values = new ContentValues();
        values.put("name", "Home");

        assertNull(resolver.insert(uri, values));
        assertNull(resolver.query(uri, null, null, null, null));
        assertEquals(-1, resolver.update(uri, values, null, null));
        assertEquals(-1, resolver.delete(uri, null, null));
    }
}
