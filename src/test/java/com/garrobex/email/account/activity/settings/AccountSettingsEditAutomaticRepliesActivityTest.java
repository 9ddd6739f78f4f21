package com.garrobex.email.account.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.AttributeContract;

import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.contract.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Calendar;

import resources.ViewIds;

/**
 * The automatic replies screen waits for the account's out-of-office sync, shows the stored reply
 * and saves an edited one, marked for the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsEditAutomaticRepliesActivityTest {
    private static final String WHERE = "account_key = ? AND pim_type = ? AND name = ?";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private String attribute(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("account_key", 1L);
        values.put("pim_type", "OutOfOffice");
        values.put("name", name);
        values.put("value", value);
        return resolver.insert(AttributeContract.attributeUri, values).getLastPathSegment();
    }

    private String value(String name) {
        try (Cursor c = resolver.query(AttributeContract.attributeUri, new String[] {"value"}, WHERE,
                new String[] {"1", "OutOfOffice", name}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** Opens the screen on stored replies in the given state and lets the out-of-office sync finish. */
    private AccountSettingsEditAutomaticRepliesActivity openAfterSync(String state) {
        return openAfterSync(state, "Away until Monday");
    }

    private AccountSettingsEditAutomaticRepliesActivity openAfterSync(String state, String internalBody) {
        return openAfterSync(state, internalBody, -1L);
    }

    private AccountSettingsEditAutomaticRepliesActivity openAfterSync(String state, String internalBody,
            long pimAccountId) {
        String statusId = attribute("OutOfOfficeSyncStatus", "2");
        attribute("OutOfOfficeState", state);
        attribute("OutOfOfficeStartTime", "0");
        attribute("OutOfOfficeEndTime", "0");
        attribute("OutOfOfficeMsgInternalBody", internalBody);
        attribute("OutOfOfficeMsgExternalKnownEnabled", "0");
        attribute("OutOfOfficeMsgExternalKnownBody", "");
        attribute("OutOfOfficeMsgExternalUnknownEnabled", "0");
        attribute("OutOfOfficeMsgExternalUnknownBody", "");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Account account = new Account();
        account.id = 1L;
        account.emailAddress = "ann@example.org";
        account.pimAccountId = pimAccountId;
        Intent intent = new Intent(app, AccountSettingsEditAutomaticRepliesActivity.class)
                .putExtra("setup_data", new SetupData(0, account));
        AccountSettingsEditAutomaticRepliesActivity activity =
                Robolectric.buildActivity(AccountSettingsEditAutomaticRepliesActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(ViewIds.contentLayout).getVisibility());

        // The out-of-office sync reports back through the status attribute.
        ContentValues done = new ContentValues();
        done.put("value", "1");
        resolver.update(AttributeContract.attributeUri, done, WHERE,
                new String[] {"1", "OutOfOffice", "OutOfOfficeSyncStatus"});
        // The provider notifies the table; the platform hands that on to the row's observers,
        // which Robolectric's resolver does not, so the row is notified here.
        resolver.notifyChange(Uri.withAppendedPath(AttributeContract.attributeUri, statusId), null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.contentLayout).getVisibility());
        return activity;
    }

    @Test
    public void storedReplyIsShownAfterTheSyncAndAnEditIsSaved() {
        AccountSettingsEditAutomaticRepliesActivity activity = openAfterSync("1");
        EditText internal = activity.findViewById(ViewIds.internalBody);
        assertEquals("Away until Monday", internal.getText().toString());
        assertEquals(1, ((Spinner) activity.findViewById(ViewIds.stateSpinner)).getSelectedItemPosition());

        internal.setText("Back on Tuesday");
        shadowOf(activity).clickMenuItem(ViewIds.saveMenuItem);
        assertTrue(activity.isFinishing());
        assertEquals("Back on Tuesday", value("OutOfOfficeMsgInternalBody"));
        assertEquals("2", value("OutOfOfficeSyncStatus"));
        assertEquals("1", value("OutOfOfficeState"));
    }

    @Test
    public void linksAreTakenOutOfTheShownReplyAndTheTextBetweenThemStays() {
        AccountSettingsEditAutomaticRepliesActivity activity =
                openAfterSync("1", "See <https://a.example> and <https://b.example> soon");
        assertEquals("See  and  soon", ((EditText) activity.findViewById(ViewIds.internalBody)).getText().toString());
    }

    @Test
    public void scheduledReplyWithoutScheduleSupportIsSavedAsOn() {
        AccountSettingsEditAutomaticRepliesActivity activity = openAfterSync("2");
        Spinner state = activity.findViewById(ViewIds.stateSpinner);
        assertEquals(2, state.getCount());
        assertEquals(1, state.getSelectedItemPosition());

        shadowOf(activity).clickMenuItem(ViewIds.saveMenuItem);
        assertEquals("1", value("OutOfOfficeState"));
    }

    @Test
    public void timeSetOnTheStockMinuteWheelKeepsItsMinute() {
        // The account schedules its replies in 15 minute steps.
        ContentValues pimAccount = new ContentValues();
        pimAccount.put("capabilities", 512L | 274877906944L);
        long pimAccountId = ContentUris.parseId(resolver.insert(AccountsContract.CONTENT_URI, pimAccount));
        // Without the platform's minute wheel id the dialog keeps the stock 0-59 wheel.
        Field minuteWheel = AccountSettingsEditAutomaticRepliesFragment.IntervalTimePickerDialog.minutePickerField;
        AccountSettingsEditAutomaticRepliesFragment.IntervalTimePickerDialog.minutePickerField = null;
        try {
            AccountSettingsEditAutomaticRepliesActivity activity = openAfterSync("2", "Away", pimAccountId);
            TextView startTime = activity.findViewById(ViewIds.startTime);
            startTime.performClick();
            TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
            Calendar expected = Calendar.getInstance();
            expected.setTimeInMillis(0L);
            expected.set(Calendar.MINUTE, 40);
            dialog.updateTime(expected.get(Calendar.HOUR_OF_DAY), 40);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            assertEquals(DateUtils.formatDateTime(activity, expected.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME),
                    startTime.getText().toString());
        } finally {
            AccountSettingsEditAutomaticRepliesFragment.IntervalTimePickerDialog.minutePickerField = minuteWheel;
        }
    }
}
