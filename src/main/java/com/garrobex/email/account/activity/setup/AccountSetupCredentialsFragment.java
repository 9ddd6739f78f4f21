package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.account.setup.ViewUtils;
import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import resources.ViewIds;

import com.garrobex.dav.account.view.PasswordField;

/**
 * Username and password of the account being set up. For an account of an OAuth provider, Next
 * signs in with the provider instead, and the tokens go to the host.
 */
public class AccountSetupCredentialsFragment extends AccountSetupFragment {
    private static final int OAUTH_REQUEST = 1;

    /** Implemented by the host activity. */
    public interface Callbacks {
        void onNext();

        void onOAuthSuccess(Bundle bundle);
    }

    private EditText usernameView;
    private EditText passwordView;
    private String providerName;
    private boolean consumerAccount;

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setConsumerAccount(boolean consumerAccount) {
        this.consumerAccount = consumerAccount;
    }

    public String getPassword() {
        return passwordView.getText().toString();
    }

    public String getUserName() {
        return usernameView.getText().toString().trim();
    }

    public void clearPassword() {
        passwordView.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, LayoutIds.credentialsFragment, ResourceIds.credentialsTitle);
        usernameView = ViewUtils.findViewInView(view, ViewIds.usernameField);
        passwordView = ((PasswordField) ViewUtils.findViewInView(view, ViewIds.passwordField)).getPasswordEditText();
        passwordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextState();
            }
        });
        setImeNextAction(passwordView, EditorInfo.IME_ACTION_DONE);
        return view;
    }

    private void updateNextState() {
        setNextEnabled(providerName != null || passwordView.length() > 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SetupData setupData = ((SetupData.SetupDataCallback) getActivity()).getSetupData();
        if (setupData.getAccount().hostAuthRecv != null) {
            usernameView.setText(setupData.getAccount().hostAuthRecv.login);
        }
        if (setupData.getPassword() != null) {
            passwordView.setText(setupData.getPassword());
        }
        // A consumer account of an OAuth provider signs in with its password alone.
        if (providerName != null && !consumerAccount) {
            ViewUtils.setVisibilityIfPresent(passwordView, View.GONE);
        }
        updateNextState();
        AccountSetupAutoHelper.applyCredentials(getActivity());
    }

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        if (view.getId() == ViewIds.nextButton) {
            if (!checkNetworkAvailable(activity)) {
                return;
            }
            if (providerName != null && !consumerAccount) {
                SetupData setupData = ((SetupData.SetupDataCallback) activity).getSetupData();
                startActivityForResult(OAuthSetupHelper.buildOAuthIntent(activity, providerName,
                        setupData.getAccount().getEmailAddress()), OAUTH_REQUEST);
            } else {
                ((Callbacks) activity).onNext();
            }
        } else if (view.getId() == ViewIds.backButton) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 is a sign-in that gave tokens.
        if (requestCode == OAUTH_REQUEST && resultCode == 1 && data != null) {
            ((Callbacks) getActivity()).onOAuthSuccess(data.getExtras());
        }
    }
}
