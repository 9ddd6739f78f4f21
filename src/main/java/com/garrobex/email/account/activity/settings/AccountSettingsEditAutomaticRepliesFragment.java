/*
 * Edits an account's automatic-reply (out of office) settings: whether replies are off, on or
 * scheduled, the scheduled start and end, and the internal and external reply texts. onCreate
 * takes the account from the host activity and reads its capability flags. onActivityCreated sets
 * default times, requests a sync, shows a progress dialog and binds the views. onResume watches
 * the account's sync-status attribute row, and that observer's first change wires the listeners
 * and starts a background load whose result populate copies into the views. Listeners set
 * settingsChanged on user edits, and saveIfChanged writes through AccountSetupUtils and requests
 * another sync; the date and time pickers reset the end to one day after the start when a
 * scheduled range is invalid.
 */
package com.garrobex.email.account.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import app.account.setup.AccountSetupUtils;
import app.account.setup.ViewUtils;
import app.galsarel.provider.AttributeContract;
import logging.LogUtils;
import resources.ColorIds;
import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import resources.ViewIds;
import device.LogTags;
import email.settings.SpinnerItem;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.utils.Utility;
import com.garrobex.message.service.AccountAttributeValue;

import theming.ThemeManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment that must sit in AccountSettingsEditAutomaticRepliesActivity, whose account field it
 * reads in onCreate. Its view fields are bound in onActivityCreated and stay null before that, so
 * nothing that touches views may run earlier.
 */
public class AccountSettingsEditAutomaticRepliesFragment extends Fragment
{
    /**
    * The date picker dialog currently shown
    */
    private DatePickerDialog datePickerDialog;
    /**
    * The time picker dialog currently shown
    */
    private IntervalTimePickerDialog timePickerDialog;

   /**
    * True when the end date is being edited, false for the start date.
    */
    private boolean editingEnd;
    /**
     * Capability flags read once in onCreate. Together they decide which layouts updateVisibility
     * hides, and whether saveSettings also saves the internal text as the external one.
     */
    private boolean supportsExternalMessage;
    private boolean sharedMessageOnly;
    /**
     * Created in onCreate and executed from the observer's first change. The observerTriggered
     * guard keeps it to one run, which matters because an AsyncTask instance can be executed only
     * once.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Created in onActivityCreated and shown until the first observer change. dismissCheckProgress
     * looks it up again by tag rather than relying on this field.
     */
    private CheckProgressDialogFragment checkProgressDialog;
    /**
     * Created in onActivityCreated with this fragment as target, and added each time an invalid
     * scheduled range is detected.
     */
    private ErrorDialogFragment errorDialog;

   /**
    * This is the minute step used by the time picker. It depends on the capabilities of the account.
    */
    private int minuteInterval;

    /**
     * Account setting observer
     */
    private ContentObserver settingsObserver;

    /**
     * Attributes for the loaded account
     */
    private ArrayList<AccountAttributeValue> attributes;

    /**
     * The account being edited
     */
    private Account account;

    /**
     * Start time and end time of the out of office period
     */
    private Calendar startTime;
    /**
     * May be replaced by a clone of startTime plus one day when a scheduled range is invalid, and
     * the date and time listeners may re-point it at the calendar they edited.
     */
    private Calendar endTime;
    /**
     * View references looked up from the inflated layout in onActivityCreated.
     */
    private LinearLayout customPeriodLayout;
    private LinearLayout dateLayout;
    private TextView startDateView;
    private TextView startTimeView;
    private TextView endDateView;
    private TextView endTimeView;
    private EditText internalBody;
    private EditText externalKnownBody;
    private Switch outOfOfficeSwitch;
    /**
     * Positions 0, 1 and 2 mean off, on and scheduled, and position 2 exists only when
     * supportsScheduled is true.
     */
    private Spinner stateSpinner;

    /**
     * Checked means unknown senders get no reply, so populate and saveSettings invert it against
     * the stored enabled flag.
     */
    private CheckBox externalUnknownCheckBox;
    private LinearLayout externalKnownLayout;
    private LinearLayout contentLayout;
    private LinearLayout detailsLayout;
    private LinearLayout unknownSenderLayout;
    private LinearLayout sharedMessageLayout;
    private LinearLayout intervalLayout;
    private LinearLayout scheduleLayout;

   /**
    * Set once the observer's first change has been handled; later changes are ignored.
    */
   private boolean observerTriggered = false;

    /**
     * Flags these are used to let other background tasks know that the user has made changes that need to be
     * updated even if the background task is still waiting for something.
     */
    private boolean settingsChanged = false;

    /**
     * Decides whether the spinner offers the scheduled item and whether minuteInterval is
     * computed; when it is false, minuteInterval keeps its default of 0.
     */
    private boolean supportsScheduled;

    /**
     * Tag under which the progress dialog fragment is added, so it can be found again later.
     */
    private static final String TAG_CHECK_PROGRESS_DIALOG = "CheckProgressDialog";

    /**
     * Dismisses the progress dialog through the fragment manager. Dismissing with state loss
     * allowed means the call does not throw if the fragment state was already saved.
     */
    private void dismissCheckProgress()
    {
       FragmentManager fragmentManager = getFragmentManager();
       // Stops here when the fragment manager is already being destroyed, so no lookup or
       // dismissal is run on it.
       if(fragmentManager != null && fragmentManager.isDestroyed())
       {
          LogUtils.debug(LogTags.TAG, "this UI component is already in a process of deletion.");
          return;
       }

        checkProgressDialog = (CheckProgressDialogFragment) getFragmentManager()
            .findFragmentByTag(TAG_CHECK_PROGRESS_DIALOG);
        if (checkProgressDialog != null)
        {
            checkProgressDialog.dismissAllowingStateLoss();
            checkProgressDialog = null;
        }
    }

    /**
     * Turns a message into the clear flag saved with it: 1 for null or empty text and 0 otherwise.
     * For example, "" gives 1 and "Away" gives 0.
     */
    protected static int emptyToInt(String string)
    {
        return TextUtils.isEmpty(string) ? 1 : 0;
    }

    /**
     * Formats the date with an abbreviated month, the day and the year, in the device locale.
     */
    private String formatDate(Calendar date)
    {
        return DateUtils.formatDateTime(getActivity(), date.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH
            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Formats only the time of day, following the device's 12- or 24-hour setting.
     */
    private String formatTime(Calendar time)
    {
        return DateUtils.formatDateTime(getActivity(), time.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Returns the minute step for the time picker: 15 when the first capability is present,
     * otherwise 30 when the second is, otherwise 60. The finer step is checked first, so it wins
     * when both capabilities are present.
     */
    static int getMinuteInterval(Activity activity, Account account)
    {
        if(account.hasCapability(activity, 274877906944L))
        {
            return 15;
        }
        else if(account.hasCapability(activity, 137438953472L))
        {
            return 30;
        }

        return 60;
    }

   /**
    * Gets the time picker dialog theme matching the current app theme
    * @return the dark or the light dialog theme
    */
   private int getTimeIntervalType()
   {
      // Returns 2 when the app theme is dark and 3 otherwise; showTimePicker passes the value to
      // the dialog constructor as its theme.
      return ThemeManager.getInstance(getActivity()).isDarkTheme(getActivity()) ? 2 : 3;
   }

    /**
     * Loading the current attributes
     */
    private void startLoading()
    {
        // Runs on the thread-pool executor instead of the default serial one, so the load is not
        // queued behind other AsyncTasks.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Populate the loaded attributes
     */
    private void populate(ArrayList<AccountAttributeValue> attributes)
    {
        // Overwrites the defaults set in onActivityCreated with the stored start and end instants,
        // in milliseconds.
        startTime.setTimeInMillis(AccountSetupUtils.getLongAttribute(attributes,
                "OutOfOfficeStartTime"));
        endTime.setTimeInMillis(AccountSetupUtils.getLongAttribute(attributes,
                "OutOfOfficeEndTime"));

        startDateView.setText(formatDate(startTime));
        startTimeView.setText(formatTime(startTime));

        endDateView.setText(formatDate(endTime));
        endTimeView.setText(formatTime(endTime));

        String internalMessage = AccountSetupUtils.getStringAttribute(attributes,
            "OutOfOfficeMsgInternalBody");
        // Links written as <http...> are stripped before display, so a later save writes the text
        // back without them.
        internalBody.setText(stripHtmlLinks(internalMessage));

        outOfOfficeSwitch.setChecked(AccountSetupUtils.getBooleanAttribute(attributes,
            "OutOfOfficeMsgExternalKnownEnabled"));
        String externalKnownMessage = AccountSetupUtils.getStringAttribute(attributes,
           "OutOfOfficeMsgExternalKnownBody");
        externalKnownBody.setText(stripHtmlLinks(externalKnownMessage));
        // The known-external body is shown only while the switch is on, matching what the switch
        // listener does.
        externalKnownLayout.setVisibility(outOfOfficeSwitch.isChecked() ? View.VISIBLE : View.GONE);

        // The stored flag says whether replies to unknown senders are enabled, while the checkbox
        // means the opposite, hence the negation.
        externalUnknownCheckBox.setChecked(!AccountSetupUtils.getBooleanAttribute(attributes,
            "OutOfOfficeMsgExternalUnknownEnabled"));

        int state = AccountSetupUtils.getIntAttribute(attributes, "OutOfOfficeState");
        // If the server doesn't support scheduling but states 'scheduled', default to 'on'
        if(!supportsScheduled && state == 2)
        {
            state = 1;
        }

        // Spinner positions match state values 0 to 2, so the state is used directly as the index.
        stateSpinner.setSelection(state);

        updateVisibility();
        // changes coming from the server are not "changes" to sync back.
        settingsChanged = false;
    }

   /**
    * Set the calendar time based on the editing end state
    *
    * @param year the year
    * @param month the month
    * @param day the day
    */
    private void setCalendarTime(int year, int month, int day)
    {
        // Writes the year, the month (0-based, as in Calendar) and the day into the calendar that
        // editingEnd selects, keeping its hour and minute.
        if (editingEnd)
            endTime.set(year, month, day);
        else
            startTime.set(year, month, day);
    }

    /**
     * Setup the out of office state spinner
     */
    private void setupStateSpinner()
    {


        // ArrayAdapter reports each item's position as its id, so saveSettings and isValidRange
        // read these positions as state values 0 to 2.
        final ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();
        items.add(new SpinnerItem(0,
                getString(ResourceIds.outOfOfficeOff)));
        items.add(new SpinnerItem(1,
                getString(ResourceIds.outOfOfficeOn)));

        // Add scheduled option if supported
        if(supportsScheduled)
        {
           items.add(new SpinnerItem(2,
                   getString(ResourceIds.outOfOfficeScheduled)));
        }

        final ArrayAdapter<SpinnerItem> stateAdapter = new ArrayAdapter<SpinnerItem>(
                getActivity(), android.R.layout.simple_spinner_item, items) {
            
            // Inflates the dropdown row only when there is no view to reuse, and keeps its text
            // view in the tag so reused rows skip findViewById.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                if (convertView == null)
                {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    convertView = inflater.inflate(LayoutIds.spinnerDropdownItem, null);
                    convertView.setTag((TextView) convertView
                            .findViewById(android.R.id.text1));
                }

                TextView tv = (TextView) convertView.getTag();

                tv.setText(items.get(position).toString());
               // We need single line to be false otherwise the text will be crammed
                tv.setSingleLine(false);
                return convertView;
            }
        };
        stateAdapter.setDropDownViewResource(LayoutIds.spinnerDropdownItem);
        stateSpinner.setAdapter(stateAdapter);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // Every selection counts as a change to save, including the one caused by
                // populate's setSelection.
                settingsChanged = true;
                switch (position)
                {
                    // Scheduled shows the date and time rows together with the interval layout.
                    case 2:
                        setCustomPeriodVisible(true);
                        updateVisibility();
                        break;
                    // On hides the date and time rows but keeps the interval layout visible.
                    case 1:
                        setCustomPeriodVisible(false);
                        updateVisibility();
                        break;
                    // Off hides the keyboard, the period layout and the interval layout;
                    // detailsLayout is left as it was.
                    case 0:
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null
                                && getActivity().getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(getActivity()
                                    .getCurrentFocus().getWindowToken(), 0);
                        customPeriodLayout.setVisibility(View.GONE);
                        intervalLayout.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    /**
     * Adds the progress dialog under its tag so dismissCheckProgress can find it later.
     */
    private void showCheckProgress()
    {
       getFragmentManager().beginTransaction().add(checkProgressDialog, TAG_CHECK_PROGRESS_DIALOG).commit();
    }

    /**
     * Displays the date picker dialog
     *
     * @param dateView the text view to update
     * @param calendar the calendar with the current date/time
     * @param isEnd flag to indicate if the selected date is the end date
     */
     private void showDatePicker(final TextView dateView, final Calendar calendar, final boolean isEnd)
    {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener dateSetLestener = new DatePickerDialog.OnDateSetListener()
        {
            // Sets the picked date on the passed calendar and on the one selected by editingEnd;
            // for an end edit, endTime is also re-pointed at the passed calendar.
            public void onDateSet(DatePicker view, int year,
                    int monthOfYear, int dayOfMonth)
            {
                calendar.set(year, monthOfYear, dayOfMonth);
                setCalendarTime(year, monthOfYear, dayOfMonth);

                if (isEnd)
                    endTime = calendar;

                dateView.setText(formatDate(calendar));
                settingsChanged = true;
            }
        };
        // Launch DatePickerDialog dialog using (saved) settings and values
        datePickerDialog = new DatePickerDialog(getActivity(), dateSetLestener, year, month,
                day)
        {
            // Each wheel change is written into the edited calendar at once, which is why the
            // cancel listener below has to restore a value.
            @Override
            public void onDateChanged(DatePicker view, int year,
                    int month, int day)
            {
                super.onDateChanged(view, year, month, day);
                setCalendarTime(year, month, day);
            }
        };

        // Cancelling rolls the edited calendar back to the value loaded from the attributes, not
        // to the value it had when the dialog opened.
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {

                if (editingEnd)
                    endTime.setTimeInMillis(AccountSetupUtils.getLongAttribute(attributes,
                            "OutOfOfficeEndTime"));
                else
                    startTime.setTimeInMillis(AccountSetupUtils.getLongAttribute(attributes,
                            "OutOfOfficeStartTime"));

            }
        });
        // Runs after both set and cancel, but only end edits are checked. An invalid scheduled
        // range shows the error dialog and moves the end to exactly one day after the start; for
        // example, a start at 10:00 on day 5 gives an end at 10:00 on day 6.
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
                if(!isEnd || isValidRange())
                    return;

               // Set the end date to the next day
                showErrorDialog();
                endTime = (Calendar)startTime.clone();
                endTime.add(Calendar.DAY_OF_MONTH, 1);
               endDateView.setText(formatDate(endTime));
               endTimeView.setText(formatTime(endTime));
            }
        });


        datePickerDialog.show();
    }

    /**
     * Always shows the content. When the account has external messages but only a shared one, it
     * hides the schedule, external, unknown-sender and shared-message layouts and shows the
     * details layout.
     */
    private void updateVisibility()
    {
        contentLayout.setVisibility(View.VISIBLE);

        if (supportsExternalMessage && sharedMessageOnly)
        {
            scheduleLayout.setVisibility(View.GONE);
            externalKnownLayout.setVisibility(View.GONE);
            unknownSenderLayout.setVisibility(View.GONE);
            sharedMessageLayout.setVisibility(View.GONE);

            detailsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the visibility of the views when a state is selected
     * @param visible visibility of the custom period layout
     */
    private void setCustomPeriodVisible(boolean visible)
    {
        customPeriodLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        intervalLayout.setVisibility(View.VISIBLE);
        detailsLayout.setVisibility(outOfOfficeSwitch.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Displays the time picker dialog
     *
     * @param timeView the text view to update
     * @param calendar the calendar with the current date/time
     * @param isEnd flag to indicate if the selected time is the end time
     */
    private void showTimePicker(final TextView timeView, final Calendar calendar, final boolean isEnd)
    {
        // The date fields are captured now and applied again in onTimeSet, so a time edit keeps
        // the day the calendar had when the dialog opened.
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
        {
           // With intervals shown, the picker reports an index: for a 15-minute step, the fourth
           // entry reports 3, which becomes 45. Without intervals, the raw minute is kept.
           public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                // With the interval wheel the picker returns the index of the interval, convert it
                // back to minutes
                if (timePickerDialog.intervalsShown)
                    minute *= minuteInterval;

                 // Update the original calendar
               calendar.set(year, month, dayOfMonth, hourOfDay, minute);

                if (isEnd)
                    endTime = calendar;

                timeView.setText(formatTime(calendar));
                settingsChanged = true;
            }
        };
        // Launch TimePickerDialog dialog using (saved) settings and values
      IntervalTimePickerDialog dialog = timePickerDialog = new IntervalTimePickerDialog(
              getActivity(),
              getTimeIntervalType(),
              timeSetListener,
              hour,
              // the dialog turns it into the index of the interval, rounded down
              minute,
              false,
              minuteInterval);
         // The same end-after-start check as the date picker's dismiss listener, run whenever the
         // time dialog closes.
         dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
         {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
               if (!isEnd || isValidRange())
                  return;

               // Set the end date to the next day
               showErrorDialog();
               endTime = (Calendar) startTime.clone();
               endTime.add(Calendar.DAY_OF_MONTH, 1);
               endDateView.setText(formatDate(endTime));
               endTimeView.setText(formatTime(endTime));
            }
         });
      dialog.show();
    }

    /**
     * Any state other than scheduled is always valid. For scheduled, an end equal to the start
     * passes and only an end earlier than the start fails; the spinner is found again through
     * getView.
     */
    private boolean isValidRange()
    {
        if((int)((Spinner)
            ViewUtils.findViewInView(getView(), ViewIds.stateSpinner)).getSelectedItemId()
            != 2)
            return true;

        return startTime.compareTo(endTime) <= 0;
    }

    /**
     * Setup the additional listeners in the view
     */
    public void setupListeners()
    {
        // Called once from the first observer change, before loading starts. It shows the date
        // rows, writes the default times and resets the switch and checkbox, all of which populate
        // later overwrites.
        dateLayout.setVisibility(View.VISIBLE);

        // Start date
        startDateView.setText(formatDate(startTime));
        startDateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // editingEnd is set before the dialog opens, so setCalendarTime, the cancel
                // listener and a configuration change all act on the start calendar.
                editingEnd = false;
                showDatePicker(startDateView, startTime, editingEnd);
            }
        });

        // Start time
        startTimeView.setText(formatTime(startTime));
        startTimeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The time pickers pass isEnd directly and leave editingEnd unchanged.
                showTimePicker(startTimeView, startTime, false);
            }
        });

        // End Date
        endDateView.setText(formatDate(endTime));
        endDateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Marks an end edit for setCalendarTime, the cancel listener and
                // onConfigurationChanged.
                editingEnd = true;
                showDatePicker(endDateView, endTime, editingEnd);

            }
        });

        // End time
        endTimeView.setText(formatTime(endTime));
        endTimeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimePicker(endTimeView, endTime, true);
            }
        });

        // Don't reply to unknowns checkbox
        externalUnknownCheckBox.setChecked(false);
        externalUnknownCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Any toggle of the checkbox marks the settings as changed.
                settingsChanged = true;
            }
        });

        // External switch
        outOfOfficeSwitch.setChecked(false);
        outOfOfficeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Turning the switch off also hides the shared-message layout, and turning it on
                // shows the details.
                settingsChanged = true;
                if (isChecked)
                {
                    externalKnownLayout.setVisibility(View.VISIBLE);
                    detailsLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    externalKnownLayout.setVisibility(View.GONE);
                    detailsLayout.setVisibility(View.GONE);
                    sharedMessageLayout.setVisibility(View.GONE);
                }
            }
        });

        // One watcher serves both message fields, and every text edit marks the settings as
        // changed.
        TextWatcher tw = new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
                settingsChanged = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };

        internalBody.addTextChangedListener(tw);
        externalKnownBody.addTextChangedListener(tw);

        setupStateSpinner();
    }

    /**
     * Saves the settings and requests a sync if the user changed anything
     */
    protected void saveIfChanged()
    {
        // Writes and requests a sync only when a listener set settingsChanged after the last
        // populate.
        if (settingsChanged)
        {
            saveSettings();
            AccountSetupUtils.requestOutOfOfficeSync(account.getEmailAddress());
        }
    }

    /**
     * Removes each token made of an angle bracket, http or https in any letter case, :// and the
     * shortest text up to the next closing bracket. Null or empty input is returned as is, and a
     * runtime failure leaves the text unchanged.
     */
    String stripHtmlLinks(String source) {
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        String result = source;
        try {
            final Pattern linkPattern = Pattern.compile("<([Hh][Tt][Tt][Pp][Ss]?)://(.+?)>");
            Matcher matcher = linkPattern.matcher(source);
            result = matcher.replaceAll("");
        } catch (RuntimeException ignore) {
        }

        return result;
    }

    protected void saveSettings()
    {
        // State is the spinner's item id, which is its position, and the times are saved as
        // epoch-millisecond strings.
        int state = (int) stateSpinner.getSelectedItemId();
        String startTimeStr = Long.toString(startTime.getTimeInMillis());
        String endTimeStr = Long.toString(endTime.getTimeInMillis());

        String internalMsg = internalBody.getText().toString();
        int internalClear = emptyToInt(internalMsg);
        String externalKnownMsg = externalKnownBody.getText().toString();


        boolean externalKnownEnabled = outOfOfficeSwitch.isChecked();

        boolean externalUnknownEnabled = !externalUnknownCheckBox.isChecked();

        // Without external message support, or with only a shared message, the internal text is
        // also used as the external text; when support exists, the external flag is forced on.
        if (!supportsExternalMessage || sharedMessageOnly)
        {
          // The internal message is used for external recipients as well
          if (supportsExternalMessage)
          {
             externalKnownEnabled = true;
          }
          externalKnownMsg = internalMsg;
        }

        // Unknown senders only get replies while external replies are enabled
        if (!externalKnownEnabled)
        {
           // When external replies are off, unknown senders are switched off as well, whatever the
           // checkbox says.
           externalUnknownEnabled = false;
        }

        // Unknown senders get the same external text as known ones (this screen has no field of
        // their own), and each flag follows the text it is saved with.
        int externalKnownClear = emptyToInt(externalKnownMsg);

        // Argument order: account id, a fixed 2, state, start, end, a fixed true, the internal
        // clear flag and text, then the enabled flag, clear flag and text for known senders and
        // then for unknown senders.
        AccountSetupUtils.saveOutOfOfficeSettings(getActivity(), String.valueOf(account.getId()),
                2,
                state, startTimeStr,
                endTimeStr, true, internalClear, internalMsg,
                externalKnownEnabled, externalKnownClear,
                externalKnownMsg, externalUnknownEnabled ,
                externalKnownClear, externalKnownMsg);
    }


    /**
     * Adds the range error dialog as a fragment; the dialog only shows a message and does not
     * change the times itself.
     */
    protected void showErrorDialog()
    {
       getFragmentManager().beginTransaction().add(errorDialog,TAG_CHECK_PROGRESS_DIALOG).commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Defaults before loading: the start is now and the end one day later, so the range is
        // valid before the stored values arrive.
        startTime = Calendar.getInstance();
        endTime = Calendar.getInstance();
        endTime.add(Calendar.DATE, 1);

        // The observer registered in onResume watches the sync-status attribute row, and its first
        // change ends the progress dialog and starts the load.
        AccountSetupUtils.markOutOfOfficeSyncStatus(getActivity(), account);
        AccountSetupUtils.requestOutOfOfficeSync(account.getEmailAddress());

        // Targets this fragment and is added under the progress tag, where dismissCheckProgress
        // looks for it.
        checkProgressDialog = new CheckProgressDialogFragment();
        checkProgressDialog.setTargetFragment(this,0);

        // Show the progress dialog until the first observer change is executed
        showCheckProgress();

        errorDialog = new ErrorDialogFragment();
        errorDialog.setTargetFragment(this,0);

        // Looks the views up in the inflated layout, which exists by this point because
        // onCreateView ran first.
        dateLayout = (LinearLayout) ViewUtils.findViewInView(getView(),
                ViewIds.dateLayout);
        customPeriodLayout = (LinearLayout) ViewUtils.findViewInView(
                getView(), ViewIds.customPeriodLayout);
        startDateView = (TextView) ViewUtils.findViewInView(getView(),
                ViewIds.startDate);
        startTimeView = (TextView) ViewUtils.findViewInView(getView(),
                ViewIds.startTime);
        endDateView = (TextView) ViewUtils.findViewInView(getView(),
                ViewIds.endDate);
        endTimeView = (TextView) ViewUtils.findViewInView(getView(),
                ViewIds.endTime);
        externalKnownLayout = (LinearLayout) ViewUtils.findViewInView(getView(),
                ViewIds.externalKnownLayout);

        outOfOfficeSwitch = (Switch) ViewUtils.findViewInView(getView(),
               ViewIds.externalSwitch);
        externalKnownBody = (EditText) ViewUtils.findViewInView(getView(),
                ViewIds.externalKnownBody);
        contentLayout = (LinearLayout) ViewUtils.findViewInView(getView(),
        		ViewIds.contentLayout);
        detailsLayout = (LinearLayout) ViewUtils.findViewInView(getView(),
        		ViewIds.detailsLayout);
        externalUnknownCheckBox = (CheckBox) ViewUtils.findViewInView(getView(),
        		ViewIds.externalUnknownCheckBox);
        unknownSenderLayout = (LinearLayout) ViewUtils.findViewInView(getView(),
        		ViewIds.unknownSenderLayout);
        sharedMessageLayout = (LinearLayout) ViewUtils.findViewInView(getView(),
        		ViewIds.sharedMessageLayout);
        intervalLayout = (LinearLayout) ViewUtils.findViewInView(getView(),
        		ViewIds.intervalLayout);
        scheduleLayout = (LinearLayout) ViewUtils.findViewInView(getView(),
        		ViewIds.scheduleLayout);
        internalBody = (EditText) ViewUtils.findViewInView(getView(),
        		ViewIds.internalBody);
        stateSpinner = (Spinner) ViewUtils.findViewInView(getView(),
        		ViewIds.stateSpinner);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        // Only an open date picker is rebuilt for the new configuration, using the calendar that
        // editingEnd selects; an open time picker is left as it is.
        if (datePickerDialog != null && datePickerDialog.isShowing())
        {
            // dismiss current date dialog and open a new one for the new configuration
            datePickerDialog.dismiss();
            showDatePicker(editingEnd ? endDateView : startDateView, editingEnd ? endTime : startTime, editingEnd);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A fresh task is created each time the fragment is created, since one task can run only
        // once.
        loadTask = new LoadAttributesTask();
        // Reads the account from the host activity's field, so the host must be
        // AccountSettingsEditAutomaticRepliesActivity.
        account = ((AccountSettingsEditAutomaticRepliesActivity) getActivity()).account;

        // Delivered on the main handler. Only the first change dismisses the progress dialog,
        // wires the listeners and starts the load, in that order.
        settingsObserver = new ContentObserver(Utility.getMainHandler())
        {
           @Override
           public void onChange(boolean selfChange, Uri uri)
           {
             if(!observerTriggered)
             {
                dismissCheckProgress();
                setupListeners();
                startLoading();
                observerTriggered = true;
              }
          }
        };

       supportsScheduled = account.hasCapability(getActivity(), 512L);
       LogUtils.debug(LogTags.TAG, "supports scheduled: %b", supportsScheduled);
       // minuteInterval is computed only when scheduling is supported, so it stays 0 otherwise.
       if (supportsScheduled)
       {
          minuteInterval = getMinuteInterval(getActivity(), account);
          LogUtils.debug(LogTags.TAG, "using %d minute intervals", minuteInterval);
       }

       supportsExternalMessage = account.hasCapability(getActivity(), 128L);
       LogUtils.debug(LogTags.TAG, "supports external message: %b", supportsExternalMessage);

       sharedMessageOnly = account.hasCapability(getActivity(), 68719476736L);
       LogUtils.debug(LogTags.TAG, "supports only shared message across all zones: %b", sharedMessageOnly);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(LayoutIds.automaticRepliesFragment, container, false);
    }

    @Override
    public void onPause()
    {
        // Unregisters the observer that onResume registered, so it is active only while the
        // fragment is resumed.
        super.onPause();
        // unregister the observer
        getActivity().getContentResolver().unregisterContentObserver(settingsObserver);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Looks up the id of this account's OutOfOfficeSyncStatus attribute and watches that row's
        // URI. If no row is found, no observer is registered and the progress dialog stays open
        // until it is cancelled.
        Cursor c = null;
        try
        {
            c = getActivity().getContentResolver().query(AttributeContract.attributeUri,
                    EmailContent.ID_PROJECTION,
                    "account_key = ? AND pim_type = ? AND name= ?",
                    new String[]
                    {
                            String.valueOf(account.getId()), "OutOfOffice",
                            "OutOfOfficeSyncStatus"
                    }, null);

            if (c != null && c.moveToNext())
            {
                // The watched URI is the cursor's notification URI with the row id appended.
                String attrId = c.getString(0);
                getActivity()
                        .getContentResolver()
                        .registerContentObserver(Uri.withAppendedPath(c.getNotificationUri(), attrId),
                                false, settingsObserver);
            }

        }
        finally
        {
           if (c != null)
           {
              c.close();
           }
        }
    }

    /**
     * Background task to load the attributes
     */
    private class LoadAttributesTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Runs off the main thread and stores the result in the fragment's attributes field;
         * onPostExecute then reads that field on the main thread.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            attributes = AccountSetupUtils.getAccountAttributes(getActivity(), account);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Update UI with loaded attributes
            populate(attributes);
        }
    }

   /**
    * Progress dialog shown until the settings are available
    */
    public static class CheckProgressDialogFragment extends DialogFragment {

       /**
        * Cancelling the progress dialog leaves the screen through the activity's back handling.
        */
       @Override
       public void onCancel(android.content.DialogInterface dialog)
       {
          getActivity().onBackPressed();
       }

       @Override
       public Dialog onCreateDialog(Bundle savedInstanceState)
       {
          final android.content.Context context = getActivity();
          // A stock ProgressBar supplies the indeterminate drawable the dialog displays.
          ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);

          ProgressDialog alertDialog = new ProgressDialog(context);
          alertDialog.setIndeterminate(true);
          alertDialog.setIndeterminateDrawable(progressBar.getIndeterminateDrawable());
          alertDialog.setMessage(getActivity().getString(ResourceIds.loadingSettings));
          alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
             @Override
             public void onShow(DialogInterface dialog)
             {
                // Color the negative button
                Button button = ((ProgressDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                // Applies the app's dialog button text color to the negative button when the
                // dialog is shown.
                button.setTextColor(context.getResources().getColor(ColorIds.dialogButtonText));
             }
          });

          return alertDialog;
       }
    }

   /**
    * Interval time picker dialog. It ensures that minute values are displayed with
    * the given granularity (15, 30 or 60 minutes).
    *
    * Essentially, the dialog gets the TimePicker view of the dialog then it
    * gets the minute NumberPicker and finally it sets the display of the minute picker
    * with the available options
    *
    * If the layout used for the dialog doesn't contain the views used in this class
    * then it falls back to the original behaviour
    */
   static class IntervalTimePickerDialog extends TimePickerDialog
   {
      /**
       * Shared by all dialogs and keyed by step; for a step of 15 it holds 00, 15, 30 and 45.
       */
      static final HashMap<Integer, List<String>> intervalCache = new HashMap<Integer, List<String>>();

      /**
       * TimePicker ID
       */
      static Field timePickerField = null;
      /**
       * Minute NumberPicker ID
       */
      static Field minutePickerField = null;

      /**
       * Looks up the platform's internal view ids by reflection. If that fails, one or both fields
       * stay null and onAttachedToWindow keeps the normal picker.
       */
      static
      {
         try
         {
            Class r = Class.forName("com.android.internal.R$id");
            timePickerField = r.getField("timePicker");
            minutePickerField = r.getField("minute");
         }
         catch(ClassNotFoundException e)
         {
            LogUtils.logException("IntervalTimePickerDialog", e, "Failed to set intervals (could not find required FIELD)... falling back to default behaviour");
         } catch (NoSuchFieldException e)
         {
            LogUtils.logException("IntervalTimePickerDialog", e, "Failed to set intervals (could not find required FIELD)... falling back to default behaviour");
         } catch (IllegalArgumentException e)
         {
            LogUtils.logException("IntervalTimePickerDialog", e, "Failed to set intervals (could not find required FIELD)... falling back to default behaviour");
         }
      }

      /**
       * Current hour (local copy since it is private in the super class)
       */
      int currentHour;
      /**
       * Current minute (local copy since it is private in the super class)
       */
      int currentMinute;
      /**
       * Minute step
       */
      final int minuteStep;
      /**
       * Set once the minute picker shows the steps, so that it reports step indexes
       */
      boolean intervalsShown;

      /**
       * Receives the real minute, which onAttachedToWindow turns into an interval index.
       */
      IntervalTimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay,
            int minute, boolean is24HourView, int minuteStep)
      {
         super(context, theme, callBack, hourOfDay, minute, is24HourView);
         currentHour = hourOfDay;
         currentMinute = minute;
         this.minuteStep = minuteStep;
      }

      @Override
      public void onAttachedToWindow()
      {
         // Runs after the dialog's views exist, which the view lookups below need.
         super.onAttachedToWindow();
         // Check if we didn't find the fields, then we fall back to the original behaviour
         if(timePickerField == null || minutePickerField == null)
         {
            return;
         }

         NumberPicker minutePicker = null;
         try
         {
            // Get the views required to set-up intervals
            TimePicker tp = (TimePicker)findViewById(timePickerField.getInt(null));
            tp.setIs24HourView(DateFormat.is24HourFormat(getContext()));
            minutePicker = (NumberPicker)tp.findViewById(minutePickerField.getInt(tp));

         } catch (IllegalArgumentException e)
         {
            LogUtils.logException("IntervalTimePickerDialog", e, "Failed to set intervals (could not find required VIEW)... falling back to default behaviour");
            return;
         } catch (IllegalAccessException e)
         {
            LogUtils.logException("IntervalTimePickerDialog", e, "Failed to set intervals (could not find required VIEW)... falling back to default behaviour");
            return;
         } catch (NullPointerException e)
         {
            LogUtils.logException("IntervalTimePickerDialog", e, "Failed to set intervals (could not find required VIEW)... falling back to default behaviour");
            return;
         }

         if(minutePicker != null)
         {
            List<String> values;
            // Fetch intervals from cache
            if(intervalCache.containsKey(minuteStep))
            {
               values = intervalCache.get(minuteStep);
            }
            else
            {
               // Calculate the intervals and save it to the cache
               values = new ArrayList<String>();
               // Builds one label per step, so a step of 15 gives 4 labels and a step of 60 gives
               // only 00.
               for(int i = 0; i < 60; i += minuteStep)
               {
                  values.add(String.format("%02d", i));
               }
               intervalCache.put(minuteStep, values);
            }
            // Set the intervals
            minutePicker.setMinValue(0);
            // The picker's range becomes the label indexes 0 to size minus 1, so it now reports
            // indexes instead of minutes.
            minutePicker.setMaxValue(values.size() - 1);
            minutePicker.setDisplayedValues(values.toArray(new String[values.size()]));
            // Integer division rounds down, so minute 50 with a step of 15 becomes index 3, shown
            // as 45.
            currentMinute /= minuteStep;
            minutePicker.setValue(currentMinute);
            // Tells onTimeSet to multiply the reported index by the step.
            intervalsShown = true;
         }
         else
         {
            LogUtils.warn("IntervalTimePickerDialog", "The layout used doesn't support setting intervals... falling back to default behaviour");
            return;
         }
      }

      /**
       * When the hour and the minute change in the same call, the previous hour is restored.
       */
      @Override
      public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
      {
         // When the hour and the minute both differ from the stored values in one callback, the
         // hour is put back and only the minute change is kept. For example, stored 9 and index 3
         // with a callback of 10 and 0 keeps hour 9 and index 0.
         if (currentHour != hourOfDay && currentMinute != minute)
            view.setCurrentHour(hourOfDay = currentHour);
         currentHour = hourOfDay;
         currentMinute = minute;
      }
   }

   /**
    * Error dialogs for the OOO Settings picker
    */
   public static class ErrorDialogFragment extends DialogFragment
   {
      /**
       * The OK button has an empty listener, so clicking it only closes the dialog.
       */
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState)
      {
         final Activity activity = getActivity();
         final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
         dialog.setTitle(ResourceIds.invalidRangeTitle);
         dialog.setMessage(ResourceIds.invalidRangeMessage);
         dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
         });
         return dialog.create();
      }
   }
}
