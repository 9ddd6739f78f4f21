package contacts.ews;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Entity;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import app.common.Logger2;

import app.torrarel.ContactSyncOps;
import app.torrarel.ContactSyncOps.EmailFieldMatcher;
import app.torrarel.ContactSyncOps.FieldMatcher;
import app.torrarel.ContactSyncOps.PostalAddressData;
import app.torrarel.ContactSyncOps.SimpleFieldMatcher;
import app.torrarel.ContactSyncOps.TypedFieldMatcher;
import app.torrarel.ContactsSync;

import crypto.BatchOperation;
import crypto.OperationBatch;

import exchange.ews.BodyElement;
import exchange.ews.Contact;
import exchange.ews.EmailAddress;
import exchange.ews.EwsClient;
import exchange.ews.FileAttachment;
import exchange.ews.ResponseBase;
import exchange.ews.ServiceException;
import exchange.ews.ServiceResponseBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for adding new contacts to the ContactsProvider.
 */
public final class ContactEntityBuilder {
  
  /**
   * SimpleDateFormat is not thread-safe, so this shared instance must not be used from several
   * threads at once.
   */
  private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
  static {
    ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
  
  
  /**
   * No operation is added when the contact has no event date.
   */
  private static void addEvent(Contact item, Entity entity, int block, OperationBatch operations) {
    if (item.getBirthdayEvent() != null) {
      BatchOperation operation = ContactSyncOps.buildEventOperation(entity,
          ISO_DATE_FORMAT.format(item.getBirthdayEvent()), block);
      addOperation(operation, operations);
    }
  }
  
  /**
   * Adds the contact's body as a note, if a body exists
   */
  static void addBody(Contact item, Entity entity, int block, OperationBatch operations) {
    BodyElement body = item.getBody();
    if (body != null) {
      BatchOperation operation = ContactSyncOps.buildNote(entity, body.getText(), block);
      addOperation(operation, operations);
    }
  }
  
  private static void addChildren(Contact item, Entity entity, int block,
      OperationBatch operations) {
    // Skipped when the children list is null or empty. A copy is passed, so the builder gets its
    // own ArrayList.
    if (item.getChildren() != null && item.getChildren().size() > 0) {
      BatchOperation operation = ContactSyncOps.buildMultiFieldData(entity, new ArrayList<>(
          item.getChildren()), "vnd.android.cursor.item/ews_children", block);
      addOperation(operation, operations);
    }
  }
  
  private static void addOrganization(Contact item, Entity entity, int block,
      OperationBatch operations) {
    String company = item.getCompanyName();
    String department = item.getDepartmentName();
    String title = item.getJobTitle();
    String officeLocation = item.getOfficeLocation();
    // One organization row is built when any of the four fields is non-empty. The other fields are
    // passed as they are, possibly null or empty.
    if (!TextUtils.isEmpty(company) || !TextUtils.isEmpty(department)
        || !TextUtils.isEmpty(title) || !TextUtils.isEmpty(officeLocation)) {
      BatchOperation operation = ContactSyncOps.buildOrganization(entity,
          company, department, title, null, officeLocation, block);
      addOperation(operation, operations);
    }
  }
  
  /**
   * Every operation refers back to the raw contact through block, so the raw contact insert at
   * that index must already be in the batch. Builders that return null add nothing, so absent
   * fields are skipped.
   */
  public static void buildContact(Contact item, Entity entity, int block, OperationBatch operations,
      EwsClient client) {
    addOperation(ContactSyncOps.buildStructuredName(entity, item.getDisplayName(), item.getGivenName(),
        item.getFamilyName(), item.getMiddleName(), item.getNameSuffix(), item.getPhoneticGivenName(),
        item.getPhoneticFamilyName(), block),
        operations);
    addLabeledDate(item, entity, block, operations);
    addEmails(item, entity, block, operations);
    addInstantMessages(item, entity, block, operations);
    addChildren(item, entity, block, operations);
    addWorkAddress(item, entity, block, operations);
    addHomeAddress(item, entity, block, operations);
    addOtherAddress(item, entity, block, operations);
    addOrganization(item, entity, block, operations);
    addEvent(item, entity, block, operations);
    addPhones(item, entity, block, operations);
    addRelations(item, entity, block, operations);
    // Calls the client for each attachment, so building a contact can wait on the server. A
    // failure there drops only photo operations.
    addPhoto(item, entity, block, operations, client);
    addBody(item, entity, block, operations);
    addOperation(ContactSyncOps.buildNickname(entity, item.getNickname(), block),
        operations);
    addOperation(ContactSyncOps.buildWebsite(entity, item.getWebsite(), block),
        operations);
  }
  
  /**
   * Adds operations to the batch that match contacts by the given email address.
   * 
   * @param email The email to find
   * @param operations The batch of operations
   * @param backRef The back-reference index
   */
  public static void addEmailFinder(String email, OperationBatch operations, int backRef) {
    // Uses the same mimetype, arguments and found-row marker as addEmails, but without an entity.
    // backRef takes the place of the contact's block.
    ArrayList<FieldMatcher> matchers = new ArrayList<FieldMatcher>();
    matchers.add(toEmailValue(email, null, null));
    ContactSyncOps.applyMatchers(null, matchers, CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        -1, 3, "com.garrobex.ews.FOUND_ROW", operations,
        backRef);
  }
  
  /**
   * Appends insert or update operations to the given batch for
   * adding the contact's email addresses.
   *
   * @param item item to fetch values from
   * @param entity the Entity representing the contact
   * @param block the builder index to refer back to the contact
   * @param operations the batch to append to
   */
  private static void addEmails(Contact item, Entity entity, int block, OperationBatch operations) {
    // Up to three matchers, one per slot whose primary address is non-empty. No operations are
    // added when all three are empty.
    ArrayList<FieldMatcher> emails = new ArrayList<FieldMatcher>();
    
    String email = item.getEmail1Address();
    if (!TextUtils.isEmpty(email)) {
      emails.add(toEmailValue(email, item.getEmail1AlternateAddress(), item.getEmail1Label()));
    }
    
    email = item.getEmail2Address();
    if (!TextUtils.isEmpty(email)) {
      emails.add(toEmailValue(email, item.getEmail2AlternateAddress(), item.getEmail2Label()));
    }
    
    email = item.getEmail3Address();
    if (!TextUtils.isEmpty(email)) {
      emails.add(toEmailValue(email, item.getEmail3AlternateAddress(), item.getEmail3Label()));
    }
    
    if (emails.size() > 0) {
      ContactSyncOps.applyMatchers(entity, emails, CommonDataKinds.Email.CONTENT_ITEM_TYPE,
          -1, 3, "com.garrobex.ews.FOUND_ROW", operations,
          block);
    }
  }
  
  /**
   * Constructs and adds a contact with the given email address.
   *
   * @param item the item to extract contact data from
   * @param email the email address to add to the contact
   * @param entity the entity to add the contact to
   * @param block the batch block index
   * @param operations the batch to append to
   * @param client the client used to fetch the contact photo
   */
  public static void buildContactFromEmail(Contact item, EmailAddress email, Entity entity,
      int block, OperationBatch operations, EwsClient client) {
    addOperation(ContactSyncOps.buildStructuredName(entity, item.getDisplayName(), item.getGivenName(),
        item.getFamilyName(), item.getMiddleName(), item.getNameSuffix(), item.getPhoneticGivenName(),
        item.getPhoneticFamilyName(), block),
        operations);
    addLabeledDate(item, entity, block, operations);
    // Only the given address is added. The item's own email slots, postal addresses, organization
    // and body are not used.
    ArrayList<FieldMatcher> emails = new ArrayList<FieldMatcher>();
    emails.add(toEmailValue(email.getAddress(), null, null));
    ContactSyncOps.applyMatchers(entity, emails, CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        -1, 3, "com.garrobex.ews.FOUND_ROW", operations,
        block);
    addPhones(item, entity, block, operations);
    addInstantMessages(item, entity, block, operations);
    addPhoto(item, entity, block, operations, client);
    addOperation(ContactSyncOps.buildNickname(entity, item.getNickname(), block),
        operations);
  }
  
  /**
   * Appends insert or update operations to the given batch for
   * adding a structured home postal address.
   *
   * @param item item to fetch values from
   * @param entity the Entity representing the contact
   * @param block the builder index to refer back to the contact
   * @param operations the batch to append to
   */
  private static void addHomeAddress(Contact item, Entity entity, int block,
      OperationBatch operations) {
    // A postal row is built only when hasAnyField() is true, so an all-empty home address adds
    // nothing.
    PostalAddressData address = new PostalAddressData();
    address.street = item.getHomeStreet();
    address.postcode = item.getHomePostalCode();
    address.region = item.getHomeState();
    address.city = item.getHomeCity();
    address.country = item.getHomeCountry();
    if (address.hasAnyField()) {
      BatchOperation operation = ContactSyncOps.buildPostalAddress(entity,
          CommonDataKinds.StructuredPostal.TYPE_HOME, address, block);
      addOperation(operation, operations);
    }
  }
  
  /**
   * Adds the operations for the instant messages in this contact.
   * 
   * @param item The item to get messages from.
   * @param entity The contact to modify.
   * @param block The block to back-reference the data with.
   * @param operations The collection of operations to add the instant messages to.
   */
  private static void addInstantMessages(Contact item, Entity entity, int block,
      OperationBatch operations) {
    // Null entries are dropped before matching; empty strings are kept.
    ArrayList<FieldMatcher> ims = toImValues(item.getIm1(), item.getIm2(),
        item.getIm3());
    if (!ims.isEmpty()) {
      ContactSyncOps.applyMatchers(entity, ims, CommonDataKinds.Im.CONTENT_ITEM_TYPE, -1,
          3, "com.garrobex.ews.FOUND_ROW", operations, block);
    }
  }
  
  /**
   * Null operations are dropped, so callers can pass builder results without checking.
   */
  private static void addOperation(BatchOperation operation, OperationBatch operations) {
    if (operation != null) {
      operations.add(operation);
    }
  }
  
  /**
   * Appends insert or update operations to the given batch for
   * adding a structured other postal address.
   *
   * @param item item to fetch values from
   * @param entity the Entity representing the contact
   * @param block the builder index to refer back to the contact
   * @param operations the batch to append to
   */
  private static void addOtherAddress(Contact item, Entity entity, int block,
      OperationBatch operations) {
    PostalAddressData address = new PostalAddressData();
    address.street = item.getOtherStreet();
    address.postcode = item.getOtherPostalCode();
    address.region = item.getOtherState();
    address.city = item.getOtherCity();
    address.country = item.getOtherCountry();
    if (address.hasAnyField()) {
      BatchOperation operation = ContactSyncOps.buildPostalAddress(entity,
          CommonDataKinds.StructuredPostal.TYPE_OTHER, address, block);
      addOperation(operation, operations);
    }
  }
  
  /**
   * Appends insert or update operations to the given batch for
   * adding a labeled date.
   * 
   * @param contact The contact to extract the data from
   * @param entity The contact to modify
   * @param block The block number for operation index
   * @param operations The batch of operations
   */
  private static void addLabeledDate(Contact contact, Entity entity, int block,
      OperationBatch operations) {
    
    // An operation is requested even when both label and date are null. Whether anything is
    // written is left to buildLabeledValue.
    ContactSyncOps.LabeledValue lv = new ContactSyncOps.LabeledValue();
    lv.label = contact.getPersonalValue();
    if (contact.getBirthday() != null) {
      lv.value = ISO_DATE_FORMAT.format(contact.getBirthday());
    } else {
      lv.value = null;
    }
    addOperation(ContactSyncOps.buildLabeledValue(entity, lv, "vnd.android.cursor.item/ews_personal",
        block), operations);
  }
  
  /**
   * Adds all of the phone number operations
   * 
   * @param item The item to get the phone numbers from.
   * @param entity The contact entity to modify.
   * @param block The back-reference index to use for the operations.
   * @param operations The batch of operations.
   */
  private static void addPhones(Contact item, Entity entity, int block, OperationBatch operations) {
    
    // Single-valued phone types go through buildPhone. Home and work each have two numbers and go
    // through the matchers, with the type passed so the two kinds are matched separately.
    addOperation(ContactSyncOps.buildPhone(entity,
        CommonDataKinds.Phone.TYPE_MOBILE, item.getMobilePhone(),
        block), operations);
    
    ArrayList<FieldMatcher> values = toPhoneValues(CommonDataKinds.Phone.TYPE_HOME,
        item.getHomePhone(), item.getHomePhone2());
    if (!values.isEmpty()) {
      ContactSyncOps.applyMatchers(entity, values, CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
          CommonDataKinds.Phone.TYPE_HOME, 2,
          "com.garrobex.ews.FOUND_ROW", operations, block);
    }
    
    values = toPhoneValues(CommonDataKinds.Phone.TYPE_WORK, item.getWorkPhone(),
        item.getBusinessPhone2());
    if (!values.isEmpty()) {
      ContactSyncOps.applyMatchers(entity, values, CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
          CommonDataKinds.Phone.TYPE_WORK, 2,
          "com.garrobex.ews.FOUND_ROW", operations, block);
    }
    
    addOperation(ContactSyncOps.buildPhone(entity,
        CommonDataKinds.Phone.TYPE_FAX_WORK, item.getWorkFaxPhone(),
        block), operations);
    addOperation(ContactSyncOps.buildPhone(entity,
        CommonDataKinds.Phone.TYPE_COMPANY_MAIN, item.getCompanyPhone(),
        block), operations);
    addOperation(ContactSyncOps.buildPhone(entity,
        CommonDataKinds.Phone.TYPE_FAX_HOME, item.getHomeFax(),
        block), operations);
    addOperation(ContactSyncOps.buildPhone(entity,
        CommonDataKinds.Phone.TYPE_CAR, item.getCarPhone(),
        block), operations);
    addOperation(ContactSyncOps.buildPhone(entity,
        CommonDataKinds.Phone.TYPE_RADIO, item.getRadioPhone(),
        block), operations);
    addOperation(ContactSyncOps.buildPhone(entity,
        CommonDataKinds.Phone.TYPE_PAGER, item.getPagerPhone(),
        block), operations);
    addOperation(ContactSyncOps.buildPhone(entity,
        CommonDataKinds.Phone.TYPE_ASSISTANT, item.getAssistantPhone(),
        block), operations);
    addOperation(ContactSyncOps.buildPhone(entity,
        CommonDataKinds.Phone.TYPE_OTHER, item.getOtherPhone(),
        block), operations);
  }
  
  private static void addPhoto(Contact item, Entity entity, int block,
      OperationBatch operations, EwsClient client) {
    // One photo operation per file attachment; other attachment responses are skipped. A
    // ServiceException stops the loop, but photo operations already added stay and the rest of the
    // contact is still built.
    try {
      if (item.hasAttachments()) {
        for (ResponseBase r : item.getAttachments()) {
          ServiceResponseBase serviceResponse = client.getAttachmentFromInfo(r);
          if (serviceResponse instanceof FileAttachment) {
            byte[] data = ((FileAttachment) serviceResponse).getContent();
            addOperation(ContactSyncOps.buildPhoto(entity, data, block),
                operations);
          }
        }
      }
    } catch (ServiceException e) {
      Logger2.error("EWS", "Couldn't get contact photo");
    }
  }
  
  /**
   * Adds the relations for this contact
   * 
   * @param item The item we'll get the data from.
   * @param entity The entity we're going to attach the relations to.
   * @param block The offset to reference the data in this batch with.
   * @param operations The batch of operations for all modifications.
   */
  private static void addRelations(Contact item, Entity entity, int block, OperationBatch operations) {
    addOperation(
        ContactSyncOps.buildRelation(entity, CommonDataKinds.Relation.TYPE_ASSISTANT,
            item.getAssistantName(), block), operations);
    addOperation(
        ContactSyncOps.buildRelation(entity, CommonDataKinds.Relation.TYPE_MANAGER,
            item.getManagerName(), block), operations);
    addOperation(
        ContactSyncOps.buildRelation(entity, CommonDataKinds.Relation.TYPE_SPOUSE,
            item.getSpouseName(), block), operations);
  }
  
  /**
   * Appends insert or update operations to the given batch for
   * adding a structured work address for the specified contact.
   *
   * @param item item to fetch values from
   * @param entity the Entity representing the contact
   * @param block the builder index to refer back to the contact
   * @param operations the batch to append to
   */
  private static void addWorkAddress(Contact item, Entity entity, int block,
      OperationBatch operations) {
    PostalAddressData address = new PostalAddressData();
    address.street = item.getWorkStreet();
    address.postcode = item.getWorkPostalCode();
    address.region = item.getWorkState();
    address.city = item.getWorkCity();
    address.country = item.getWorkCountry();
    if (address.hasAnyField()) {
      BatchOperation operation = ContactSyncOps.buildPostalAddress(
          entity, CommonDataKinds.StructuredPostal.TYPE_WORK, address, block);
      addOperation(operation, operations);
    }
  }
  
  private static ArrayList<FieldMatcher> toImValues(String ... values) {
    ArrayList<FieldMatcher> valueObjects = new ArrayList<FieldMatcher>();
    for (String value : values) {
      if (value != null) {
        valueObjects.add(new SimpleFieldMatcher(value));
      }
    }
    return valueObjects;
  }
  
  /**
   * Null numbers are dropped, and each remaining value is tagged with type.
   */
  private static ArrayList<FieldMatcher> toPhoneValues(int type, String ... values) {
    ArrayList<FieldMatcher> valueObjects = new ArrayList<FieldMatcher>();
    for (String value : values) {
      if (value != null) {
        valueObjects.add(new TypedFieldMatcher(value, type));
      }
    }
    return valueObjects;
  }
  
  private static EmailFieldMatcher toEmailValue(String email1, String email2, String displayName) {
    // Falls back to the alternate address only when the primary is empty, and the display name is
    // then dropped. E.g. ("", "b@x", "B") gives a matcher for "b@x" with no name.
    if (TextUtils.isEmpty(email1) && !TextUtils.isEmpty(email2)) {
      return new EmailFieldMatcher(email2);
    }
    return new EmailFieldMatcher(email1, displayName);
  }
  
  public static ContentProviderOperation.Builder newInsertRawContact(String account, String sourceId) {
    // A sync-adapter URI for the given account, so the insert is attributed to that account.
    Uri rawContactsInsertUri = ContactsSync.buildSyncAdapterAccountUri(RawContacts.CONTENT_URI,
        account, "com.garrobex.ews");
    ContentProviderOperation.Builder rawContactInsert =
        ContentProviderOperation.newInsert(rawContactsInsertUri);
    ContentValues values = new ContentValues();
    // Rows are read-only, excluded from aggregation so they are never merged with other contacts,
    // and tagged with a marker in SYNC2.
    values.put(RawContacts.RAW_CONTACT_IS_READ_ONLY, 1);
    // The source id is replaced by "-1_" plus its hashCode, which may be negative (e.g. "-1_-42").
    // Different ids can map to the same value, and a null sourceId throws NullPointerException.
    String mappedSourceId = "-1_" + sourceId.hashCode();
    values.put(RawContacts.SOURCE_ID, mappedSourceId);
    values.put(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);
    values.put(RawContacts.SYNC2, "hide-pdl-contact");
    rawContactInsert.withValues(values);
    return rawContactInsert;
  }
}
