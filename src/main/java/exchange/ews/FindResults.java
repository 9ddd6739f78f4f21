package exchange.ews;

import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * The items a FindItem request found in one folder, and where the page ends.
 */
public class FindResults extends ServiceResponse {
    private List<EwsContact> items;
    private boolean includesLastItemInRange = true;
    private int totalItemsInView;

    FindResults(XmlReader reader) {
        items = new ArrayList<EwsContact>();
        readMessage(reader, "FindItemResponseMessage");
    }

    @Override
    void readElement(XmlReader reader) {
        String name = reader.getLocalName();
        if ("RootFolder".equals(name)) {
            String last = reader.getAttributeValue(null, "IncludesLastItemInRange");
            String total = reader.getAttributeValue(null, "TotalItemsInView");
            if (last != null) {
                includesLastItemInRange = Boolean.parseBoolean(last);
            }
            if (total != null) {
                totalItemsInView = Integer.parseInt(total);
            }
        } else if ("Items".equals(name)) {
            items = EmptyItemResponse.readItems(reader, "Items");
        }
    }

    public List<EwsContact> getItems() {
        return items;
    }

    public boolean includesLastItemInRange() {
        return includesLastItemInRange;
    }

    public int getTotalItemsInView() {
        return totalItemsInView;
    }
}
