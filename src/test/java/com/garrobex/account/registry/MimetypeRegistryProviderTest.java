package com.garrobex.account.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MimetypeRegistryProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static final String[] TEMPLATE = {"_id", "account_id", "mime_type", "template_id"};

    @Test
    public void templateMappingInsertQueryUpdateDelete() {
        ContentValues values = new ContentValues();
        values.put("account_id", 7L);
        values.put("mime_type", "vnd.android.cursor.item/vnd.test");
        values.put("template_id", 3);
        Uri row = resolver.insert(RegistryContract.MimeTypeRegistry.CONTENT_URI, values);
        assertNotNull(row);

        values.clear();
        values.put("template_id", 5);
        assertEquals(1, resolver.update(row, values, null, null));

        try (Cursor c = resolver.query(RegistryContract.MimeTypeRegistry.CONTENT_URI, TEMPLATE,
                "account_id=?", new String[]{"7"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(ContentUris.parseId(row), c.getLong(0));
            assertEquals(5, c.getInt(3));
        }

        assertEquals(1, resolver.delete(RegistryContract.MimeTypeRegistry.CONTENT_URI, "account_id=?", new String[]{"7"}));
        // A single row uri deletes nothing, and a query needs a projection.
        assertEquals(0, resolver.delete(row, null, null));
        assertNull(resolver.query(RegistryContract.MimeTypeRegistry.CONTENT_URI, null, null, null, null));
    }

    @Test
    public void styleBatchReplacesTheStylesOfAMimeType() {
        StyleBatch first = StyleBatch.createDefault(RuntimeEnvironment.getApplication(), 9L,
                "com.garrobex.infrastructure", "vnd.test", 3);
        first.addIconStyle().setElementPosition(ElementType.PrimaryIcon.getIndex()).setFlags(128L)
                .setStyleResourceId(17).setPackageName("drawable/pimproviders_ic_bbme");
        first.addTextStyle().setElementPosition(ElementType.PrimaryText.getIndex()).addFlag(1).addFlag(4);
        assertEquals(2, first.apply().length);

        StyleBatch second = StyleBatch.create(RuntimeEnvironment.getApplication(), 9L,
                "com.garrobex.infrastructure", "vnd.test", 3, true);
        second.addIconStyle().setStyleResourceId(18).setPackageName("drawable/pimproviders_ic_bbme_grey");
        ContentProviderResult[] results = second.apply();
        assertEquals(2, results.length);
        assertEquals(Integer.valueOf(2), results[0].count);

        try (Cursor c = resolver.query(RegistryContract.StyleUris.CONTENT_URI,
                new String[]{"element_type", "element_resource_id", "element_resource_name", "package_name", "template_id"},
                "account_id=9", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(StyleType.Icon.getIndex(), c.getInt(0));
            assertEquals(18, c.getInt(1));
            assertEquals("drawable/pimproviders_ic_bbme_grey", c.getString(2));
            assertEquals("com.garrobex.infrastructure", c.getString(3));
            assertEquals(3, c.getInt(4));
        }
    }

    @Test
    public void textStyleWithoutFlagsIsRefused() {
        StyleBatch batch = StyleBatch.createDefault(RuntimeEnvironment.getApplication(), 9L,
                "com.garrobex.infrastructure", "vnd.test", 3);
        batch.addTextStyle();
        try {
            batch.apply();
        } catch (IllegalArgumentException expected) {
            assertEquals("invalid style", expected.getMessage());
            return;
        }
        throw new AssertionError("no exception");
    }
}
