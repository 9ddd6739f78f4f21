package com.garrobex.bbsis.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.common.Logger2;

import com.garrobex.pimbase.service.PimIntentServiceBase;

import social.SocialAccounts;

/**
 * Maps package broadcast actions onto social account work: an install, update or change creates or
 * confirms accounts, and a real removal deletes them.
 */
public class PackageBroadcastService extends PimIntentServiceBase {

    private final static String LOG_TAG = "BBSocial";

    private final static int PACKAGE_REPLACED = 0;
    private final static int PACKAGE_ADDED = 1;
    private final static int PACKAGE_CHANGED = 2;
    private final static int PACKAGE_REMOVED = 3;

    public PackageBroadcastService() {
        super(PackageBroadcastService.class);

    }

    /**
     * Returns the scheme-specific part of the data URI, e.g. "package:com.example.app" gives
     * "com.example.app"; null when the intent has no data.
     */
    public static String getPackageNameFromIntent(final Intent intent) {
        final Uri data = intent.getData();
        return data != null ? data.getSchemeSpecificPart() : null;
    }

    /**
     * Handles application install and upgrade notifications.
     *
     * @param context The current context.
     * @param packageName The package name.
     */
    private synchronized void handlePackageChange(final Context context, final String packageName) {
        // The match ignores case, so any casing of the hub package name triggers a full account
        // confirmation instead of a per-package create.
        if ("com.garrobex.hub".equalsIgnoreCase(packageName)) {
            // The HUB has been installed or updated, so initialize the accounts.
            Logger2.info(LOG_TAG, "HUB installed initialize accounts");
            SocialAccounts.confirmAccounts(context);
        } else {
            // Create an account for the package if it is one that we are interested in.
            SocialAccounts.createForType(context, packageName);
        }
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {
        // Without the required permissions the intent is dropped with no account work and no
        // logging here.
        if (!SocialAccounts.hasRequiredPermissions(this, "PackageBroadcastService.onHandleIntent")) {
            return;
        }

        String packageName = getPackageNameFromIntent(intent);

        final String action = intent.getAction();
        Logger2.debug(LOG_TAG, "Package action %s for package %s", action, packageName);

        if (TextUtils.isEmpty(packageName) || action == null) {
            // Nothing to do, if the packageName or action are null can't continue
            return;
        }

        // Unrecognised actions map to -1 and reach the warning in the default branch.
        int code;
        // Parse the action and set up the code to identify the specific action for the case statement below.
        switch (action) {
            case "com.garrobex.intent.action.PACKAGE_REPLACED":
                code = PACKAGE_REPLACED;
                break;

            case "com.garrobex.intent.action.PACKAGE_ADDED":
                code = PACKAGE_ADDED;
                break;

            case "com.garrobex.intent.action.PACKAGE_CHANGED":
                code = PACKAGE_CHANGED;
                break;

            case "com.garrobex.intent.action.PACKAGE_REMOVED":
                code = PACKAGE_REMOVED;
                break;

            default:
                code = -1;
                break;
        }

        switch (code) {
            case PACKAGE_REPLACED:
                // Fall through to PACKAGE_ADDED
            case PACKAGE_ADDED:
                // Fall through to PACKAGE_CHANGED
            case PACKAGE_CHANGED:
                // Handle the case where the package has been updated or added.
                handlePackageChange(this, packageName);
                break;

            case PACKAGE_REMOVED:
                // Handle the case where the package has been removed, ignoring removals that are part of a replace.
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    Logger2.info(LOG_TAG, "Package %s removed, remove account", packageName);
                    SocialAccounts.onApplicationRemoved(this, packageName);
                } else {
                    Logger2.info(LOG_TAG, "Package %s replaced, ignore remove notification", packageName);
                }
                break;
            default:
                Logger2.warn(LOG_TAG, "Unknown package action %s", action);
                break;
        }

    }
}
