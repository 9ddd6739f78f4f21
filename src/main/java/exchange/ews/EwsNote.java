package exchange.ews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import xml.XmlReader;

/**
 * A sticky note (item class IPM.StickyNote). EWS has no element of its own for notes and returns
 * them as plain Item elements.
 */
public class EwsNote extends EwsContact {
    // No initializers: the superclass constructor reads the fields in, and initializers would
    // run after it and wipe them.
    private List<String> tags;
    private Date created;

    public EwsNote() {
    }

    EwsNote(XmlReader reader) {
        super(reader);
    }

    @Override
    void readField(XmlReader reader, String name) {
        if ("Categories".equals(name)) {
            reader.next();
            while (reader.hasNext() && !(reader.isEndElement() && "Categories".equals(reader.getLocalName()))) {
                if (reader.isStartElement() && "String".equals(reader.getLocalName())) {
                    getTags().add(reader.getElementText());
                }
                reader.next();
            }
        } else if ("DateTimeCreated".equals(name)) {
            created = XmlUtils.parseDate(reader.getElementText());
        } else {
            super.readField(reader, name);
        }
    }

    public String getMessageClass() {
        return getItemClass();
    }

    public Date getLastModified() {
        return getLastModifiedTime();
    }

    public Date getCreated() {
        return created;
    }

    public List<String> getTags() {
        if (tags == null) {
            tags = new ArrayList<String>();
        }
        return tags;
    }

    public List<String> getCategories() {
        return getTags();
    }

    public void setCategories(List<String> categories) {
        getTags().clear();
        getTags().addAll(categories);
    }

    @Override
    void writeCategories(StringBuilder builder) {
        if (!getTags().isEmpty()) {
            builder.append("<t:Categories>");
            for (String tag : getTags()) {
                builder.append("<t:String>").append(XmlUtils.escapeXml(tag)).append("</t:String>");
            }
            builder.append("</t:Categories>");
        }
    }
}
