package com.garrobex.pim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.message.service.ServiceResult;

import app.folder.ipc.FolderServiceImpl;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PIMFolderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private int folders(String name) {
        try (Cursor cursor = resolver.query(FolderContract.FolderColumns.folderUri, new String[] {"_id"},
                "account_id=1 AND name=? AND deleted=0", new String[] {name}, null)) {
            return cursor.getCount();
        }
    }

    private static void assertRefused(Runnable call, int errorCode) {
        try {
            call.run();
            fail();
        } catch (Exception e) {
            assertEquals(errorCode, ((PIMFolderService.FolderException) e).getErrorCode());
        }
    }

    @Test
    public void boundClientCreatesAFolderOnceAndDeletesIt() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null);
        Intent bind = new Intent(app, PIMFolderService.class).putExtra("account_id", 1L);
        FolderServiceImpl service = (FolderServiceImpl) Robolectric.buildService(PIMFolderService.class, bind).create().get().onBind(bind);

        FolderValue folder = new FolderValue();
        folder.accountId = 1L;
        folder.name = "Projects";
        folder.mimeType = "vnd.android.cursor.item/vnd.bb.email-folder";
        String entityUri = service.saveFolder(folder, new ServiceResult());
        assertEquals(1, folders("Projects"));

        folder.name = "PROJECTS";
        assertRefused(() -> service.saveFolder(folder, new ServiceResult()), 2);
        assertEquals(1, folders("Projects"));

        service.deleteFolder(entityUri, new ServiceResult());
        assertEquals(0, folders("Projects"));
        assertRefused(() -> service.deleteFolder(entityUri + "0", new ServiceResult()), 1);
    }
}
