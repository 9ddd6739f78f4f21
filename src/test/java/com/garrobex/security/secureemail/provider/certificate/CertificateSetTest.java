package com.garrobex.security.secureemail.provider.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.garrobex.concierge.ConciergeContract;

import com.garrobex.security.secureemail.constants.EncodingAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.AccountContract;

@RunWith(RobolectricTestRunner.class)
public class CertificateSetTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void aSigningKeyWithoutItsCertificateIsClearedAndTheEncryptionKeyStays() {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        ContentValues settings = new ContentValues();
        settings.put("account_id", 7L);
        settings.put("smime_signing_key", "me@example.com");
        settings.put("smime_encryption_key", "you@example.com");
        application.getContentResolver().insert(AccountContract.CONTENT_URI, settings);

        CertificateSet set = CertificateSet.forActions(application, EncodingAction.SIGN, "me@example.com", "you@example.com");
        assertTrue(set.updateKeys(application, 7, "me@example.com", "you@example.com", EncodingAction.SIGN));

        try (Cursor c = application.getContentResolver().query(AccountContract.CONTENT_URI,
                new String[] {"smime_signing_key", "smime_encryption_key"}, "account_id=?", new String[] {"7"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("", c.getString(0));
            assertEquals("you@example.com", c.getString(1));
        }
    }
}
