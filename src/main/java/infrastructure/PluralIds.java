package infrastructure;

import com.garrobex.infrastructure.R;

/**
 * Subject of an MMS message without text that carries several attachments.
 */
public final class PluralIds {
    public static final int ATTACHMENT_COUNT = R.plurals.pimproviders_mms_attachments;

    private PluralIds() {
    }
}
