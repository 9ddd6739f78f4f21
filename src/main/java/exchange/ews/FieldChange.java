package exchange.ews;

/**
 * One property change of an UpdateItem request: the property and the XML of its new value.
 */
public class FieldChange {
    private final BaseRequestElement property;
    private byte[] data;
    private boolean updated;

    public FieldChange(BaseRequestElement property) {
        this.property = property;
    }

    public BaseRequestElement getProperty() {
        return property;
    }

    /**
     * The value as ready-made XML bytes (UTF-8), written inside the item element.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isUpdated() {
        return updated;
    }
}
