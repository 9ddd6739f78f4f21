package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.widget.GridLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import theming.ThemeManager;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerActivityTest {

    /** The smallest subclass: a fixed palette, the chosen colour kept. */
    public static class Palette extends ColorPickerActivity {
        Integer chosen;

        @Override
        protected int[] getColors() {
            return new int[] {Color.RED, Color.GREEN, Color.BLUE};
        }

        @Override
        public void onColorSelected(int color) {
            chosen = color;
        }
    }

    @Test
    public void showRequestOpensThePaletteAndTheTappedColourIsReported() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Palette.class)
                .putExtra("dark_theme_settings", true);
        Palette activity = Robolectric.buildActivity(Palette.class, intent).setup().get();
        ThemeManager themeManager = ThemeManager.getInstance(activity);
        assertEquals(themeManager.getAlternateFlavour(), themeManager.getCurrentFlavour());
        assertTrue(themeManager.isDarkTheme(activity));

        activity.handler.sendMessage(Message.obtain(activity.handler, 1, Color.GREEN, 0, new int[] {Color.BLUE}));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("cp")).getDialog();
        assertEquals("Choose a colour", shadowOf((AlertDialog) dialog).getTitle().toString());
        GridLayout palette = findGrid(dialog);
        // Three colours and the "no colour" swatch; the requested colour is the selected one.
        assertEquals(4, palette.getChildCount());
        assertTrue(palette.getChildAt(1).isSelected());
        assertTrue(palette.getChildAt(2).performClick());
        ShadowLooper.idleMainLooper();

        assertEquals(Integer.valueOf(Color.BLUE), activity.chosen);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutNoColourSupportAndAfterStopNothingExtraIsShown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Palette.class)
                .putExtra("support_nocolor", false);
        ActivityController<Palette> controller = Robolectric.buildActivity(Palette.class, intent).setup();
        Palette activity = controller.get();
        activity.showColorPicker(Color.RED);
        activity.getFragmentManager().executePendingTransactions();
        assertEquals(3, findGrid(((DialogFragment) activity.getFragmentManager().findFragmentByTag("cp"))
                .getDialog()).getChildCount());

        ActivityController<Palette> second = Robolectric.buildActivity(Palette.class, intent).setup();
        Palette stopped = second.get();
        stopped.handler.sendMessageDelayed(Message.obtain(stopped.handler, 1, Color.RED, 0), 1000);
        second.pause().stop();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(stopped.getFragmentManager().findFragmentByTag("cp"));
    }

    private static GridLayout findGrid(Dialog dialog) {
        return (GridLayout) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }
}
