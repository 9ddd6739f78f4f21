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
     * When true, the a0 override shows a toast instead of calling super.a0.
     */
    private boolean showToastOnly;
    private Toast toast;
    public EditSignatureDialogPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        m1(this);
    }

    @Override
    public void onHyperlinkEdit() {

    }

    @Override
    protected void a0() {
        if (showToastOnly) {
            // The previous toast is cancelled so repeated taps replace it instead of queueing
            // more.
            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(p(), ResourceIds.lowerV6, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            super.a0();
        }
    }

    public void setShowToastOnly(final boolean showToastOnly) {
        this.showToastOnly = showToastOnly;
    }
}
