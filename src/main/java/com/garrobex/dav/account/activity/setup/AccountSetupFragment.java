package com.garrobex.dav.account.activity.setup;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.account.setup.ViewUtils;
import app.common.AccountSettings;
import app.errors.CodedException;
import app.ids4.AttrRes;
import app.ids4.ColorRes;
import app.ids4.DrawableRes;
import app.ids4.FractionRes;
import app.ids4.IdRes;
import app.ids4.LayoutRes;
import theme.ThemeManager;

/**
 * Base class for fragments that operate as part of account setup.
 */
public class AccountSetupFragment extends Fragment implements View.OnClickListener {
    /**
     * Null until createContentView runs; only setOkButtonEnabled checks for that.
     */
    protected View okButton;
    protected View backButton;
    private int state;

    public interface Listener {
        void onConfirm();

        void onBackPressed();
    }

    /**
     * Events of the account settings host (AccountSettings) that shows this fragment for one account.
     */
    public interface FragmentCallbacks {
        void onAccountFieldChanged(com.garrobex.dav.provider.contract.Account account, String key, Object value);

        void onServerSettingsRequested(com.garrobex.dav.provider.contract.Account target);

        void onFinishRequested();
    }

    private FragmentCallbacks callbacks;

    /**
     * The arguments that show this fragment for the account with the given id and type.
     */
    public static Bundle buildArguments(long accountId, String accountType) {
        final Bundle args = new Bundle(2);
        args.putLong("AccountSetupFragment.AccountId", accountId);
        args.putString("AccountSetupFragment.AccountType", accountType);
        return args;
    }

    public void setCallbacks(FragmentCallbacks callbacks) {
        this.callbacks = callbacks;
    }


    /**
     * Returns true only when onConfirm was delivered. It returns false when OK is disabled, the
     * fragment is detached, there is no connection, or the host is not a Listener.
     */
    private boolean submitForm() {
        if (!isOkButtonEnabled())
            return false;
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }


        // The keyboard is hidden before the connection check, so it is also hidden when that check
        // fails and shows its dialog.
        ViewUtils.hideKeyboard(activity, getView());

        if (!checkConnection(activity)) {
            return false;
        }
        Activity listenerActivity = getActivity();
        // A host that is not a Listener gets no confirm, and the editor action is reported as not
        // handled.
        if (listenerActivity instanceof Listener) {
            ((Listener) listenerActivity).onConfirm();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the error dialog under the tag "ErrorDialog" when no connection is available, and
     * returns the same availability flag.
     */
    protected boolean checkConnection(Context context) {
        boolean isAvailable = AccountSettings.isConnectionAvailable(context);
        if (!isAvailable) {
            AccountSetupDialogs.ErrorDialogFragment.create(getActivity(), null, new CodedException(13)).show(getFragmentManager(), "ErrorDialog");
        }
        return isAvailable;
    }

    /**
     * A utility function that renders a title, an optional content view and control buttons.
     *
     * @param inflater        the {@link android.view.LayoutInflater} that will be
     *                        used to inflate layouts
     * @param container       the parent container for the title and buttons
     * @param contentLayoutId the layout id to inflate views for the content
     * @param titleId         the string resource id to be used as the title
     * @return the root view that contains the title, content and buttons
     * elements
     */
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     int contentLayoutId, int titleId) {
        Context context = inflater.getContext();
        View v = inflater.inflate(
                LayoutRes.accountSetupFragment, container, false);
        final ThemeManager themeManager = ThemeManager.getInstance(context);

        final TextView titleView = (TextView) ViewUtils.findViewInView(v, IdRes.title);
        // A title id of 0 or below hides the title instead of setting text.
        if (titleId > 0) {
            titleView.setText(titleId);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        final ViewGroup contentView = (ViewGroup) v.findViewById(IdRes.content);
        // Content is attached straight into the content container, so the returned view already
        // holds it.
        inflater.inflate(contentLayoutId, contentView, true);


        final int themeColor = themeManager.resolveColor(context, AttrRes.themeColor, ColorRes.defaultThemeColor);

        Drawable okgesture = context.getDrawable(DrawableRes.okIcon);
        Drawable backgesture = context.getDrawable(DrawableRes.backIcon);
        okButton = ViewUtils.findViewInView(v, IdRes.okButton);
        okButton.setOnClickListener(this);
        // Both icons are tinted with the theme colour. OK gets its icon at the end and back at the
        // start, which requires both buttons to be TextViews.
        if (okgesture != null) {
            okgesture.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            ((TextView) okButton).setCompoundDrawablesWithIntrinsicBounds(null, null, okgesture, null);
        }


        backButton = ViewUtils.findViewInView(v, IdRes.backButton);
        backButton.setOnClickListener(this);
        if (backgesture != null) {
            backgesture.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
            ((TextView) backButton).setCompoundDrawablesWithIntrinsicBounds(backgesture, null, null, null);
        }

        return v;
    }

    /**
     * Gets the OK button enabled state.
     *
     * @return true, if the OK button is enabled, false otherwise.
     */
    public boolean isOkButtonEnabled() {
        // Requires createContentView to have run first.
        return okButton.isEnabled();
    }

    /**
     * Sets the enabled status of the OK button.
     *
     * @param enabled A boolean value representing the enabled state of the
     *                OK button.
     */
    public void setOkButtonEnabled(boolean enabled) {
        if (okButton != null) {
            okButton.setEnabled(enabled);

            // A base of 1 returns the fraction as a plain value; for example, a 50% resource gives
            // alpha 0.5.
            float alpha = enabled ?
                    getResources().getFraction(FractionRes.enabledAlpha, 1, 1) :
                    getResources().getFraction(FractionRes.disabledAlpha, 1, 1);

            okButton.setAlpha(alpha);
        }
    }

    /**
     * Set visibility of OK button
     *
     * @param visibility value of {@link View#getVisibility()}
     */
    public void setOkButtonVisibility(int visibility) {
        okButton.setVisibility(visibility);
    }

    /**
     * Set visibility of back button
     *
     * @param visibility value of {@link View#getVisibility()}
     */
    public void setBackButtonVisibility(int visibility) {
        backButton.setVisibility(visibility);
    }

    /**
     * Done always submits. A hardware Enter on a Done field consumes ACTION_DOWN and submits on
     * ACTION_UP, so one press submits once.
     */
    public void setupImeAction(TextView textView, int actionId) {
        textView.setImeOptions(actionId);
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return submitForm();
                }
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (v != null && v.getImeOptions() == EditorInfo.IME_ACTION_DONE) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_UP) {
                            return submitForm();
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // The host activity must implement Listener. Only OK is gated on connectivity; back always
        // reaches the listener.
        Listener activity = ((Listener) getActivity());
        if (viewId == IdRes.okButton) {
            if (!checkConnection(getActivity())) {
                return;
            }
            activity.onConfirm();
        } else if (viewId == IdRes.backButton) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // This key must match the one written in onSaveInstanceState.
            state = savedInstanceState.getInt("AccountSetupFragment.state");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("AccountSetupFragment.state", state);
    }
}
