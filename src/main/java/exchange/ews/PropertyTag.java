package exchange.ews;

/**
 * A MAPI property tag: the high 16 bits are the property id, the low 16 bits its type.
 */
public class PropertyTag extends BaseRequestElement {
    private final int tag;
    private final int type;

    public PropertyTag(long code) {
        this((int) (code >>> 16) & 0xFFFF, (int) (code & 0xFFFF));
    }

    public PropertyTag(int tag, int type) {
        this.tag = tag;
        this.type = type;
    }

    public int getTag() {
        return tag;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        PropertyType propertyType = PropertyType.fromCode(type);
        return "<t:ExtendedFieldURI PropertyTag=\"0x" + Integer.toHexString(tag) + "\" PropertyType=\""
                + (propertyType != null ? EnumConverter.toXmlValue(propertyType) : "String") + "\"/>";
    }
}
