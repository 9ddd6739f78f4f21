/*
 * Fragment that collects the account address: it keeps the OK and Next buttons enabled only while
 * the trimmed address is non-empty and marks invalid addresses on each edit. Next checks
 * connectivity and then asks the hosting activity, which must implement
 * AccountSetupBasicsListener, to run its duplicate check. onCreateView binds the views and the
 * text watcher, and onActivityCreated fills the field once from the display name held in
 * setupData.
 */
package com.garrobex.dav.account.activity.setup;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.accountsetup.AutoSetupHelper;
import app.common.ContactLookup;
import app.ids4.DialogStringIds;
import app.ids4.FractionRes;
import app.ids4.IdRes;
import app.ids4.LayoutRes;

import app.account.setup.ViewUtils;

public class AccountSetupBasicsFragment extends AccountSetupFragment {

    // UI Support
    private EditText addressField;
    /**
     * Enabled and dimmed together with the inherited OK button by setOkButtonEnabled.
     */
    private View nextButton;
    /**
     * Set in onActivityCreated and used for auto-fill.
     */
    private Activity activity;

    /**
     * Callback activity support.  The account setup activities using this must implement this.
     */
    public interface AccountSetupBasicsListener extends AccountSetupFragment.Listener {

        /**
         * Check if an account for the server is already setup on the device.
         */
        void checkDuplicateForServer();
    }

    /**
     * Obtained from the hosting activity, which must implement SetupData.SetupDataProvider or the
     * cast throws ClassCastException.
     */
    private SetupData setupData;

    /**
     * Enables the OK button only while the address field is not empty.
     */
    private void updateNextButtonState() {
        // The address is trimmed, so input of only spaces counts as empty and keeps both buttons
        // disabled.
        setOkButtonEnabled(!TextUtils.isEmpty(this.getAddress()));
    }

    @Override
    public void setOkButtonEnabled(final boolean enabled) {
        super.setOkButtonEnabled(enabled);
        nextButton.setEnabled(enabled);

        // getFraction with base 1 and pbase 1 returns the resource value as a plain float, such as
        // 0.5 for a "50%" fraction.
        final float alpha =
                enabled ? getResources().getFraction(FractionRes.enabledAlpha, 1, 1) : getResources().getFraction(FractionRes.disabledAlpha, 1, 1);
        nextButton.setAlpha(alpha);
    }

    /**
     * Return the address field's trimmed text.
     */
    public String getAddress() {
        // AccountSetupBasics uses this trimmed text as the user name, email address and host
        // source.
        return addressField.getText().toString().trim();
    }

    public void setNextVisibility(final int visibility) {
        nextButton.setVisibility(visibility);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        this.setupData = ((SetupData.SetupDataProvider) activity).getSetupData();
        final String username = setupData.getDisplayName();
        // The display name is used once and then cleared, so recreating the fragment does not
        // overwrite what the user typed.
        if (username != null) {
            addressField.setText(username);
            setupData.setDisplayName(null);
        }
        AutoSetupHelper.autoFillBasics(activity);
    }

    /**
     * Implements OnClickListener
     */
    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        // The cast happens on every click, so the hosting activity must implement
        // AccountSetupBasicsListener.
        final AccountSetupBasicsListener listener = (AccountSetupBasicsListener) getActivity();

        if (id == IdRes.nextButton) {
            // When checkConnection returns false, no duplicate check starts and the flow stays on
            // this screen.
            if (checkConnection(getActivity())) {
                listener.checkDuplicateForServer();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = createContentView(inflater, container, LayoutRes.accountSetupBasicsFragment, -1);

        this.addressField = (EditText) ViewUtils.findViewInView(view, IdRes.addressField);
        nextButton = ViewUtils.findViewInView(view, IdRes.nextButton);
        nextButton.setOnClickListener(this);
        final TextWatcher validationTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // An error is only set here; TextView drops an error icon on its own once a key
                // event changes the text.
                showInvalidAddressError();
                updateNextButtonState();
            }
        };
        addressField.addTextChangedListener(validationTextWatcher);
        // The back button is hidden on this first step, while OK and Next are both shown.
        setBackButtonVisibility(View.GONE);
        setOkButtonVisibility(View.VISIBLE);
        setNextVisibility(View.VISIBLE);
        setupImeAction(addressField, EditorInfo.IME_ACTION_DONE);
        return view;
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restored text may not trigger the watcher, so button state is recomputed explicitly from
        // the restored address.
        updateNextButtonState();
    }

    private void showInvalidAddressError() {
        if (ContactLookup.isInvalidAddress(addressField.getText().toString())) {
            addressField.setError(getString(DialogStringIds.invalidAddress));
        }
    }

}
