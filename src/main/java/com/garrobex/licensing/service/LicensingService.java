/*
 * A content provider whose only working entry point is call. It turns a numeric method string into
 * a request to the LicenseManager singleton and returns the answer in a Bundle under EXTRA_RESULT.
 * Because the manager is fetched once in onCreate through getInstance, every call shares its
 * caches and tracked packages. The query, insert, update, delete and getType methods do no work.
 */
package com.garrobex.licensing.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.common.Logger2;

import com.garrobex.concierge.ConciergeContract;

import app.profile.LicenseState;

/**
 * This class defines the behavour of the synchronous Provider API that gets used to retrieve information from
 * LicensingService.
 */
public class LicensingService extends ContentProvider {

    LicenseManager manager;

    @Override
    public boolean onCreate() {
        manager = LicenseManager.getInstance(getContext());
        return true;
    }

    @Override
    public final Bundle call(String method, String libName, Bundle extras) {
        Logger2.debug("LicensingService", "call: method=%s", method);
        // A non-numeric method string leaves -1, which falls to the default branch and returns
        // null.
        int methodId = -1;
        try {
            methodId = Integer.valueOf(method);
        } catch (NumberFormatException e) {
            /* nothing to do here */
        }

        Bundle result = null;
        switch (methodId) {
            // libName is the package being queried; queryLicense also adds it to the manager's
            // tracked set.
            case 1:
                // query license state
                result = buildLicenseQueryBundle(libName);
            break;
            // Returns null. handleNagUpdate reads the extras directly, so callers must pass a
            // Bundle.
            case 101:
                // purchase flow completed
                manager.handleNagUpdate(extras);
                break;
            // The plain enum name returned here is what other profiles parse with
            // LicenseState.valueOf in resolveCurrentState.
            case 102:
                // query Google Play subscription
                result = buildSubscriptionStateBundle();
                break;
            // The refresh runs in a background task, so this returns null before it finishes.
            case 103:
                // license state changed
                manager.clearCachesAndRefresh();
                break;
            // Reports the value stored by the last querySubscriptionState run, which is false if
            // no run has stored one yet.
            case 104:
                // query enterprise subscription state
                result = buildEnterpriseBundle();
                break;
            default:
                Logger2.debug("LicensingService", "Error: unknown methods requested in call() = %s", method);

        }
        return result;
    }

    private Bundle buildLicenseQueryBundle(String libName) {
        final ConciergeContract.ConciergeLicenseQueryResult result = manager.queryLicense(libName);
        Bundle res = new Bundle();
        res.putBundle("com.garrobex.extra.EXTRA_RESULT", result.toBundle());
        return res;
    }

    private Bundle buildSubscriptionStateBundle() {
        LicenseState state = manager.querySubscriptionState();
        Bundle res = new Bundle();
        res.putString("com.garrobex.extra.EXTRA_RESULT", state.toString());
        return res;
    }

    private Bundle buildEnterpriseBundle(){
        Bundle res = new Bundle();
        res.putBoolean("com.garrobex.extra.EXTRA_RESULT", manager.isEnterpriseSubscribed());
        return res;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri url) {
        return "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
