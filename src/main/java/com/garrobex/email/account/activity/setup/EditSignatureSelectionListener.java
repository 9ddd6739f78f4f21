/*
 * Forwards each selection change from a SelectableEditText to its EditSignatureDialogPreference,
 * which then relabels its hyperlink button as add or edit depending on URL spans.
 */
package com.garrobex.email.account.activity.setup;

/**
 * Interprets changes of text selection for the EditSignatureDialogPreference.
 */
class EditSignatureSelectionListener implements SelectableEditText.SelectionListener {
    final EditSignatureDialogPreference owner;
    EditSignatureSelectionListener(final EditSignatureDialogPreference owner) {
        this.owner = owner;
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        owner.updateHyperlinkButton(selStart, selEnd);
    }
}
