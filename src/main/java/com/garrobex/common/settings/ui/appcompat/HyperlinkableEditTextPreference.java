/*
 * Text preference whose edit dialog lets the user attach links to parts of the text.
 * HyperlinkPreferenceDialogFragment loads the stored text through TextSpanUtils into a
 * SelectableEditText. Each selection change reaches updateButtonLabel via
 * SelectionChangeForwarder, which labels the neutral button add or edit depending on whether the
 * selection holds a URLSpan. Pressing that button widens the selection to the link under it and
 * opens HyperlinkDialogFragment prefilled; its OK reports back to onHyperlinkSet, which rewrites
 * the selected text and sets or removes the link. On a positive close the edited text becomes a
 * trimmed string that is passed to a listener obtained from hs().
 */
package com.garrobex.common.settings.ui.appcompat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.d;
import android.support.v4.app.e;
import android.support.v4.app.i;
import android.support.v7.preference.Preference;
import android.support.v7.preference.f;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Range;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garrobex.common.settings.ui.R;
import com.garrobex.common.utils.TextSpanUtils;

import java.util.Collections;

public class HyperlinkableEditTextPreference extends BBEditTextPreference {

    /**
     * Run before the link range is computed and the link dialog shown, and only when the
     * fragment's hs() is a HyperlinkableEditTextPreference.
     */
    public interface EditStartListener {
        void onEditStart();
    }

    /**
     * Replaces the BBEditTextDialogFragment chosen by the parent class with the link-aware
     * fragment, keyed the same way.
     */
    @Override
    public f createDialogFragment() {
        return HyperlinkPreferenceDialogFragment.newInstance(getKey());
    }

    private EditStartListener editStartListener;

    /**
     * Optional; called when the link button is pressed.
     */
    protected void setEditStartListener(final EditStartListener listener) {
        editStartListener = listener;
    }

    public HyperlinkableEditTextPreference(final Context context, final AttributeSet attrs,
                                           final int defStyleAttr,
                                           final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Every constructor swaps in this layout. It must provide edit_text as a
        // SelectableEditText, plus button_neutral, button_negative and button_positive, for
        // onBindDialogView.
        setDialogLayoutResource(R.layout.libsettingsui_hyperlinkable_edittext_preference);
    }

    public HyperlinkableEditTextPreference(final Context context, final AttributeSet attrs,
                                           final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDialogLayoutResource(R.layout.libsettingsui_hyperlinkable_edittext_preference);
    }

    public HyperlinkableEditTextPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.libsettingsui_hyperlinkable_edittext_preference);
    }

    public HyperlinkableEditTextPreference(final Context context) {
        super(context);
        setDialogLayoutResource(R.layout.libsettingsui_hyperlinkable_edittext_preference);
    }

    /**
     * Small dialog with two fields, link text and link target, that returns both to a
     * HyperlinkDialogListener on OK.
     */
    public static class HyperlinkDialogFragment extends d {

        /**
         * Receives the field contents as they stand when OK is pressed; either may be an empty
         * string.
         */
        public interface HyperlinkDialogListener {
            void onHyperlinkSet(String linkText, String linkTarget);
        }

        private String linkText;
        private String linkTarget;
        private HyperlinkDialogListener listener;
        private String title;
        private EditText linkTextField;
        private EditText linkTargetField;

        public void setListener(final HyperlinkDialogListener listener) {
            this.listener = listener;
        }

        /**
         * The values are kept in fields and in the arguments bundle. linkText and linkTarget
         * must be non-null.
         */
        public void show(final String linkText, final String linkTarget,
                         final String title,
                         final i manager,
                         final String tag) {
            this.linkText = linkText;
            this.linkTarget = linkTarget;
            this.title = title;
            // An existing arguments bundle is reused; a new one is attached only when none exists.
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            args.putString("linkText", linkText);
            args.putString("linkTarget", linkTarget);
            args.putString("title", title);
            super.a(manager, tag);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            Activity activity = cR();
            // After recreation the fields are null, so values come from the arguments, with "" for
            // missing link text and target; title may stay null.
            if (linkText == null && getArguments() != null) {
                linkText = getArguments().getString("linkText", "");
                linkTarget = getArguments().getString("linkTarget", "");
                title = getArguments().getString("title");
            }
            final View content = activity.getLayoutInflater().inflate(R.layout.libsettingsui_add_edit_hyperlink_edittext_preference_dialog, null);
            linkTextField = (EditText) content.findViewById(R.id.libsettingsui_hyperlink_dialog_link_text);
            linkTargetField = (EditText) content.findViewById(R.id.libsettingsui_hyperlink_dialog_link_target);
            linkTextField.setText(linkText);
            linkTargetField.setText(linkTarget);
            // Empty link text puts focus on the text field. Otherwise the caret goes to the end of
            // the target and the target field gets focus; for example, a target of 18 characters
            // puts the caret at 18.
            if (linkText.isEmpty()) {
                linkTextField.requestFocus();
            } else {
                linkTargetField.setSelection(linkTarget.length());
                linkTargetField.requestFocus();
            }
            Dialog dialog = new android.support.v7.app.b.a_2(activity)
                    .p(title)
                    .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (listener != null) {
                                listener.onHyperlinkSet(linkTextField.getText().toString(), linkTargetField.getText().toString());
                            }
                        }
                    })
                    .b(android.R.string.cancel, null)
                    .aS(content)
                    .gu();
            final Window window = dialog.getWindow();
            // Asks for the soft keyboard as soon as the dialog opens; skipped when the dialog has
            // no window.
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            return dialog;
        }
    }

    /**
     * Edit dialog for the preference itself, driven by the layout's own buttons, which also
     * receives HyperlinkDialogFragment results as its listener.
     */
    public static class HyperlinkPreferenceDialogFragment extends f
            implements HyperlinkDialogFragment.HyperlinkDialogListener {

        private SelectableEditText editText;
        private HyperlinkDialogFragment dialogFragment;
        private Button neutralButton;
        private Button positiveButton;
        private Button negativeButton;
        private String currentText;

        /**
         * Uses the same "key" argument as BBEditTextDialogFragment.newInstance.
         */
        public static HyperlinkPreferenceDialogFragment newInstance(final String key) {
            final HyperlinkPreferenceDialogFragment
                    fragment =
                    new HyperlinkPreferenceDialogFragment();
            final Bundle b = new Bundle(1);
            b.putString("key", key);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final e context = cR();
            android.support.v7.app.b.a_2 builder = new android.support.v7.app.b.a_2(context).p(hs().getTitle());
            // The content view is bound before it is attached, so fields and buttons are set up by
            // the time the dialog is returned.
            View contentView = i(context);
            onBindDialogView(contentView);
            builder.aS(contentView);
            a(builder);
            Dialog dialog = builder.gt();
            // Keyboard forced visible on open, as in HyperlinkDialogFragment.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return dialog;
        }

        @Override
        public void onBindDialogView(final View view) {
            super.onBindDialogView(view);
            editText = (SelectableEditText) view.findViewById(R.id.edit_text);
            neutralButton = (Button) view.findViewById(R.id.button_neutral);
            negativeButton = (Button) view.findViewById(R.id.button_negative);
            positiveButton = (Button) view.findViewById(R.id.button_positive);
            // The starting text is the preference's stored text, not any earlier unsaved edit.
            currentText = ((HyperlinkableEditTextPreference) hs()).getText();
            // A link dialog left under the same tag by an earlier instance is reused;
            // setListener(this) below points it at this fragment so its results reach the current
            // editor.
            Fragment storedDialogFragment = tn.g("hyperlinkDialogFragment");
            if (storedDialogFragment != null) {
                dialogFragment = (HyperlinkDialogFragment) storedDialogFragment;
            } else {
                dialogFragment = new HyperlinkDialogFragment();
            }
            // Converts the stored string into editable text with spans; the caret is then placed
            // at its end.
            CharSequence text = TextSpanUtils.toEditableText(currentText, true);
            editText.setText(text);
            editText.setSelection(text.length());
            // Called directly because the setSelection above runs before the forwarder is
            // registered, so it would not update the label.
            updateButtonLabel(editText.getSelectionStart(), editText.getSelectionEnd());
            dialogFragment.setListener(this);
            editText.addSelectionChangedListener(new SelectionChangeForwarder(this));
            // Neutral opens the link dialog; negative and positive go through
            // DialogButtonClickListener.
            neutralButton.setOnClickListener(new EditHyperlinkClickListener());
            negativeButton.setOnClickListener(new DialogButtonClickListener(DialogInterface.BUTTON_NEGATIVE));
            positiveButton.setOnClickListener(new DialogButtonClickListener(DialogInterface.BUTTON_POSITIVE));
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a field that already has focus reopens the soft keyboard; a tap
                    // that gives focus is left to the default handling.
                    if (v.hasFocus()) {
                        InputMethodManager imm = (InputMethodManager) getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }

        /**
         * Routes the layout's buttons through the superclass onClick with the same which values
         * that dialog buttons use, then dismisses the dialog.
         */
        class DialogButtonClickListener implements View.OnClickListener {

            int which;

            DialogButtonClickListener(final int which) {
                this.which = which;
            }

            @Override
            public void onClick(final View v) {
                Dialog dialog = getDialog();
                HyperlinkPreferenceDialogFragment.super.onClick(dialog, which);
                dialog.dismiss();
            }
        }

        class EditHyperlinkClickListener implements View.OnClickListener {

            @Override
            public void onClick(final View v) {
                // The start listener is optional and is looked up only when hs() is a
                // HyperlinkableEditTextPreference.
                if (hs() instanceof HyperlinkableEditTextPreference
                        && ((HyperlinkableEditTextPreference) hs()).editStartListener != null) {
                    ((HyperlinkableEditTextPreference) hs()).editStartListener.onEditStart();
                }
                // The selection is widened by expandToSpan over URLSpans; the resulting range
                // supplies both the link text and the target.
                Spanned buffer = editText.getText();
                Range<Integer> selectionRange = TextSpanUtils.rangeOf(
                        editText.getSelectionStart(), editText.getSelectionEnd()
                );
                Range<Integer> linkRange = TextSpanUtils.expandToSpan(buffer, selectionRange,
                                                                      URLSpan.class);
                String linkText = buffer.subSequence(linkRange.getLower(), linkRange.getUpper())
                                        .toString();
                String linkUrl = TextSpanUtils.getLinkTarget(buffer, linkRange, "http://");
                // The dialog title reuses the neutral button label, so it reads as add or edit to
                // match.
                String title = neutralButton.getText().toString();
                editText.clearFocus();
                i manager = tn;
                // Make sure that we don't try to show a dialog that's already showing.
                if (manager.g("hyperlinkDialogFragment") == null) {
                    dialogFragment.show(linkText, linkUrl, title, manager, "hyperlinkDialogFragment");
                }
                // The selection is set to the link range because onHyperlinkSet later reads the
                // selection to know what to replace.
                editText.setSelection(linkRange.getLower(), linkRange.getUpper());
            }
        }

        /**
         * Called from onBindDialogView, onHyperlinkSet and SelectionChangeForwarder. The label
         * switches to edit when the range contains a URLSpan, and to add otherwise.
         */
        final void updateButtonLabel(int selectionStart, int selectionEnd) {
            Range<Integer> range = TextSpanUtils.rangeOf(selectionStart, selectionEnd);
            boolean containsLink = TextSpanUtils.containsSpan(editText.getText(), range,
                                                              URLSpan.class);
            neutralButton.setText(containsLink ?
                                          R.string.libsettingsui_edit_hyperlink :
                                          R.string.libsettingsui_add_hyperlink);
        }

        @Override
        public void onHyperlinkSet(final String linkText, final String linkTarget) {
            // Empty link text ends here and leaves text and links untouched, even if a target was
            // entered.
            if (TextUtils.isEmpty(linkText)) {
                return;
            }
            Range<Integer> originalRange = TextSpanUtils
                    .rangeOf(editText.getSelectionStart(), editText.getSelectionEnd());
            Range<Integer> replacedRange = originalRange;
            Editable buffer = editText.getText();
            // Example: selection 4..8 over "docs" with linkText "guide" differs, so 4..8 is
            // replaced and replacedRange becomes 4..9. If linkText equals the selected text, text
            // and range stay and only the link changes.
            if (!linkText.equals(
                    buffer.subSequence(originalRange.getLower(), originalRange.getUpper()).toString())) {
                buffer
                        .replace(originalRange.getLower(), originalRange.getUpper(), linkText);
                int newStart = originalRange.getLower();
                replacedRange = TextSpanUtils
                        .rangeOf(newStart, newStart + linkText.length());
            }
            // An empty target removes links in the range; any other target is applied with
            // setLink.
            if (linkTarget.isEmpty()) {
                TextSpanUtils.removeSpans(buffer, replacedRange, URLSpan.class);
            } else {
                TextSpanUtils
                        .setLink(buffer, replacedRange, linkTarget);
            }
            // The caret goes after the replaced text (9 in the example), and the label is
            // recomputed for the whole replaced range, not the caret.
            editText.setSelection(replacedRange.getUpper());
            updateButtonLabel(replacedRange.getLower(), replacedRange.getUpper());
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // Any close that is not positive drops the edits and reports nothing.
            if (positiveResult) {
                Editable newText = editText.getText();
                TextSpanUtils.removeSpans(newText, Collections.singletonList(URLSpan.class));
                // Before this step, removeSpans is given a one-element list holding URLSpan.class;
                // the plain text is then trimmed of leading and trailing whitespace.
                String replaceString = TextSpanUtils.toPlainText(newText, true).trim();
                // When the listener is null, the result is not reported.
                Preference.b listener = hs().hl();
                if (listener != null) {
                    listener.a(hs(), replaceString);
                }
            }
        }
    }
}
