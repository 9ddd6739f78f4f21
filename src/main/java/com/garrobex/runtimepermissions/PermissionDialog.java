package com.garrobex.runtimepermissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.infrastructure.R;

/**
 * The dialogs of PermissionRequestActivity. The hosting activity receives the buttons, the cancel
 * and the learn-more requests through PermissionDialogListener.
 */
public class PermissionDialog extends DialogFragment {
    private static final String ARG_TYPE = "type";
    private static final String STATE_CHECKBOX_VISIBLE = "checkboxVisible";
    private static final String STATE_DETAIL_VISIBLE = "detailVisible";
    private static final String STATE_MESSAGE = "message";
    private static final String STATE_DETAIL_TEXT = "detailText";
    private static final String STATE_POSITIVE_BUTTON = "positiveButtonRes";
    private static final String STATE_NEGATIVE_BUTTON = "negativeButtonRes";
    private static final String STATE_CHECKED = "checked";

    public enum Type {
        Rationale,
        SkullAndCrossbones,
        ProtectionOverride
    }

    public interface PermissionDialogListener {
        void onDialogCancelled(DialogInterface dialog);

        void onLearnMoreRequested();

        void onDialogButton(DialogInterface dialog, int buttonType, PermissionDialog permissionDialog);
    }

    private boolean checkboxVisible;
    private boolean detailVisible;
    private String message;
    private String detailText;
    private int positiveButtonRes;
    private int negativeButtonRes;
    private CheckBox checkBox;

    public static PermissionDialog newInstance(Type type) {
        PermissionDialog dialog = new PermissionDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        dialog.setArguments(args);
        return dialog;
    }

    public Type getType() {
        return (Type) getArguments().getSerializable(ARG_TYPE);
    }

    public void setCheckboxVisible(boolean visible) {
        checkboxVisible = visible;
    }

    /**
     * Whether the dialog offers the learn-more link to the permission details.
     */
    public void setDetailVisible(boolean visible) {
        detailVisible = visible;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    /**
     * 0 leaves the button out.
     */
    public void setPositiveButtonRes(int res) {
        positiveButtonRes = res;
    }

    public void setNegativeButtonRes(int res) {
        negativeButtonRes = res;
    }

    /**
     * Whether the "don't ask again" checkbox is ticked.
     */
    public boolean isChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    private PermissionDialogListener getListener() {
        return (PermissionDialogListener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            checkboxVisible = savedInstanceState.getBoolean(STATE_CHECKBOX_VISIBLE);
            detailVisible = savedInstanceState.getBoolean(STATE_DETAIL_VISIBLE);
            message = savedInstanceState.getString(STATE_MESSAGE);
            detailText = savedInstanceState.getString(STATE_DETAIL_TEXT);
            positiveButtonRes = savedInstanceState.getInt(STATE_POSITIVE_BUTTON);
            negativeButtonRes = savedInstanceState.getInt(STATE_NEGATIVE_BUTTON);
        }
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding / 2, padding, 0);
        if (detailText != null) {
            TextView detail = new TextView(getActivity());
            detail.setText(detailText);
            content.addView(detail);
        }
        if (detailVisible) {
            TextView learnMore = new TextView(getActivity());
            learnMore.setText(R.string.runtime_permissions_learn_more);
            learnMore.setOnClickListener(v -> getListener().onLearnMoreRequested());
            content.addView(learnMore);
        }
        if (checkboxVisible) {
            checkBox = new CheckBox(getActivity());
            checkBox.setText(R.string.runtime_permissions_dont_ask_again);
            if (savedInstanceState != null) {
                checkBox.setChecked(savedInstanceState.getBoolean(STATE_CHECKED));
            }
            content.addView(checkBox);
        }

        DialogInterface.OnClickListener buttons = (dialog, which) -> getListener().onDialogButton(dialog, which, this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setView(content);
        if (positiveButtonRes != 0) {
            builder.setPositiveButton(positiveButtonRes, buttons);
        }
        if (negativeButtonRes != 0) {
            builder.setNegativeButton(negativeButtonRes, buttons);
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_CHECKBOX_VISIBLE, checkboxVisible);
        outState.putBoolean(STATE_DETAIL_VISIBLE, detailVisible);
        outState.putString(STATE_MESSAGE, message);
        outState.putString(STATE_DETAIL_TEXT, detailText);
        outState.putInt(STATE_POSITIVE_BUTTON, positiveButtonRes);
        outState.putInt(STATE_NEGATIVE_BUTTON, negativeButtonRes);
        outState.putBoolean(STATE_CHECKED, isChecked());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getListener().onDialogCancelled(dialog);
    }
}
