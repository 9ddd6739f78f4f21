package exchange.ews;

import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * A distribution list (DistributionList element) in a contacts folder, with its members.
 */
public class DistributionList extends EwsContact {
    private final List<DistributionMember> members = new ArrayList<DistributionMember>();

    public DistributionList() {
    }

    DistributionList(XmlReader reader) {
        super(reader);
    }

    @Override
    void readField(XmlReader reader, String name) {
        if ("Members".equals(name)) {
            reader.next();
            while (reader.hasNext() && !(reader.isEndElement() && "Members".equals(reader.getLocalName()))) {
                if (reader.isStartElement() && "Member".equals(reader.getLocalName())) {
                    members.add(new DistributionMember(reader));
                }
                reader.next();
            }
        } else {
            super.readField(reader, name);
        }
    }

    public List<DistributionMember> getMembers() {
        return members;
    }

    @Override
    String getElementName() {
        return "DistributionList";
    }
}
