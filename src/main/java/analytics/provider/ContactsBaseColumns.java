package analytics.provider;

import android.provider.BaseColumns;

/**
 * Shared column names for contact-like tables. ContactsTable and SuggestTable inherit these
 * together with _ID and _COUNT from BaseColumns.
 */
public class ContactsBaseColumns implements BaseColumns {

    /**
     * The display name of the contact.
     * <P>Type: TEXT</P>
     */
    public static final String DISPLAY_NAME = "display_name";

    /**
     * The category of this contact (e.g. what type of email address).
     */
    public static final String ADDRESS_CATEGORY = "address_category";

    /**
     * The address of the contact.
     * <P>Type: TEXT</P>
     */
    public static final String ADDRESS = "address";
}
