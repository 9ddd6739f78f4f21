package com.garrobex.pim.providers.calllog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calllog.stub.CallLogStubProvider;

@RunWith(RobolectricTestRunner.class)
public class CallLogIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aDeletedCallLeavesTheCallLog() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        Robolectric.setupContentProvider(CallLogStubProvider.class, CallLog.AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5550100");
        Uri kept = resolver.insert(CallLog.Calls.CONTENT_URI, call);
        Uri deleted = resolver.insert(CallLog.Calls.CONTENT_URI, call);

        CallLogIntentService service = Robolectric.buildService(CallLogIntentService.class).create().get();
        service.onHandleIntentImpl(new Intent("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE", deleted));

        try (Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[] {"_id"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(kept.getLastPathSegment(), cursor.getString(0));
        }
    }
}
