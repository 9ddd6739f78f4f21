package app.dialog;

import app.sync.StringIds;
import app.sync.ThemeColorIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows an indeterminate, cancelable progress dialog with a single Cancel button, and forwards any
 * cancellation to the hosting activity. The activity given to onAttach must implement
 * DialogInterface.OnCancelListener. It is stored until onDetach clears it. onCreateDialog builds
 * the dialog, tints the button once it is shown, sets the spinner drawable from the theme and
 * hides the soft keyboard.
 */
public class ProgressDialogFragment extends DialogFragment {

    private DialogInterface.OnCancelListener cancelListener;


    @Override
    public void onAttach(Activity _context) {
        super.onAttach(_context);
        // The host activity must implement OnCancelListener, otherwise this cast throws
        // ClassCastException.
        cancelListener = (DialogInterface.OnCancelListener) _context;
    }
    @Override
    public void onCancel(DialogInterface _dlg) {
        // Null while the fragment is detached, so a cancel arriving then is not forwarded.
        if (cancelListener!=null) {
            cancelListener.onCancel(_dlg);
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle _state) {
        Activity activity = getActivity();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setMessage(this.getResources().getString(StringIds.progressMessage));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getResources().getString(StringIds.cancelButton), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface _di, int _pos) {
                // Cancelling rather than dismissing sends the click down the same path as a back
                // press, so it reaches onCancel and then the activity.
                _di.cancel();
            }
        });
        // tint the cancel button once the dialog is shown
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface _di) {
                AlertDialog dlg = ((AlertDialog) _di);
                TextView cancelBtn = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (cancelBtn!=null) {
                    cancelBtn.setTextColor(getResources().getColor(ThemeColorIds.dialogButton));
                }
            }
        });
        // hack -- force right indeterminate image
        ProgressBar pb_dummy = new ProgressBar(activity,null,android.R.attr.progressBarStyle);
        // A throwaway ProgressBar built with the default progressBarStyle supplies the theme's
        // indeterminate drawable, which the dialog then uses in place of its own.
        Drawable drawable = pb_dummy.getIndeterminateDrawable();
        dialog.setIndeterminateDrawable(drawable);
        // hide the soft keyboard if it is showing
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding the keyboard needs the focused view's window token; isAcceptingText limits this
        // to when an input connection is active.
        View v = activity.getCurrentFocus();
        if (v!=null && imm.isAcceptingText()){
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return dialog;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        cancelListener = null;
    }
}
