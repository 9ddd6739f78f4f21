package com.garrobex.pim.providers.bbm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.message.service.AccountValue;

import app.galsarel.provider.AccountsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BbmSyncServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void removingBbmeDisablesItsAccount() {
        ContentResolver resolver = app.getContentResolver();
        shadowOf(resolver.acquireContentProviderClient(AccountsContract.CONTENT_URI).getLocalContentProvider())
                .setCallingPackage(app.getPackageName());
        AccountValue account = new AccountValue();
        account.name = "BBMe";
        account.type = "com.bbm";
        account.capabilities = 8796093022208L;
        account.status = 2;
        Uri accountUri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, ContentUris.parseId(account.save(app)));
        PackageInfo bbme = new PackageInfo();
        bbme.packageName = "com.bbm.enterprise";
        shadowOf(app.getPackageManager()).installPackage(bbme);

        BbmSyncService service = Robolectric.buildService(BbmSyncService.class).create().get();
        service.onHandleIntentImpl(new Intent("package-check"));
        service.onHandleIntentImpl(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.bbm.enterprise")));

        try (Cursor cursor = resolver.query(accountUri, new String[] {"status"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(16, cursor.getInt(0));
        }
    }
}
