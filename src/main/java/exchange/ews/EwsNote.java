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
    private Date created;

    public EwsNote() {
    }

    EwsNote(XmlReader reader) {
        super(reader);
    }

    @Override
    void readField(XmlReader reader, String name) {
        if ("DateTimeCreated".equals(name)) {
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
        return getCategories();
    }
}
