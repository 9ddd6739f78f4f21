/*
 * Relays each selection change from a SelectableEditText to the dialog fragment's
 * updateButtonLabel, so the neutral button's add or edit label follows the selection.
 */
package com.garrobex.common.settings.ui.appcompat;

class SelectionChangeForwarder implements SelectableEditText.SelectionChangedListener {
    /**
     * updateButtonLabel is package-private, so this class must stay in the fragment's package.
     */
    final HyperlinkableEditTextPreference.HyperlinkPreferenceDialogFragment fragment;

    SelectionChangeForwarder(final HyperlinkableEditTextPreference.HyperlinkPreferenceDialogFragment
                                     fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSelectionChanged(final int selectionStart, final int selectionEnd) {
        fragment.updateButtonLabel(selectionStart, selectionEnd);
    }
}
