package exchange.ews;

import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * The master category list of a mailbox, read from its categories element.
 */
public class CategoryList {
    private final List<String> names = new ArrayList<String>();
    private final List<Category> categories = new ArrayList<Category>();

    CategoryList(XmlReader reader) {
        while (reader.hasNext()) {
            if (reader.isStartElement() && "category".equals(reader.getLocalName())) {
                names.add(reader.getAttributeValue(null, "name"));
                categories.add(new Category(reader));
            } else if (reader.isEndElement() && "categories".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    public List<String> getNames() {
        return names;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
