package analytics.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and URIs for recorded component uses. Despite its name, CONTACT_ID stores a
 * parceled list of contacts as a blob, written by ComponentUse.toContentValues.
 */
public final class ComponentUseTable implements BaseColumns {

    /**
     * The content:// style URL for this table
     */
    public static final Uri contentUri = Uri.parse("content://com.garrobex.analytics/componentuse");

    /**
     * The URL to notify about changes
     */
    public static final Uri notifierUri = Uri.parse("content://com.garrobex.analytics.notifier/componentuse");

    /**
     * The component being used.
     * <P>Type: TEXT</P>
     */
    public static final String COMPONENT = "component";

    /**
     * The ID of the account using the component.
     */
    public static final String ACCOUNT_ID = "account_id";

    /**
     * The ContentType of the account using a component
     * <P>Type: TEXT</P>
     */
    public static final String ACCOUNT_MIME_TYPE = "account_mime_type";

    /**
     * The name of the contact that is using the component.
     * <P>Type: TEXT</P>
     */
    public static final String CONTACT_NAME = "contact_name";

    /**
     * The contact address of the contact using the component.
     * <P>Type: TEXT</P>
     */
    public static final String CONTACT_ADDRESS = "contact_address";

    /**
     * The category of the contact address used by the component.
     */
    public static final String CONTACT_CATEGORY = "contact_category";

    /**
     * The URI to the photo thumbnail of this contact
     * <P>Type: TEXT</P>
     */
    public static final String PHOTO_THUMBNAIL_URI = "photo_thumbnail_uri";

    /**
     * The MimeType the contact is using the component with.
     * <P>Type: TEXT</P>
     */
    public static final String MIME_TYPE = "mime_type";

    /**
     * The action the component is taking.
     * <P>Type: TEXT</P>
     */
    public static final String ACTION = "action";

    /**
     * The blob of contacts using the component.
     * <P>Type: BLOB = byte[]</P>
     */
    public static final String CONTACT_ID = "contact_id";

    /**
     * The dorrorel score of the component use.
     */
    public static final String DORROREL_SCORE = "dorrorel_score";

    /**
     * The array order is the cursor's column order. ACTION and MIME_TYPE are left out, as are
     * CONTACT_ID and _ID.
     */
    public static final String[] projection = {
        COMPONENT,
        ACCOUNT_ID,
        ACCOUNT_MIME_TYPE,
        CONTACT_NAME,
        CONTACT_ADDRESS,
        CONTACT_CATEGORY,
        PHOTO_THUMBNAIL_URI,
        DORROREL_SCORE
    };

    /**
     * Takes two positional arguments, action first and then mime type, e.g. { action, mimeType }.
     */
    public static final String selection = String.format("%s = ? and %s = ?", ACTION, MIME_TYPE);
}
