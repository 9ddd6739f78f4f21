/*
 * Decides whether an outgoing message can be sent as a smart reply or forward of a message already
 * on the server. If it can, it holds what that request needs: the original item and collection
 * server ids, the reply flag, attachments not matched on the original, whether MIME is replaced,
 * and an instance time. create reads state bits from the message, checks account capability 2048,
 * and dispatches to buildInstanceSend or buildSmartSend. Each builder returns null whenever smart
 * sending cannot be used, and toQueryString renders the command and ids as query parameters.
 */
package app.eas.command;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.account.setup.AttachmentUtils;
import app.account.setup.MessageStore;
import app.common.Logger2;
import app.secure.SecureMessageUtils;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SmartSendInfo
{
    private final ArrayList<MessageAttachmentValue> attachments;
    private final String collectionId;
    private final String instanceId;
    private final boolean isReply;
    private final String itemId;
    private final boolean replaceMime;
    
    private SmartSendInfo(final String itemId, final String collectionId, final boolean isReply, final ArrayList<MessageAttachmentValue> attachments, final boolean replaceMime, final String instanceId) {
        this.itemId = itemId;
        this.collectionId = collectionId;
        this.isReply = isReply;
        this.attachments = attachments;
        this.replaceMime = replaceMime;
        this.instanceId = instanceId;
    }
    
    /**
     * True only when exactly one of reply and forward holds and the account has capability 2048.
     * Reply without forward passes; both or neither fail.
     */
    private static boolean isSmartSendAllowed(final Context context, final Account account, final boolean reply, final boolean forward) {
        return (reply || forward) && (!reply || !forward) && account.hasCapability(context, 2048L);
    }
    
    /**
     * Signed messages never use smart send. The remaining cases are handled below in order.
     */
    private static SmartSendInfo buildSmartSend(final Context context, final MessageValue messageValue, final boolean isReply, final boolean isForward, final long state, final String itemId, final String collectionId, final long originalMsgId, final boolean allowReplaceMime) {
        if (SecureMessageUtils.isSigned(state)) {
            return null;
        }
        final List<MessageAttachmentValue> originalAttachments = MessageAttachmentValue.getForMessage(context, originalMsgId);
        // With state bit 0x400000000 clear, the message is handled as modified and only
        // replace-MIME is possible.
        if ((state & 0x400000000L) == 0x0L) {
            return buildForModifiedMessage(isReply, itemId, collectionId, allowReplaceMime, originalAttachments);
        }
        final List<MessageAttachmentValue> attachments = messageValue.getAttachments();
        // For a forward, any original attachment whose content type is missing from the new
        // message switches to the replace-MIME path.
        if (isForward) {
            for (final MessageAttachmentValue originalAttachment : originalAttachments) {
                if (isUnmatchedAttachment(originalAttachment, attachments)) {
                    return buildForMissingAttachment(isReply, itemId, collectionId, allowReplaceMime, originalAttachments, originalAttachment.id);
                }
            }
        }
        // Collects new attachments whose content type matches no original. It stays null when all
        // match, so getAttachments can return null. For example, an original with image/png and a
        // new message with image/png and application/pdf give [pdf].
        ArrayList<MessageAttachmentValue> newAttachments = null;
        for (final MessageAttachmentValue attachment : attachments) {
            if (!isUnmatchedAttachment(attachment, originalAttachments)) {
                continue;
            }
            if (newAttachments == null) {
                newAttachments = new ArrayList<MessageAttachmentValue>();
            }
            newAttachments.add(attachment);
        }
        // replaceMime comes from state bit 0x10000000000000 here, not from allowReplaceMime.
        return new SmartSendInfo(itemId, collectionId, isReply, newAttachments, (state & 0x10000000000000L) != 0x0L, null);
    }
    
    /**
     * Requires allowReplaceMime and both server ids. The result has isReply false, so it renders
     * as SmartForward, with no attachments and replaceMime false.
     */
    private static SmartSendInfo buildInstanceSend(final MessageValue messageValue, final String itemId, final String collectionId, final boolean allowReplaceMime) {
        if (!allowReplaceMime) {
            return null;
        }
        String originalEventInstanceTime = MessageStore.getOriginalEventInstanceTime(messageValue);
        // An empty time is kept as it is. A numeric one is converted with
        // CalendarProvider.toEasDateTime, and a non-numeric one becomes null with a warning.
        if (!TextUtils.isEmpty(originalEventInstanceTime)) {
            try {
                originalEventInstanceTime = CalendarProvider.toEasDateTime(Long.valueOf(originalEventInstanceTime));
            }
            catch (NumberFormatException ex) {
                Logger2.warn("EAS", "Failed to parse instance Id: %s", originalEventInstanceTime);
                originalEventInstanceTime = null;
            }
        }
        if (itemId != null && collectionId != null) {
            return new SmartSendInfo(itemId, collectionId, false, null, false, originalEventInstanceTime);
        }
        return null;
    }
    
    public static SmartSendInfo create(final Context context, final Account account, final MessageValue messageValue, final boolean allowReplaceMime) {
        final long state = messageValue.getState();
        // Either of two state bits marks a reply.
        final boolean isReply = (0x20000000L & state) != 0x0L || (0x100000000L & state) != 0x0L;
        final boolean isForward = (0x40000000L & state) != 0x0L;
        final boolean isInstance = (0x2000000000000L & state) != 0x0L;
        // Instance messages are checked as forwards, so a message flagged both as a reply and as
        // an instance is refused.
        if (!isSmartSendAllowed(context, account, isReply, isForward || isInstance)) {
            Logger2.info("EAS", "Message:%s not eligible for smart sending", messageValue.id);
            return null;
        }
        final long originalMsgId = MessageStore.getOriginalMsgId(messageValue);
        final String originalMsgServerId = MessageStore.getOriginalMsgServerId(messageValue);
        final String originalFolderServerId = MessageStore.getOriginalFolderServerId(messageValue);
        if (isInstance) {
            return buildInstanceSend(messageValue, originalMsgServerId, originalFolderServerId, allowReplaceMime);
        }
        // Smart reply or forward needs a positive local id of the original and both server ids;
        // otherwise the result is null.
        if (originalMsgId > 0L && originalMsgServerId != null && originalFolderServerId != null) {
            return buildSmartSend(context, messageValue, isReply, isForward, state, originalMsgServerId, originalFolderServerId, originalMsgId, allowReplaceMime);
        }
        return null;
    }
    
    /**
     * Replace-MIME is used only when allowed and the original has no inline image; otherwise the
     * result is null.
     */
    private static SmartSendInfo buildForMissingAttachment(final boolean isReply, final String itemId, final String collectionId, final boolean allowReplaceMime, final List<MessageAttachmentValue> originalAttachments, final long attachmentId) {
        if (allowReplaceMime) {
            if (hasInlineImage(originalAttachments)) {
                Logger2.info("EAS", "The original attachment %d is not on new message and the original message contained inline image - cannot use smart send", attachmentId);
                return null;
            }
            Logger2.info("EAS", "Original attachment:%d is not on new message - use replace mime", attachmentId);
            return new SmartSendInfo(itemId, collectionId, isReply, null, true, null);
        }
        else {
            Logger2.info("EAS", "Original attachment:%d is not on new message - cannot use smart send", attachmentId);
            return null;
        }
    }
    
    private static SmartSendInfo buildForModifiedMessage(final boolean isReply, final String itemId, final String collectionId, final boolean allowReplaceMime, final List<MessageAttachmentValue> originalAttachments) {
        if (allowReplaceMime) {
            if (hasInlineImage(originalAttachments)) {
                Logger2.info("EAS", "Original message was modified and contained inline image - cannot use smart send");
                return null;
            }
            Logger2.info("EAS", "Original message was modified - use replace mime");
            return new SmartSendInfo(itemId, collectionId, isReply, null, true, null);
        }
        else {
            Logger2.info("EAS", "Original message was modified - cannot use smart send");
            return null;
        }
    }
    
    /**
     * An attachment counts as inline when it has a non-empty content id. An empty list gives
     * false.
     */
    private static boolean hasInlineImage(final List<MessageAttachmentValue> attachments) {
        final Iterator<MessageAttachmentValue> iterator = attachments.iterator();
        while (iterator.hasNext()) {
            if (!TextUtils.isEmpty(AttachmentUtils.getContentId(iterator.next()))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Matching is by content type alone. An attachment with a null content type never matches,
     * while any attachment of the same type counts as a match, even a different file. An empty
     * others list gives true.
     */
    private static boolean isUnmatchedAttachment(final MessageAttachmentValue attachment, final List<MessageAttachmentValue> others) {
        final String contentType = AttachmentUtils.getContentType(attachment);
        if (contentType == null) {
            return true;
        }
        final Iterator<MessageAttachmentValue> iterator = others.iterator();
        while (iterator.hasNext()) {
            if (contentType.equals(AttachmentUtils.getContentType(iterator.next()))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Anything that is not a reply, including instance sends, renders as SmartForward. Ids are
     * URI-encoded with ':' left intact; for example, a reply with item 5:12 in collection 5 gives
     * "SmartReply&ItemId=5:12&CollectionId=5".
     */
    public String toQueryString() {
        final StringBuilder sb = new StringBuilder();
        final String command = this.isForward() ? "SmartForward" : "SmartReply";
        sb.append(command);
        sb.append("&ItemId=");
        sb.append(Uri.encode(this.getItemId(), ":"));
        sb.append("&CollectionId=");
        sb.append(Uri.encode(this.getCollectionId(), ":"));
        return sb.toString();
    }
    
    public String getCollectionId() {
        return this.collectionId;
    }
    
    public String getInstanceId() {
        return this.instanceId;
    }
    
    public String getItemId() {
        return this.itemId;
    }
    
    public ArrayList<MessageAttachmentValue> getAttachments() {
        return this.attachments;
    }
    
    public boolean isForward() {
        return !this.isReply;
    }
    
    public boolean isReplaceMime() {
        return this.replaceMime;
    }
}
