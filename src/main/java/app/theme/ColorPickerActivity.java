/*
 * Base activity that shows a color picker dialog built from the subclass's getColors and receives
 * the chosen color through the swatch listener. onCreate reattaches a dialog kept by the fragment
 * manager under the tag "cp" and sets the theme flavour from the intent.
 * showColorPickerWithSelection builds the dialog once and shows it only when it is not already
 * added. The handler lets callers request the picker by posting message 1, and onStop drops any
 * such pending message.
 */
package app.theme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.resources2.ResourceIds;
import app.resources2.ThemeResIds;
import theming.ThemeManager;

public abstract class ColorPickerActivity extends Activity implements com.android.colorpicker.ColorPickerSwatch.OnColorSelectedListener {

    /**
     * Created lazily on first show or restored in onCreate; once set it is reused, so later
     * getColors results do not reach it.
     */
    private com.android.colorpicker.ColorPickerDialog colorPickerFragment;
    private int[] currentColors;

    /**
     * Shows the color picker on message 1, with arg1 as the selected color and obj, if set, as the
     * preselected colors.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                // obj must be an int array when set; a null obj means no preselection.
                int[] preSelInt = message.obj != null ? (int[]) message.obj : null;

                showColorPickerWithSelection(message.arg1, preSelInt);
            }
        }
    };

    protected void showColorPicker(int color) {
        showColorPickerWithSelection(color, null);
    }

    protected void showColorPickerWithSelection(int color, int[] preSel) {
        // A missing extra defaults to allowing a no-color choice.
        boolean supportNoColor = getIntent().getBooleanExtra("support_nocolor", true);
        currentColors = getColors();
        if (null == colorPickerFragment) {
            colorPickerFragment = SetupBaseActivity.createColorPicker(ResourceIds.upperV6, currentColors, 0, 4, 2, supportNoColor, preSel);
            colorPickerFragment.setOnColorSelectedListener(this);
            if(ThemeManager.getInstance(this).isDarkTheme(this)) {
                colorPickerFragment.setTheme(ThemeResIds.darkRes);
            } else {
                colorPickerFragment.setTheme(ThemeResIds.lightRes);
            }
        }

        // Ensure dialog is not already visible prior to showing
        if (!colorPickerFragment.isAdded()) {
            // The selected color is set on each show, even when the dialog is reused.
            colorPickerFragment.setSelectedColor(color);
            colorPickerFragment.show(getFragmentManager(), "cp");
        }
    }

    protected abstract int[] getColors();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns the dialog kept across recreation, or null, in which case the first show builds
        // a new one.
        colorPickerFragment = (com.android.colorpicker.ColorPickerDialog)getFragmentManager().findFragmentByTag("cp");
        Intent intent = getIntent();

        ThemeManager themeManager = ThemeManager.getInstance(this);
        // An explicit flavour extra wins; otherwise dark_theme_settings, defaulting to false,
        // chooses the alternate or default flavour.
        if (intent.hasExtra("com.garrobex.theming.extra.THEME_FLAVOUR")) {
            themeManager.setCurrentFlavour(intent.getStringExtra("com.garrobex.theming.extra.THEME_FLAVOUR"));
        } else {
            boolean dark = intent.getBooleanExtra("dark_theme_settings", false);
            themeManager.setCurrentFlavour(dark ? themeManager.getAlternateFlavour() : themeManager.getDefaultFlavour());
        }
    }

    @Override
    protected void onStop() {
        // Stops a queued show request from opening the dialog after the activity has stopped.
        handler.removeMessages(1);
        super.onStop();
    }

}
