/*
 * Shows a survey after apps are uninstalled, where the user ticks one or more reasons, can add
 * free text, and submits everything as one telemetry event. The package list comes from shared
 * SurveyData state. It is loaded on demand and copied into the activity. Submitting clears and
 * saves that shared list, while closing without submitting leaves it untouched. Reasons are built
 * from two paired resource arrays and rendered through ReasonAdapter into a plain LinearLayout.
 * Their checked flags decide whether the submit button is shown, and they survive recreation
 * through the saved-instance Bundle along with the free text.
 */
package com.garrobex.infrastructure.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.common.utils.Logger2;
import com.garrobex.infrastructure.R;
import com.garrobex.widget.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UninstallSurveyActivity extends AppCompatActivity {
    private TextView mTitle;
    private FloatingActionButton mSubmitButton;
    private ArrayList<Reason> mReasons;
    private EditText mFreeformText;
    private List<String> mPackages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bbci_uninstall_survey_activity);
        Window window = getWindow();
        window.setStatusBarColor(
                getResources().getColor(R.color.status_bar_accent));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.bbci_ic_close_grey600_24dp);

        // The shared list is loaded only when nothing is in memory yet; the copy keeps this
        // screen's list stable if the shared one is cleared later.
        if (SurveyData.uninstalledPackages==null) {
            // Load the package list if it has not been loaded yet
            SurveyData.loadUninstalledPackages(this);
        }
        mPackages = new ArrayList<>(SurveyData.uninstalledPackages);

        TextView description = (TextView)findViewById(R.id.uninstall_survey_description_card);

        int titleId = R.plurals.bbci_uninstall_feedback_survey_title;
        int descrId = R.plurals.bbci_uninstall_feedback_survey_description;
        // The package count picks the plural form and the first package's app name fills it in, so
        // the list must hold at least one entry or get(0) throws.
        mTitle.setText(getResources().getQuantityString(titleId,
                mPackages.size(), SurveyData.getAppName(this, mPackages.get(0))));
        description.setText(getResources().getQuantityString(descrId,
                mPackages.size(), SurveyData.getAppName(this, mPackages.get(0))));

        mSubmitButton = (FloatingActionButton) findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            // Reads mReasons and mFreeformText, which are assigned further down; clicks arrive
            // only after onCreate has set them.
            @Override
            public void onClick(View v) {
                boolean shouldSubmit = true;
                // The 'other' option requires a bit of text describing what it is
                for (Reason reason : mReasons) {
                    // A checked "other" reason with no text blocks submission and shows a toast;
                    // the loop stops at the first such reason.
                    if (TextUtils.equals(reason.key, "reason_other")
                            && reason.checked && mFreeformText.getText().length() < 1) {
                        shouldSubmit = false;
                        Toast.makeText(UninstallSurveyActivity.this,
                                R.string.bbci_uninstall_feedback_survey_other_feedback_required_toast,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                // At least one reason has to be checked
                boolean anyChecked = false;
                for (Reason reason : mReasons) {
                    if (reason.checked) {
                        anyChecked = true;
                        break;
                    }
                }
                // With nothing checked the click does nothing at all; updateSubmitVisibility
                // normally hides the button in that case.
                if (!anyChecked) {
                    shouldSubmit = false;
                }
                if (shouldSubmit) {
                    Logger2.info("UninstallSurveyActivity", "Submitting feedback for: " + mPackages.toString());
                    // The event data holds the package list, one true entry per checked reason key
                    // with unchecked keys left out, and the free text capped at 1000 characters.
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("uninstalled_packages", mPackages);
                    for (Reason reason : mReasons) {
                        if (reason.checked) {
                            data.put(reason.key, true);
                        }
                    }
                    String feedback = mFreeformText.getText().toString();
                    if (feedback.length() > 1000) {
                        feedback = feedback.substring(0, 1000);
                    }
                    data.put("reason_feedback_freeform", feedback);
                    TelemetryEvents.getInstance(UninstallSurveyActivity.this).logEvent(TelemetryEvents.ElementType.SURVEY,
                            TelemetryEvents.Action.SUBMITTED,
                            "UninstallSurvey",
                            TelemetryEvents.Source.UNINSTALL_SURVEY,
                            null, null, data);
                    Toast.makeText(UninstallSurveyActivity.this,
                            R.string.bbci_uninstall_feedback_survey_submitted_toast,
                            Toast.LENGTH_LONG).show();
                    // Clearing and saving the shared list marks these packages as handled;
                    // finishAndRemoveTask then closes the screen and drops it from recent tasks.
                    SurveyData.uninstalledPackages.clear();
                    SurveyData.saveUninstalledPackages(UninstallSurveyActivity.this);
                    finishAndRemoveTask();
                }
            }
        });

        mFreeformText = (EditText)findViewById(R.id.feedback_freeform);
        // Caps typed text at 1000 characters, the same limit applied again before submission.
        mFreeformText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1000)});
        LinearLayout layout = (LinearLayout) findViewById(R.id.uninstall_reasons_list);
        mReasons = buildReasons();
        final ReasonAdapter adapter = new ReasonAdapter(this, mReasons);

        // Restored flags must be applied before the rows are built below, since each row reads its
        // checked state only when it is created.
        if (savedInstanceState != null) {
            for (Reason r : mReasons) {
                r.checked = savedInstanceState.getBoolean(r.key, r.checked);
            }

            // Restore free form entry
            String freeformText = savedInstanceState.getString("reason_feedback_freeform");

            if (freeformText != null) {
                mFreeformText.setText(freeformText);
            }
        }

        // Every reason gets its own inflated view with no recycling, because the rows sit directly
        // in a LinearLayout; four reasons give four rows.
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            View item = adapter.getView(i, null, layout);
            layout.addView(item, i);
        }
        // Runs after the restore so a recreated screen with ticked reasons shows the button
        // straight away.
        updateSubmitVisibility();
    }

    private void setSubmitVisible(boolean visible) {
        mSubmitButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the button as soon as one reason is checked, and hides it when none are.
     */
    private void updateSubmitVisibility() {
        for (Reason r : mReasons) {
            if (r.checked) {
                setSubmitVisible(true);
                return;
            }
        }
        setSubmitVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button shows a close icon and acts like back, ending the survey without
        // submitting.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Leaves the shared package list as it is, so those packages are not cleared.
     */
    @Override
    public void onBackPressed() {
        finishAndRemoveTask();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reason keys double as Bundle keys, and onCreate reads them back under the same names.
        for (Reason r : mReasons) {
            outState.putBoolean(r.key, r.checked);
        }

        // Persist free form entry
        outState.putString("reason_feedback_freeform", mFreeformText.getText().toString());

        super.onSaveInstanceState(outState);
    }

    /**
     * The two arrays are paired by index: ids {a, b} with labels {A, B} give Reason(a, A) and
     * Reason(b, B). A length mismatch throws instead.
     */
    private ArrayList<Reason> buildReasons() {
        String[] reasonIds = getResources().getStringArray(
                R.array.bbci_uninstall_feedback_canned_reason_ids);
        String[] reasonStrings = getResources().getStringArray(
                R.array.bbci_uninstall_feedback_canned_reasons);

        if (reasonIds.length != reasonStrings.length) {
            throw new IllegalArgumentException("Number of declared reasons does not match "
                    + "number of declared reason IDs. Ensure the two arrays match up.");
        }

        ArrayList<Reason> reasons = new ArrayList<>();
        for (int i = 0; i < reasonIds.length; i++) {
            reasons.add(new Reason(reasonIds[i], reasonStrings[i]));
        }
        return reasons;
    }

    class ReasonAdapter extends ArrayAdapter<Reason> {
        public ReasonAdapter(Context context, ArrayList<Reason> reasons) {
            super(context, 0, reasons);
        }

        /**
         * A new row is inflated only when no view is passed in, and onCreate always passes null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.bbci_uninstall_survey_checkbox_item, parent, false);
            }

            final Reason reason = getItem(position);
            CheckedTextView checkedTextView = (CheckedTextView) convertView.findViewById(R.id.checked_view);
            checkedTextView.setText(reason.label);
            checkedTextView.setChecked(reason.checked);
            checkedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the box by hand, copies the new state into the Reason captured for
                    // this row, and refreshes the submit button.
                    CheckedTextView cv = (CheckedTextView) v;

                    if (cv.isChecked()) {
                        cv.setChecked(false);
                    } else {
                        cv.setChecked(true);
                    }
                    reason.checked = cv.isChecked();
                    updateSubmitVisibility();
                }
            });
            return convertView;
        }
    }

    // a reason for uninstalling can be one or multiple
    static class Reason {
        public String key;
        public String label;
        /**
         * Starts false and changes through row clicks and the state restore; submission reads it
         * to pick the reasons to send.
         */
        public boolean checked = false;

        public Reason (String key, String label) {
            this.key = key;
            this.label = label;
        }
    }
}
