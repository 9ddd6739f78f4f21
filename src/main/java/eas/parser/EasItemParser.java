package eas.parser;

import android.text.TextUtils;

import app.account.setup.AttachmentUtils;
import app.calllog.AttachmentUtilities;
import app.message.Attachment;

import com.garrobex.email.provider.contract.Policy;
import com.garrobex.wbxml.WbxmlParser;

/**
 * Base class for item parsers
 */
public abstract class EasItemParser {
    protected final Policy policy;
    protected final long accountId;
    protected final WbxmlParser reader;

    public EasItemParser(WbxmlParser reader, long accountId, Policy accountPolicy) {
        this.reader = reader;
        this.accountId = accountId;
        policy = accountPolicy;
    }

    /**
     * Creates an attachment from the parsed values.
     *
     * @param strName attachment file name
     * @param strLength attachment length
     * @param strLocation attachment location on server
     * @param isInline <code>true</code> if the attachment is inline
     * @param mContentID content id
     * @return the attachment
     */
    protected Attachment buildMessage(String strName, String strLength, String strLocation, boolean
                                              isInline, String mContentID) {
        // The subclass supplies the concrete object, which is created before any field is filled.
        Attachment msg = createMessage();
        // Throws NumberFormatException if the length text is not a decimal long. parseMessage only
        // guarantees that it is non-null.
        msg.size = Long.parseLong(strLength);
        msg.name = strName;
        AttachmentUtils.setContentType(msg, strLocation);
        msg.mimeType = AttachmentUtilities.resolveMimeType(strName, null);
        msg.accountId = accountId;

        // The content id is applied only when it is non-empty, and the last argument is the
        // inverse of isInline.
        if (!TextUtils.isEmpty(mContentID)) {
            AttachmentUtils.setContentId(msg, mContentID, !isInline);
        }

        boolean oversize = false;
        // With no policy the attachment is never flagged.
        if (policy != null) {
            // Flag the attachment when attachments are not allowed or it exceeds the maximum size
            if (policy.dontAllowAttachments) {
                oversize = true;
            } else {
                int maxAttSize = policy.maxAttachmentSize;
                // A maximum of zero or less means no size limit. With a limit of 1000, a size of
                // 1001 is flagged and a size of 1000 is not.
                if ((maxAttSize > 0) && (msg.size > maxAttSize)) {
                    oversize = true;
                }
            }
        }
        if (oversize) {
            // The bit is OR-ed in, so any flags set by createMessage are kept.
            msg.flags |= 0x200;
        }
        return msg;
    }

    /**
     * Parses an attachment element.
     *
     * @return the parsed attachment, or null if name, length or location is missing
     */
    protected Attachment parseMessage() {
        String contentId = null;
        String length = null;
        String name = null;
        String location = null;
        boolean isInline = false;
        // 3 marks the end of the attachment element
        while (reader.findTag(133) != 3) {
            switch (reader.currentTag) {
                case 144:
                case 1104:
                    name = reader.getText();
                    break;
                case 1107:
                    contentId = reader.getText();
                    break;
                case 1109:
                    int inline = reader.getInt();
                    // Only the value 1 marks the attachment inline; any other integer leaves it
                    // not inline.
                    isInline = (inline == 1) ? true : false;
                    break;
                case 135:
                case 1105:
                    location = reader.getText();
                    break;
                case 136:
                case 1100:
                    length = reader.getText();
                    break;
                default:
                    reader.skip();
                    break;
            }
        }
        // The content id and the inline flag are optional. Name, length and location are required.
        if (name == null || length == null || location == null) {
            return null;
        }
        return buildMessage(name, length, location, isInline, contentId);
    }

    /**
     * Create an item object
     *
     * @return a new attachment
     */
    protected abstract Attachment createMessage();
}
