package exchange.ews;

import java.util.ArrayList;
import java.util.List;

/**
 * The FolderShape of a folder request: a base set plus additional properties.
 */
public class FolderShape {
    private final BasePropertySet baseShape;
    private final List<BaseRequestElement> additionalProperties;

    public FolderShape(BasePropertySet baseShape) {
        this.baseShape = baseShape;
        this.additionalProperties = new ArrayList<BaseRequestElement>();
    }

    public FolderShape(List<BaseRequestElement> additionalProperties) {
        this.baseShape = BasePropertySet.ID;
        this.additionalProperties = new ArrayList<BaseRequestElement>(additionalProperties);
    }

    public List<BaseRequestElement> getAdditionalProperties() {
        return additionalProperties;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("<FolderShape><t:BaseShape>");
        builder.append(PropertySet.baseShapeToString(baseShape)).append("</t:BaseShape>");
        PropertySet.appendProperties(builder, additionalProperties);
        return builder.append("</FolderShape>").toString();
    }
}
