package exchange.ews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import xml.XmlReader;

/**
 * Base of every item the service reads or creates: message, contact, calendar item, task, note,
 * meeting response. It reads the item's own child elements and writes the item for CreateItem.
 */
public class EwsContact {
    ItemId id;
    FolderId parentFolderId;
    String itemClass;
    String subject;
    String body;
    BodyType bodyType = BodyType.TEXT;
    long size;
    Date lastModifiedTime;
    String textBody;
    MimeContent mimeContent;
    long localMessageId;
    // Created on first use: a subclass's reads run inside this class's constructor.
    private List<String> categories;
    private List<ResponseBase> attachments;
    final ExtendedPropertyList extendedProperties = new ExtendedPropertyList();

    public EwsContact() {
    }

    /**
     * Reads from the reader's start tag to its matching end tag; nested elements of the same name
     * (an attached item) are skipped over.
     */
    EwsContact(XmlReader reader) {
        int depth = 0;
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                depth++;
                if (depth == 2) {
                    readField(reader, reader.getLocalName());
                    if (reader.isEndElement()) {
                        depth--;
                    }
                }
            } else if (reader.isEndElement()) {
                depth--;
                if (depth == 0) {
                    break;
                }
            }
            reader.next();
        }
    }

    /**
     * Reads one child element; when it reads the element's text the reader ends on its end tag.
     */
    void readField(XmlReader reader, String name) {
        if ("ItemId".equals(name)) {
            id = new ItemId(reader, name);
        } else if ("ParentFolderId".equals(name)) {
            parentFolderId = new FolderId(reader, name);
        } else if ("ItemClass".equals(name)) {
            itemClass = reader.getElementText();
        } else if ("Subject".equals(name)) {
            subject = reader.getElementText();
        } else if ("Body".equals(name)) {
            String type = reader.getAttributeValue(null, "BodyType");
            if ("HTML".equalsIgnoreCase(type)) {
                bodyType = BodyType.HTML;
            }
            body = reader.getElementText();
        } else if ("MimeContent".equals(name)) {
            String characterSet = reader.getAttributeValue(null, "CharacterSet");
            mimeContent = new MimeContent(XmlUtils.toBytes(reader.getElementText()));
            mimeContent.setCharacterSet(characterSet);
        } else if ("TextBody".equals(name)) {
            textBody = reader.getElementText();
        } else if ("Size".equals(name)) {
            String value = reader.getElementText();
            size = value.length() > 0 ? Long.parseLong(value) : 0;
        } else if ("Categories".equals(name)) {
            reader.next();
            while (reader.hasNext() && !(reader.isEndElement() && "Categories".equals(reader.getLocalName()))) {
                if (reader.isStartElement() && "String".equals(reader.getLocalName())) {
                    getCategories().add(reader.getElementText());
                }
                reader.next();
            }
        } else if ("Attachments".equals(name)) {
            reader.next();
            while (reader.hasNext() && !(reader.isEndElement() && name.equals(reader.getLocalName()))) {
                if (reader.isStartElement() && "FileAttachment".equals(reader.getLocalName())) {
                    getAttachments().add(new FileAttachment(reader));
                } else if (reader.isStartElement() && "ItemAttachment".equals(reader.getLocalName())) {
                    getAttachments().add(new ItemAttachment(reader));
                }
                reader.next();
            }
        } else if ("ExtendedProperty".equals(name)) {
            extendedProperties.add(new ExtendedProperty(reader));
        } else if ("LastModifiedTime".equals(name)) {
            lastModifiedTime = XmlUtils.parseDate(reader.getElementText());
        }
    }

    /**
     * The element name this item is written and read under.
     */
    String getElementName() {
        return "Item";
    }

    void writeToXml(StringBuilder builder) {
        builder.append("<t:").append(getElementName()).append(">");
        writeFields(builder);
        builder.append("</t:").append(getElementName()).append(">");
    }

    void writeFields(StringBuilder builder) {
        if (mimeContent != null) {
            mimeContent.appendXml(builder);
        }
        if (itemClass != null) {
            builder.append("<t:ItemClass>").append(XmlUtils.escapeXml(itemClass)).append("</t:ItemClass>");
        }
        if (subject != null) {
            builder.append("<t:Subject>").append(XmlUtils.escapeXml(subject)).append("</t:Subject>");
        }
        if (body != null) {
            builder.append("<t:Body BodyType=\"").append(bodyType == BodyType.HTML ? "HTML" : "Text").append("\">")
                    .append(XmlUtils.escapeXml(body)).append("</t:Body>");
        }
        writeCategories(builder);
        for (ExtendedProperty property : extendedProperties) {
            builder.append(property);
        }
    }

    public ItemId getId() {
        return id;
    }

    public ItemId getItemId() {
        return id;
    }

    public void setItemId(ItemId id) {
        this.id = id;
    }

    public FolderId getParentFolderId() {
        return parentFolderId;
    }

    public String getItemClass() {
        return itemClass;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public ExtendedPropertyList getExtendedProperties() {
        return extendedProperties;
    }

    /**
     * Writes the item's categories; items without categories write nothing.
     */
    void writeCategories(StringBuilder builder) {
        if (!getCategories().isEmpty()) {
            builder.append("<t:Categories>");
            for (String category : getCategories()) {
                builder.append("<t:String>").append(XmlUtils.escapeXml(category)).append("</t:String>");
            }
            builder.append("</t:Categories>");
        }
    }

    public List<String> getCategories() {
        if (categories == null) {
            categories = new ArrayList<String>();
        }
        return categories;
    }

    public void setCategories(List<String> categories) {
        getCategories().clear();
        getCategories().addAll(categories);
    }

    public List<ResponseBase> getAttachments() {
        if (attachments == null) {
            attachments = new ArrayList<ResponseBase>();
        }
        return attachments;
    }

    public boolean hasAttachments() {
        return !getAttachments().isEmpty();
    }

    public long getLocalId() {
        return localMessageId;
    }

    public void setLocalId(long localId) {
        this.localMessageId = localId;
    }

    public BodyElement getBody() {
        return body == null ? null : new BodyElement(body, bodyType);
    }

    public String getHtmlBody() {
        return bodyType == BodyType.HTML ? body : null;
    }

    /**
     * The TextBody the server made of the body, else the body itself when it is plain text.
     */
    public String getTextBody() {
        return textBody != null ? textBody : bodyType == BodyType.TEXT ? body : null;
    }

    public MimeContent getMimeContent() {
        return mimeContent;
    }

    public void setMimeContent(MimeContent mimeContent) {
        this.mimeContent = mimeContent;
    }

    /**
     * The local message row this item was made from.
     */
    public void setLocalMessageId(long localMessageId) {
        this.localMessageId = localMessageId;
    }

    public void setBody(BodyElement body) {
        this.body = body.getText();
        this.bodyType = body.getBodyType();
    }

    public long getSize() {
        return size;
    }

    public Date getLastModifiedTime() {
        return lastModifiedTime;
    }
}
