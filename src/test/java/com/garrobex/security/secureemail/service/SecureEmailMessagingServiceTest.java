package com.garrobex.security.secureemail.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.message.service.ServiceResult;
import com.garrobex.security.secureemail.client.message.service.SecureMessageResult;
import com.garrobex.security.secureemail.constants.Encoding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.AccountContract;
import renlefen.SecureMessagingService;

@RunWith(RobolectricTestRunner.class)
public class SecureEmailMessagingServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void signingWithoutASelectedCertificateIsReportedInvalid() throws Exception {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        ContentValues settings = new ContentValues();
        settings.put("account_id", 3L);
        application.getContentResolver().insert(AccountContract.CONTENT_URI, settings);

        Intent bind = new Intent(application, SecureEmailMessagingService.class).putExtra("account_id", 3L);
        IBinder binder = Robolectric.buildService(SecureEmailMessagingService.class, bind).create().get().onBind(bind);
        SecureMessagingService service = (SecureMessagingService) binder;

        SecureMessageResult result = new SecureMessageResult();
        assertFalse(service.checkSignature(3L, Encoding.SMIME_SIGN.value(), result, new ServiceResult()));
        // No signing certificate is selected: status 1, and the send options say why.
        assertEquals(1, result.resultCode);
        assertNotEquals(0, result.encryptResult);
    }
}
