package exchange.ews;

/**
 * Cancels a meeting the user organizes. It refers to the item it answers and may carry a text body.
 */
public class CancelCalendarItemResponse extends EwsContact {
    private final ItemId referenceItemId;

    public CancelCalendarItemResponse(ItemId referenceItemId) {
        this.referenceItemId = referenceItemId;
    }

    @Override
    String getElementName() {
        return "CancelCalendarItem";
    }

    @Override
    void writeFields(StringBuilder builder) {
        super.writeFields(builder);
        referenceItemId.writeToXml(builder, "t:ReferenceItemId");
    }
}
