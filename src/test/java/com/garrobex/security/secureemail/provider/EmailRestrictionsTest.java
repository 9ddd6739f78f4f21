package com.garrobex.security.secureemail.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.garrobex.security.secureemail.constants.Encoding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmailRestrictionsTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private List<Integer> encodingsUnder(String encoding, String sign, String encrypt) {
        Bundle policy = new Bundle();
        policy.putStringArray("smime_primary_cert_servers", new String[]{"ldap.example.com"});
        policy.putStringArray("smime_secondary_cert_servers", new String[]{"3", "4"});
        policy.putString("smime_encoding_policy", encoding);
        policy.putString("smime_sign_policy", sign);
        policy.putString("smime_encrypt_policy", encrypt);
        shadowOf((RestrictionsManager) application.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(policy);
        List<Integer> values = new ArrayList<>();
        for (Encoding allowed : new EmailRestrictions(application).getEncodings()) {
            values.add(allowed.value());
        }
        return values;
    }

    @Test
    public void requiredEncryptionLeavesOnlyTheEncryptingEncodings() {
        assertEquals(List.of(Encoding.SMIME_ENCRYPT.value(), Encoding.SMIME_SIGN_ENCRYPT.value()),
                encodingsUnder("required", "allowed", "required"));
    }

    @Test
    public void disallowedEncodingLeavesPlainTextOnly() {
        assertEquals(List.of(Encoding.PLAIN.value()), encodingsUnder("disallowed", "required", "required"));
    }
}
