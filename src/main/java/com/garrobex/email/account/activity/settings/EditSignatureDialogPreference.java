package com.garrobex.email.account.activity.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import app.resources2.ResourceIds;

import com.garrobex.pim.settings.custom.HyperlinkableEditTextPreference;

/**
 * Signature preference that can show a toast instead of opening its dialog.
 */
public class EditSignatureDialogPreference extends HyperlinkableEditTextPreference implements HyperlinkableEditTextPreference.OnHyperlinkEditListener {

    /**
     * When true, the onClick override shows a toast instead of calling super.onClick.
     */
    private boolean showToastOnly;
    private Toast toast;
    public EditSignatureDialogPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setListener(this);
    }

    @Override
    public void onHyperlinkEdit() {

    }

    @Override
    protected void onClick() {
        if (showToastOnly) {
            // The previous toast is cancelled so repeated taps replace it instead of queueing
            // more.
            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(getContext(), ResourceIds.lowerV6, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            super.onClick();
        }
    }

    public void setShowToastOnly(final boolean showToastOnly) {
        this.showToastOnly = showToastOnly;
    }
}
