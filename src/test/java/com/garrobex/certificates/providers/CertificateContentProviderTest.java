package com.garrobex.certificates.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.galsarel.provider.CertificateContract.CertificatesContract;

import com.garrobex.certificates.TestCertificates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertificateContentProviderTest {

    @Test
    public void insertsQueriesUpdatesAndDeletesCertificates() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("email", "signer@example.com");
        values.put("certificate", TestCertificates.SIGNER);
        values.put("description", "Signer");
        Uri row = resolver.insert(CertificatesContract.certificatesUri, values);
        assertNotNull(row);
        long id = ContentUris.parseId(row);

        try (Cursor cursor = resolver.query(row, new String[] {"email", "description"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("signer@example.com", cursor.getString(0));
            assertEquals("Signer", cursor.getString(1));
        }

        ContentValues update = new ContentValues();
        update.put("description", "Renamed");
        assertEquals(1, resolver.update(row, update, null, null));
        try (Cursor cursor = resolver.query(CertificatesContract.certificatesUri, new String[] {"description"},
                "_id=?", new String[] {String.valueOf(id)}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Renamed", cursor.getString(0));
        }

        assertEquals(1, resolver.delete(row, null, null));
        try (Cursor cursor = resolver.query(CertificatesContract.certificatesUri, null, null, null, null)) {
            assertFalse(cursor.moveToFirst());
        }
    }
}
