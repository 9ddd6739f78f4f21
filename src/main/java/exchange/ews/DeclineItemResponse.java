package exchange.ews;

/**
 * Declines a meeting request. It refers to the item it answers and may carry a text body.
 */
public class DeclineItemResponse extends ItemBase {
    private final ItemId referenceItemId;

    public DeclineItemResponse(ItemId referenceItemId) {
        this.referenceItemId = referenceItemId;
    }

    @Override
    String getElementName() {
        return "DeclineItem";
    }

    @Override
    void writeFields(StringBuilder builder) {
        super.writeFields(builder);
        referenceItemId.writeToXml(builder, "t:ReferenceItemId");
    }
}
