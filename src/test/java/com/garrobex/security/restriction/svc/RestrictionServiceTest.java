package com.garrobex.security.restriction.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import security.restriction.RestrictionInterface;

@RunWith(RobolectricTestRunner.class)
public class RestrictionServiceTest {
    private RestrictionInterface restrictions;

    @Before
    public void bindWithManagedRestrictions() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        Bundle managed = new Bundle();
        managed.putBoolean("com.garrobex.security.trustmgr-allow_ocsp", false);
        managed.putInt("com.garrobex.security.trustmgr-ocsp_timeout", 12);
        managed.putString("com.garrobex.security.trustmgr-ocsp_service_URL", "http://127.0.0.1:8089/ocsp");
        RestrictionsManager manager = (RestrictionsManager) application.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(managed);

        RestrictionService service = Robolectric.buildService(RestrictionService.class).create().get();
        restrictions = RestrictionInterface.Stub.asInterface(service.onBind(new Intent()));
    }

    @Test
    public void answersTheManagedRestrictions() throws Exception {
        assertEquals(false, restrictions.getBoolean("com.garrobex.security.trustmgr-allow_ocsp", true));
        assertEquals(12, restrictions.getInt("com.garrobex.security.trustmgr-ocsp_timeout", 30));
        assertEquals("http://127.0.0.1:8089/ocsp",
                restrictions.getString("com.garrobex.security.trustmgr-ocsp_service_URL", ""));
        assertEquals(true, restrictions.getBoolean("com.garrobex.security.trustmgr-allow_proxy_crl", true));
    }

    @Test
    public void rejectsKeysOutsideItsList() throws Exception {
        try {
            restrictions.getString("com.garrobex.sso.spnego.krb5Conf", "");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Invalid key"));
            return;
        }
        throw new AssertionError("an unlisted key was answered");
    }
}
