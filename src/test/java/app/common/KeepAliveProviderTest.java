package app.common;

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
public class KeepAliveProviderTest {

    @Test
    public void keepsNoRows() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://com.garrobex.common.keepalive/ping");
        ContentValues values = new ContentValues();
        values.put("name", "value");

        assertNull(resolver.insert(uri, values));
        assertNull(resolver.query(uri, null, null, null, null));
        assertEquals(0, resolver.update(uri, values, null, null));
        assertEquals(0, resolver.delete(uri, null, null));
        assertEquals("KeepAlive", resolver.getType(uri));
    }
}
