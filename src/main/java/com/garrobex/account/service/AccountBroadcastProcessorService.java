/*
 * Runs as a PimBaseService and reacts to two broadcast actions and to PIM resume. When a package
 * is fully removed, onHandlePimIntent deletes every account row in AccountsContract whose
 * package_name matches that package. When the device configuration change action arrives, it
 * refreshes the carrier signature through CarrierSignatureHelper. onHandlePimResume does the same
 * carrier signature refresh. Each outcome is only logged, and nothing is returned to the sender of
 * the broadcast.
 */
package com.garrobex.account.service;

import android.content.Intent;
import android.net.Uri;

import com.garrobex.pimbase.service.PimBaseService;

import logging.PimLog;

import app.accounts.CarrierSignatureHelper;
import app.galsarel.provider.AccountsContract;

/**
 * A service for processing external broadcasts through the
 * PimBaseService
 */
public class AccountBroadcastProcessorService extends PimBaseService {

    private static final String TAG = "AccountProvider";

    /**
     * Create new service
     */
    public AccountBroadcastProcessorService() {
        super(AccountBroadcastProcessorService.class);
    }


    /**
     * Here is where we process the intent from the broadcast
     * events
     *
     * @param intent The intent to process
     */
    @Override
    protected void onHandlePimIntent(Intent intent) {
        String action = intent.getAction();
        PimLog.info(TAG, "Received: %s", action);
        // EXTRA_REPLACING is true when the removal is part of an update of the same package, so
        // accounts survive upgrades and only a real uninstall deletes them.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            Uri data = intent.getData();
            if (data != null) {
                // For a package: data URI the scheme-specific part is the bare package name; for
                // example, package:com.example.app gives com.example.app.
                String packageName = data.getSchemeSpecificPart();
                if (packageName != null) {
                    String[] selArgs = {
                            packageName
                    };
                    PimLog.warning(TAG, "AccountBroadcastProcessorService attempting to delete package " + packageName);
                    // delete returns the number of rows it removed, so zero means no account row
                    // had that package_name.
                    if (getContentResolver().delete(AccountsContract.CONTENT_URI, "package_name = ?",
                            selArgs) > 0) {
                        PimLog.warning(TAG, "PIM Accounts Removed as a result of package removal");
                    } else {
                        PimLog.warning(TAG, "No PIM Accounts Removed as a result of package removal");
                    }
                }
            }
        } else if ("com.garrobex.deviceconfig.action.configchanged.pim".equals(action)) {
            PimLog.info(TAG, "ACTION_DEVICE_CONFIG_CHANGED received");
            // The helper reports success as a boolean; a failure is logged and is not retried
            // here.
            if (CarrierSignatureHelper.updateCarrierSignature(getApplicationContext())) {
                PimLog.info(TAG, "ACTION_DEVICE_CONFIG_CHANGED - successfully update carrier signature");
            } else {
                PimLog.warning(TAG, "ACTION_DEVICE_CONFIG_CHANGED - failed to update carrier signature");
            }
        }
    }

    /**
     * Handle when the service is loaded
     */
    @Override
    public void onCreate() {
        super.onCreate();

        PimLog.initialize(this);
    }

    @Override
    protected void onHandlePimPause() {
        // Not used
    }

    @Override
    protected void onHandlePimResume() {
        // When the PIM gets resumed, update our carrier signature in case we got new
        // signature
        PimLog.info(TAG, "onHandlePimResume() - received");
        if (CarrierSignatureHelper.updateCarrierSignature(getApplicationContext())) {
            PimLog.info(TAG, "onHandlePimResume() - successfully update carrier signature");
        } else {
            PimLog.warning(TAG, "onHandlePimResume() - failed to update carrier signature");
        }
    }
}
