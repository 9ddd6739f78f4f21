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
    public static final FieldUri displayName = new FieldUri("item:DisplayName");
    /** Since Exchange 2007 SP1. */
    public static final FieldUri effectiveRights = new FieldUri("item:EffectiveRights");
    /** Since Exchange 2010. */
    public static final FieldUri isAssociated = new FieldUri("item:IsAssociated");
    public static final FieldUri webClientEditFormQueryString = new FieldUri("item:WebClientEditFormQueryString");
    public static final FieldUri webClientReadFormQueryString = new FieldUri("item:WebClientReadFormQueryString");
    public static final FieldUri conversationId = new FieldUri("item:ConversationId");
    public static final FieldUri uniqueBody = new FieldUri("item:UniqueBody");
    /** Since Exchange 2013. */
    public static final FieldUri storeEntryId = new FieldUri("item:StoreEntryId");
    public static final FieldUri flag = new FieldUri("item:Flag");
    public static final FieldUri instanceKey = new FieldUri("item:InstanceKey");
    public static final FieldUri policyTag = new FieldUri("item:PolicyTag");
    public static final FieldUri archiveTag = new FieldUri("item:ArchiveTag");
    public static final FieldUri retentionDate = new FieldUri("item:RetentionDate");
    public static final FieldUri preview = new FieldUri("item:Preview");
    public static final FieldUri blockStatus = new FieldUri("item:BlockStatus");
    public static final FieldUri hasBlockedImages = new FieldUri("item:HasBlockedImages");
    public static final FieldUri iconIndex = new FieldUri("item:IconIndex");
    public static final FieldUri iconIndex2 = new FieldUri("message:IconIndex");
    /** Never asked of the server. */
    public static final FieldUri nextPredictedAction = new FieldUri("item:NextPredictedAction");
    public static final FieldUri groupingAction = new FieldUri("item:GroupingAction");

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
