package exchange.ews;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The changes to one item in an UpdateItem request: fields to set and fields to delete.
 */
public class ItemChanges {
    private ItemId itemId;
    private final List<FieldChange> setFields = new ArrayList<FieldChange>();
    private final List<BaseRequestElement> deleteFields = new ArrayList<BaseRequestElement>();
    private final List<FieldChange> appendFields = new ArrayList<FieldChange>();

    public ItemChanges() {
    }

    public ItemChanges(ItemId itemId) {
        this.itemId = itemId;
    }

    public ItemChanges(ItemId itemId, FieldChange setField) {
        this.itemId = itemId;
        this.setFields.add(setField);
    }

    public ItemChanges(ItemId itemId, List<FieldChange> setFields, List<BaseRequestElement> deleteFields) {
        this.itemId = itemId;
        if (setFields != null) {
            this.setFields.addAll(setFields);
        }
        if (deleteFields != null) {
            this.deleteFields.addAll(deleteFields);
        }
    }

    /**
     * Changes that also append values to list fields, such as a distribution list's members; the
     * appends are sent after the sets and deletes.
     */
    public ItemChanges(ItemId itemId, List<FieldChange> setFields, List<BaseRequestElement> deleteFields,
            List<FieldChange> appendFields) {
        this(itemId, setFields, deleteFields);
        this.appendFields.addAll(appendFields);
    }

    /**
     * Names the item these changes apply to.
     */
    public void addItem(ItemId itemId) {
        this.itemId = itemId;
    }

    public ItemId getItemId() {
        return itemId;
    }

    public List<FieldChange> getSetFields() {
        return setFields;
    }

    public List<BaseRequestElement> getDeleteFields() {
        return deleteFields;
    }

    public List<FieldChange> getAppendFields() {
        return appendFields;
    }

    void writeToXml(OutputStream out) throws IOException {
        StringBuilder builder = new StringBuilder("<t:ItemChange>");
        itemId.writeToXml(builder);
        builder.append("<t:Updates>");
        out.write(builder.toString().getBytes(StandardCharsets.UTF_8));
        for (FieldChange change : setFields) {
            out.write(("<t:SetItemField>" + change.getProperty() + "<t:Item>").getBytes(StandardCharsets.UTF_8));
            if (change.getData() != null) {
                out.write(change.getData());
            }
            out.write("</t:Item></t:SetItemField>".getBytes(StandardCharsets.UTF_8));
        }
        for (BaseRequestElement property : deleteFields) {
            out.write(("<t:DeleteItemField>" + property + "</t:DeleteItemField>").getBytes(StandardCharsets.UTF_8));
        }
        for (FieldChange change : appendFields) {
            out.write(("<t:AppendToItemField>" + change.getProperty() + "<t:Item>").getBytes(StandardCharsets.UTF_8));
            out.write(change.getData());
            out.write("</t:Item></t:AppendToItemField>".getBytes(StandardCharsets.UTF_8));
        }
        out.write("</t:Updates></t:ItemChange>".getBytes(StandardCharsets.UTF_8));
    }
}
