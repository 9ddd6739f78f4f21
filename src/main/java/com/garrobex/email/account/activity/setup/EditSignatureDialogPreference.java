package com.garrobex.email.account.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Range;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.garrobex.common.help.HelpLinkTracker;
import com.garrobex.email.account.help.HelpLinks;
import com.garrobex.email.utils.SpanUtils;
import com.garrobex.lib.emailprovider.R;

import java.util.Collections;

/**
 * A DialogPreference for allowing users to edit their email signatures. Displays a text area with
 * an editing layout, including various buttons (ok, cancel, and one for adding a hyperlink).
 *
 */
public class EditSignatureDialogPreference extends DialogPreference implements
        HyperlinkDialog.HyperlinkDialogListener {

    /**
     * Passed to the help tracker on every hyperlink button tap.
     */
    private static final String SIGNATURE_HYPERLINK_TAG = "signatureHyperlink";
    /**
     * Given to SpanUtils.getUrl when reading the URL of the link under the selection.
     */
    private static final String HTTP_PREFIX = "http://";
    /**
     * One tag both finds and shows the hyperlink dialog, so a dialog that survived recreation is
     * reused rather than stacked.
     */
    private static final String HYPERLINK_DIALOG_TAG = "hyperlinkDialogFragment";
    private SelectableEditText editText;
    private Button hyperlinkButton;
    private Button okButton;
    private Button cancelButton;
    private HyperlinkDialog hyperlinkDialog;
    private String signature;
    private boolean adminManaged;
    private Toast toast;

    public EditSignatureDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Nothing is written to SharedPreferences; the edited signature reaches callers only
        // through the change listener in onDialogClosed.
        setPersistent(false);
        setDialogLayoutResource(R.layout.emailprovider_signature_dialog);
    }

    @Override
    protected void onBindDialogView(View view) {
        // Grab references to the views
        editText = (SelectableEditText) view.findViewById(R.id.emailprovider_signature_selectableedittext);
        hyperlinkButton = (Button) view.findViewById(R.id.emailprovider_signature_dialog_hyperlink_button);
        cancelButton = (Button) view.findViewById(R.id.emailprovider_signature_dialog_cancel_button);
        okButton = (Button) view.findViewById(R.id.emailprovider_signature_dialog_ok_button);
        // Requires the preference to live in an AccountSettings activity; any other context fails
        // the cast.
        final FragmentManager fm = ((AccountSettings) getContext()).getFragmentManager();
        final Fragment frag = fm.findFragmentByTag(HYPERLINK_DIALOG_TAG);
        // Reuses a dialog fragment restored by the FragmentManager so it gets this preference as
        // its listener again.
        hyperlinkDialog = frag != null ?
                (HyperlinkDialog) frag : HyperlinkDialog.newInstance();

        // When the preference is bound, set the selectable text view to contain
        // the signature, with hyperlinks highlighted.
        CharSequence sig = SpanUtils.parseLinks(signature, true);

        // The signature must be set with setText before binding; with a null signature, what shows
        // depends on SpanUtils.parseLinks.
        editText.setText(sig);
        // Puts the caret at the end of the signature.
        editText.setSelection(sig.length());

        // Sets the initial button label by hand, since the selection listener is only attached
        // below and misses the setSelection above.
        updateHyperlinkButton(editText.getSelectionStart(), editText.getSelectionEnd());

        setUpListeners();

        // Show the keyboard if needed
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    InputMethodManager imm = (InputMethodManager) getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, 1);
                }
            }
        });
        super.onBindDialogView(view);
    }

    private void setUpListeners() {
        // Set up press listeners
        hyperlinkDialog.setListener(this);
        editText.addSelectionListener(new EditSignatureSelectionListener(this));
        hyperlinkButton.setOnClickListener(new HyperlinkButtonListener());
        cancelButton.setOnClickListener(this.new DialogButtonListener(Dialog.BUTTON_NEGATIVE));
        okButton.setOnClickListener(this.new DialogButtonListener(Dialog.BUTTON_POSITIVE));
    }

    /**
     * Update hyperlink button text based on whether the current selection
     * is a hyperlink.
     * @param selectionStart - start of selection.
     * @param selectionEnd - end of selection
     */
    final void updateHyperlinkButton(int selectionStart, int selectionEnd) {
        // The cast holds because an EditText keeps its text as an Editable, which is also Spanned.
        final Spanned text = (Spanned) editText.getText();
        boolean isSpan;
        // A selection that lies inside an existing URLSpan switches the button to "edit"; any
        // other selection gives "add".
        Range<Integer> range = SpanUtils.selectionRange(selectionStart, selectionEnd);
        isSpan = SpanUtils.hasSpan(text, range, URLSpan.class);
        if(isSpan) {
            hyperlinkButton.setText(R.string.emailprovider_signature_edit_hyperlink);
        } else {
            hyperlinkButton.setText(R.string.emailprovider_signature_add_hyperlink);
        }
    }

    @Override
    public void onHyperlinkEntered(String displayText, String urlString) {
        // Empty display text leaves the signature unchanged, even if a URL was typed.
        if (!TextUtils.isEmpty(displayText)) {
            Range<Integer> range = SpanUtils.selectionRange(editText.getSelectionStart(), editText.getSelectionEnd());

            final Editable editable = (Editable) editText.getText();
            String s = editable.subSequence(range.getLower(), range.getUpper()).toString();

            // Display text different than selection
            if(!displayText.equals(s)) {
                editable.replace(range.getLower(), range.getUpper(), displayText);
                range = SpanUtils.selectionRange(range.getLower(),
                        range.getLower() + displayText.length());
            }
            // An empty URL removes the link from the range but keeps its text.
            if (urlString.isEmpty()) {
                SpanUtils.removeSpans(editable, range, URLSpan.class);
            } else {
                SpanUtils.setUrlSpan(editable, range, urlString);
            }
            // Collapses the selection to the end of the link so typing continues after it.
            editText.setSelection(range.getUpper());
            updateHyperlinkButton(range.getLower(), range.getUpper());
        }
    }

    /**
     * When the dialog is successfully closed, set the signature string. This
     * method is also called when the ok button is clicked.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel discards all edits; nothing reaches the listener.
        if (positiveResult) {
            Editable s = editText.getText();
            // The signature in the view will be shown with spans, but we need to a plain text
            // version. So trim and get it as a string.
            SpanUtils.flattenSpans(s, Collections.<Class<?>>singletonList(URLSpan.class));
            // Leading and trailing whitespace is dropped from the saved signature.
            final String text = SpanUtils.spannedToString(s, true).trim();
            final OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
            if (listener != null) {
                listener.onPreferenceChange(this, text);
            }
        }
        // Called last so the framework's own close handling runs after the listener has the new
        // value.
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The dialog exists only after super.showDialog, so its window can be set up only here.
        super.showDialog(state);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Set the text: this is the signature shown in the box. Note: we do not get the text back
     * from the textview, we keep a reference to the local var and use that during binding.
     * @param signature - plain text signature to insert into the editable view.
     */
    public void setText(String signature) {
        this.signature = signature;
    }

    /**
     * Gets the signature.
     * @return plain old text version.
     */
    public String getText() {
        return signature;
    }

    /**
     * Use the built in 'no button' logic of the dialog builder to set no buttons.
     * The DialogPreference framework doesn't allow us to do this, so we have to
     * set them to null (as the default builder's behaviour is to show them).
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
      super.onPrepareDialogBuilder(builder);
      // With no builder buttons, the layout's own ok and cancel buttons are the only way to close
      // with a result.
      builder.setPositiveButton(null, null);
      builder.setNegativeButton(null, null);
    }

    /**
     * If the signature is managed by an admin, then lock the preference.
     */
    public void lockForAdmin(boolean isModifiable) {
        // The preference is locked only when the signature is not modifiable by the user.
        adminManaged = !isModifiable;
    }

    @Override
    protected void onClick() {
        // If the field is locked by admin, show toast informing user that
        // it is managed.
        if (adminManaged) {
            // Cancels the previous toast so repeated taps don't queue up toasts.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(getContext(), R.string.emailprovider_signature_is_admin_managed_text,
                    Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // Only opens the dialog when the signature isn't admin managed.
            super.onClick();
        }
    }

    private void openSignatureHelp() {
        final HelpLinkTracker tracker = new HelpLinkTracker(getContext(), "com_garrobex_account");
        tracker.track(SIGNATURE_HYPERLINK_TAG, HelpLinks.Source.SETTINGS);
    }

    private class HyperlinkButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            openSignatureHelp();
            final Spanned text = (Spanned) editText.getText();
            final Range<Integer> selRange = SpanUtils.selectionRange
                    (editText.getSelectionStart(), editText.getSelectionEnd());
            // Widens the selection to any whole link it touches, so the dialog edits the full
            // link, not a fragment.
            final Range<Integer> spanRange =
                    SpanUtils.expandToSpan(text, selRange, URLSpan.class);

            String textString = text.subSequence(spanRange.getLower(), spanRange.getUpper()).toString();
            String urlString = SpanUtils.getUrl(text, spanRange, HTTP_PREFIX);
            String buttonText = hyperlinkButton.getText().toString();

            editText.clearFocus();

            final FragmentManager fm =
                    ((AccountSettings) getContext()).getFragmentManager();
            // Skips showing if the dialog is already up, e.g. after a quick double tap.
            if (fm.findFragmentByTag(HYPERLINK_DIALOG_TAG) == null) {
                hyperlinkDialog.show
                        (textString, urlString, buttonText, fm, HYPERLINK_DIALOG_TAG);
            }
            // Restore the selection, in case it was blown away with the clearFocus
            editText.setSelection(spanRange.getLower(), spanRange.getUpper());
        }
    }

    /**
     * Click listener for the ok and cancel buttons.
     */
    private class DialogButtonListener implements View.OnClickListener {
        /**
         * Either Dialog.BUTTON_NEGATIVE or Dialog.BUTTON_POSITIVE.
         */
        int whichButton;

        /**
         * Create a dialog button listener for either the cancel or ok button of a dialog.
         * @param whichButton - negative or positive button
         */
        DialogButtonListener(int whichButton) {
            this.whichButton = whichButton;
        }

        @Override
        public void onClick(View v) {
            Dialog d = getDialog();
            // Act like the user pressed the button
            EditSignatureDialogPreference.super.onClick(d, whichButton);
            d.dismiss();
        }
    }
}
