/*
 * Shows a color picker for the pulse color, preselecting the color passed in the launch intent.
 * The chosen color goes back to the caller under the same extra key with RESULT_OK, and the
 * activity then finishes.
 */
package com.garrobex.email.preferences;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.resources2.ArrayResources;

import app.theme.ColorPickerActivity;

public class PulseColorPickerActivity extends ColorPickerActivity {

    @Override
    public void onColorSelected(final int color) {
        final Intent data = new Intent();

        data.putExtra("PulseColorPickerActivity.CurrentPulseColor", color);

        setResult(RESULT_OK, data);

        finish();
    }

    @Override
    protected int[] getColors() {
        // On the one device whose Build.DEVICE matches this name, a separate palette is used;
        // every other device gets the general pulse palette.
        if (Build.DEVICE.equals("bbc100")) {
            return getResources().getIntArray(ArrayResources.pulseColorsBbc100);
        } else {
            return getResources().getIntArray(ArrayResources.pulseColors);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent launchIntent = getIntent();

        final int currentPulseColor = launchIntent.getIntExtra("PulseColorPickerActivity.CurrentPulseColor", 0);
        showColorPicker(currentPulseColor);
    }
}
