package com.garrobex.menu.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.infrastructure.R;
import com.garrobex.menu.MenuItemDetails;

import app.menuprovider.MenuProviderHelper;
import app.menuservice.MenuServiceContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuServiceTest {
    private static final String MIME = "vnd.android.cursor.item/vnd.garrobex.test";
    private static final Uri FALLBACK = Uri.parse("content://com.garrobex.menu.fallback");
    private final Application application = RuntimeEnvironment.getApplication();

    private void callFrom(String callingPackage) {
        shadowOf(application.getContentResolver().acquireContentProviderClient(MenuServiceContract.CONTENT_URI)
                .getLocalContentProvider()).setCallingPackage(callingPackage);
    }

    private int rowsFor(String mimeType) {
        try (Cursor cursor = application.getContentResolver().query(MenuServiceContract.CONTENT_URI, null, null,
                new String[] {mimeType}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void aPackageRegistersItsOwnMenuProviderAndRemovesIt() {
        callFrom(application.getPackageName());
        assertTrue(MenuProviderHelper.addOwnProvider(application, MIME, FALLBACK));
        assertTrue(MenuProviderHelper.isOwner(application, MIME, FALLBACK.toString()));
        assertTrue(MenuProviderHelper.removeProvider(application, MIME, FALLBACK));
        assertFalse(MenuProviderHelper.isOwner(application, MIME, FALLBACK.toString()));
    }

    @Test
    public void aMimeTypeHasOneOwningPackageButTakesGuests() {
        callFrom("com.example.owner");
        assertTrue(MenuProviderHelper.addOwnProvider(application, MIME, FALLBACK));
        callFrom(application.getPackageName());
        assertFalse(MenuProviderHelper.addOwnProvider(application, MIME, FALLBACK));
        assertTrue(MenuProviderHelper.addProvider(application, MIME, FALLBACK));
        assertEquals(2, rowsFor(MIME));
    }

    @Test
    public void providersThatAreGoneAreDroppedWhenQueried() {
        callFrom(application.getPackageName());
        ContentValues gone = new ContentValues();
        gone.put("mimetype", MIME);
        gone.put("isowner", 0);
        gone.put("provideruri", "content://com.example.uninstalled.menu");
        application.getContentResolver().insert(MenuServiceContract.CONTENT_URI, gone);
        MenuProviderHelper.addProvider(application, MIME, FALLBACK);
        assertEquals(1, rowsFor(MIME));
    }

    @Test
    public void aMenuItemTakesItsIconFromTheServicesResourcesTable() {
        MenuItemDetails item = new MenuItemDetails(new Intent(Intent.ACTION_VIEW), 8);
        assertEquals(R.drawable.menu_icon_alt, item.getIconResource(application));
    }
}
