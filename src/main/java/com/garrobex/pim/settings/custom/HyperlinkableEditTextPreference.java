/*
 * Text preference whose dialog edits rich text in which only links survive, and hands the result
 * on as an HTML string. The preference creates a HyperlinkPreferenceDialog. That dialog loads the
 * stored text as HTML into a SelectableEditText and relabels its link button as the selection
 * moves. The link button opens a HyperlinkDialogFragment for the selected range, which reports
 * back through onLinkSet to replace the text and set or remove the URL span. On a positive close,
 * every span except URLSpan is stripped and the text is turned back into HTML. That HTML goes only
 * to the preference's change listener.
 */
package com.garrobex.pim.settings.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.common.SpanUtils;

import preferences.ViewIds;
import app.preferences.PreferenceIds;
import app.preferences.StringIds;

import java.util.Collections;

@SuppressWarnings("unused")
public class HyperlinkableEditTextPreference extends BBEditTextPreference {

    /**
     * The link button calls onHyperlinkEdit on this before it opens the link dialog. It is
     * protected, so only subclasses or code in this package can set it.
     */
    private OnHyperlinkEditListener listener;

    @Override
    public PreferenceDialogFragmentCompat createDialogFragment() {
        // Returns the link-aware dialog in place of the parent's single-line one, passing the key
        // under the same "key" argument.
        return HyperlinkPreferenceDialog.newInstance(getKey());
    }

    protected void setListener(OnHyperlinkEditListener listener) {
        this.listener = listener;
    }

    public HyperlinkableEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Each constructor swaps in the custom dialog layout. That layout supplies the edit text
        // and the link, negative and positive buttons that onBindDialogView looks up.
        setDialogLayoutResource(PreferenceIds.hyperlinkPreferenceLayout);
    }

    public HyperlinkableEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDialogLayoutResource(PreferenceIds.hyperlinkPreferenceLayout);
    }

    public HyperlinkableEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(PreferenceIds.hyperlinkPreferenceLayout);
    }

    public HyperlinkableEditTextPreference(Context context) {
        super(context);
        setDialogLayoutResource(PreferenceIds.hyperlinkPreferenceLayout);
    }

    public static class HyperlinkPreferenceDialog extends PreferenceDialogFragmentCompat implements HyperlinkDialogFragment.OnLinkSetListener {
        private SelectableEditText editText;
        private Button linkButton;
        private Button negativeButton;
        private Button positiveButton;

        /**
         * Reused from the fragment manager when it is already showing, so after recreation its
         * listener is pointed back at this new instance.
         */
        private HyperlinkDialogFragment hyperlinkDialog;

        private String initialText;

        public static HyperlinkPreferenceDialog newInstance(String key) {
            final HyperlinkPreferenceDialog fragment = new HyperlinkPreferenceDialog();
            final Bundle args = new Bundle(1);
            args.putString("key", key);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Must run after onBindDialogView has found the views and hyperlinkDialog, since every
         * line here uses them. The layout's own buttons are wired here because onCreateDialog adds
         * no builder buttons.
         */
        private void bindListeners() {
            hyperlinkDialog.setListener(this);

            editText.addSelectionListener(new SelectableEditText.SelectionChangeListener() {
                @Override
                public void onSelectionChange(int selectionStart, int selectionEnd) {
                    updateLinkButton(selectionStart, selectionEnd);
                }
            });
            linkButton.setOnClickListener(new LinkButtonClickListener());
            negativeButton.setOnClickListener(new ButtonClickListener(DialogInterface.BUTTON_NEGATIVE));
            positiveButton.setOnClickListener(new ButtonClickListener(DialogInterface.BUTTON_POSITIVE));
        }

        /**
         * Updates the text of the link button based on whether the current selection has a link or not
         */
        private void updateLinkButton(int selectionStart, int selectionEnd) {
            // The label switches between the remove and add strings, so the same button both
            // creates and deletes a link, depending on SpanUtils.hasSpan for the selection.
            Range<Integer> selectionRange = SpanUtils.createRange(selectionStart, selectionEnd);
            boolean hasSpan = SpanUtils.hasSpan(editText.getText(), selectionRange, URLSpan.class);
            linkButton.setText(hasSpan ? StringIds.removeLink : StringIds.addLink);
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            editText = view.findViewById(ViewIds.editText);
            linkButton = view.findViewById(ViewIds.linkButton);
            negativeButton = view.findViewById(ViewIds.negativeButton);
            positiveButton = view.findViewById(ViewIds.positiveButton);

            // The preference must be a HyperlinkableEditTextPreference here. Any other preference type throws
            // ClassCastException.
            initialText = ((HyperlinkableEditTextPreference) getPreference()).getText();
            // The child dialog is looked up under the same tag that LinkButtonClickListener uses
            // when it shows it.
            FragmentManager fm = getFragmentManager();
            // Reuse a link dialog that is already showing
            hyperlinkDialog = (HyperlinkDialogFragment) fm.findFragmentByTag("hyperlinkDialogFragment");
            if (hyperlinkDialog == null) {
                hyperlinkDialog = HyperlinkDialogFragment.newInstance();
            }

            // The stored HTML becomes styled text, and the caret goes to the end. For example, a
            // 12-character result gives the selection 12..12.
            CharSequence text = SpanUtils.textToHtml(initialText, true);
            editText.setText(text);
            editText.setSelection(text.length());

            // Called directly because setSelection ran before bindListeners added the selection
            // listener, so that change set no label.
            updateLinkButton(editText.getSelectionStart(), editText.getSelectionEnd());
            bindListeners();
            // The keyboard is requested only for a tap on a field that already has focus.
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.hasFocus()) {
                        InputMethodManager imm = (InputMethodManager) (getContext().getSystemService(Activity.INPUT_METHOD_SERVICE));
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // A negative or cancelled close does nothing. A positive close removes every span
            // other than URLSpan from the live Editable in place, converts the rest to trimmed
            // HTML and passes it only to the change listener. The return value of
            // onPreferenceChange is ignored, and this method never calls setText on the
            // preference.
            if (positiveResult) {
                Editable text = editText.getText();
                SpanUtils.removeSpansExcept(text, Collections.<Class<?>>singletonList(URLSpan.class));
                String newValue = SpanUtils.toHtmlString(text, true).trim();

                final Preference preference = getPreference();
                Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
                if (listener != null) {
                    listener.onPreferenceChange(preference, newValue);
                }
            }
        }

        @Override
        public void onLinkSet(String newText, String newUrl) {
            if (TextUtils.isEmpty(newText)) {
                return;
            }

            Range<Integer> selection = SpanUtils.createRange(editText.getSelectionStart(), editText.getSelectionEnd());
            Editable editable = editText.getText();

            if (!newText.equals(editable.subSequence(selection.getLower(), selection.getUpper()).toString())) {
                editable.replace(selection.getLower(), selection.getUpper(), newText);
                selection = SpanUtils.createRange(selection.getLower(), selection.getLower() + newText.length());
            }

            // An empty URL removes the link
            if (newUrl.isEmpty()) {
                SpanUtils.removeSpans(editable, selection, URLSpan.class);
            } else {
                SpanUtils.setUrlSpan(editable, selection, newUrl);
            }

            editText.setSelection(selection.getUpper());
            updateLinkButton(selection.getLower(), selection.getUpper());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentActivity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(getPreference().getDialogTitle());

            final View contentView = onCreateDialogView(activity);

            onBindDialogView(contentView);
            builder.setView(contentView);
            onPrepareDialogBuilder(builder);

            final Dialog dialog = builder.create();
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            );

            return dialog;
        }

        /**
         * Sends a layout button through the base onClick with the matching DialogInterface
         * constant, which the base class records as the button pressed. It then dismisses the
         * dialog by hand, because the click did not come from an AlertDialog button. On dismissal,
         * the base class passes the recorded result to onDialogClosed.
         */
        private class ButtonClickListener implements View.OnClickListener {
            int buttonId;

            ButtonClickListener(int buttonId) {
                this.buttonId = buttonId;
            }

            @Override
            public void onClick(View v) {
                final Dialog dialog = getDialog();
                // super is qualified with the outer class because an unqualified call would reach
                // this listener's own onClick.
                HyperlinkPreferenceDialog.super.onClick(dialog, buttonId);
                dialog.dismiss();
            }
        }

        private class LinkButtonClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // The hook runs only when the preference is of this type.
                if (getPreference() instanceof HyperlinkableEditTextPreference) {
                    ((HyperlinkableEditTextPreference) getPreference()).listener.onHyperlinkEdit();
                }

                Editable editable = editText.getText();
                Range<Integer> selection = SpanUtils.createRange(editText.getSelectionStart(), editText.getSelectionEnd());
                Range<Integer> span = SpanUtils.getSpanRangeUnion(editable, selection, URLSpan.class);

                String text = editable.subSequence(span.getLower(), span.getUpper()).toString();
                String url = SpanUtils.getUrlOfSingleSpan(editable, span, "http://");
                String title = linkButton.getText().toString();
                editText.clearFocus();
                FragmentManager fm = getFragmentManager();

                if (fm.findFragmentByTag("hyperlinkDialogFragment") == null) {
                    hyperlinkDialog.show(text, url, title, fm, "hyperlinkDialogFragment");
                }

                editText.setSelection(span.getLower(), span.getUpper());
            }
        }
    }

    /**
     * Asks for link text and a URL. text, url and title are set by show() and kept across
     * recreation, and buildView calls text.isEmpty(), so the dialog must be opened through show().
     */
    public static class HyperlinkDialogFragment extends DialogFragment {
        /**
         * Set by the preference dialog on each bind and not saved with the instance state. Until
         * setListener runs, pressing OK does nothing.
         */
        private OnLinkSetListener listener;

        private EditText textField;
        private EditText urlField;
        private String text;
        private String url;
        private String title;

        private View buildView(Activity activity) {
            View view = activity.getLayoutInflater().inflate(PreferenceIds.hyperlinkDialogLayout, null);
            textField = view.findViewById(ViewIds.textField);
            urlField = view.findViewById(ViewIds.urlField);
            textField.setText(text);
            urlField.setText(url);
            if (text.isEmpty()) {
                textField.requestFocus();
            } else {
                urlField.setSelection(url.length());
                urlField.requestFocus();
            }
            return view;
        }

        public static HyperlinkDialogFragment newInstance() {
            return new HyperlinkDialogFragment();
        }

        public void setListener(OnLinkSetListener listener) {
            this.listener = listener;
        }

        /**
         * The fields must be set before super.show, since onCreateDialog builds the view from them
         * later.
         */
        public void show(String text, String url, String title, FragmentManager manager, String tag) {
            this.text = text;
            this.url = url;
            this.title = title;
            super.show(manager, tag);
        }

        public interface OnLinkSetListener {
            void onLinkSet(String text, String url);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("text", text);
            outState.putString("url", url);
            outState.putString("title", title);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentActivity activity = getActivity();
            // Saved state is read only on recreation; on a first show the values set by show are
            // used.
            if (savedInstanceState != null) {
                text = savedInstanceState.getString("text");
                url = savedInstanceState.getString("url");
                title = savedInstanceState.getString("title");
            }
            View view = buildView(activity);
            Dialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.onLinkSet(textField.getText().toString(), urlField.getText().toString());
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setView(view)
                    .create();
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            return dialog;
        }
    }

    public interface OnHyperlinkEditListener {
        void onHyperlinkEdit();
    }
}
