package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Strings of the attachment downloads.
 */
public final class StringIds {
    public static final int attachment_download_failed = R.string.email_attachment_download_failed;
    public static final int attachment_empty = R.string.email_attachment_empty;

    private StringIds() {
    }
}
