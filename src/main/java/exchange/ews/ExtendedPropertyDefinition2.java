package exchange.ews;

/**
 * An extended property named by its numeric id in a well-known property set.
 */
public class ExtendedPropertyDefinition2 extends BaseRequestElement {
    private final int id;
    private final PropertySet2 propertySet;
    private final PropertyType type;

    public ExtendedPropertyDefinition2(int id, PropertySet2 propertySet, PropertyType type) {
        this.id = id;
        this.propertySet = propertySet;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public PropertySet2 getPropertySet() {
        return propertySet;
    }

    public PropertyType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "<t:ExtendedFieldURI DistinguishedPropertySetId=\"" + EnumConverter.toXmlValue(propertySet)
                + "\" PropertyId=\"" + id + "\" PropertyType=\"" + EnumConverter.toXmlValue(type) + "\"/>";
    }
}
