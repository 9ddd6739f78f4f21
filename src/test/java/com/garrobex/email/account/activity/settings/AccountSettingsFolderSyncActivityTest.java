package com.garrobex.email.account.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.contract.Account;

import com.garrobex.message.provider.ChangeLogExecutors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import resources.Ids;
import resources.ViewIds;

/** The folder sync screen lists the account's folders; a changed check starts a sync change on Save. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsFolderSyncActivityTest {
    private static final String MIME = "vnd.android.cursor.item/vnd.bb.email-folder";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
        ShadowPausedAsyncTask.reset();
    }

    private Uri folder(String name, int type, int syncEnabled) {
        ContentValues values = new ContentValues();
        values.put("account_id", 1L);
        values.put("name", name);
        values.put("type", type);
        values.put("mime_type", MIME);
        values.put("capabilities", 1);
        values.put("sync_enabled", syncEnabled);
        return app.getContentResolver().insert(FolderContract.FolderColumns.folderUri, values);
    }

    private static void tap(CheckedTextView box) {
        long now = SystemClock.uptimeMillis();
        box.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        box.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void checkingAFolderStartsItsSyncOnSave() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        ContentResolver resolver = app.getContentResolver();
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null);
        folder("Projects", 12, 0);
        folder("Inbox", 1, 1);
        Uri archive = folder("Archive", 12, 0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Account account = new Account();
        account.id = 1L;
        Intent intent = new Intent(app, AccountSettingsFolderSyncActivity.class)
                .setType(MIME).putExtra("setup_data", new SetupData(0, account));
        AccountSettingsFolderSyncActivity activity =
                Robolectric.buildActivity(AccountSettingsFolderSyncActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        LinearLayout list = activity.findViewById(Ids.folderList);
        assertEquals(3, list.getChildCount());
        CheckedTextView inbox = (CheckedTextView) list.getChildAt(0);
        assertEquals("Inbox", inbox.getText().toString().trim());
        assertFalse(inbox.isEnabled());
        assertEquals("Archive", ((CheckedTextView) list.getChildAt(1)).getText().toString().trim());

        // The search field narrows the list to the matching folders.
        ((EditText) activity.findViewById(Ids.folderSearchField)).setText("arc");
        assertEquals(1, list.getChildCount());
        CheckedTextView box = (CheckedTextView) list.getChildAt(0);
        tap(box);
        assertTrue(box.isChecked());

        shadowOf(activity).clickMenuItem(ViewIds.menuSave);
        assertTrue(activity.isFinishing());
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals("com.garrobex.intent.action.PIM_FOLDER_ACTION_ENABLE_SYNC", sync.getAction());
        assertEquals(archive.getLastPathSegment(), sync.getData().getLastPathSegment());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
