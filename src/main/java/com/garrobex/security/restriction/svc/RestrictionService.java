/*
 * Android bound service that hands out the app's managed restrictions through a binder stub.
 * onBind loads the restrictions bundle into a field, using an empty bundle when none is set, and
 * returns the stub whose getters read that field, so onBind has to run before any getter.
 * getBoolean, getInt and getString each run the permission check first, throwing SecurityException
 * when it fails, and then answer only for a fixed list of keys; any other key throws
 * IllegalArgumentException even if the bundle holds it.
 */
package com.garrobex.security.restriction.svc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.garrobex.concierge.ConciergeManager;

import security.restriction.RestrictionInterface;

public class RestrictionService extends Service {
    /**
     * Replaced on each bind and never null once onBind has returned.
     */
    private Bundle appRestrictions;

    private final RestrictionInterface.Stub restrictionBinder =
            new RestrictionInterface.Stub() {

                // Fails fast with SecurityException when the cached permission result reports that
                // not all permissions are granted, so no restriction value is read.
                private void checkPermissions() {
                    if (!ConciergeManager.getInstance().checkPermissionsCached(getApplicationContext()).getAllGranted()) {
                        Log.e("certmgr:restrictionSvc:RestrictionService", "Missing BBCI essential permissions");
                        throw new SecurityException("Missing BBCI essential permissions");
                    }
                }

                @Override
                public boolean getBoolean(String strKey, boolean defRetVal) {
                    checkPermissions();

                    // A null key makes the switch throw NullPointerException; a listed key that is
                    // missing from the bundle, or stored with another type, gives defRetVal.
                    switch (strKey) {
                        case "com.garrobex.security.dalroro-allow_certificate_exemption":
                        case "com.garrobex.security.trustmgr-allow_proxy_crl":
                        case "com.garrobex.security.trustmgr-allow_untrusted_certificate":
                        case "com.garrobex.security.trustmgr-allow_ocsp":
                        case "enableCrlProxy":
                            return appRestrictions.getBoolean(strKey, defRetVal);
                        default:
                            throw new IllegalArgumentException("Invalid key");
                    }
                }

                @Override
                public int getInt(String strKey, int defRetVal) {
                    checkPermissions();

                    switch (strKey) {
                        case "com.garrobex.security.trustmgr-crl_timeout":
                        case "com.garrobex.security.trustmgr-ocsp_timeout":
                            return appRestrictions.getInt(strKey, defRetVal);
                        default:
                            throw new IllegalArgumentException("Invalid key");
                    }
                }

                @Override
                public long getLong(String strKey, long defRetVal) {
                    throw new IllegalArgumentException("Unimplemented method");
                }

                @Override
                public String getString(String strKey, String defRetVal) {
                    checkPermissions();

                    switch (strKey) {
                        case "com.garrobex.security.trustmgr-ocsp_service_URL":
                        case "proxyClass":
                        case "proxyPackageId":
                            return appRestrictions.getString(strKey, defRetVal);

                        default:
                            throw new IllegalArgumentException("Invalid key");
                    }
                }
            };

    @Override
    public IBinder onBind(Intent arg0) {

            // Retrieving the restrictions bundle.
            RestrictionsManager myRestrictionsMgr = (RestrictionsManager)
                    getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
            appRestrictions = myRestrictionsMgr.getApplicationRestrictions();

            // An empty bundle makes every listed key fall back to the caller's default instead of
            // the getters reading a null field.
            if (appRestrictions == null) {
                //create empty bundle
                appRestrictions = new Bundle();
            }
            return restrictionBinder;
    }
}
