package app.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.dialog.DialogFragmentsTest.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CancelableFragmentsTest {

    @Test
    public void cancellingAPickerTellsTheActivityAndShowsItsContentAgain() {
        HostActivity activity = Robolectric.setupActivity(HostActivity.class);
        View content = activity.findViewById(android.R.id.content);
        content.setVisibility(View.GONE);

        DatePickerCancelableFragment date = new DatePickerCancelableFragment();
        date.show(activity.getFragmentManager(), "datePicker");
        activity.getFragmentManager().executePendingTransactions();
        date.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.cancels);
        assertEquals(View.VISIBLE, content.getVisibility());

        boolean[] dismissed = {false};
        TimePickerCancelableFragment time = new TimePickerCancelableFragment();
        time.initialize(null, 9, 30, true);
        time.setDismissListener(dialog -> dismissed[0] = true);
        content.setVisibility(View.GONE);
        time.show(activity.getFragmentManager(), "timePicker");
        activity.getFragmentManager().executePendingTransactions();
        time.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.cancels);
        assertTrue(dismissed[0]);
        assertEquals(View.VISIBLE, content.getVisibility());
    }
}
