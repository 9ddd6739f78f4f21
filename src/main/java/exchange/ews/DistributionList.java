package exchange.ews;

import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * A distribution list (DistributionList element) in a contacts folder, with its members.
 */
public class DistributionList extends EwsContact {
    // No initializers: the superclass constructor reads them in.
    private List<DistributionMember> members;
    private String fileAs;
    private String displayName;

    public DistributionList() {
        members = new ArrayList<DistributionMember>();
    }

    DistributionList(XmlReader reader) {
        super(reader);
        if (members == null) {
            members = new ArrayList<DistributionMember>();
        }
    }

    @Override
    void readField(XmlReader reader, String name) {
        if ("FileAs".equals(name)) {
            fileAs = reader.getElementText();
        } else if ("DisplayName".equals(name)) {
            displayName = reader.getElementText();
        } else if ("Members".equals(name)) {
            if (members == null) {
                members = new ArrayList<DistributionMember>();
            }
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

    @Override
    void writeFields(StringBuilder builder) {
        super.writeFields(builder);
        if (fileAs != null) {
            builder.append("<t:FileAs>").append(XmlUtils.escapeXml(fileAs)).append("</t:FileAs>");
        }
        if (displayName != null) {
            builder.append("<t:DisplayName>").append(XmlUtils.escapeXml(displayName)).append("</t:DisplayName>");
        }
        if (!members.isEmpty()) {
            builder.append("<t:Members>");
            for (DistributionMember member : members) {
                builder.append(member);
            }
            builder.append("</t:Members>");
        }
    }

    /** The name the list is filed under. */
    public void setName(String name) {
        this.fileAs = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<DistributionMember> getMembers() {
        return members;
    }

    @Override
    String getElementName() {
        return "DistributionList";
    }
}
