/*
 * Shows a color picker for the text color, preselecting the color from the launch intent. The
 * chosen color goes back under the same extra key with RESULT_OK before the activity finishes.
 */
package com.garrobex.email.preferences;

import android.content.Intent;
import android.os.Bundle;

import app.resources2.ArrayResources;

import app.theme.ColorPickerActivity;

public class TextColorPickerActivity extends ColorPickerActivity {

    @Override
    public void onColorSelected(final int color) {
        final Intent data = new Intent();

        data.putExtra("TextColorPickerActivity.CurrentTextColor", color);

        setResult(RESULT_OK, data);

        finish();
    }

    @Override
    protected int[] getColors() {
        return getResources().getIntArray(ArrayResources.textColors);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent launchIntent = getIntent();

        // Falls back to 0 when the caller passes no current color.
        final int currentTextColor = launchIntent.getIntExtra("TextColorPickerActivity.CurrentTextColor", 0);
        showColorPicker(currentTextColor);
    }
}
