package com.garrobex.unified.provider;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * A universal search provider over a messenger application: its source is the content provider
 * that the application's package declares (none while it is not installed).
 */
public abstract class AbstractUnifiedProvider extends UnifiedProvider {

    protected abstract String getBbmPackage();

    protected abstract boolean isEnabled();

    @Override
    protected String getSourceAuthority() {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getBbmPackage(), PackageManager.GET_PROVIDERS);
            return info.providers != null && info.providers.length > 0 ? info.providers[0].authority : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    protected boolean isExternalSource() {
        return true;
    }

    @Override
    public Cursor performQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return isEnabled() ? super.performQuery(uri, projection, selection, selectionArgs, sortOrder) : null;
    }
}
