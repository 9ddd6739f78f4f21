package exchange.ews;

import java.util.ArrayList;
import java.util.List;

/**
 * Field URIs common to every item, and the default list asked for when reading items.
 */
public class ItemProperties {
    public static final FieldUri itemId = new FieldUri("item:ItemId");
    public static final FieldUri parentFolderId = new FieldUri("item:ParentFolderId");
    public static final FieldUri itemClass = new FieldUri("item:ItemClass");
    public static final FieldUri mimeContent = new FieldUri("item:MimeContent");
    public static final FieldUri subject = new FieldUri("item:Subject");
    public static final FieldUri sensitivity = new FieldUri("item:Sensitivity");
    public static final FieldUri body = new FieldUri("item:Body");
    public static final FieldUri attachments = new FieldUri("item:Attachments");
    public static final FieldUri dateTimeCreated = new FieldUri("item:DateTimeCreated");
    public static final FieldUri size = new FieldUri("item:Size");
    public static final FieldUri categories = new FieldUri("item:Categories");
    public static final FieldUri importance = new FieldUri("item:Importance");
    public static final FieldUri hasAttachments = new FieldUri("item:HasAttachments");
    public static final FieldUri lastModifiedTime = new FieldUri("item:LastModifiedTime");
    public static final FieldUri reminderDueBy = new FieldUri("item:ReminderDueBy");
    public static final FieldUri reminderIsSet = new FieldUri("item:ReminderIsSet");
    public static final FieldUri reminderMinutesBeforeStart = new FieldUri("item:ReminderMinutesBeforeStart");

    /**
     * A new list on every call: id, parent folder, class, subject, sensitivity, creation time,
     * size, categories, importance, attachments flag and last change time.
     */
    public static List<BaseRequestElement> getDefaultProperties() {
        List<BaseRequestElement> properties = new ArrayList<BaseRequestElement>();
        properties.add(itemId);
        properties.add(parentFolderId);
        properties.add(itemClass);
        properties.add(subject);
        properties.add(sensitivity);
        properties.add(dateTimeCreated);
        properties.add(size);
        properties.add(categories);
        properties.add(importance);
        properties.add(hasAttachments);
        properties.add(lastModifiedTime);
        return properties;
    }
}
