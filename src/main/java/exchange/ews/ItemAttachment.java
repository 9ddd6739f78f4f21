package exchange.ews;

import xml.XmlReader;

/**
 * An item attached to another item (an attached message, for example): its id, name and the item.
 */
public class ItemAttachment extends ResponseBase {
    private EwsContact item;

    ItemAttachment(XmlReader reader) {
        while (reader.hasNext()) {
            if (reader.isStartElement() && !readCommonField(reader)) {
                String element = reader.getLocalName();
                if (item == null && ("Message".equals(element) || "Item".equals(element)
                        || "CalendarItem".equals(element) || "Contact".equals(element))) {
                    item = EmptyItemResponse.newItem(reader);
                }
            }
            if (reader.isEndElement() && "ItemAttachment".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    public EwsContact getItem() {
        return item;
    }

    @Override
    void appendXml(StringBuilder builder) {
        builder.append("<t:ItemAttachment>");
        if (name != null) {
            builder.append("<t:Name>").append(XmlUtils.escapeXml(name)).append("</t:Name>");
        }
        if (item != null) {
            item.writeToXml(builder);
        }
        builder.append("</t:ItemAttachment>");
    }
}
