package com.garrobex.pim.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.concierge.ConciergeContract;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import app.galsarel.provider.TestMessages;

import com.garrobex.message.provider.ChangeLogExecutors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PIMFolderIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private void pin(String action, Uri folder) {
        PIMFolderIntentService service = Robolectric.buildService(PIMFolderIntentService.class).create().get();
        service.onHandleIntentImpl(new Intent(action).setDataAndType(folder, "vnd.android.cursor.item/vnd.bb.email-folder")
                .putExtra("account_id", 1L).putExtra("folder_id", Long.parseLong(folder.getLastPathSegment())));
    }

    @Test
    public void aFolderIsPinnedToTheDrawerAndUnpinned() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null);
        ContentValues values = new ContentValues();
        values.put("account_id", 1L);
        values.put("name", "Projects");
        values.put("state", 1L);
        Uri folder = resolver.insert(FolderContract.FolderColumns.folderUri, values);

        pin("com.garrobex.intent.action.PIM_FOLDER_ACTION_PIN_TO_DRAWER", folder);
        assertEquals(3L, TestMessages.state(folder));
        pin("com.garrobex.intent.action.PIM_FOLDER_ACTION_UNPIN_FROM_DRAWER", folder);
        assertEquals(1L, TestMessages.state(folder));
    }
}
