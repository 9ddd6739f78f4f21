/*
 * Fragment that collects the password: it enables OK only while the password is non-empty and runs
 * the no-spaces check on every edit. onCreateView binds the views and watcher, and
 * onActivityCreated reads the account and a pending password from setupData, hides the details
 * views and focuses the field. The watcher is removed in onDestroy.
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
import android.widget.TextView;

import com.garrobex.dav.account.view.PasswordField;
import com.garrobex.dav.provider.contract.Account;

import app.accountsetup.AutoSetupHelper;
import app.ids4.DialogStringIds;
import app.ids4.IdRes;
import app.ids4.LayoutRes;

import dav.account.DavAccountHelper;

import app.account.setup.ViewUtils;

public class AccountSetupCredentialsFragment extends AccountSetupFragment {

    /**
     * Taken from the hosting activity, which must implement SetupData.SetupDataProvider.
     */
    private SetupData setupData;
    /**
     * Assigned in onActivityCreated; refreshNextState needs it for the application context.
     */
    private Activity activity;

    // UI Support
    private EditText passwordEditText;
    /**
     * hintView, serverView and portView are shown or hidden together by setDetailsVisible.
     */
    private TextView hintView;
    private TextView serverView;
    private TextView portView;

    /**
     * Kept in a field so onDestroy can remove the same instance it added.
     */
    private TextWatcher passwordWatcher;

    /**
     * The account's email address, read in onActivityCreated and shown by setDetailsVisible(true).
     */
    private String userName;

    public String getPassword() {
        // Not trimmed, unlike the address, so spaces are kept and reach validateNoSpaces.
        return passwordEditText.getText().toString();
    }

    public void focusPassword() {
        passwordEditText.requestFocus();
    }

    public void setDetailsVisible(final boolean visible) {
        if (visible) {
            hintView.setVisibility(View.VISIBLE);
            serverView.setVisibility(View.VISIBLE);
            portView.setVisibility(View.VISIBLE);
            portView.setText(userName);
        } else {
            hintView.setVisibility(View.GONE);
            serverView.setVisibility(View.GONE);
            portView.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the watcher and from onActivityCreated; an empty password disables OK.
     */
    public void refreshNextState() {
        final boolean enabled = !TextUtils.isEmpty(getPassword());
        setOkButtonEnabled(enabled);

        // activity is assigned first in onActivityCreated, before setText there triggers the
        // watcher that calls this.
        DavAccountHelper.validateNoSpaces(activity.getApplicationContext(), passwordEditText);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        SetupData.SetupDataProvider setupDataProvider = (SetupData.SetupDataProvider) activity;
        this.setupData = setupDataProvider.getSetupData();
        final Account account = this.setupData.getAccount();
        this.userName = account.getEmailAddress();
        // The account-type slot holds the password saved by
        // AccountSetupCredentials.saveCredentials; it is consumed once and cleared so a recreation
        // does not refill it.
        final String password = setupData.getAccountType();
        if (password != null) {
            passwordEditText.setText(password);
            setupData.setAccountType(null);
        }
        // The details start hidden, and the state is refreshed again in case no text was set
        // above.
        setDetailsVisible(false);
        refreshNextState();
        passwordEditText.requestFocus();

        // Auto-fill runs last, after any restored password is in place.
        AutoSetupHelper.autoFillCredentials(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = createContentView(inflater, container, LayoutRes.accountSetupCredentialsFragment, DialogStringIds.credentialsTitle);

        // The password EditText is taken from inside this PasswordField view.
        PasswordField passwordEntry = (PasswordField) ViewUtils.findViewInView(view, IdRes.passwordField);

        this.passwordEditText = passwordEntry.getPasswordEditText();

        this.hintView = (TextView) ViewUtils.findViewInView(view, IdRes.hintView);

        this.serverView = (TextView) ViewUtils.findViewInView(view, IdRes.serverView);

        this.portView = (TextView) ViewUtils.findViewInView(view, IdRes.portView);

        this.passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override public void afterTextChanged(final Editable s) {
                refreshNextState();
            }
        };
        passwordEditText.addTextChangedListener(passwordWatcher);
        setupImeAction(passwordEditText, EditorInfo.IME_ACTION_DONE);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against the case where onCreateView never ran and the field was never bound.
        if (passwordEditText != null) {
            passwordEditText.removeTextChangedListener(passwordWatcher);
        }
    }

}
