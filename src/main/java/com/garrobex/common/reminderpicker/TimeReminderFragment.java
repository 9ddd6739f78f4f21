package com.garrobex.common.reminderpicker;

import app.picker.DatePickerCancelableFragment;
import picker.DialogResources;
import app.picker.LayoutResources;
import app.picker.StringResources;
import picker.StyleResources;
import app.picker.TimePickerCancelableFragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import reminder.Reminder;

import theming.ThemeManager;

import app.common.Logger2;

import java.util.Calendar;

/**
 * Offers preset reminders and a custom date and time. The chosen reminder is returned through the
 * callback.
 */
public class TimeReminderFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, DialogInterface.OnDismissListener {

	/**
	 * Values of the date/time selected by the user.
	 */
	int year, month, day;
	
	private ReminderResultHandler callback;

	/**
	 * If true then the error dialog for an invalid time is showing.
	 */
	boolean showTimeError;

	/**
	 * If true then the error dialog for an invalid date is showing.
	 */
	boolean showDateError;

	/**
	 * Create a reminder object given the type of the reminder to be created.
	 * 
	 * @param type {@link int} type of the reminder to be created
	 * @return {@link Reminder} reminder object
	 */
	private Reminder createTypeReminder(final int type) {

		// Preset reminders are created with time -1; only the title differs by type.
		final Reminder reminder = new Reminder(-1L, type);
		final String createTitle = getResources().getString(StringResources.reminderCreateTitle);
		final String in24HoursTitle = getResources().getString(StringResources.reminder24HoursTitle);
		final String soonTitle = getResources().getString(StringResources.reminderSoonTitle);
		final String morning = getResources().getString(StringResources.reminderTomorrowTitle);

		// Other types get no title.
		switch (type) {
		case 502:
			reminder.setTitle(createTitle);

			break;
		case 503:
			reminder.setTitle(in24HoursTitle);

			break;
		case 504:
			reminder.setTitle(soonTitle);

			break;
		case 505:
			reminder.setTitle(morning);

			break;
		}

		return reminder;
	}

	private int getPickerTheme() {
		boolean isDarkTheme = ThemeManager.getInstance(getActivity()).isDarkTheme(getActivity());
		
		return isDarkTheme ? StyleResources.dialogThemeDark : StyleResources.dialogThemeLight;
	}

	/**
	 * Get the state value used in restoring the fragment.
	 * @param pSavedInstanceState {@link Bundle} Saved instance state bundle to
	 *            restore from.
	 */
	private void restoreState(final Bundle pSavedInstanceState) {

		// Each value defaults to 0 when absent.
		year = pSavedInstanceState.getInt("Year", 0);
		month = pSavedInstanceState.getInt("Month", 0);
		day = pSavedInstanceState.getInt("Day", 0);

		showTimeError = pSavedInstanceState.getBoolean("showTimeError");
		showDateError = pSavedInstanceState.getBoolean("showDateError");
		// Re-shows whichever error dialog was open before recreation; the time error takes
		// precedence.
		if (showTimeError) {
			showTimeErrorDialog();
		} else if (showDateError) {
			showDateErrorDialog();
		}
		final DatePickerDialog dateFragment = (DatePickerCancelableFragment) (getFragmentManager()
				.findFragmentByTag("datePicker"));
		final TimePickerDialog timeFragment = (TimePickerCancelableFragment) (getFragmentManager()
				.findFragmentByTag("timePicker"));
		// Pickers recreated by the fragment manager are bound to this fragment again. Only one is
		// bound, the time picker first.
		if (timeFragment != null) {

			timeFragment.setOnTimeSetListener(this);
		} else if (dateFragment != null) {

			dateFragment.setOnDateSetListener(this);
		}
	}

	/**
	 * Set the behaviour for button clicks
	 * @param pValue {@link int} value in seconds
	 * @param pType {@link int} type of the setting
	 * @param pButtonView {@link LinearLayout} button view
	 * @param pActivity {@link Activity} activity responsible to handling the
	 *            click
	 * @param pFragment {@link Fragment} fragment responsible for handling the
	 *            click
	 */
	private void bindReminderOption(final int pValue, final int pType,
			LinearLayout pButtonView, final Activity pActivity,
			final Fragment pFragment) {

		pButtonView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Reminder reminder;
				if (pType == 501) {
					final String title = getResources().getString(
							StringResources.reminderCustomTimeTitle);

					// Seconds to milliseconds, e.g. 3600 gives 3,600,000. The product is int, so
					// pValue must not exceed 2,147,483.
					reminder = new Reminder(pValue * 1000, pType);
					reminder.setTitle(title);
				} else {
					reminder = createTypeReminder(pType);
				}

				try {
					// Status 0 plus the dialog's entities; the reminder URI is added below.
					final Intent returnIntent = callback != null ? callback.createResultIntent() : new Intent();
					// Puts the reminder entity URI in the intent.
					returnIntent.putExtra("com.garrobex.common.reminderpicker.reminderUri",
							reminder.toUri().toString());

					pActivity.setResult(Activity.RESULT_OK, returnIntent);
				} catch (ActivityNotFoundException ane2) {
					Logger2.error("TRF",
							"::onClick() Could not find activity %s",
							"in order to return the selected reminder type & value");
				}

				// Without a callback the fragment removes itself instead of closing the host.
				if (callback != null) {
					callback.close();
				} else {
					getFragmentManager().beginTransaction().remove(pFragment)
							.commit();
				}
			}
		});
	}
	
	/**
	 * Handles the back key on the error dialog by dismissing it and going back
	 * in the activity.
	 */
	private class BackKeyListener implements DialogInterface.OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

			// Back closes the error dialog, then backs out of the activity only if it is still
			// alive.
			if (keyCode == KeyEvent.KEYCODE_BACK && dialog != null) {

				dialog.dismiss();
				Activity currentActivity = getActivity();
				if ((currentActivity != null && !currentActivity.isFinishing()
						&& !currentActivity.isDestroyed())) {
					currentActivity.onBackPressed();
				}
				return true;
			}
			return false;
		}
	}	
	
	/**
	 * Map the reminder type with the UI element initialisation.
	 * @param pView {@link android.widget.View}
	 * @param pViewId {@link int} id of the view
	 * @param pValue {@link int} otpional value if given
	 * @param pType {@link int} type of the reminder
	 */
	private void setupOption(LinearLayout pView, final int pViewId, final int pValue,
			final int pType) {

		// Unsupported types leave the button without a listener.
		if (!isValidType(pType)) {
			return;
		}

		final View button = pView.findViewById(pViewId);
		final Activity activity = getActivity();
		final Fragment fragment = this;

		if (button instanceof LinearLayout) {
			bindReminderOption(pValue, pType, (LinearLayout) button, activity,
					fragment);
		}
	}

	/**
	 * Set up all the action related to the reminder behaviour
	 * @param pView {@link android.view.View} overall view
	 */
	private void setupOptions(LinearLayout pView) {

		// Presets pass -1 because the value is only read for type 501.
		setupOption(pView, DialogResources.reminderTypeCreate, -1,
				502);
		setupOption(pView, DialogResources.reminderType24Hours, -1,
				503);
		setupOption(pView, DialogResources.reminderTypeSoon, -1,
				504);
		setupOption(pView, DialogResources.reminderTypeTomorrow, -1,
				505);
	}

	/**
	 * Display the error dialog for an invalid date, then the date picker again.
	 */
	private void showDateErrorDialog() {

		// Set before showing so onSaveInstanceState can record that the dialog is open.
		showDateError = true;
		showErrorDialog(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				showDateError = false;
				showDatePicker();
			}
		});		
	}
	
	/**
	 * Display an error notification dialog with a positive button.
	 * @param pListener {@link android.content.DialogInterface.OnClickListener}
	 */
	private void showErrorDialog(final DialogInterface.OnClickListener pListener) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getPickerTheme());
		builder.setTitle(StringResources.invalidDateTimeTitle);
		builder.setMessage(StringResources.invalidDateTimeMessage);
		builder.setPositiveButton(StringResources.okLabel, pListener);
		builder.setOnKeyListener(new BackKeyListener());
		final Dialog d = builder.create();
		// Only OK or back close the error dialog.
		d.setCanceledOnTouchOutside(false);
		d.show();
	}
		
	private void showTimeErrorDialog() {

		showTimeError = true;
		// Show error dialog
		showErrorDialog(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				showTimeError = false;
				showTimePicker();
			}
		});
	}
	
	private void showDatePicker() {

		// Create a DatePickerDialog
		final DatePickerCancelableFragment d = new DatePickerCancelableFragment();
		// Report the chosen date back to this fragment
		d.setOnDateSetListener(this);
		
		boolean isDarkTheme = ThemeManager.getInstance(getActivity()).isDarkTheme(getActivity());

		d.setDarkTheme(isDarkTheme);
		
		// The activity content stays hidden while a picker is shown.
		getActivity().findViewById(android.R.id.content).setVisibility(View.GONE);
				
		d.show(getFragmentManager(), "datePicker");
		
	}
	
	private void showTimePicker() {

		final TimePickerCancelableFragment newFragment =
				new TimePickerCancelableFragment();
		final Calendar calendar = Calendar.getInstance();
		// Starts at the current hour and minute, in 12- or 24-hour form per the system setting.
		newFragment.initialize(this, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
		newFragment.setOnTimeSetListener(this);
		newFragment.setDismissListener(this);
		
		boolean isDarkTheme = ThemeManager.getInstance(getActivity()).isDarkTheme(getActivity());
		newFragment.setDarkTheme(isDarkTheme);
		
		newFragment.show(getFragmentManager(), "timePicker");
	}
	
	@Override
	public void onDateSet(DatePickerDialog dialog, int yearVal, int monthOfYear,
			int dayOfMonth) {

		// Creates a new instance representing the start of today
		final Calendar calendarNow = Calendar.getInstance();
		// Midnight today is the lower bound, so any date from today onward passes.
		calendarNow.set(Calendar.HOUR_OF_DAY, 0);
		calendarNow.set(Calendar.MINUTE, 0);
		calendarNow.set(Calendar.SECOND, 0);
		calendarNow.set(Calendar.MILLISECOND, 0);

		// Creates a new instance representing the chosen date
		final Calendar calendarChosen = Calendar.getInstance();
		// The chosen date keeps the current time of day. Today therefore compares at or after
		// midnight and passes.
		calendarChosen.set(Calendar.DATE, dayOfMonth);
		calendarChosen.set(Calendar.MONTH, monthOfYear);
		calendarChosen.set(Calendar.YEAR, yearVal);

		// Compares today to the chosen date to ensure date is not in the past
		if (calendarChosen.compareTo(calendarNow) >= 0) {
			Log.v("TRF", String
					.format(" date set: %d %d %d", yearVal, monthOfYear, dayOfMonth));
			// Saving the date chosen in order to use it to setup the alarm date
			// if the time set is valid.
			year = yearVal;
			month = monthOfYear;
			day = dayOfMonth;

			// The date is stored here, and onTimeSet combines it with the chosen time.
			showTimePicker();
		} else {
			// Inform user their chosen date is invalid.
			showDateErrorDialog();
		}
	}
	
	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

		// Creates a new instance representing the time of "now"
		final Calendar calendarNow = Calendar.getInstance();
		// Now is truncated to the minute and the comparison is strict. At 10:15:30, choosing 10:15
		// is rejected and 10:16 is accepted.
		calendarNow.set(Calendar.SECOND, 0);
		calendarNow.set(Calendar.MILLISECOND, 0);

		// Creates a new instance representing the date/time chosen.
		final Calendar calendarChosen = Calendar.getInstance();
		calendarChosen.set(Calendar.YEAR, year);
		calendarChosen.set(Calendar.MONTH, month);
		calendarChosen.set(Calendar.DAY_OF_MONTH, day);
		calendarChosen.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendarChosen.set(Calendar.MINUTE, minute);
		calendarChosen.set(Calendar.SECOND, 0);
		calendarChosen.set(Calendar.MILLISECOND, 0);

		// Compares "now" to the chosen date/time to ensure date/time is in the
		// future
		if (calendarChosen.compareTo(calendarNow) > 0) {
			// Create the reminder
			final Reminder reminder =
					new Reminder(calendarChosen.getTimeInMillis(),
							501);

			final String title =
					getResources().getString(StringResources.reminderCustomTimeTitle);
			reminder.setTitle(title);

			// The callback must be set before a time can be chosen.
			final Intent returnIntent = callback.createResultIntent();
			returnIntent.putExtra("com.garrobex.common.reminderpicker.reminderUri", reminder.toUri().toString());
			getActivity().setResult(Activity.RESULT_OK, returnIntent);

			callback.close();
		} else {
			// Inform user their chosen date/time is invalid.
			showTimeErrorDialog();
		}
	}
	
	public void setCallback(ReminderResultHandler callback) {
		this.callback = callback;
	}

	/**
	 * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup groupContainer,
			Bundle savedInstanceState) {

		final LinearLayout layout = (LinearLayout) inflater.inflate(
				LayoutResources.timeLayout, null);

		// State is restored before the buttons are bound so restored pickers rebind to this
		// fragment.
		if (savedInstanceState != null)
			restoreState(savedInstanceState);
		
		final LinearLayout button = (LinearLayout) layout.findViewById(DialogResources.reminderTypeComplete);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				showDatePicker();
			}
		});
	
		setupOptions(layout);

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface pDialog) {
		Activity activity = getActivity();
		if(activity!=null) {
			// A picker dismissal restores the host window's visibility.
			activity.setVisible(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle pSavedInstanceState) {

		super.onSaveInstanceState(pSavedInstanceState);
		
		// Keys must match those read in restoreState.
		pSavedInstanceState.putInt("Year", year);
		pSavedInstanceState.putInt("Month", month);
		pSavedInstanceState.putInt("Day", day);

		pSavedInstanceState.putBoolean("showDateError", showDateError);
		pSavedInstanceState.putBoolean("showTimeError", showTimeError);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Check if the type of reminder is supported.
	 * 
	 * @param pType {@link int} type of the reminder
	 * @return boolean true if valid, false otherwise
	 */
	private boolean isValidType(final int pType) {
		
		// The custom type 501 and the four preset types are valid.
		switch (pType) {
		case 501:
		case 504:
		case 502:
		case 503:
		case 505:
			return true;
		}

		Logger2.error("TRF", "setupAction() Unexpected time type. %s",
				" Cannot send Intent to caller activity...");
		return false;
	}
	
}
