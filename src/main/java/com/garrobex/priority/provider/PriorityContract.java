package com.garrobex.priority.provider;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * This class contains the database contract for the Priority central repository for PIM data. Specific data repositories exist within this contract, one for each priority type.
 *
 *
 */
public final class PriorityContract {

    /**
     * Priority content provider authority
     */
    public static String AUTHORITY = "com.garrobex.priority.provider";

    /**
     * Base URI for the priority content provider.
     */
    public static Uri BASE_URI = Uri.parse("content://" + AUTHORITY + "/");

    // List of supported MIME types
    public static String[] MIME_TYPES = new String[] {"vnd.android.cursor.item/vnd.bb.email-conversation",
            "vnd.android.cursor.item/vnd.bb.email-message", "vnd.android.cursor.item/vnd.bb.meeting-message",
            "vnd.android.cursor.item/vnd.bb.email-sender"};

    /**
     * Uses its own authority, separate from the main priority provider.
     */
    public static class MenuContract {

        public static String AUTHORITY = "com.garrobex.priority.menu.provider";

        public static Uri BASE_URI = Uri.parse("content://" + AUTHORITY + "/");
    }

    /**
     * @return String - mimetype that matches the given uri, null if it doesnt exists
     */
    public static String getMatchingMimeType(Uri uri) {
        List<String> pathSeg = uri.getPathSegments();
        String mimetype = null;
        // With fewer than two segments the result stays null.
        if (pathSeg.size() >= 2) {
            mimetype = pathSeg.get(0) + "/" + pathSeg.get(1);

            boolean found = false;

            // The match is exact and case-sensitive against the four entries of MIME_TYPES.
            for (String type : PriorityContract.MIME_TYPES) {
                if (type.equals(mimetype)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                mimetype = null;
            }
        }
        return mimetype;
    }

    /** SQL clause that yields 0 if the element's MIME type is not in MIME_TYPES. */
    private static final String ZERO_PRIORITY_CLAUSE = " WHEN (e1.mime_type NOT IN ('"
            + TextUtils.join("','", PriorityContract.MIME_TYPES) + "')) THEN 0 ";

    /**
     * Array of the common priority columns
     */
    public static String[] COLUMNS = {"account_id", "duid", "priority_state"};

    /**
     * This class defines the contract for an email conversation.
     */
    public static class EmailConversationContract {

        /**
         * Fully built URI for the email conversation
         */
        public static Uri URI = Uri.parse("content://" + AUTHORITY + "/vnd.android.cursor.item/vnd.bb.email-conversation");

        /**
         * Array of columns that are populated during an email conversation
         */
        public static String[] COLUMNS = {"account_id", "duid", "priority_state"};

        /**
         * SQL case string to calculate a conversation's priority
         */
        public static String buildConversationPriorityCase(String baseColumn, String priorityColumn,
                String pinnedColumn) {
            // All three columns are required here, unlike buildPriorityCase, which accepts a null
            // pinned column.
            Preconditions.checkNotNull(baseColumn);
            Preconditions.checkNotNull(priorityColumn);
            Preconditions.checkNotNull(pinnedColumn);

            // For base "b", priority "p" and pinned "q" the result is "(CASE WHEN (e1.mime_type
            // NOT IN (...)) THEN 0 WHEN (MAX(b) != 0) THEN b ELSE (MAX((CASE WHEN (q != 0) THEN q
            // WHEN (p != 0) THEN p ELSE 0 END))) END)". It uses MAX, so it belongs in an aggregate
            // or grouped query that aliases its table as e1.
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            builder.append("CASE");
            builder.append(PriorityContract.ZERO_PRIORITY_CLAUSE);
            builder.append(" WHEN (MAX(").append(baseColumn).append(") != 0)");
            builder.append(" THEN ").append(baseColumn);
            builder.append(" ELSE (");
            builder.append("MAX(");
            builder.append("(");
            builder.append("CASE");
            // Per row, a nonzero pinned value wins over the priority value. This is the reverse of
            // buildPriorityCase, where pinned is tested last.
            builder.append(" WHEN (").append(pinnedColumn).append(" != 0)");
            builder.append(" THEN ").append(pinnedColumn);
            builder.append(" WHEN (").append(priorityColumn).append(" != 0)");
            builder.append(" THEN ").append(priorityColumn);
            builder.append(" ELSE ").append("0");
            builder.append(" END)");
            builder.append(")");
            builder.append(")");
            // The closing parentheses balance the outer "(", the ELSE "(", MAX( and the inner "("
            // in that order. Moving one line changes the SQL nesting.
            builder.append(" END)");
            return builder.toString();
        }
    }

    /**
     * This class defines the contract for the priority columns present in both for email and meeting messages.
     */
    public static class PriorityColumns {

        /**
         * Array of columns shared between the email and meeting messages contracts
         */
        public static String[] COLUMNS = { "account_id", "duid", "priority_state" };

        /**
         * SQL case string to calculate a message's priority
         */
        public static String buildPriorityCase(String baseColumn, String priorityColumn,
                String pinnedColumn) {
            Preconditions.checkNotNull(baseColumn);
            Preconditions.checkNotNull(priorityColumn);

            // Column names are inserted as written, so any SQL expression may be passed. The
            // clause also refers to alias e1.
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            builder.append("CASE");
            builder.append(PriorityContract.ZERO_PRIORITY_CLAUSE);
            // The first nonzero value wins in the order base, priority, pinned. Rows whose MIME
            // type is not supported give 0 before any of these are tested.
            builder.append(" WHEN (").append(baseColumn).append(" != 0)");
            builder.append(" THEN ").append(baseColumn);
            builder.append(" WHEN (").append(priorityColumn).append(" != 0)");
            builder.append(" THEN ").append(priorityColumn);
            // A null pinned column leaves out its WHEN branch entirely, so only base and priority
            // are tested.
            if (pinnedColumn != null) {
                builder.append(" WHEN (").append(pinnedColumn).append(" != 0)");
                builder.append(" THEN ").append(pinnedColumn);
            }
            builder.append(" ELSE ").append("0");
            builder.append(" END)");
            return builder.toString();
        }

    }

    /**
     * This class defines the contract for an email message.
     */
    public static class EmailMessageContract extends PriorityColumns {

        /**
         * Fully built URI for the email message
         */
        public static Uri URI = Uri.parse("content://" + AUTHORITY + "/vnd.android.cursor.item/vnd.bb.email-message");
    }

    /**
     * This class defines the contract for an meeting message.
     */
    public static class MeetingMessageContract extends PriorityColumns {

        /**
         * Fully built URI for the meeting message
         */
        public static Uri URI = Uri.parse("content://" + AUTHORITY + "/vnd.android.cursor.item/vnd.bb.meeting-message");
    }

    /**
     * This class provides data columns and URI for the database table
     */
    public static class EmailSenderContract {

        /**
         * Fully built URI for the email sender
         */
        public static Uri URI = Uri.parse("content://" + AUTHORITY + "/vnd.android.cursor.item/vnd.bb.email-sender");

        /**
         * Array of columns that are populated during an email sender
         */
        public static String[] COLUMNS = {"account_id", "duid", "friendly_name", "address", "priority_state"};
    }

    /**
     * The URI for resetting the
     * Email Sender VIP list -
     */
    public static class ResetContract {

        /**
         * The URI for resetting the Email Sender VIP list.
         */
        public static Uri RESET_URI = Uri.parse("content://" + AUTHORITY + "/reset");

    }
}
