package com.garrobex.email.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import app.resources2.ArrayResources;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.message.service.AccountValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The pulse and text colour pickers open on the colour they are given and return the tapped one. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickersTest {

    private static GridLayout findGrid(View view) {
        if (view instanceof GridLayout) {
            return (GridLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridLayout grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    private static Intent pick(Class<? extends Activity> type, String extra, int[] palette) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(extra, palette[0]);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        activity.getFragmentManager().executePendingTransactions();
        GridLayout grid = findGrid(((DialogFragment) activity.getFragmentManager().findFragmentByTag("cp"))
                .getDialog().getWindow().getDecorView());
        assertTrue(grid.getChildAt(0).isSelected());
        assertTrue(grid.getChildAt(1).performClick());
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void accountPickerSavesTheTappedColourOnTheAccount() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        int[] palette = RuntimeEnvironment.getApplication().getResources().getIntArray(ArrayResources.accountColors);
        AccountValue account = new AccountValue();
        account.name = "color@127.0.0.1";
        account.displayName = "Color";
        account.type = "com.garrobex.email.unified";
        account.color = palette[0];
        account.save(RuntimeEnvironment.getApplication());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountColorPickerActivity.class)
                .putExtra("account_id", account.id);
        Activity activity = Robolectric.buildActivity(AccountColorPickerActivity.class, intent).setup().get();
        for (int i = 0; i < 50 && activity.getFragmentManager().findFragmentByTag("cp") == null; i++) {
            ShadowLooper.idleMainLooper();
            activity.getFragmentManager().executePendingTransactions();
        }
        GridLayout grid = findGrid(((DialogFragment) activity.getFragmentManager().findFragmentByTag("cp"))
                .getDialog().getWindow().getDecorView());
        assertTrue(grid.getChildAt(1).performClick());
        ShadowLooper.idleMainLooper();

        assertEquals(palette[1], AccountValue.load(RuntimeEnvironment.getApplication(), account.id).color);
    }

    @Test
    public void pulsePickerReturnsTheTappedColour() {
        int[] palette = RuntimeEnvironment.getApplication().getResources().getIntArray(ArrayResources.pulseColors);
        Intent result = pick(PulseColorPickerActivity.class, "PulseColorPickerActivity.CurrentPulseColor", palette);
        assertEquals(palette[1], result.getIntExtra("PulseColorPickerActivity.CurrentPulseColor", 0));
    }

    @Test
    public void textPickerReturnsTheTappedColour() {
        int[] palette = RuntimeEnvironment.getApplication().getResources().getIntArray(ArrayResources.textColors);
        Intent result = pick(TextColorPickerActivity.class, "TextColorPickerActivity.CurrentTextColor", palette);
        assertEquals(palette[1], result.getIntExtra("TextColorPickerActivity.CurrentTextColor", 0));
    }
}
