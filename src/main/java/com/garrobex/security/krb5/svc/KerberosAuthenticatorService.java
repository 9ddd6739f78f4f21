/*
 * Hands account-manager clients the binder of a KerberosAuthenticator. The authenticator sits in a
 * static field, so it is created lazily on the first onCreate or onBind and then shared by every
 * binding and service instance in the process.
 */
package com.garrobex.security.krb5.svc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.kerberos.KerberosAuthenticator;

/**
 * This class is Kerberos Authenticator Service.
 *
 */
public class KerberosAuthenticatorService
        extends Service {

    private static KerberosAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        if (authenticator == null) {
            authenticator = new KerberosAuthenticator(this);
        }
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (authenticator == null) {
            authenticator = new KerberosAuthenticator(this);
        }
    }
}
