package exchange.ews;

import xml.XmlReader;

/**
 * A mailbox's automatic-reply settings.
 */
public class OofSettings {
    private ScheduleState state = ScheduleState.DISABLED;
    private OofState audience = OofState.NONE;
    private TimeRange timeRange;
    private OofMessage internalReply;
    private OofMessage externalReply;

    public OofSettings() {
    }

    /**
     * Reads an OofSettings element of a GetUserOofSettings response.
     */
    OofSettings(XmlReader reader) {
        java.util.Date start = null;
        java.util.Date end = null;
        String reply = null;
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                String name = reader.getLocalName();
                if ("OofState".equals(name)) {
                    state = parse(ScheduleState.values(), reader.getElementText(), ScheduleState.DISABLED);
                } else if ("ExternalAudience".equals(name)) {
                    audience = parse(OofState.values(), reader.getElementText(), OofState.NONE);
                } else if ("StartTime".equals(name)) {
                    start = XmlUtils.parseDate(reader.getElementText());
                } else if ("EndTime".equals(name)) {
                    end = XmlUtils.parseDate(reader.getElementText());
                } else if ("Message".equals(name)) {
                    reply = reader.getElementText();
                }
            } else if (reader.isEndElement()) {
                String name = reader.getLocalName();
                if ("InternalReply".equals(name)) {
                    internalReply = new OofMessage(reply);
                    reply = null;
                } else if ("ExternalReply".equals(name)) {
                    externalReply = new OofMessage(reply);
                    reply = null;
                } else if ("OofSettings".equals(name)) {
                    break;
                }
            }
            reader.next();
        }
        if (start != null && end != null) {
            timeRange = new TimeRange(start, end);
        }
    }

    private static <E extends Enum<E>> E parse(E[] values, String text, E fallback) {
        for (E value : values) {
            if (EnumConverter.toXmlValue(value).equalsIgnoreCase(text)) {
                return value;
            }
        }
        return fallback;
    }

    public ScheduleState getState() {
        return state;
    }

    public void setState(ScheduleState state) {
        this.state = state;
    }

    public OofState getAudience() {
        return audience;
    }

    public void setAudience(OofState audience) {
        this.audience = audience;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public OofMessage getInternalReply() {
        return internalReply;
    }

    public void setInternalReply(OofMessage internalReply) {
        this.internalReply = internalReply;
    }

    public OofMessage getExternalReply() {
        return externalReply;
    }

    public void setExternalReply(OofMessage externalReply) {
        this.externalReply = externalReply;
    }

    void writeToXml(StringBuilder builder) {
        builder.append("<t:UserOofSettings><t:OofState>").append(EnumConverter.toXmlValue(state))
                .append("</t:OofState><t:ExternalAudience>").append(EnumConverter.toXmlValue(audience))
                .append("</t:ExternalAudience>");
        if (timeRange != null) {
            timeRange.writeToXml(builder, "Duration");
        }
        appendReply(builder, "InternalReply", internalReply);
        appendReply(builder, "ExternalReply", externalReply);
        builder.append("</t:UserOofSettings>");
    }

    private static void appendReply(StringBuilder builder, String name, OofMessage reply) {
        if (reply != null) {
            builder.append("<t:").append(name).append("><t:Message>").append(XmlUtils.escapeXml(reply.getMessage()))
                    .append("</t:Message></t:").append(name).append(">");
        }
    }
}
