package analytics.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Exposes the user created rules.
 */
public final class UserCreatedRuleTable implements BaseColumns {

    /**
     * The content URI for this table
     */
    public static final Uri contentUri = Uri.parse("content://com.garrobex.analytics/usercreatedrule");

    /**
     * The URL to notify about changes
     */
    public static final Uri notifierUri = Uri.parse("content://com.garrobex.analytics.notifier/usercreatedrule");

    /**
     * The name of the rule
     * <P>Type: Text</P>
     */
    public static final String NAME = "name";

    /**
     * Enabled is used to keep track of if the rule set for a particular account is active
     * <P>Type: Text</P>
     */
    public static final String ENABLED = "enabled";

    /**
     * The ID of the account that the rule is created on
     * <P>Type: Text</P>
     */
    public static final String ACCOUNT_ID = "account_id";

    /**
     * The name of the account that the rule is created on
     */
    public static final String ACCOUNT_NAME = "account_name";

    /**
     * 0 for invisible, 1 for visible
     * <P>Type: Text</P>
     */
    public static final String VISIBLE = "visible";

    /**
     * 0 if the rule is not a level 1 rule, 1 if it is a level 1 rule
     * <P>Type: Text</P>
     */
    public static final String IS_LEVEL_1 = "is_level_1";

    /**
     * The address in the senders header being matched
     * <P>Type: Text</P>
     */
    public static final String SENDER = "sender";

    /**
     * The address in the recipients header being matched
     * <P>Type: Text</P>
     */
    public static final String RECIPIENT = "recipient";

    /**
     * The subject that is being matched
     * <P>Type: Text</P>
     */
    public static final String SUBJECT = "subject";

    /**
     * The priority matching parameter set for the rule
     * <P>Type: Text</P>
     */
    public static final String IMPORTANCE = "importance";

    /**
     * The user's email address is one of the addresses in the To: header
     * <P>Type: Text</P>
     */
    public static final String SENT_DIRECTLY_TO_ME = "sent_directly_to_me";

    /**
     * The user's email address is one of the addresses in the ‘CC:’, Cc or similar header
     * <P>Type: Text</P>
     */
    public static final String CC_TO_ME = "cc_to_me";

    /**
     * 0 if it's not an enterprise rule, 1 if it IS an enterprise rule
     * <P>Type: Text</P>
     */
    public static final String ENTERPRISE = "enterprise";

    /**
     * The folder ID the action is applied to
     * <P>Type: Text</P>
     */
    public static final String FOLDER_ID = "folder_id";

    /**
     * The user's email address is the only address in both the ‘To:’ header and the ‘CC:’ or similar header
     * <P>Type: Text</P>
     */
    public static final String SENT_ONLY_TO_ME = "sent_only_to_me";

    /**
     * has_attachment determines whether we will match a message that has an attachment
     * <P>Type: Text</P>
     */
    public static final String HAS_ATTACHMENT = "has_attachment";

    /**
     * Treat_As_Priority specifies whether we should treat the matched message as priority
     * <P>Type: Text</P>
     */
    public static final String TREAT_AS_PRIORITY = "treat_as_priority";

    /**
     * The query projection for user visible rules
     */
    public static final String [] projection = new String[] {
        _ID,
        NAME,
        ENABLED,
        ACCOUNT_ID,
        ACCOUNT_NAME,
        VISIBLE,
        IS_LEVEL_1,
        SENDER,
        RECIPIENT,
        SUBJECT,
        IMPORTANCE,
        SENT_DIRECTLY_TO_ME,
        CC_TO_ME,
        ENTERPRISE,
        FOLDER_ID,
        SENT_ONLY_TO_ME,
        HAS_ATTACHMENT,
        TREAT_AS_PRIORITY
    };

    /**
     * The query projection for rule ids, names and accounts
     */
    public static final String [] idNameAccountProjection = new String[] {
        _ID,
        NAME,
        ACCOUNT_ID,
        ACCOUNT_NAME
    };

    /**
     * The query projection for rules with senders
     */
    public static final String [] senderProjection = new String[] {
        NAME,
        ACCOUNT_ID,
        ACCOUNT_NAME,
        SENDER
    };

    /**
     * Gives the enabled state of each rule together with its name and account. There is no _ID, so
     * rows read with this projection can only be found again by name and account.
     */
    public static final String [] enabledProjection = new String[] {
        NAME,
        ACCOUNT_ID,
        ACCOUNT_NAME,
        ENABLED
    };

    /**
     * idNameAccountProjection plus ENABLED. _ID stays first, so column 0 is always the row id.
     */
    public static final String [] idNameAccountEnabledProjection = new String[] {
        _ID,
        NAME,
        ACCOUNT_ID,
        ACCOUNT_NAME,
        ENABLED
    };

    /**
     * Exact match on a single recipient value, with one positional argument. Rules whose RECIPIENT
     * holds a different string, even one naming the same address, do not match.
     */
    public static final String recipientSelection = String.format("%s = ?", RECIPIENT);

    /**
     * Matches on the rule name only, not by account. Rules with the same name on different
     * accounts all match.
     */
    public static final String nameSelection = String.format("%s = ?", NAME);

    /**
     * Takes four positional arguments in exactly this order: { name, accountId, accountName,
     * sender }. All four must be equal for a row to match.
     */
    public static final String nameAccountSenderSelection = String.format("%s = ? AND %s = ? AND %s = ? AND %s = ?", NAME,
        ACCOUNT_ID, ACCOUNT_NAME, SENDER);
}
