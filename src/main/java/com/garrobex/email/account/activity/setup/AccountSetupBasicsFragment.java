/*
 * Holds the email field of the first setup screen and enables Next only while the trimmed text
 * passes ContactLookup.isValidEmail. onCreateView attaches a text watcher before onActivityCreated
 * prefills the field, so the prefill also updates the error and the Next state. The host activity
 * must implement both Callbacks and SetupData.SetupDataCallback, and a Next tap calls onNext only
 * after the network check.
 */
package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.common.ContactLookup;

import app.account.setup.ViewUtils;

import resources.FractionIds;
import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import resources.ViewIds;

public class AccountSetupBasicsFragment extends AccountSetupFragment {
	private Activity activity;
	private EditText emailField;
	private SetupData setupData;
	private View nextButton2;
	private void validateEmail() {
		// Only ever sets an error; nothing here clears one.
		boolean isInvalid = ContactLookup.isInvalidEmail(emailField.getText().toString());
		if (isInvalid) emailField.setError(getString(ResourceIds.invalidEmailError));
	}

	private void updateNextState() {
		setNextEnabled(ContactLookup.isValidEmail(getEmail()));
	}

	@Override
	public void setNextEnabled(boolean enabled) {
		super.setNextEnabled(enabled);
		nextButton2.setEnabled(enabled);
		// Besides the base button, the layout's own Next button is enabled and dimmed using alpha
		// fractions from resources; getFraction with bases of 1 returns the plain fraction.
		float alpha = enabled ? getResources().getFraction(FractionIds.enabledAlpha, 1, 1)
		: getResources().getFraction(FractionIds.disabledAlpha, 1, 1);
		nextButton2.setAlpha(alpha);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		setupData = ((SetupData.SetupDataCallback) activity).getSetupData();
		String email = setupData.getEmail();
		// The email carried in SetupData is used once and then cleared so it is not applied again.
		if (email != null) {
			emailField.setText(email);
			setupData.setEmail(null);
		}
		AccountSetupAutoHelper.applyBasics(activity);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		AccountSetupBasicsFragment.Callbacks callbacks = (AccountSetupBasicsFragment.Callbacks) getActivity();
		if (id == ViewIds.nextButton) {
			// Without a network the tap does nothing.
			if (!checkNetworkAvailable(getActivity())) return;
			callbacks.onNext();
		} else super.onClick(view);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = createContentView(inflater, container, LayoutIds.setupBasicsFragment, -1);
		emailField = (EditText) ViewUtils.findViewInView(content, ViewIds.emailField);
		nextButton2 = ViewUtils.findViewInView(content, ViewIds.nextButton);
		nextButton2.setOnClickListener(this);
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				validateEmail();
				updateNextState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		emailField.addTextChangedListener(watcher);
		setBackVisibility(View.GONE);
		setNextVisibility(View.VISIBLE);
		setNextButtonVisibility(View.VISIBLE);
		setImeNextAction(emailField, EditorInfo.IME_ACTION_DONE);
		return content;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Re-checks the restored text so Next matches it after recreation.
		updateNextState();
	}
	public String getEmail() {
		// Trimmed, so surrounding spaces never reach discovery, duplicate checks or the server
		// settings.
		return emailField.getText().toString().trim();
	}
	public void setEmail(String email) {
		emailField.setText(email);
	}
	public void setNextButtonVisibility(int visible) {
		nextButton2.setVisibility(visible);
	}

	public interface Callbacks extends AccountSetupFragment.AccountSetupCallbacks {
		void onNext();
	}
}
