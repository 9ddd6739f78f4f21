/*
 * Posts or clears user notifications for message changes. The constructors fill different subsets
 * of fields, and run picks its branch from them. A non-null entityUri clears by uri, and
 * ACCOUNT_DELETE clears every notification for accountId. Otherwise the event type, together with
 * the state and deleted values in messageValues, decides between posting on insert and clearing on
 * update or move. postNotificationIfNeeded filters out muted non-Level-1, labeled, Trash and
 * search-folder messages before calling PimNotifications.
 */
package app.message.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;
import com.garrobex.message.provider.AccountCache;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.MessageProvider2;
import notifications.PimNotifications;

public class NotifyUserOp extends Action {

    ChangeInfo.ChangeEvent operation;
    ContentValues messageValues;
    ContentValues alertValues;
    /**
     * Set only by the newState constructor; a qualifying MESSAGE_UPDATE copies it into
     * messageValues before clearing, so the clear sees the newest state.
     */
    Long newState;
    String entityUri;
    Long accountId;

    /**
     * Chains with null alertValues, so notifications posted through this form carry no custom
     * alert uri.
     */
    protected NotifyUserOp(MessageProvider2 owner, ChangeInfo.ChangeEvent operation, ContentValues messageValues, long newState) {
        this(owner, operation, messageValues, null);
        this.newState = newState;
    }

    protected NotifyUserOp(MessageProvider2 owner, ChangeInfo.ChangeEvent operation, ContentValues messageValues, ContentValues alertValues) {
        super(owner);
        this.operation = operation;
        this.messageValues = messageValues;
        this.alertValues = alertValues;
    }

    protected NotifyUserOp(MessageProvider2 owner, ChangeInfo.ChangeEvent operation, String entityUri, ContentValues messageValues) {
        this(owner, operation, entityUri);
        this.messageValues = messageValues;
    }

    /**
     * Leaves messageValues null, and clearNotificationByUri passes that null field on to
     * PimNotifications.
     */
    protected NotifyUserOp(MessageProvider2 owner, ChangeInfo.ChangeEvent operation, String entityUri) {
        super(owner);
        this.operation = operation;
        this.entityUri = entityUri;
    }

    /**
     * run reads accountId only in the ACCOUNT_DELETE branch.
     */
    protected NotifyUserOp(MessageProvider2 owner, ChangeInfo.ChangeEvent operation, Long accountId) {
        super(owner);
        this.operation = operation;
        this.accountId = accountId;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo changeInfo) {
        // entityUri is checked before the event type, so any op built with a uri only clears,
        // whatever its operation.
        if (this.entityUri != null) {
            clearNotificationByUri(context, entityUri);
        } else if (operation == ChangeInfo.ChangeEvent.ACCOUNT_DELETE) {
            clearNotificationById(context, accountId);
        } else {
            Long messageId = this.messageValues.getAsLong("_id");
            Long messageState = this.messageValues.getAsLong("state");
            Integer messageDeleted = this.messageValues.getAsInteger("deleted");
            Logger2.info("MessageProvider", "NotifyUser.execute - msgId: %d, msgState: %x, deleted: %d", messageId, messageState, messageDeleted);
            // Both state and deleted must be present; if either is missing, an error is logged and
            // nothing is posted or cleared.
            if (messageState != null && messageDeleted != null) {
                if (operation == ChangeInfo.ChangeEvent.MESSAGE_INSERT) {
                    // Insert events post only when bits 0x2 and 0x80 are both set; e.g. state 0x82
                    // posts and 0x80 does not.
                    if (((messageState & 0x2L) != 0) &&
                            ((messageState & 0x80L) != 0)) {
                        postNotificationIfNeeded(context);
                    }
                } else if (operation == ChangeInfo.ChangeEvent.BODY_INSERT) {
                    if (((messageState & 0x2L) != 0) &&
                            ((messageState & 0x80L) != 0)) {
                        postNotificationIfNeeded(context);
                    }

                } else if (operation == ChangeInfo.ChangeEvent.MESSAGE_UPDATE) {
                    // Clears when bit 0x2 is set and either 0x40 is set with deleted 0, or 0x80 is
                    // set with deleted 1. Example: 0x42 with deleted 0 clears, while 0x82 with
                    // deleted 0 does not.
                    if (((messageState & 0x2L) != 0) &&
                            (((((messageState & 0x40L) != 0)) &&
                                    messageDeleted.intValue() == 0) ||
                                    (((messageState & 0x80L) != 0)) &&
                                            messageDeleted.intValue() == 1)) {
                        if (newState != null) {
                            // Update with the newest state value.
                            messageValues.put("state", newState);
                        }
                        clearNotificationByUri(context,
                                this.messageValues.getAsString(
                                        "entity_uri"));
                    }
                } else if (operation == ChangeInfo.ChangeEvent.MESSAGE_MOVE) {
                    // A move clears under the same bit test that posts on insert.
                    if (((messageState & 0x2L) != 0) &&
                            ((messageState & 0x80L) != 0)) {
                        clearNotificationByUri(context,
                                this.messageValues.getAsString(
                                        "entity_uri"));
                    }
                }
            } else {
                Logger2.error("MessageProvider", "NotifyUser.execute - did not get expected values");
            }
        }

        return ActionResult.SUCCESS;
    }

    protected void clearNotificationByUri(Context context, String entityUri) {
        Logger2.info("MessageProvider", "NotifyUser: CLEARING notification");
        PimNotifications.clearNotificationByMessage(context, entityUri, messageValues);
    }

    protected void clearNotificationById(Context context, Long accountId) {
        Logger2.info("MessageProvider", "NotifyUser: CLEARING notification for %d", accountId);
        PimNotifications.clearAllNotifications(context, accountId);
    }

    /**
     * Each check only sets ignore, so any one of them suppresses the post. A null state skips the
     * muted and label checks but still runs the Trash check, then the search-folder check, both
     * keyed by account_id and folder_id.
     */
    protected void postNotificationIfNeeded(Context context) {
        boolean ignore = false;
        // Fetch the state of the msg.
        Long msgState = messageValues.getAsLong("state");
        // Example: 0x200000 alone is suppressed, while 0x202000 still posts because 0x2000 marks a
        // Level-1 message.
        if (msgState != null) {
            // Muted messages that are not Level-1 get no notification
            if (((msgState & 0x200000L) != 0) &&
                    ((msgState & 0x2000L) == 0)) {
                Logger2.debug("MessageProvider", "Don't post notification for muted Non-Level-1 msg");
                ignore = true;
            }
            // Do not notify for labels
            if ((msgState & 0x1000000L) != 0) {
                Logger2.debug("MessageProvider", "Don't post notification for labeled messages");
                ignore = true;
            }
        }
        // Check if the msg needs to be NOT NOTIFIED.
        if (ignore == false) {
            // Check if this is in Trash.
            if (AccountCache.isTrashFolder(messageValues.getAsLong("account_id"),
                    messageValues.getAsLong("folder_id"))) {
                Logger2.debug("MessageProvider", "Don't post notification for Trash messages");
                ignore = true;
            } else if (AccountCache.isSearchFolder(messageValues.getAsLong("account_id"),
                    messageValues.getAsLong("folder_id"))) {
                Logger2.debug("MessageProvider", "Don't post notification for Remote Search messages");
                ignore = true;
            }
        }


        if (!ignore) {
            String customAlertUri = null;
            // Null alertValues, as with the newState constructor, gives a null custom alert uri.
            if (alertValues != null) {
                customAlertUri = alertValues.getAsString("com.garrobex.intent.extra.CUSTOM_ALERT_URI");
            }
            Logger2.info("MessageProvider",
                    "NotifyUser: POSTING notification, customAlertUri: %s",
                    customAlertUri);
            // Every notification field comes from messageValues; alertValues contributes only the
            // custom alert uri.
            PimNotifications.postNotification(context,
                    messageValues.getAsLong("account_id"),
                    messageValues.getAsString("entity_uri"),
                    messageValues.getAsLong("timestamp"),
                    messageValues.getAsString("contact_uri"),
                    messageValues.getAsString("sender"),
                    messageValues.getAsString("sender_address"),
                    messageValues.getAsString("subject"),
                    messageValues.getAsString("body_preview"),
                    messageValues.getAsString("mime_type"),
                    customAlertUri,
                    messageValues.getAsLong("state"));
        }
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
