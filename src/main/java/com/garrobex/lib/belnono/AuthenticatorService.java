/*
 * Creates one BelnoNoAuthenticator when the service starts and hands its binder to every client
 * that binds, so that authenticator answers the service's account requests.
 */
package com.garrobex.lib.belnono;

import app.sync.BelnoNoAuthenticator;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

@SuppressLint("Registered")
public class AuthenticatorService extends Service {
    private BelnoNoAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new BelnoNoAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
