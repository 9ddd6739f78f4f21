package exchange;

import exchange.ews.ItemId;
import exchange.ews.XmlUtils;

/**
 * Names one occurrence of a recurring series by the master's id and the occurrence's 1-based index.
 */
public class OccurrenceReference extends ItemId {
    private final int instanceIndex;

    public OccurrenceReference(String recurringMasterId, String changeKey, int instanceIndex) {
        super(recurringMasterId, changeKey);
        this.instanceIndex = instanceIndex;
    }

    public int getInstanceIndex() {
        return instanceIndex;
    }

    @Override
    protected void writeToXml(StringBuilder builder) {
        builder.append("<t:OccurrenceItemId RecurringMasterId=\"").append(XmlUtils.escapeXml(getId())).append("\"");
        if (getChangeKey() != null) {
            builder.append(" ChangeKey=\"").append(XmlUtils.escapeXml(getChangeKey())).append("\"");
        }
        builder.append(" InstanceIndex=\"").append(instanceIndex).append("\"/>");
    }
}
