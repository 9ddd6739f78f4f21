/*
 * Handles broadcast actions that arrive as worker input data, with the action and intent data
 * carried as string extras rather than an Intent. When a package is fully removed, it deletes
 * every account row whose package_name matches that package and logs whether any rows were
 * removed. A device-config change for this component and the resume event both refresh the carrier
 * signature through the same helper, logging success or failure. Pause does nothing, so nothing
 * persists between calls except what the content provider and the helper store.
 */
package com.garrobex.account.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import app.accounts.CarrierSignatureHelper;
import app.galsarel.provider.AccountsContract;
import app.common.Logger2;

import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

public class AccountBroadcastProcessorWorker extends PimBroadcastProcessorBase {

    public AccountBroadcastProcessorWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    protected void onUnknownAction(Data input) {
        // Attempt to process the intent
        final String action = input.getString("com.garrobex.pimbase.extra.ACTION");
        final String TAG = "AccountProvider";
        Logger2.info(TAG, "Received: %s", action);
        // EXTRA_REPLACING is true when the removal is part of an app update that reinstalls the
        // same package, so accounts are kept in that case; a missing flag counts as a true
        // removal.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !input.getBoolean(Intent.EXTRA_REPLACING, false)) {
            // The intent data holds the package as a URI such as "package:com.example", and the
            // scheme-specific part is the bare name.
            String dataString = input.getString("com.garrobex.pimbase.extra.DATA");
            // A missing data extra leaves data null, and the removal is then skipped without
            // deleting anything.
            Uri data = dataString != null ? Uri.parse(dataString) : null;
            if (data != null) {
                String packageName = data.getSchemeSpecificPart();
                if (packageName != null) {
                    String[] selectionArgs = new String[1];
                    // The package name is passed as a bound argument, so names containing quotes
                    // or dots need no escaping.
                    String selection = "package_name = ?";
                    selectionArgs[0] = packageName;
                    Logger2.warn(TAG, "AccountBroadcastProcessorService attempting to delete package " + packageName);
                    int nRecordsRemoved = getApplicationContext().getContentResolver().delete(AccountsContract.CONTENT_URI,
                                                                          selection,
                                                                          selectionArgs);
                    // delete returns the number of rows removed, so zero means no account belonged
                    // to that package.
                    if (nRecordsRemoved > 0) {
                        Logger2.warn(TAG, "PIM Accounts Removed as a result of package removal");
                    } else {
                        Logger2.warn(TAG, "No PIM Accounts Removed as a result of package removal");
                    }
                }
            }
        } else if ("com.garrobex.deviceconfig.action.configchanged.pim".equals(action)) {
            Logger2.info(TAG, "ACTION_DEVICE_CONFIG_CHANGED received");
            if (CarrierSignatureHelper.updateCarrierSignature(getApplicationContext())) {
                Logger2.info(TAG, "ACTION_DEVICE_CONFIG_CHANGED - successfully update carrier signature");
            } else {
                Logger2.warn(TAG,"ACTION_DEVICE_CONFIG_CHANGED - failed to update carrier signature");
            }
        }
    }

    @Override
    protected void onResume() {
        // handle ON_RESUME event.
        final String TAG = "AccountProvider";
        Logger2.info(TAG, "onHandlePimResume() - received");
        // Resuming runs the same carrier signature refresh as a device-config change, so the
        // signature is brought up to date even if a config broadcast was missed.
        if (CarrierSignatureHelper.updateCarrierSignature(getApplicationContext())) {
            Logger2.info(TAG, "onHandlePimResume() - successfully update carrier signature");
        } else {
            Logger2.warn(TAG,"onHandlePimResume() - failed to update carrier signature");
        }

    }

    @Override
    protected void onPause() {
        // Nothing to do on pause.
    }

}
