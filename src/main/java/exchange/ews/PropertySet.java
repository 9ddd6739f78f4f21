package exchange.ews;

import java.util.ArrayList;
import java.util.List;

/**
 * The ItemShape of an item request: a base set, a body type and additional properties.
 */
public class PropertySet {
    private boolean includeMimeContent;
    private final BasePropertySet baseShape;
    private final List<BaseRequestElement> properties = new ArrayList<BaseRequestElement>();
    private BodyType bodyType;
    private int maxBodySize;

    public PropertySet(BasePropertySet baseShape) {
        this.baseShape = baseShape;
    }

    public PropertySet(BasePropertySet baseShape, boolean includeMimeContent) {
        this.baseShape = baseShape;
        this.includeMimeContent = includeMimeContent;
    }

    public PropertySet(List<BaseRequestElement> properties) {
        this(BasePropertySet.ID, properties);
    }

    public PropertySet(BasePropertySet baseShape, List<BaseRequestElement> properties) {
        this.baseShape = baseShape;
        this.properties.addAll(properties);
    }

    public PropertySet(BasePropertySet baseShape, List<BaseRequestElement> properties, BodyType bodyType) {
        this(baseShape, properties);
        this.bodyType = bodyType;
    }

    public PropertySet(BasePropertySet baseShape, BodyType bodyType) {
        this.baseShape = baseShape;
        this.bodyType = bodyType;
    }

    public List<BaseRequestElement> getProperties() {
        return properties;
    }

    /**
     * Sets the body type by its position in BodyType (0 is BEST); older servers get BEST.
     */
    public void setShape(int shape) {
        bodyType = BodyType.values()[shape];
    }

    public void setIncludeMimeContent(boolean includeMimeContent) {
        this.includeMimeContent = includeMimeContent;
    }

    public void setMaxBodySize(int maxBodySize) {
        this.maxBodySize = maxBodySize;
    }

    static String baseShapeToString(BasePropertySet baseShape) {
        return baseShape == BasePropertySet.ID ? "IdOnly" : EnumConverter.toXmlValue(baseShape);
    }

    static void appendProperties(StringBuilder builder, List<BaseRequestElement> properties) {
        if (properties.size() > 0) {
            builder.append("<t:AdditionalProperties>");
            for (BaseRequestElement property : properties) {
                builder.append(property);
            }
            builder.append("</t:AdditionalProperties>");
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("<ItemShape><t:BaseShape>");
        builder.append(baseShapeToString(baseShape)).append("</t:BaseShape>");
        if (includeMimeContent) {
            builder.append("<t:IncludeMimeContent>true</t:IncludeMimeContent>");
        }
        if (bodyType != null) {
            builder.append("<t:BodyType>").append(bodyType == BodyType.HTML ? "HTML" : EnumConverter.toXmlValue(bodyType))
                    .append("</t:BodyType>");
        }
        if (maxBodySize > 0) {
            builder.append("<t:MaximumBodySize>").append(maxBodySize).append("</t:MaximumBodySize>");
        }
        appendProperties(builder, properties);
        return builder.append("</ItemShape>").toString();
    }
}
