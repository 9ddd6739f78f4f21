package exchange.ews;

/**
 * The events a subscription asks for; the element name is the constant's name in camel case
 * followed by "Event", such as NewMailEvent.
 */
public enum ItemEventType {
    COPIED, CREATED, DELETED, FREE_BUSY_CHANGED, MODIFIED, MOVED, NEW_MAIL;

    public String getElementName() {
        return EnumConverter.toXmlValue(this) + "Event";
    }
}
