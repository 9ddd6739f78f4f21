package exchange.ews;

import xml.XmlReader;

/**
 * An extended property and its value: the path (a MAPI tag, a numbered or a named property) and
 * the value as text.
 */
public class ExtendedProperty {
    private BaseRequestElement propertyPath;
    private String value;

    public ExtendedProperty(BaseRequestElement propertyPath, String value) {
        this.propertyPath = propertyPath;
        this.value = value;
    }

    public ExtendedProperty(BaseRequestElement propertyPath, boolean value) {
        this(propertyPath, Boolean.toString(value));
    }

    /**
     * Reads an ExtendedProperty element: its ExtendedFieldURI and its Value.
     */
    ExtendedProperty(XmlReader reader) {
        while (reader.hasNext()) {
            if (reader.isStartElement() && "ExtendedFieldURI".equals(reader.getLocalName())) {
                propertyPath = readPath(reader);
            } else if (reader.isStartElement() && "Value".equals(reader.getLocalName())) {
                value = reader.getElementText();
            }
            if (reader.isEndElement() && "ExtendedProperty".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    private static BaseRequestElement readPath(XmlReader reader) {
        PropertyType type = PropertyType.STRING;
        String typeName = reader.getAttributeValue(null, "PropertyType");
        for (PropertyType candidate : PropertyType.values()) {
            if (EnumConverter.toXmlValue(candidate).equals(typeName)) {
                type = candidate;
            }
        }
        String tag = reader.getAttributeValue(null, "PropertyTag");
        if (tag != null) {
            int id = tag.startsWith("0x") ? Integer.parseInt(tag.substring(2), 16) : Integer.parseInt(tag);
            return new PropertyTag(id, type.code);
        }
        String setName = reader.getAttributeValue(null, "DistinguishedPropertySetId");
        String propertyId = reader.getAttributeValue(null, "PropertyId");
        String propertyName = reader.getAttributeValue(null, "PropertyName");
        for (PropertySet2 set : PropertySet2.values()) {
            if (EnumConverter.toXmlValue(set).equals(setName)) {
                return propertyId != null ? new ExtendedPropertyDefinition2(Integer.parseInt(propertyId), set, type)
                        : new ExtendedPropertyDefinition(propertyName, set, type);
            }
        }
        return new ExtendedPropertyDefinition(propertyName, reader.getAttributeValue(null, "PropertySetId"), type);
    }

    public BaseRequestElement getPropertyPath() {
        return propertyPath;
    }

    public BaseRequestElement getProperty() {
        return propertyPath;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "<t:ExtendedProperty>" + propertyPath + "<t:Value>" + XmlUtils.escapeXml(value)
                + "</t:Value></t:ExtendedProperty>";
    }
}
