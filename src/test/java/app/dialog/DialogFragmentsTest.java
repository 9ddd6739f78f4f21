package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {

    /** A screen that counts the cancels its dialogs tell it of (also hosts the picker tests). */
    public static class HostActivity extends Activity implements DialogInterface.OnCancelListener {
        public int cancels;

        @Override
        public void onCancel(DialogInterface dialog) {
            cancels++;
        }
    }

    @Test
    public void confirmDialogShowsItsTextAndItsButtonAnswers() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        int[] clicked = {0};
        ConfirmDialogFragment.newInstanceWithListener(android.R.string.dialog_alert_title, android.R.string.ok,
                (dialog, which) -> clicked[0] = which).show(activity.getFragmentManager(), "confirm");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(android.R.string.ok), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
    }

    @Test
    public void cancellingTheProgressDialogTellsTheActivity() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        new ProgressDialogFragment().show(activity.getFragmentManager(), "progress");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.cancels);
    }
}
