/*
 * Reads the attachment list of a synced message from a WBXML stream. Each attachment element is
 * turned into a MessageAttachmentValue through the inherited parseMessage, and the results are
 * collected in stream order.
 */
package eas.sync2;

import com.garrobex.email.provider.contract.Policy;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.wbxml.WbxmlParser;

import eas.parser.EasItemParser;

import java.util.ArrayList;

/**
 * Handle the Attachments element during message sync.
 */
public class AttachmentsParser extends EasItemParser
{

    public AttachmentsParser (final WbxmlParser parser, final long accountId, final Policy securityPolicy)
    {
        super(parser, accountId, securityPolicy);
    }

    @Override
    protected MessageAttachmentValue createMessage ()
    {
        return new MessageAttachmentValue();
    }

    public ArrayList<MessageAttachmentValue> parseAttachments ()
    {
        ArrayList<MessageAttachmentValue> ret = new ArrayList<MessageAttachmentValue>();
        // The tag current on entry is the list element itself, so the loop reads its children
        // until findTag returns 3 for that tag.
        final int endTag = reader.currentTag;
        while (reader.findTag(endTag) != 3)
        {
            switch (reader.currentTag)
            {
            case 133:
            case 1103:
                // Each attachment has fields for the attachment info.
                MessageAttachmentValue newAttachment = (MessageAttachmentValue) parseMessage();
                // Attachments that parse to null are dropped, and an empty list is returned when
                // none are read.
                if (newAttachment != null)
                {
                    ret.add(newAttachment);
                }
                break;
            default:
                // Other children are skipped whole and add nothing to the list.
                reader.skip();
                break;
            }
        }
        return ret;
    }

}
