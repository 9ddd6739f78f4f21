package exchange.ews;

import exchange.Recurrence;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One property change of an UpdateItem request: the property and the XML of its new value.
 */
public class FieldChange {
    private final BaseRequestElement property;
    private byte[] data;
    private boolean updated;
    private Object value;

    public FieldChange(BaseRequestElement property) {
        this.property = property;
    }

    /**
     * A change that sets the property to value; the value's XML is made here.
     */
    public FieldChange(BaseRequestElement property, Object value) {
        this.property = property;
        this.value = value;
        this.data = valueXml(property, value).getBytes(StandardCharsets.UTF_8);
    }

    public Object getValue() {
        return value;
    }

    /**
     * A field URI's value is written as the element named after the URI's part behind the colon
     * ("item:Subject" as Subject); any other property as an ExtendedProperty holding the value.
     */
    private static String valueXml(BaseRequestElement property, Object value) {
        if (value instanceof BodyElement) {
            return value.toString();
        }
        if (value instanceof Recurrence) {
            StringBuilder recurrence = new StringBuilder();
            EwsCalendarItem.writeRecurrence(recurrence, (Recurrence) value);
            return recurrence.toString();
        }
        if (value instanceof DistributionMember) {
            return "<t:Members>" + value + "</t:Members>";
        }
        String text;
        if (value instanceof List) {
            StringBuilder strings = new StringBuilder();
            for (Object entry : (List<?>) value) {
                strings.append("<t:String>").append(XmlUtils.escapeXml(String.valueOf(entry))).append("</t:String>");
            }
            text = strings.toString();
        } else if (value instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            text = format.format((Date) value);
        } else if (value instanceof Flag) {
            text = value.toString();
        } else if (value instanceof FlagStatus && !(property instanceof FieldUri)) {
            text = String.valueOf(Flag.mapiValue((FlagStatus) value));
        } else if (value instanceof Enum) {
            text = EnumConverter.toXmlValue((Enum<?>) value);
        } else {
            text = value == null ? "" : XmlUtils.escapeXml(String.valueOf(value));
        }
        if (property instanceof IndexedFieldUri) {
            return ((IndexedFieldUri) property).valueXml(text);
        }
        if (property instanceof FieldUri) {
            String uri = ((FieldUri) property).getUri();
            String name = uri.substring(uri.indexOf(':') + 1);
            return "<t:" + name + ">" + text + "</t:" + name + ">";
        }
        return "<t:ExtendedProperty>" + property + "<t:Value>" + text + "</t:Value></t:ExtendedProperty>";
    }

    public BaseRequestElement getProperty() {
        return property;
    }

    /**
     * The value as ready-made XML bytes (UTF-8), written inside the item element.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isUpdated() {
        return updated;
    }
}
