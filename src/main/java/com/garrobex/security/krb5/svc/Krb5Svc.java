/*
 * Runs the Android service that hosts KerberosBinder. onCreate checks permissions, loads the
 * native library, configures Kerberos from app restrictions and then builds the binder. It also
 * registers a receiver that destroys all tickets and reconfigures whenever app restrictions
 * change. onUnbind empties the shared set of issued GSS wrappers, and onDestroy clears the
 * configuration and unregisters the receiver.
 */
package com.garrobex.security.krb5.svc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.security.krb5.svc.exceptions.InternalException;

/**
 * Service for krb5
 */
public final class Krb5Svc extends Service
    {
    /**
     * Stays null if onCreate throws before building it, and onBind then returns null.
     */
    private KerberosBinder binder = null;
    private BroadcastReceiver restrictionReceiver = null;

    @Override
    protected void finalize() throws Throwable
        {
        Log.d("LDAPKrb5Svc", "finalize() called here");
        super.finalize();
        }

    /**
     * Returns the Kerberos service binder.
     */
    @Override
    public IBinder onBind(Intent intent)
        {
        Log.d("LDAPKrb5Svc::OnBind", "OnBind() called here");
        Log.d("LDAPKrb5Svc::OnBind", "Binding Intent: component="
                + intent.getComponent().flattenToString());

        if(binder != null) {
            Log.d("LDAPKrb5Svc::OnBind", "Returning binder to " + binder.getInterfaceDescriptor() + ": objID=" + binder.toString());
        } else {
            Log.d("LDAPKrb5Svc::OnBind", "Returning null binderKerberosService");
        }
        return binder;
        }

    @Override
    public void onCreate()
        {
        super.onCreate();
        Log.d("LDAPKrb5Svc::OnCreate", "OnCreate() called here");
        Context context = this.getApplicationContext();

        // Throwing here stops creation before the library load, configuration, binder and
        // receiver.
        if(!ConciergeManager.getInstance().checkPermissionsCached(context).getAllGranted()) {
            Log.e("LDAPKrb5Svc", "Missing BBCI essential permissions");
            throw new SecurityException("Missing BBCI essential permissions");
        }
        
        Log.d("LDAPKrb5Svc::OnCreate", "loadLibrary(gsswrapper)");
        // Loaded before configuration because configuring calls native setenv, which would
        // otherwise fail to link and be logged as such.
        System.loadLibrary("gsswrapper");
        
        Log.d("LDAPKrb5Svc::OnCreate", "Call KerberosUtil.configure()");
        //Configure Service based on App Restrictions
        try 
            {
            // Any exception is logged and swallowed, so the service still starts unconfigured and
            // binder calls then throw IllegalStateException until a restrictions change configures
            // it.
            KerberosUtil.configureFromRestrictions(context);
            }
	    catch (Exception ise) 
            {
            Log.e(TAG, "Failed to configure Kerberos utility");
	    }

        // Built even when configuration failed, so clients can bind and call isReady to learn the
        // state.
        binder = new KerberosBinder(context);

        restrictionReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                try
                {
                    // Tickets are destroyed before reconfiguring, so none obtained under the old
                    // configuration remain once the new one is written.
                    Log.i(TAG, "Application Restrictions changed, destroying all kerberos tickets");
                    KerberosUtil.destroyAllTickets();
                }
                catch (InternalException e)
                {
                    Log.e(TAG, "java_kdestroy() failed", e);
                }

                try
                {
                    Log.i(TAG, "Resetting Application Restrictions");
                    // Uses the context passed to onReceive, not the application context that
                    // onCreate used.
                    KerberosUtil.configureFromRestrictions(context);
                }
                catch (IllegalStateException ise)
                {
                    // Only IllegalStateException is caught; any other exception from configuration
                    // escapes onReceive.
                    Log.e(TAG, "Application Restrictions not set. Exiting...");
                }
            }
        };

        IntentFilter filter = new IntentFilter( Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED );
        // Exported, so broadcasts from other apps can reach this receiver.
        registerReceiver( restrictionReceiver, filter, Context.RECEIVER_EXPORTED);
        Log.i(TAG, "Registered receiver to monitor Application Restrictions changes");
    }

    @Override
    public void onDestroy() 
        {
        Log.d(TAG, "onDestroy() called here");

        // Closes the permission database and clears the configured flag, so later binder calls
        // fail their configuration check.
        KerberosUtil.cleanup();

        // The null check covers the case where onCreate threw before the receiver was created.
        if (restrictionReceiver != null)
        {
            unregisterReceiver( restrictionReceiver );
        }

        super.onDestroy();
        }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind() called here");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind() called here");
        // The set is static, so this drops the wrappers issued to every client, not just the one
        // unbinding.
        if(binder != null) binder.clearBinders();
        return super.onUnbind(intent);
    }


    private static final String TAG = "LDAPKrb5Svc";

    }
