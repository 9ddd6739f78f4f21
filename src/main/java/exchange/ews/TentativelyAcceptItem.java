package exchange.ews;

/**
 * Tentatively accepts a meeting request. It refers to the item it answers and may carry a text body.
 */
public class TentativelyAcceptItem extends ItemBase {
    private final ItemId referenceItemId;

    public TentativelyAcceptItem(ItemId referenceItemId) {
        this.referenceItemId = referenceItemId;
    }

    @Override
    String getElementName() {
        return "TentativelyAcceptItem";
    }

    @Override
    void writeFields(StringBuilder builder) {
        super.writeFields(builder);
        referenceItemId.writeToXml(builder, "t:ReferenceItemId");
    }
}
