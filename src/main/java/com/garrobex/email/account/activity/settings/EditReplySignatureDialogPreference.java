package com.garrobex.email.account.activity.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.Locale;

import app.resources2.ResourceIds;

/**
 * Signature preference whose summary shows the start of the reply signature.
 */
public class EditReplySignatureDialogPreference extends EditSignatureDialogPreference {

    public EditReplySignatureDialogPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cuts at the first newline or at 20 characters, whichever comes first. Example:
     * "Thanks\nTeam" gives "Thanks", and a 30-character single line gives its first 20. A shorter
     * line is returned as the same object. A null signature throws.
     */
    private static CharSequence truncateSignature(final CharSequence signature) {
        final int firstNewline = signature.toString().indexOf('\n');
        final int firstNewlineOrTwentyCharacters = firstNewline >= 0 ? Math.min(20, firstNewline)
                : Math.min(20, signature.length());
        return firstNewlineOrTwentyCharacters != signature.length()
                ? signature.subSequence(0, firstNewlineOrTwentyCharacters)
                : signature;
    }

    /**
     * Non-empty currentText keeps defaultSummary. Otherwise an empty summaryFormat gives a fixed
     * string, and a non-empty one gives the preview, with "..." appended only when the signature
     * was shortened.
     */
    static CharSequence buildSummary(final Context context, final CharSequence summaryFormat, final CharSequence signature, final CharSequence currentText, final CharSequence defaultSummary) {
        CharSequence summary = defaultSummary;
        final boolean summarySet = !TextUtils.isEmpty(currentText);
        final boolean isSignatureSet = !TextUtils.isEmpty(summaryFormat);
        if (!summarySet) {
            if (isSignatureSet) {
                final CharSequence truncatedSignature = truncateSignature(signature);
                final boolean signatureWasTruncated = truncatedSignature.length() < signature.length();
                summary = String.format(Locale.getDefault(), context.getString(ResourceIds.lowerX6),
                        truncatedSignature, signatureWasTruncated ? "..." : "");
            } else {
                summary = context.getString(ResourceIds.lowerW6);
            }
        }
        return summary;
    }

    /**
     * Updates the summary shown for this preference.
     * @param summaryFormat Text whose presence selects the signature preview.
     * @param signature The signature whose start is shown.
     * @param defaultSummary The summary kept when the preference already has text.
     */
    public void updateSummary(final CharSequence summaryFormat, final CharSequence signature, final CharSequence defaultSummary) {
        setSummary(buildSummary(getContext(), summaryFormat, signature, getText(), defaultSummary));
    }
}
