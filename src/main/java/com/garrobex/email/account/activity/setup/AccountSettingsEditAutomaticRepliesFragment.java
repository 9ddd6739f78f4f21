/*
 * Lets the user view and edit an email account's automatic-reply settings: a reply type of none,
 * always-on or scheduled, a start and end date and time, and internal and external messages. When
 * the activity is created, the fragment writes a sync-status row, requests a sync and shows a
 * progress dialog. onResume registers a content observer on that row, and the first change it
 * reports hides the dialog, wires up the views and starts a background load whose results
 * bindAttributes copies into the views. Edits raise mDirty, and saveIfDirty then writes every
 * value through AutoRepliesHelper and requests another sync. Account feature checks made in
 * onCreate decide whether scheduling, a separate external message and coarser minute steps are
 * offered.
 */
package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.garrobex.accountprovider.AccountContract;
import com.garrobex.common.CommonLogConfig;
import com.garrobex.common.logging.Logger;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.utils.HandlerUtils;
import com.garrobex.email.utils.StringChecks;
import com.garrobex.email.utils.ViewUtils;
import com.garrobex.lib.emailprovider.R;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.pimbase.data.provider.ProviderOperation;
import com.garrobex.pimbase.data.provider.ProviderOperations;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class AccountSettingsEditAutomaticRepliesFragment extends Fragment {

    /** Account being edited */
    private Account account;

    /** Task for loading the automatic reply attributes */
    private AsyncTask<Void, Void, Void> loadTask;

    /**
     * Attribute values read by LoadAttributesTask on a background thread, then bound to the views
     * in onPostExecute; the date picker's cancel listener also reads the saved start and end times
     * from here.
     */
    private ArrayList<AccountAttributeValue> attributeValues;

    private ProgressDialogFragment progressDialog;
    private DateErrorDialogFragment dateErrorDialog;

    private DatePickerDialog datePickerDialog;
    private IntervalTimePickerDialog timePickerDialog;
    /**
     * Set by the date view click handlers just before a picker opens, and read by setCalendarDate,
     * the cancel listener and onConfigurationChanged to choose which calendar is being edited.
     */
    private boolean editingEndDate;

    /** Observer for syncing settings */
    private ContentObserver settingsObserver;
    /**
     * Raised by every listener on the editable views, cleared at the end of bindAttributes, and
     * checked by saveIfDirty, so loading the stored values does not count as an edit.
     */
    boolean mDirty = false; // Has anything been edited?

    /**
     * Matches an angle bracket, then http or https in any letter case, then "://", then the
     * shortest run of at least one character up to the first closing bracket.
     */
    private String angleBracketUrlPattern = "<([Hh][Tt][Tt][Pp][Ss]?)://(.+?)>";

    /**
     * The three placeholders take the account id, the pim type and the attribute name, in that
     * order; the same selection is used for the insert in onActivityCreated and for the query in
     * onResume.
     */
    private final static String syncStatusSelection = "account_key = ? AND pim_type = ? AND name= ?";

    // Layout items

    private Spinner repliesTypeSpinner;
    LinearLayout repliesContainer;
    private LinearLayout externalOrgSwitchContainer;
    private LinearLayout externalOrgMsgContainer;
    private LinearLayout internalOrgLabel;
    private LinearLayout externalOrgLabel;
    private LinearLayout externalReplyContainer;
    LinearLayout dateRangeContainer;
    LinearLayout contactsOnlyContainer;
    private LinearLayout settingsContainer;
    private TextView startDateView;
    private TextView startTimeView;
    TextView endDateView;
    TextView endTimeView;
    private EditText internalReplyText;
    private EditText externalReplyText;
    private CheckBox contactsOnlyCheckBox;
    Switch externalOrgSwitch;

    /** Dates for start/stop time of automatic reply */
    Calendar startCalendar;
    /**
     * Starts one day after startCalendar and is reset to that gap whenever the user picks an end
     * earlier than the start.
     */
    Calendar endCalendar;

    /**
     * Minute step of the time picker, assigned only when scheduled replies are supported;
     * otherwise it keeps the int default of 0.
     */
    int intervalMinutes;
    private boolean supportsSharedOnly;
    private boolean supportsExternalMessage;
    private boolean supportsScheduled;

    /**
     * Becomes true after the first change notification and is not reset anywhere in this class, so
     * the observer reacts only once. This matters because an AsyncTask instance may be executed
     * only once.
     */
    private boolean skipObserverUpdates = false;

    /**
     * Loads the attributes off the main thread and binds them on it. The single instance is
     * created in onCreate and started by startLoading.
     */
    private class LoadAttributesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            attributeValues = AutoRepliesHelper.loadAttributes(getActivity(), account);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bindAttributes(attributeValues);
        }
    }

    /**
     * Picks the step from two account features in order: the first feature gives 15 minutes,
     * otherwise the second gives 30, and an account with neither gets 60. onCreate repeats the
     * same checks inline.
     */
    static int getIntervalMinutes(Activity activity, Account account) {
        return account.isFeatureSupported(activity, 274877906944L) ? 15 :
                (account.isFeatureSupported(activity, 137438953472L) ? 30 : 60);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both calendars default to now, with the end one day later, until bindAttributes replaces
        // them with the stored times.
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        endCalendar.add(Calendar.DATE, 1);

        final ContentResolver contentResolver = getActivity().getContentResolver();
        // Add the sync status row for this account
        final ArrayList<ProviderOperation> ops = new ArrayList<ProviderOperation>();
        // Requests a sync-status attribute row for this account. If the batch fails, the failure
        // is only logged and setup continues.
        ops.add(AutoRepliesHelper.buildSyncStatusOperation(0, syncStatusSelection, String.valueOf(account.getId()), "OutOfOfficeSyncStatus"));
        try {
            ProviderOperations.applyBatch(contentResolver, "com.garrobex.account.provider", ops);
        } catch (Exception e) {
            Logger.warn(CommonLogConfig.LOG_TAG, e, "failed to add Automatic Replies");
        }

        AutoRepliesHelper.requestSync(account.getEmailAddress());

        // The progress dialog stays up until the settings observer reports a change; cancelling it
        // leaves the screen through the activity's back action.
        progressDialog = new ProgressDialogFragment();
        progressDialog.setTargetFragment(this, 0);
        getFragmentManager().beginTransaction().add(progressDialog, ProgressDialogFragment.TAG).commit();

        // Created here but only added to the fragment manager when a date range is found invalid.
        dateErrorDialog = new DateErrorDialogFragment();
        dateErrorDialog.setTargetFragment(this, 0);
        settingsContainer =  (LinearLayout) ViewUtils.findView(getView(), R.id.account_auto_settings);
        dateRangeContainer =  (LinearLayout) ViewUtils.findView(getView(), R.id.account_auto_replies_date_range);
        startDateView = (TextView) ViewUtils.findView(getView(), R.id.account_auto_replies_start_date);
        startTimeView = (TextView) ViewUtils.findView(getView(), R.id.account_auto_replies_start_time);
        endDateView = (TextView) ViewUtils.findView(getView(), R.id.account_auto_replies_end_date);
        endTimeView = (TextView) ViewUtils.findView(getView(), R.id.account_auto_replies_end_time);
        externalOrgMsgContainer = (LinearLayout) ViewUtils.findView(getView(), R.id.account_auto_replies_external_org_msg);
        externalOrgSwitch = (Switch) ViewUtils.findView(getView(), R.id.account_auto_replies_show_eternal_org);
        externalReplyText = (EditText) ViewUtils.findView(getView(), R.id.account_settings_eternal_reply);
        externalReplyContainer = (LinearLayout) ViewUtils.findView(getView(), R.id.account_setting_external_reply_container);
        contactsOnlyContainer = (LinearLayout) ViewUtils.findView(getView(), R.id.account_auto_replies_contacts_only_container);
        contactsOnlyCheckBox = (CheckBox) ViewUtils.findView(getView(), R.id.account_auto_replies_contacts_only);
        externalOrgSwitchContainer = (LinearLayout) ViewUtils.findView(getView(), R.id.account_auto_replies_eternal_org_switch);
        externalOrgLabel = (LinearLayout) ViewUtils.findView(getView(), R.id.account_auto_replies_external_org_label);
        repliesContainer = (LinearLayout) ViewUtils.findView(getView(), R.id.account_setting_replies);
        internalOrgLabel = (LinearLayout) ViewUtils.findView(getView(), R.id.account_auto_replies_internal_org_label);
        internalReplyText = (EditText) ViewUtils.findView(getView(), R.id.account_settings_internal_reply);
        repliesTypeSpinner = (Spinner) ViewUtils.findView(getView(), R.id.account_automatic_replies_types);

        // Tints the spinner arrow to suit the current theme, using a light tint in the dark theme
        // and the spinner arrow color otherwise.
        repliesTypeSpinner.getBackground().setColorFilter(getResources()
                .getColor(AccountSettings.getDarkTheme() ?
                        R.color.icon_tint_light :
                        R.color.emailprovider_spinner_arrow_color), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadTask = new LoadAttributesTask();
        // The hosting activity must be AccountSettingsEditAutomaticRepliesActivity; any other host
        // makes this cast throw.
        account = ((AccountSettingsEditAutomaticRepliesActivity) getActivity()).account;

        // Runs on the handler from HandlerUtils. The first notification hides the progress dialog,
        // attaches the view listeners and starts the one-time load, in that order, so the views
        // are wired before bindAttributes fills them.
        settingsObserver = new ContentObserver(HandlerUtils.getHandler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (!skipObserverUpdates) {
                    dismissProgressDialog();
                    setupViews();
                    startLoading();
                    skipObserverUpdates = true;
                }
            }
        };

        // These feature flags control which reply types, pickers and message fields are offered
        // for the rest of the fragment's life.
        supportsScheduled = account.isFeatureSupported(getActivity(), 512L);
        Logger.debug(CommonLogConfig.LOG_TAG, "supports scheduled: %b", supportsScheduled);
        if (supportsScheduled) {
            intervalMinutes =
                    account.isFeatureSupported(getActivity(), 274877906944L) ? 15 :
                            (account.isFeatureSupported(getActivity(), 137438953472L) ? 30 : 60);
            Logger.debug(CommonLogConfig.LOG_TAG, "using %d minute intervals", intervalMinutes);
        }
        supportsExternalMessage = account.isFeatureSupported(getActivity(), 128L);
        Logger.debug(CommonLogConfig.LOG_TAG, "supports external message: %b", supportsExternalMessage);
        supportsSharedOnly = account.isFeatureSupported(getActivity(), 68719476736L);
        Logger.debug(CommonLogConfig.LOG_TAG, "supports only shared message across all zones: %b",
                supportsSharedOnly);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.emailprovider_account_settings_automatic_replies_fragment,
                container, false);
    }

    /**
     * Called only from the observer, after onActivityCreated has looked up every view. It shows
     * the settings, fills the date and time labels from the current calendars and attaches the
     * listeners that raise mDirty.
     */
    public void setupViews() {
        settingsContainer.setVisibility(View.VISIBLE);
        // Setup the date selectors
        startDateView.setText(formatDateTime(startCalendar));
        // Each date and time label opens a picker bound to its own calendar. The date labels also
        // record which end is being edited so that a later configuration change can reopen the
        // right picker.
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingEndDate = false;
                showDatePicker(startDateView, startCalendar, editingEndDate);
            }
        });
        startTimeView.setText(formatTime(startCalendar));
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(startTimeView, startCalendar, false);
            }
        });
        endDateView.setText(formatDateTime(endCalendar));
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingEndDate = true;
                showDatePicker(endDateView, endCalendar, editingEndDate);
            }
        });
        endTimeView.setText(formatTime(endCalendar));
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(endTimeView, endCalendar, true);
            }
        });

        // Both controls are reset before their listeners are attached, so this reset does not mark
        // the settings dirty.
        contactsOnlyCheckBox.setChecked(false);
        contactsOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                mDirty = true;
            }
        });
        externalOrgSwitch.setChecked(false);
        externalOrgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mDirty = true;
                // Turning the switch on reveals the external message and the contacts-only option.
                // Turning it off hides them along with the external label.
                if (isChecked) {
                    externalOrgMsgContainer.setVisibility(View.VISIBLE);
                    contactsOnlyContainer.setVisibility(View.VISIBLE);
                } else {
                    externalOrgMsgContainer.setVisibility(View.GONE);
                    contactsOnlyContainer.setVisibility(View.GONE);
                    externalOrgLabel.setVisibility(View.GONE);
                }
            }
        });

        TextWatcher dirtyWatcher = new TextWatcher() {
            // Unused
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void afterTextChanged(Editable s) { }
            // We only care about this one
            @Override public void onTextChanged(CharSequence s, int start, int count, int after) {
                mDirty = true;
            }
        };
        internalReplyText.addTextChangedListener(dirtyWatcher);
        externalReplyText.addTextChangedListener(dirtyWatcher);

        // Builds the reply-type items and the spinner listener that shows or hides the date and
        // reply sections.
        setupReplyTypeSpinner();
    }

    /**
     * Item positions are the reply states themselves: 0 none, 1 send, 2 scheduled. saveSettings
     * and isDateRangeValid read the selected item id, which an ArrayAdapter reports as the
     * position, and bindAttributes selects by state, so this order must be kept.
     */
    private void setupReplyTypeSpinner() {
        final List<ReplyTypeItem> replyTypeItems = new ArrayList<ReplyTypeItem>();
        replyTypeItems.add(new ReplyTypeItem(0, getString(R.string.emailprovider_account_automatic_reply_none)));
        replyTypeItems.add(new ReplyTypeItem(1, getString(R.string.emailprovider_account_automatic_reply_send)));
        // Without scheduling support the spinner has two items, which is why bindAttributes maps a
        // stored state of 2 to 1.
        if (supportsScheduled) { // Only show if supported
            replyTypeItems.add(new ReplyTypeItem(2, getString(R.string.emailprovider_account_automatic_reply_dates)));
        }
        ArrayAdapter<ReplyTypeItem> adapter = new ArrayAdapter<ReplyTypeItem>(getActivity(),
                android.R.layout.simple_spinner_item, replyTypeItems) {
            @Override
            public View getDropDownView(int position, @Nullable View convertView,
                                        @NonNull ViewGroup parent) {
                // The inflated row keeps its TextView as its tag, so a recycled row skips the
                // lookup.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.emailprovider_simple_spinner_dropdown_item, null);
                    TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
                    convertView.setTag(textView);
                }
                final TextView textView = (TextView) convertView.getTag();
                textView.setText(replyTypeItems.get(position).toString());
                textView.setSingleLine(false); // allow wrapping if needed

                return convertView;
            }
        };
        adapter.setDropDownViewResource(R.layout.emailprovider_simple_spinner_dropdown_item);
        repliesTypeSpinner.setAdapter(adapter);
        repliesTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mDirty = true;
                // Case 0 hides both sections. Cases 1 and 2 show the replies, and only case 2 also
                // shows the date range.
                switch (position) {
                    case 0:
                        dateRangeContainer.setVisibility(View.GONE);
                        repliesContainer.setVisibility(View.GONE);
                        break;
                    case 1:
                        dateRangeContainer.setVisibility(View.GONE);
                        repliesContainer.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE keeps the space of the contacts-only row
                        // while the external switch is off.
                        contactsOnlyContainer.setVisibility(
                                externalOrgSwitch.isChecked() ? View.VISIBLE : View.INVISIBLE);
                        updateExternalVisibility();
                        break;
                    case 2:
                        dateRangeContainer.setVisibility(View.VISIBLE);
                        repliesContainer.setVisibility(View.VISIBLE);
                        contactsOnlyContainer.setVisibility(
                                externalOrgSwitch.isChecked() ? View.VISIBLE : View.INVISIBLE);
                        updateExternalVisibility();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });
    }

    /**
     * The picker opens at the calendar's current date. onDateChanged writes every wheel movement
     * into the calendar being edited, so that calendar may already differ from the label before
     * the user confirms.
     */
    private void showDatePicker(final TextView dateView, final Calendar calendar,
            final boolean isEndDate) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Sets the calendar passed in, then also the one chosen by editingEndDate, and
                // refreshes the label. The time of day is left unchanged.
                calendar.set(year, month, dayOfMonth);
                setCalendarDate(year, month, dayOfMonth);
                if (isEndDate) {
                    endCalendar = calendar;
                }
                //updates the date to the selected value
                dateView.setText(formatDateTime(calendar));
                mDirty = true;
            }
        };

        // Keeping the live date in the calendar lets onConfigurationChanged reopen the picker at
        // what the user had scrolled to.
        datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day) {
            //Record the date changes so the picker can be re-shown after a configuration change
            @Override
            public void onDateChanged(@NonNull DatePicker view, int year, int month,
                    int dayOfMonth) {
                super.onDateChanged(view, year, month, dayOfMonth);
                setCalendarDate(year, month, dayOfMonth);
            }
        };
        // Because onDateChanged has already changed the calendar, cancelling restores the start or
        // end time that was last loaded from the account.
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (editingEndDate) {
                    endCalendar.setTimeInMillis(AutoRepliesHelper.getLong(attributeValues, "OutOfOfficeEndTime"));
                } else {
                    startCalendar.setTimeInMillis(AutoRepliesHelper.getLong(attributeValues, "OutOfOfficeStartTime"));
                }
            }
        });
        // Runs whenever the picker closes. Only the end-date picker checks the range, and only
        // scheduled mode can fail that check.
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // If the end date is now before the start date, report it and reset the end date
                if (isEndDate && !isDateRangeValid()) {
                    showDateErrorDialog();
                    // Example: a start of the 10th at 09:00 and an end picked on the 8th gives a
                    // new end of the 11th at 09:00.
                    endCalendar = (Calendar) startCalendar.clone();
                    endCalendar.add(Calendar.DATE, 1);
                    endDateView.setText(formatDateTime(endCalendar));
                    endTimeView.setText(formatTime(endCalendar));
                }
            }
        });
        datePickerDialog.show();
    }

    /**
     * The date parts are captured when the picker opens, so a confirmed time keeps the calendar's
     * date and changes only the hour and minute.
     */
    private void showTimePicker(final TextView tv, final Calendar calendar, final boolean isEndTime) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // With the interval wheel the picker reports the interval index, not the minute
                if (timePickerDialog.intervalsShown) {
                    minute *= intervalMinutes;
                }
                // The minute arrives as an interval index when the wheel shows intervals. Example:
                // with 15-minute steps, index 3 is multiplied to minute 45.
                calendar.set(year, month, day, hourOfDay, minute);
                if (isEndTime) {
                    endCalendar = calendar;
                }
                //updates the date to the selected value
                tv.setText(formatTime(calendar));
                mDirty = true;
            }
        };

        // The dialog converts the minute to an interval index using integer division. Example:
        // 10:44 with 15-minute steps gives index 2, shown as :30.
        TimePickerDialog dialog = timePickerDialog = new IntervalTimePickerDialog(getActivity(),
                getTimePickerTheme(), timeSetListener, hour, minute,
                false, intervalMinutes);
        // Applies the same end-before-start check and reset as the date picker, but only when the
        // end time was edited.
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // If the end date is now before the start date, report it and reset the end date
                if (isEndTime && !isDateRangeValid()) {
                    showDateErrorDialog();
                    endCalendar = (Calendar) startCalendar.clone();
                    endCalendar.add(Calendar.DATE, 1);
                    endDateView.setText(formatDateTime(endCalendar));
                    endTimeView.setText(formatTime(endCalendar));
                }
            }
        });
        dialog.show();
    }

    /**
     * Picks the holo dark or light dialog theme to match the account settings theme.
     */
    private static int getTimePickerTheme() {
        return AccountSettings.getDarkTheme() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT;
    }

    /**
     * The range can only be wrong in scheduled mode. Example: with state 1, a start after the end
     * still passes, while with state 2 it needs start <= end, so equal times pass.
     */
    private boolean isDateRangeValid() {
        Spinner spinner = (Spinner) ViewUtils.findView(getView(), R.id.account_automatic_replies_types);
        int selection = (int) spinner.getSelectedItemId();
        return (selection != 2 || startCalendar.compareTo(endCalendar) <= 0);
    }

    /**
     * Saves automatic reply information if the settings are dirty
     */
    protected void saveIfDirty() {
        // Saving also requests a sync so the new settings are pushed for the account.
        if (mDirty) {
            saveSettings();
            AutoRepliesHelper.requestSync(account.getEmailAddress());
        }
    }

    /**
     * Reads every control and passes the values as one call. Times are sent as epoch-millisecond
     * strings, and the reply type is the spinner position.
     */
    protected void saveSettings() {
        int replyType = (int) repliesTypeSpinner.getSelectedItemId();
        String startTime = Long.toString(startCalendar.getTimeInMillis());
        String endTime = Long.toString(endCalendar.getTimeInMillis());
        String internalMessage = internalReplyText.getText().toString();
        // Each enabled flag is 1 when its text has content and 0 otherwise.
        int internalEnabled = textToFlag(internalMessage);
        String externalMessage = externalReplyText.getText().toString();
        int externalEnabled = textToFlag(externalMessage);
        boolean externalKnownEnabled = externalOrgSwitch.isChecked();
        boolean externalUnknownMessageEnabled = !contactsOnlyCheckBox.isChecked();

        // Without a separate external message, or with one shared message across all zones, the
        // external text is replaced by the internal text. In the shared case the known-sender flag
        // is also forced on. externalEnabled was computed above from the typed external text,
        // before this replacement.
        if (!supportsExternalMessage || supportsSharedOnly) {
            externalMessage = internalMessage;
            if (supportsExternalMessage) {
                externalMessage = internalMessage;
                externalKnownEnabled = true;
            }
        }

        // Unknown senders get the external text too, so their flag follows that text.
        int externalUnknownEnabled = textToFlag(externalMessage);

        // If the external switch is off, do not send the unknown message as enabled
        if (!externalKnownEnabled) {
            // Example: external messages supported, switch off and contacts-only unchecked gives
            // an unknown-sender flag of false instead of true.
            externalUnknownMessageEnabled = externalKnownEnabled;
        }
        AutoRepliesHelper.saveOutOfOfficeSettings(getActivity(), String.valueOf(account.getId()),
                2, replyType,
                startTime, endTime, true, internalEnabled, internalMessage, externalKnownEnabled,
                externalEnabled, externalMessage, externalUnknownMessageEnabled, externalUnknownEnabled,
                externalMessage);
    }

    /**
     * Example: an empty message gives 0, and any message with content gives 1.
     */
    protected static int textToFlag(String message) {
        return !StringChecks.hasContent(message) ? 0 : 1;
    }

    /**
     * Renders the date with the year and an abbreviated month, in the device locale; formatTime
     * renders only the time.
     */
    final String formatDateTime(Calendar cal) {
        return DateUtils.formatDateTime(getActivity(), cal.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH);
    }

    final String formatTime(Calendar cal) {
        return DateUtils.formatDateTime(getActivity(), cal.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Runs on the main thread after the load. It copies the stored times, messages, switch,
     * checkbox and reply state into the views, then clears mDirty, because the setText and
     * setChecked calls above fire the dirty listeners.
     */
    private void bindAttributes(ArrayList<AccountAttributeValue> values) {

        startCalendar.setTimeInMillis(AutoRepliesHelper.getLong(values, "OutOfOfficeStartTime"));
        endCalendar.setTimeInMillis(AutoRepliesHelper.getLong(values, "OutOfOfficeEndTime"));
        startDateView.setText(formatDateTime(startCalendar));
        startTimeView.setText(formatTime(startCalendar));
        endDateView.setText(formatDateTime(endCalendar));
        endTimeView.setText(formatTime(endCalendar));

        // Angle-bracketed web links are removed from both loaded messages before they are shown.
        internalReplyText.setText(
                stripLinks(AutoRepliesHelper.getString(values, "OutOfOfficeMsgInternalBody")));
        externalOrgSwitch.setChecked(
                AutoRepliesHelper.getBoolean(values, "OutOfOfficeMsgExternalKnownEnabled"));
        externalReplyText.setText(
                stripLinks(AutoRepliesHelper.getString(values, "OutOfOfficeMsgExternalKnownBody")));

        externalOrgMsgContainer.setVisibility(externalOrgSwitch.isChecked() ? View.VISIBLE : View.GONE);

        // The checkbox shows the inverse of the stored unknown-sender flag, and saveSettings
        // inverts it back.
        boolean contactsOnlyChecked =
                !AutoRepliesHelper.getBoolean(values, "OutOfOfficeMsgExternalUnknownEnabled");
        contactsOnlyCheckBox.setChecked(contactsOnlyChecked);

        // 0 == NONE, 1 == send, 2 == scheduled
        int state = AutoRepliesHelper.getInt(values, "OutOfOfficeState");
        // The spinner lacks a scheduled item on such accounts, so a stored scheduled state is
        // shown as always-on.
        if (!supportsScheduled && state == 2) {
            state = 1;
        }
        repliesTypeSpinner.setSelection(state);

        updateExternalVisibility();

        mDirty = false;
    }

    /**
     * Called after each reply-type selection and after binding. With shared-only external
     * messages, it hides the internal label and every external control except the reply text, and
     * shows the contacts-only option.
     */
    final void updateExternalVisibility() {
        externalReplyContainer.setVisibility(View.VISIBLE);
        if (supportsExternalMessage && supportsSharedOnly) {
            internalOrgLabel.setVisibility(View.GONE);
            externalOrgMsgContainer.setVisibility(View.GONE);
            externalOrgSwitchContainer.setVisibility(View.GONE);
            externalOrgLabel.setVisibility(View.GONE);
            contactsOnlyContainer.setVisibility(View.VISIBLE);

        }
    }

    protected void showDateErrorDialog() {
        getFragmentManager().beginTransaction().add(dateErrorDialog, ProgressDialogFragment.TAG).commit();
    }

    /**
     * Finds this account's sync-status attribute row and watches its notification URI with the row
     * id appended. If no row is found, no observer is registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        final ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor c = null;
        try {
            c = contentResolver.query(AccountContract.AccountAttribute.CONTENT_URI, Account.ID_PROJECTION,
                    syncStatusSelection, new String[] { String.valueOf(account.getId()),
                            "OutOfOffice", "OutOfOfficeSyncStatus" }, null);
            if (c != null && c.moveToNext()) {
                String id = c.getString(0);
                // Uses the cursor's notification URI, so the cursor is read before it is closed in
                // the finally block.
                getActivity().getContentResolver().registerContentObserver(
                        Uri.withAppendedPath(c.getNotificationUri(), id), false, settingsObserver);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so notifications are only handled while the fragment is resumed.
        getActivity().getContentResolver().unregisterContentObserver(settingsObserver);
    }

    private void showProgressDialog() {
        getFragmentManager().beginTransaction().add(progressDialog, ProgressDialogFragment.TAG).commit();
    }

    /**
     * Returns early when the fragment manager is being destroyed. Otherwise the dialog is looked
     * up by tag rather than through the field, and dismissAllowingStateLoss lets the dismissal
     * succeed even after state has been saved.
     */
    private void dismissProgressDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null && fragmentManager.isDestroyed()) {
            Logger.debug(CommonLogConfig.LOG_TAG, "this UI component is already in a process of deletion.");
            return;
        }
        progressDialog = (ProgressDialogFragment) getFragmentManager().
                findFragmentByTag(ProgressDialogFragment.TAG);
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    private void startLoading() {
        // Uses the thread pool executor, so the load runs in parallel with other AsyncTasks
        // instead of queuing on the serial default.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes every angle-bracketed http or https link from the text. Empty or null text is
     * returned as it is, and so is the input if the pattern throws at run time.
     */
    @VisibleForTesting
    String stripLinks(String text) {
    	if (!TextUtils.isEmpty(text)) {
                try {
                    Pattern p = Pattern.compile(angleBracketUrlPattern);
                    return p.matcher(text).replaceAll("");
                } catch (RuntimeException e) {
                }
    	}
    	return(text);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only an open date picker is reopened, using editingEndDate to choose the label and
        // calendar, so it comes back at the date held in that calendar.
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            //Lets dismiss and re-show the date picker with the correct theme.
            datePickerDialog.dismiss();
            showDatePicker(editingEndDate ? endDateView : startDateView, editingEndDate ? endCalendar : startCalendar, editingEndDate);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Dialog containing the spinner/progress bar and text for showing the progress
     */
    public static class ProgressDialogFragment extends DialogFragment {

        // Tag identifier for the fragment
        public static final String TAG = "CheckProgressDialog";

        /**
         * Builds an indeterminate progress dialog whose spinner drawable comes from a progress bar
         * in the standard style.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = getActivity();
            ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(progressBar.getIndeterminateDrawable());
            dialog.setMessage(getActivity().getString(R.string.emailprovider_account_setup_check_setting_auto_reply_msg));
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                // Color the cancel button once the dialog is shown
                @Override
                public void onShow(DialogInterface dialog) {
                    Button cancelButton = ((ProgressDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    cancelButton.setTextColor(getResources().getColor(R.color.accent));
                }
            });
            return dialog;
        }

        /**
         * Cancelling the wait goes back to account settings, so the editor is never shown without
         * its loaded data.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            // Go back in history to account settings
            getActivity().onBackPressed();
        }
    }

    /**
     * A time picker whose minute wheel shows only multiples of minuteInterval. It reaches the
     * platform's internal view ids through reflection, and if any lookup fails it keeps the normal
     * minute wheel and leaves intervalsShown false.
     */
    static class IntervalTimePickerDialog extends TimePickerDialog {
        static final String TAG = "IntervalTimePickerDialog";
        /**
         * Resolved once by the static block; either field stays null if the internal id class or
         * field is missing, and onAttachedToWindow then skips the interval setup.
         */
        static Field timePickerIdField = null;
        static Field minuteIdField = null;
        /**
         * Displayed wheel labels keyed by interval and shared by every dialog. Example: 15 gives
         * 00, 15, 30 and 45.
         */
        static final HashMap<Integer, List<String>> intervalCache =
                new HashMap<Integer, List<String>>();
        final int minuteInterval;
        /**
         * Once the interval wheel is set up, this holds an interval index, not a minute, matching
         * the values onTimeChanged receives.
         */
        int currentHour;
        int currentMinute;
        /** Set once the minute wheel shows the intervals, so that it reports interval indexes. */
        boolean intervalsShown;

        static {
            try {
                Class<?> internal = Class.forName("com.android.internal.R$id");
                timePickerIdField = internal.getField("timePicker");
                minuteIdField = internal.getField("minute");
            } catch (ClassNotFoundException | NoSuchFieldException | IllegalArgumentException e) {
                Logger.error(TAG, e, "Failed to set intervals (could not find required FIELD)... " +
                        "falling back to default behaviour");
            }
        }

        public IntervalTimePickerDialog(Context context, int theme,
                TimePickerDialog.OnTimeSetListener callback, int hour, int minute,
                boolean is24HourView, int minuteInterval) {
            // The superclass always receives false for 24-hour mode; onAttachedToWindow then sets
            // the mode from the system setting.
            super(context, theme, callback, hour, minute, false);
            currentHour = hour;
            currentMinute = minute;
            this.minuteInterval = minuteInterval;
        }

        @Override
        public void onAttachedToWindow() {
            // The wheel can only be replaced after the superclass has built the picker and set its
            // default values.
            super.onAttachedToWindow(); // must adjust after onCreate that sets the default values
            if (timePickerIdField != null && minuteIdField != null) {
                TimePicker picker;
                NumberPicker minutePicker;
                try {
                    // The internal id fields are static, so the object passed to getInt is
                    // ignored.
                    picker = (TimePicker) findViewById(timePickerIdField.getInt(null));
                    picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
                    minutePicker = (NumberPicker) picker.findViewById(minuteIdField.getInt(picker));
                } catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
                    Logger.error(TAG, e, "Failed to set intervals (could not find required VIEW)... " +
                            "falling back to default behaviour");
                    return;
                }
                if (minutePicker == null) {
                    Logger.info(TAG, "The layout used doesn't support setting intervals... " +
                            "falling back to default behaviour");
                    return;
                }
                List<String> displayedValues;
                if (intervalCache.containsKey(minuteInterval)) {
                    displayedValues = intervalCache.get(minuteInterval);
                } else {
                    displayedValues = new ArrayList<String>();
                    // Counts from 0 in steps of minuteInterval while below 60. Example: 30 gives
                    // 00 and 30, so the wheel's maximum value is 1.
                    for (int count = 0; count < 60; count += minuteInterval) {
                        displayedValues.add(String.format("%02d", count));
                    }
                    intervalCache.put(minuteInterval, displayedValues);
                }
                minutePicker.setMinValue(0);
                minutePicker.setMaxValue(displayedValues.size() - 1);
                minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
                currentMinute /= minuteInterval;
                minutePicker.setValue(currentMinute);
                intervalsShown = true;
            }
        }

        /**
         * Tracks the last hour and minute the picker reported. If both change in one callback, the
         * previous hour is restored on the view and kept. Example: from 10 at index 3 to 11 at
         * index 0 gives 10 at index 0.
         */
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            if (currentHour != hourOfDay && currentMinute != minute) {
                // Hour and minute changed together: keep the previous hour
                view.setCurrentHour(currentHour);
                hourOfDay = currentHour;
            }

            currentHour = hourOfDay;
            currentMinute = minute;
        }

    }

    public static class DateErrorDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.emailprovider_account_settings_automatic_replies_date_error);
            builder.setMessage(R.string.emailprovider_account_settings_automatic_replies_date_error_desc);
            // The OK button has no action of its own; the dialog simply closes.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            return builder.create();
        }
    }

    /**
     * Set the currently editing date to that of the arguments.
     * @param year Selected year.
     * @param month Selected Month.
     * @param dayOfMonth Selected Day
     */
    private void setCalendarDate(int year, int month, int dayOfMonth) {
        // Writes into the end calendar when an end date is being edited, and into the start
        // calendar otherwise.
        if (editingEndDate) {
            endCalendar.set(year, month, dayOfMonth);
        } else {
            startCalendar.set(year, month, dayOfMonth);
        }
    }
}
