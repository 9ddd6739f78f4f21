package exchange.ews;

/**
 * An extended property named by a string in a property set, either a well-known set or one given
 * by its GUID.
 */
public class ExtendedPropertyDefinition extends BaseRequestElement {
    private final String name;
    private final PropertySet2 propertySet;
    private final String propertySetId;
    private final PropertyType type;

    public ExtendedPropertyDefinition(String name, PropertySet2 propertySet, PropertyType type) {
        this.name = name;
        this.propertySet = propertySet;
        this.propertySetId = null;
        this.type = type;
    }

    ExtendedPropertyDefinition(String name, String propertySetId, PropertyType type) {
        this.name = name;
        this.propertySet = null;
        this.propertySetId = propertySetId;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        String set = propertySet != null
                ? "DistinguishedPropertySetId=\"" + EnumConverter.toXmlValue(propertySet) + "\""
                : "PropertySetId=\"" + propertySetId + "\"";
        return "<t:ExtendedFieldURI " + set + " PropertyName=\"" + XmlUtils.escapeXml(name)
                + "\" PropertyType=\"" + EnumConverter.toXmlValue(type) + "\"/>";
    }
}
