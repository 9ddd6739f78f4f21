/*
 * Time picker dialog with the same cancel forwarding to a host activity that implements
 * OnCancelListener, plus an optional dismiss listener. On dismiss, the listener runs first, then
 * the activity's content view is made visible, and only then does the base class run.
 */
package app.picker;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

public class TimePickerCancelableFragment extends com.android.datetimepicker.time.TimePickerDialog
{
    /**
     * Null until setDismissListener is called; passing null turns the callback off again.
     */
    private DialogInterface.OnDismissListener dismissListener;
    
    public void setDismissListener(final DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }
    
    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        final Activity activity = this.getActivity();
        if (activity instanceof DialogInterface.OnCancelListener) {
            final DialogInterface.OnCancelListener onCancelListener = (DialogInterface.OnCancelListener)activity;
            onCancelListener.onCancel(dialogInterface);
        }
    }
    
    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        if (this.dismissListener != null) {
            this.dismissListener.onDismiss(dialogInterface);
        }
        if (this.getActivity() != null) {
            this.getActivity().findViewById(android.R.id.content).setVisibility(View.VISIBLE);
        }
        // Called last, so the listener and the visibility change both happen before the base
        // dismissal.
        super.onDismiss(dialogInterface);
    }
}
