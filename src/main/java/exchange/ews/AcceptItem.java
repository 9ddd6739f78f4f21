package exchange.ews;

/**
 * Accepts a meeting request. It refers to the item it answers and may carry a text body.
 */
public class AcceptItem extends ItemBase {
    private final ItemId referenceItemId;

    public AcceptItem(ItemId referenceItemId) {
        this.referenceItemId = referenceItemId;
    }

    @Override
    String getElementName() {
        return "AcceptItem";
    }

    @Override
    void writeFields(StringBuilder builder) {
        super.writeFields(builder);
        referenceItemId.writeToXml(builder, "t:ReferenceItemId");
    }
}
