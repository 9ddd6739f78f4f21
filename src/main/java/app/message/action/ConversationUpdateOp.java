/*
 * Recomputes a conversation's summary columns after its messages change and caches the result. run
 * loads the conversation and deletes it when it has no messages left. Otherwise it fetches the
 * last message (plus messageId when that differs) in one query and caches the requested message's
 * values. It then derives state, participants, subject, summary and extras text and saves them.
 * Only a successful save refreshes the cached conversation and, for CONV_UPDATE events, fills
 * changeInfo.
 */
package app.message.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.ConversationQueries;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.service.ConversationValue;

import java.util.HashMap;

public class ConversationUpdateOp extends Action {

    private Long conversationId;
    private Long messageId;

    /**
     * With no message id, nothing beyond the last message is fetched or cached.
     */
    protected ConversationUpdateOp(MessageProvider2 owner, Long conversationId, boolean shouldOverrideIsNewContentToTrue) {
        this(owner, conversationId, null, shouldOverrideIsNewContentToTrue);
    }

    protected ConversationUpdateOp(MessageProvider2 owner, Long conversationId, Long messageId, boolean shouldOverrideIsNewContentToTrue) {
        super(owner);
        this.conversationId = conversationId;
        this.messageId = messageId;
        this.isNewContent = shouldOverrideIsNewContentToTrue;
    }

    /**
     * Field initializers run right after super(owner) and before the rest of the constructor body,
     * so this false default is always replaced by the constructor argument.
     */
    private boolean isNewContent = false;

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo changeInfo) {
        boolean success = true;

        // Get the conversation
        ConversationValue conversation = ConversationQueries.getConversation(db, conversationId);

        // A missing conversation changes nothing and still reports SUCCESS, because success starts
        // true.
        if (conversation != null) {
            if (conversation.totalMessageCount == 0) {
                // changeInfo is filled only for CONV_UPDATE events, with the read flag set true on
                // deletion and false after a normal update.
                provider.deleteConversation(db, conversation);
                // Conversation has no messages left, signify the delete
                if (changeInfo.getEvent() == ChangeInfo.ChangeEvent.CONV_UPDATE) {
                    changeInfo.setEntityUri(conversation.entityUri.toString());
                    changeInfo.setConversationRead(true);
                }
            } else {
                Long messageIdFromChangeInfo = messageId;
                ContentValues lastMessageValues = null;
                if (conversation.lastMessageId > -1) {
                    // Example with lastMessageId 10: messageId 12 fetches {10, 12} and caches
                    // message 12; messageId 10 fetches {10} and caches the last message's values
                    // under 10; a null messageId fetches {10} and caches nothing. The Long is
                    // unboxed, so these compare numbers, not references.
                    boolean hasChangeInfoMessage = messageIdFromChangeInfo != null && messageIdFromChangeInfo != conversation.lastMessageId;
                    boolean isChangeInfoMessageSame = messageIdFromChangeInfo != null && messageIdFromChangeInfo == conversation.lastMessageId;
                    long[] allMessagesToGet = hasChangeInfoMessage ?
                            new long[]{conversation.lastMessageId, messageIdFromChangeInfo} :
                            new long[]{conversation.lastMessageId};
                    HashMap<Long, ContentValues> retMessages = ConversationQueries.getMessages(db, allMessagesToGet);
                    // An empty result leaves lastMessageValues null, so only state is updated
                    // below and a warning is logged.
                    if (retMessages.size() > 0) {
                        lastMessageValues = retMessages.get(conversation.lastMessageId);
                        ContentValues changeMessageValues = hasChangeInfoMessage ? retMessages.get(messageIdFromChangeInfo) :
                                isChangeInfoMessageSame ? lastMessageValues : null;
                        if (changeMessageValues != null) {
                            provider.putCachedValues("Message", messageIdFromChangeInfo, changeMessageValues);
                        } else if (messageIdFromChangeInfo != null) {
                            Logger2.warn("MessageProvider", "ConversationUpdate couldn't get values for the message %s in the conversation %s.", messageIdFromChangeInfo, conversationId);
                        }
                    }
                }


                ContentValues updates = new ContentValues();

                // State is derived from the conversation and the isNewContent flag, and it is
                // written even when the last message could not be read.
                long convStateBits = ConversationQueries.getConversationFlags(conversation, isNewContent);
                updates.put("state", convStateBits);
                Logger2.debug("MessageProvider", "ConversationUpdate conversation state = %d", convStateBits);

                // Get the last message associated
                if (lastMessageValues != null) {
                    updates.put("participants", ConversationQueries.getParticipants(db, lastMessageValues, conversation));
                    updates.put("subject", ConversationQueries.getSubject(conversation, lastMessageValues));
                    updates.put("summary", ConversationQueries.getBodyPreview(conversation, lastMessageValues));
                    updates.put("system_extras_text", ConversationQueries.getSubId(conversation, lastMessageValues));
                    Logger2.debug("MessageProvider", "ConversationUpdate lastMsg state = %d", lastMessageValues.getAsLong("state"));
                } else if (conversation.lastMessageId > -1) {
                    Logger2.warn("MessageProvider", "ConversationUpdate couldn't get values for the last message %s in the conversation %s.", conversation.lastMessageId, conversationId);
                }

                // The cache is refreshed only after the save succeeds, so a failed save leaves the
                // previously cached conversation in place.
                success = ConversationQueries.saveConversation(db, conversation.id, updates);
                if (success) {
                    // Cached values are the loaded conversation overlaid with this update's
                    // columns.
                    ContentValues saveValues = conversation.toContentValues(false);
                    saveValues.putAll(updates);
                    // is_new_content is cached only when bit 0x80 is set and 0x200000 is clear;
                    // e.g. 0x80 qualifies, 0x200080 does not.
                    if (((convStateBits & 0x80L) > 0) &&
                            ((convStateBits & 0x200000L) == 0)) {
                        saveValues.put("is_new_content", this.isNewContent);
                    }

                    provider.putCachedValues("Conversation", conversation.id, saveValues);

                    if (changeInfo.getEvent() == ChangeInfo.ChangeEvent.CONV_UPDATE) {
                        changeInfo.setEntityUri(conversation.entityUri.toString());
                        changeInfo.setConversationRead(false);
                    }
                }
            }

        }
        return success ? ActionResult.SUCCESS : ActionResult.FAILURE;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
