/*
 * Assigns a stored message to a conversation and writes that conversation id onto its Message row.
 * run acts only when messageValues lacks conversation_id. buildMessageValues gets an id from
 * findConversationId (server id, then entity uri, then a subject insert) or, failing that, from
 * insertConversationFromUri, and it may add the muted bit. After the row update,
 * notifyMessageChange caches or drops the message values. Both ContentValues fields are mutated
 * along the way.
 */
package app.message.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import app.common.Logger2;
import com.garrobex.message.provider.AccountCache;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.ConversationQueries;
import com.garrobex.message.provider.DbQueryUtils;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.service.ConversationValue;

public class ConversationGroupOp extends Action {

    /**
     * Gains conversation_id, and possibly a new state, during run; it is what gets cached after
     * the update.
     */
    private ContentValues messageValues;
    private ContentValues conversationValues;

    protected ConversationGroupOp(MessageProvider2 owner, ContentValues messageValues, ContentValues conversationValues) {
        super(owner);
        this.messageValues = messageValues;
        this.conversationValues = conversationValues;
    }

    /**
     * Returns -1 when nothing applies: a state sharing any bit with the mask skips every attempt,
     * and each later attempt runs only while the id is still -1. Each successful path also records
     * the read flag in changeInfo.
     */
    private long findConversationId(Context context, SQLiteDatabase db, ChangeInfo changeInfo, long messageState) {
        long conversationId = -1;
        // Messages with any of these state bits are not grouped
        if ((messageState & 0x39f010001000L) == 0) {
            // Check conversation server id
            if (this.conversationValues.containsKey("conversation_server_id")) {
                // Create one temp with merged values for use in search query below
                ContentValues temp = new ContentValues(messageValues);
                // Conversation values are laid over a copy of the message values, so on a shared
                // key the conversation value wins and messageValues itself stays unchanged.
                temp.putAll(conversationValues);
                Pair<Long, Boolean> response = provider.findOrInsertConversation(db, temp);
                conversationId = response.first;
                changeInfo.setMessageRead(response.second);
            }
            // Check conversation entity uri
            if (conversationId == -1 && this.conversationValues.containsKey("conversation_entity_uri")) {
                ConversationValue conversation = ConversationValue.findByEntityUri(context,
                        this.conversationValues.getAsString("conversation_entity_uri"));
                if (conversation != null) {
                    conversationId = conversation.id;
                    changeInfo.setMessageRead(false);
                }
            }
            // Still no conversation, fall back to grouping by subject
            if (conversationId == -1) {
                Logger2.info("MessageProvider", "ConversationGroup: Subject");
                ContentValues temp = new ContentValues(messageValues);
                // Removed from the op's own field, so the default insert in buildMessageValues
                // also sees no entity uri.
                this.conversationValues.remove("conversation_entity_uri");
                temp.putAll(conversationValues);
                Pair<Long, Boolean> response = provider.insertConversationByServerId(db, temp);
                conversationId = response.first;
                changeInfo.setMessageRead(response.second);
            }
        }
        return conversationId;
    }

    /**
     * On failure the cached entry is dropped rather than left holding values that the update did
     * not write.
     */
    private void notifyMessageChange(String _id, boolean success) {
        if (success) {
            provider.putCachedValues("Message", Long.valueOf(_id), this.messageValues);
        } else {
            provider.removeCachedValues("Message", Long.valueOf(_id));
        }
    }

    /**
     * Returns only the columns for the row update: conversation_id always, and state only when the
     * message is newly marked muted.
     */
    private ContentValues buildMessageValues(Context context, SQLiteDatabase db, ChangeInfo changeInfo) {
        ContentValues retValues = new ContentValues();

        long messageState = this.messageValues.getAsLong("state");
        long conversationId = findConversationId(context, db, changeInfo, messageState);

        // No conversation could be found, create one
        if (conversationId == -1) {
            Logger2.info("MessageProvider", "ConversationGroup: default");
            ContentValues temp = new ContentValues(this.messageValues);
            temp.putAll(conversationValues);
            Pair<Long, Boolean> response = provider.insertConversationFromUri(db, temp);
            conversationId = response.first;
            changeInfo.setMessageRead(response.second);
        }
        // Set the conversation id
        this.messageValues.put("conversation_id", conversationId);
        retValues.put("conversation_id", conversationId);

        // Example: message state 0x0 in a conversation with 0x200000 set becomes 0x200000, while a
        // message with 0x2000 set keeps its state. A missing conversation row leaves the state
        // alone.
        ContentValues conversation = provider.getEntityValues(db, "Conversation", conversationId);
        // Consider a muted conversation only for non-Level1 msgs
        if (conversation != null && (messageState & 0x2000L) == 0
                && (conversation.getAsLong("state") & 0x200000L) != 0) {
            Logger2.info("MessageProvider", "Add new msg to muted conv");
            // Mark the non-Level1 message as muted so no alert is posted
            messageState |= 0x200000L;
            retValues.put("state", messageState);
            // Update the message, because it will be used for Notify
            messageValues.put("state", messageState);
        } else {
            Logger2.info("MessageProvider", "Add new msg to un-muted conv");
        }

        return retValues;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo changeInfo) {
        // Stays SUCCESS when conversation_id is already present, so rerunning after a grouping
        // does nothing.
        ActionResult result = ActionResult.SUCCESS;

        // If the message doesn't have a conversationId yet
        if (!this.messageValues.containsKey("conversation_id")) {
            // First, get the conversation id
            ContentValues values = buildMessageValues(context, db, changeInfo);
            // Update the message
            String _id = this.messageValues.getAsString("_id");
            String sel = DbQueryUtils.buildSelectionClause(_id, null);

            boolean success = true;
            try {
                // The account check reads account_id from conversationValues. When label
                // preprocessing returns true, bit 0x1000000 goes into both maps (e.g. 0x80 becomes
                // 0x1000080); that is the bit postNotificationIfNeeded in NotifyUserOp skips.
                if (AccountCache.isIMAPAccount(context, conversationValues.getAsLong("account_id").longValue(), db)) {
                    String conversationIdStr = values.getAsString("conversation_id");
                    if (ConversationQueries.preprocessGmailLabel(context, messageValues, conversationIdStr, db)) {
                        Long msgState = messageValues.getAsLong("state");
                        msgState = msgState | 0x1000000L;
                        messageValues.put("state", msgState);
                        // Because values are used for insert/update
                        values.put("state", msgState);
                    }
                }
                int count = db.update("Message", values, sel, null);
                Logger2.infoWithValues("MessageProvider", values, "ConversationGroup: updating message %s", _id);
                // Only exactly one updated row counts as success; zero rows, e.g. an id with no
                // Message row, is a failure.
                success = (count == 1);
            } catch (SQLException se) {
                Logger2.errorWithException("MessageProvider", se, "ConversationGroup: SQLException - ");
                success = false;
            }

            // Save the message values to the lookup cache
            notifyMessageChange(_id, success);

            result = success ? ActionResult.SUCCESS : ActionResult.FAILURE;
        }

        return result;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }

}
