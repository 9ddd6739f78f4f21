package com.garrobex.common.reminderpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.garrobex.common.lbsinvocation.Entity;
import com.garrobex.concierge.ConciergeContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;

import reminder.Reminder;
import reminder.TimeReminder;

@RunWith(RobolectricTestRunner.class)
public class ReminderDialogTest {

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
    }

    private static Intent pickerIntent() {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("content://com.garrobex.task/tasks/7");
        parcel.writeParcelable(null, 0);
        parcel.setDataPosition(0);
        ArrayList<Entity> entities = new ArrayList<>();
        entities.add(Entity.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        return new Intent(RuntimeEnvironment.getApplication(), ReminderDialog.class)
                .putExtra("com.garrobex.common.reminderpicker.reminderType", 101)
                .putExtra("reminderDialogTitle", "Remind me about the report")
                .putExtra("reminderRequestCode", 7)
                .putExtra("reminderCancelOption", true)
                .putParcelableArrayListExtra("reminderEntity", entities);
    }

    @Test
    public void presetTimeIsReturnedWithTheCallersEntitiesAndRequestCode() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderDialog activity = Robolectric.buildActivity(ReminderDialog.class, pickerIntent()).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Remind me about the report",
                ((TextView) activity.findViewById(picker.DialogResources.dialogTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(picker.DialogResources.cancelButtonContainer).getVisibility());
        assertTrue(activity.findViewById(picker.DialogResources.reminderType24Hours).performClick());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra("reminderStatus", -1));
        assertEquals(7, result.getIntExtra("reminderRequestCode", -1));
        ArrayList<Entity> entities = result.getParcelableArrayListExtra("reminderEntity");
        assertEquals(Uri.parse("content://com.garrobex.task/tasks/7"), entities.get(0).uri);
        Uri reminder = Uri.parse(result.getStringExtra("com.garrobex.common.reminderpicker.reminderUri"));
        assertEquals("503", reminder.getLastPathSegment());
        assertEquals("In 24 hours", Reminder.fromUri(activity, reminder).getDescription());
    }

    @Test
    public void cancelButtonAndBackReturnDifferentCancelStatuses() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderDialog clicked = Robolectric.buildActivity(ReminderDialog.class, pickerIntent()).setup().get();
        assertTrue(clicked.findViewById(picker.DialogResources.cancelButtonContainer).performClick());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(clicked).getResultCode());
        assertEquals(1, shadowOf(clicked).getResultIntent().getIntExtra("reminderStatus", -1));

        ReminderDialog backed = Robolectric.buildActivity(ReminderDialog.class, pickerIntent()).setup().get();
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
        assertEquals(2, shadowOf(backed).getResultIntent().getIntExtra("reminderStatus", -1));
    }

    @Test
    public void withoutExactAlarmsTheUserIsSentToSettingsAndCancelFinishes() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ReminderDialog activity = Robolectric.buildActivity(ReminderDialog.class, pickerIntent()).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(prompt);
        assertFalse(activity.isFinishing());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());

        // Coming back still without the permission asks again; cancelling that ends the picker.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customTimeRejectsAPastDateThenReturnsTheChosenFutureTime() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ReminderDialog activity = Robolectric.buildActivity(ReminderDialog.class, pickerIntent()).setup().get();
        TimeReminderFragment fragment = (TimeReminderFragment) activity.getFragmentManager()
                .findFragmentById(picker.DialogResources.mainFragmentId);
        assertTrue(activity.findViewById(picker.DialogResources.reminderTypeComplete).performClick());
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("datePicker"));

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        fragment.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("OK", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(activity.isFinishing());

        day.add(Calendar.DAY_OF_MONTH, 2);
        fragment.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("timePicker"));
        fragment.onTimeSet(null, 9, 30);

        assertTrue(activity.isFinishing());
        Uri reminder = Uri.parse(shadowOf(activity).getResultIntent()
                .getStringExtra("com.garrobex.common.reminderpicker.reminderUri"));
        assertEquals("501", reminder.getLastPathSegment());
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 30);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        assertEquals(day.getTimeInMillis(), ((TimeReminder) Reminder.fromUri(activity, reminder)).getTime());
    }
}
