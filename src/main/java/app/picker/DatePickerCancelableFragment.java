/*
 * Date picker dialog that passes cancel events on to a host activity implementing
 * DialogInterface.OnCancelListener. After the base dismissal, it sets the activity's content view
 * back to VISIBLE.
 */
package app.picker;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

public class DatePickerCancelableFragment extends com.android.datetimepicker.date.DatePickerDialog
{
    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        final Activity activity = this.getActivity();
        // instanceof is false for a null activity, so a detached fragment skips the callback.
        if (activity instanceof DialogInterface.OnCancelListener) {
            final DialogInterface.OnCancelListener onCancelListener = (DialogInterface.OnCancelListener)activity;
            onCancelListener.onCancel(dialogInterface);
        }
    }
    
    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // getActivity returns null once the fragment is detached, so the view is touched only
        // while attached.
        if (this.getActivity() != null) {
            this.getActivity().findViewById(android.R.id.content).setVisibility(View.VISIBLE);
        }
    }
}
