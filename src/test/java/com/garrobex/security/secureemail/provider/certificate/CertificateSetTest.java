package com.garrobex.security.secureemail.provider.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.garrobex.security.secureemail.constants.EncodingAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import provider.AccountContract;

@RunWith(RobolectricTestRunner.class)
public class CertificateSetTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void aSigningKeyWithoutItsCertificateIsClearedAndTheEncryptionKeyStays() {
        CertificateSet set = CertificateSet.forActions(application, EncodingAction.SIGN, "me@example.com", "you@example.com");
        assertTrue(set.updateKeys(application, 7, "me@example.com", "you@example.com", EncodingAction.SIGN));

        List<ShadowContentResolver.UpdateStatement> updates = shadowOf(application.getContentResolver()).getUpdateStatements();
        assertEquals(1, updates.size());
        assertEquals(AccountContract.CONTENT_URI, updates.get(0).getUri());
        assertEquals("", updates.get(0).getContentValues().getAsString("smime_signing_key"));
        assertFalse(updates.get(0).getContentValues().containsKey("smime_encryption_key"));
        assertArrayEquals(new String[]{"7"}, updates.get(0).getSelectionArgs());
    }
}
