/*
 * Collects item, message and calendar field URIs, property tags taken from CodeTable, and extended
 * property definitions as static constants. getDefaultProperties assembles them into the default
 * property list for item requests. It copies the inherited item defaults, appends four inherited
 * fields (MIME content and three reminder fields), then this class's item and message field URIs,
 * then the tag and extended properties. The calendar constants and the version-grouped constants
 * are declared but never placed in that list. Every list entry is typed as BaseRequestElement,
 * which is why FieldUri, PropertyTag and ExtendedPropertyDefinition2 values can share one list.
 */
package exchange.ews;

import java.util.ArrayList;
import java.util.List;

public class ItemSchema extends ItemProperties {
	
	/**
	 * Each FieldUri wraps one prefix-qualified field name. Being static final, a single instance
	 * per field is shared by every user of this schema.
	 */
	public static final FieldUri dateTimeReceived = new FieldUri("item:DateTimeReceived");
	public static final FieldUri inReplyTo = new FieldUri("item:InReplyTo");
	public static final FieldUri isSubmitted = new FieldUri("item:IsSubmitted");
	public static final FieldUri isDraft = new FieldUri("item:IsDraft");
	public static final FieldUri isFromMe = new FieldUri("item:IsFromMe");
    public static final FieldUri isResend = new FieldUri("item:IsResend");
    public static final FieldUri isUnmodified = new FieldUri("item:IsUnmodified");
    public static final FieldUri internetMessageHeaders = new FieldUri("item:InternetMessageHeaders");
    public static final FieldUri dateTimeSent = new FieldUri("item:DateTimeSent");
    public static final FieldUri responseObjects = new FieldUri("item:ResponseObjects");
    public static final FieldUri displayCc = new FieldUri("item:DisplayCc");
    public static final FieldUri displayTo = new FieldUri("item:DisplayTo");
    public static final FieldUri sender = new FieldUri("message:Sender");
    public static final FieldUri toRecipients = new FieldUri("message:ToRecipients");
    public static final FieldUri ccRecipients = new FieldUri("message:CcRecipients");
    public static final FieldUri bccRecipients = new FieldUri("message:BccRecipients");
    public static final FieldUri isReadReceiptRequested = new FieldUri("message:IsReadReceiptRequested");
    public static final FieldUri isDeliveryReceiptRequested = new FieldUri("message:IsDeliveryReceiptRequested");
    public static final FieldUri conversationIndex = new FieldUri("message:ConversationIndex");
    public static final FieldUri conversationTopic = new FieldUri("message:ConversationTopic");
    public static final FieldUri from = new FieldUri("message:From");
    public static final FieldUri internetMessageId = new FieldUri("message:InternetMessageId");
    public static final FieldUri isRead = new FieldUri("message:IsRead");
    /**
     * The uppercase constants from here through LOCATION are not part of the default list built
     * below, so a caller must add them explicitly.
     */
    public static final FieldUri ITEM_CLASS = new FieldUri("item:ItemClass");
    public static final FieldUri RESPONSE_KIND = new FieldUri("calendar:MyResponseType");
    public static final FieldUri MEETING_ITEM_TYPE = new FieldUri("calendar:AppointmentState");
    public static final FieldUri CALENDAR_ITEM_TYPE = new FieldUri("calendar:CalendarItemType");
    public static final FieldUri UID = new FieldUri("calendar:UID");
    public static final FieldUri ORIGINAL_START = new FieldUri("calendar:OriginalStart");
    public static final FieldUri START = new FieldUri("calendar:Start");
    public static final FieldUri END = new FieldUri("calendar:End");
    public static final FieldUri IS_ALL_DAY_EVENT = new FieldUri("calendar:IsAllDayEvent");
    public static final FieldUri LOCATION = new FieldUri("calendar:Location");
    public static final FieldUri isResponseRequested = new FieldUri("message:IsResponseRequested");
    public static final FieldUri references = new FieldUri("message:References");
    public static final FieldUri replyTo = new FieldUri("message:ReplyTo");
    
    /**
     * In the default list, receivedBy and receivedRepresenting sit among the tag properties, after
     * the entry id and before last-modified.
     */
    public static final FieldUri receivedBy = new FieldUri("message:ReceivedBy");
    public static final FieldUri receivedRepresenting = new FieldUri("message:ReceivedRepresenting");
	
	/**
	 * These are the same PropertyTag objects as the CodeTable fields.
	 */
	public static final PropertyTag itemTextProperty = CodeTable.itemTextTag;
	public static final PropertyTag itemAttachmentsProperty = CodeTable.itemAttachmentsTag;
	public static final PropertyTag itemWhenProperty = CodeTable.itemWhenTag;
	public static final PropertyTag itemSizeProperty = CodeTable.itemSizeTag;
	public static final PropertyTag itemCategoriesProperty = CodeTable.itemCategoriesTag;
	/**
	 * Extended properties are defined by a numeric id, a property set and a value type. For
	 * example, commonStringProperty pairs id 34096 with COMMON and STRING, while
	 * commonTextProperty pairs 34084 with the same set and type, so the two differ only by id.
	 */
	public static final ExtendedPropertyDefinition2 commonStringProperty = new ExtendedPropertyDefinition2(34096, PropertySet2.COMMON, PropertyType.STRING);
    public static final ExtendedPropertyDefinition2 commonBooleanProperty = new ExtendedPropertyDefinition2(34068, PropertySet2.COMMON, PropertyType.BOOLEAN);
    public static final ExtendedPropertyDefinition2 commonBinaryProperty = new ExtendedPropertyDefinition2(34080, PropertySet2.COMMON, PropertyType.BINARY);
    public static final ExtendedPropertyDefinition2 commonTextProperty = new ExtendedPropertyDefinition2(34084, PropertySet2.COMMON, PropertyType.STRING);
    public static final PropertyTag itemIdProperty = CodeTable.itemIdTag;
    public static final PropertyTag itemParentFolderProperty = CodeTable.itemParentFolderTag;

    /**
     * Task start and end use consecutive ids 33028 and 33029 in the TASK set, and both are typed
     * SYSTEM_TIME.
     */
    public static final ExtendedPropertyDefinition2 taskStartTimeProperty = new ExtendedPropertyDefinition2(33028, PropertySet2.TASK, PropertyType.SYSTEM_TIME);
    public static final ExtendedPropertyDefinition2 taskEndTimeProperty = new ExtendedPropertyDefinition2(33029, PropertySet2.TASK, PropertyType.SYSTEM_TIME);

    public static final PropertyTag itemEntryIdProperty = CodeTable.itemEntryIdTag;
    public static final PropertyTag itemLastModifiedProperty = CodeTable.itemLastModifiedTag;

    /**
     * Returns a new list on each call. With 47 entries appended here, the result holds the
     * inherited default count plus 47: 30 field entries followed by 17 tag, extended and received
     * fields.
     */
    public static List<BaseRequestElement> getDefaultProperties()
	{
    	List<BaseRequestElement> properties = new ArrayList<BaseRequestElement>();
    	
    	// The size is re-read on every iteration, and each element comes from a fresh
    	// getDefaultProperties call. The copy therefore assumes that method returns the same
    	// contents every time.
    	for(int i=0; i<ItemProperties.getDefaultProperties().size(); i++)
    	{
    		properties.add(ItemProperties.getDefaultProperties().get(i));
    	}
    	
    	// These four constants are inherited from ItemProperties and are added explicitly ahead of
    	// this class's own fields.
    	properties.add(ItemProperties.mimeContent);
    	properties.add(ItemProperties.reminderDueBy);
    	properties.add(ItemProperties.reminderIsSet);
    	properties.add(ItemProperties.reminderMinutesBeforeStart);
    	properties.add(dateTimeReceived);
    	properties.add(inReplyTo);
    	properties.add(isSubmitted);
    	properties.add(isDraft);
    	properties.add(isFromMe);
        properties.add(isResend);
        properties.add(isUnmodified);
        properties.add(internetMessageHeaders);
        properties.add(dateTimeSent);
        properties.add(responseObjects);
        properties.add(displayCc);
        properties.add(displayTo);
        properties.add(sender);
        properties.add(toRecipients);
        properties.add(ccRecipients);
        properties.add(bccRecipients);
        properties.add(isReadReceiptRequested);
        properties.add(isDeliveryReceiptRequested);
        properties.add(conversationIndex);
        properties.add(conversationTopic);
        properties.add(from);
        properties.add(internetMessageId);
        properties.add(isRead);
        properties.add(isResponseRequested);
        properties.add(references);
        properties.add(replyTo);
        
        // Tag and extended properties follow the field URIs. The list accepts them because each
        // one is a BaseRequestElement.
        properties.add(itemTextProperty);
        properties.add(itemAttachmentsProperty);
        properties.add(itemWhenProperty);
        properties.add(itemSizeProperty);
        properties.add(itemCategoriesProperty);
        properties.add(commonStringProperty);
        properties.add(commonBooleanProperty);
        properties.add(commonBinaryProperty);
        properties.add(commonTextProperty);
        properties.add(itemIdProperty);
        properties.add(itemParentFolderProperty);
        properties.add(taskStartTimeProperty);
        properties.add(taskEndTimeProperty);
        properties.add(itemEntryIdProperty);
        properties.add(receivedBy);
        properties.add(receivedRepresenting);
        properties.add(itemLastModifiedProperty);
        
        return properties;
	}

    /** Since Exchange 2007 SP1. */
    public static final FieldUri exchange2007Sp1Property = new FieldUri("item:LastModifiedName");
    /** Since Exchange 2010. */
    public static final FieldUri exchange2010Property1 = new FieldUri("item:ReminderNextTime");
    /**
     * This names the same field string as receivedRepresenting above but is a separate FieldUri
     * object. Only receivedRepresenting is in the default list.
     */
    public static final FieldUri exchange2010Property2 = new FieldUri("message:ReceivedRepresenting");
    /** Since Exchange 2013. */
    public static final FieldUri exchange2013Property1 = new FieldUri("item:NormalizedBody");
    public static final FieldUri exchange2013Property2 = new FieldUri("item:EntityExtractionResult");
    public static final FieldUri exchange2013Property3 = new FieldUri("item:TextBody");
    public static final FieldUri exchange2013Property4 = new FieldUri("item:RetentionDate");
    public static final FieldUri exchange2013Property5 = new FieldUri("item:PolicyTag");
    public static final FieldUri exchange2013Property6 = new FieldUri("item:ArchiveTag");
    /** Known to Exchange 2007 only. */
    public static final FieldUri exchange2007OnlyProperty = new FieldUri("item:Culture");
}
