/*
 * Base fragment for the account setup screens: it builds a shared frame of headline, screen layout
 * and next/back buttons, then passes button clicks and keyboard "done" actions to the host
 * activity through AccountSetupCallbacks. Moving forward by button or keyboard first checks the
 * network and shows an error dialog when offline. createContentView must run before isNextEnabled
 * or the visibility setters, since they use the button fields it assigns without a null check.
 * setupState is carried across recreation through the saved-instance bundle.
 */
package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.account.setup.ViewUtils;
import app.common.AccountSettings;
import resources.FractionIds;
import app.resources2.LayoutIds;
import resources.ViewIds;

import com.garrobex.email.mail.MessagingException;

public class AccountSetupFragment extends Fragment implements View.OnClickListener {
    protected View nextButton;
    protected View backButton;
    /**
     * Only ever saved to and restored from the instance-state bundle; it stays 0 when nothing was
     * saved.
     */
    private int setupState;

    public interface AccountSetupCallbacks {
        public void onSetupNext();

        public void onBackPressed();
    }

    /**
     * Returns true only when next is enabled, the fragment is attached, the network is up and the
     * activity implements the callbacks; a false result leaves the editor action unhandled.
     */
    private boolean tryAdvance() {
        if (!isNextEnabled())
            return false;

        Activity activity = getActivity();
        if (activity == null)
            return false;

        ViewUtils.hideKeyboard(activity, getView());
        if (!checkNetworkAvailable(activity))
            return false;

        Activity callbackActivity = getActivity();
        if (callbackActivity instanceof AccountSetupCallbacks) {
            AccountSetupCallbacks callback = (AccountSetupCallbacks) callbackActivity;
            callback.onSetupNext();
            return true;
        }
        return false;
    }

    protected boolean checkNetworkAvailable(Context context) {
        boolean isNetworkAvailable = AccountSettings.isConnected(context);
        if (!isNetworkAvailable) {
            AccountCheckFragment.ErrorDialog.newInstance(getActivity(), null,
                    new MessagingException(21))
                    .show(getFragmentManager(), "ErrorDialog");
        }
        return isNetworkAvailable;
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup container, int layoutId,
                                     int titleKey) {

        // The shared frame is inflated first, and the screen's own layout is then attached inside
        // its content container.
        View v = inflater.inflate(LayoutIds.setupFragment, container, false);
        TextView msgView = ViewUtils.findViewInView(v, ViewIds.headline);
        // A positive titleKey is used as a string resource; zero or below hides the headline.
        if (titleKey > 0) {
            msgView.setText(titleKey);
            msgView.setVisibility(View.VISIBLE);
        } else {
            msgView.setVisibility(View.GONE);
        }
        ViewGroup contentView = (ViewGroup) v.findViewById(ViewIds.contentContainer);
        inflater.inflate(layoutId, contentView, true);
        nextButton = ViewUtils.findViewInView(v, ViewIds.nextButton);
        nextButton.setOnClickListener(this);
        backButton = ViewUtils.findViewInView(v, ViewIds.backButton);
        backButton.setOnClickListener(this);
        return v;
    }

    public boolean isNextEnabled() {
        return nextButton.isEnabled();
    }

    public void setNextEnabled(boolean enable) {
        if (nextButton != null) {
            nextButton.setEnabled(enable);
            final Resources res = getResources();
            // Fractions are read with base 1, so a resource of 50% gives an alpha of 0.5.
            final float alpha = enable ? res.getFraction(FractionIds.enabledAlpha, 1, 1)
                    : res.getFraction(FractionIds.disabledAlpha, 1, 1);
            nextButton.setAlpha(alpha);
        }
    }

    public void setNextVisibility(final int visibility) {
        nextButton.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        final AccountSetupCallbacks callbacks = (AccountSetupCallbacks) getActivity();
        if (id == ViewIds.nextButton) {
            // Unlike tryAdvance, this path does not check isNextEnabled, because a disabled button
            // gets no clicks; it still refuses to advance while offline.
            if (!checkNetworkAvailable(getActivity()))
                return;
            callbacks.onSetupNext();
        } else if (id == ViewIds.backButton) {
            callbacks.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            setupState = savedInstanceState.getInt("AccountSetupFragment.state");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AccountSetupFragment.state", setupState);
    }

    public void setBackVisibility(final int visibility) {
        backButton.setVisibility(visibility);
    }

    public void setImeNextAction(TextView view, int option) {
        view.setImeOptions(option);
        // Replaces any earlier editor listener on the view, so each view calls this at most once.
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return tryAdvance();
                }

                // A hardware Enter counts only when the view's options equal IME_ACTION_DONE
                // exactly; the key-down is consumed and the advance happens on key-up, so one
                // press advances once.
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (v != null) {
                            if (v.getImeOptions() == EditorInfo.IME_ACTION_DONE) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    return true;
                                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                                    return tryAdvance();
                                }
                            }
                        }
                    }
                }

                // Other actions return false so the default editor handling still runs.
                return false;
            }
        });
    }
}
