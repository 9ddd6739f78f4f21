/*
 * Turns local Android contact and group changes for one account into Exchange Web Services item
 * requests. The constructor reads the dirty raw contacts once and sorts them into new, changed and
 * deleted sets. getFolderItems, getGroupItems and getSeparatorItems read those sets, while the
 * three getLocal*Groups methods query the Groups table directly. For a changed contact,
 * buildContactUpdate loads the server copy and sends each local data row through a put* handler,
 * which compares it with the server and records an update or a deletion. collectChanges then
 * deletes server fields that no local row touched. The update and deletion lists and the touched
 * set are instance state shared by these helpers, so contacts must be built one at a time.
 */
package contacts.ews2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;

import app.common.Logger2;

import app.folder.FolderListBuilder;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import ews.ExchangeVersions;

import app.torrarel.ContactSyncOps;
import app.torrarel.ContactsSync;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import exchange.ews.EmailAddress;
import exchange.ews.EwsContact;
import exchange.ews.ItemChanges;
import exchange.ews.EwsClient;
import exchange.ews.ItemId;
import exchange.ews.ExchangeVersion;
import exchange.ews.ServiceException;
import exchange.ews.ItemProperties;
import exchange.ews.FieldChange;
import exchange.ews.Contact;
import exchange.ews.ContactFields;
import exchange.ews.BaseRequestElement;
import exchange.ews.DistributionList;
import exchange.ews.BodyElement;
import exchange.ews.DistributionMember;
import exchange.ews.ContactSchema;

/**
 * Relies on the base class for context, account, callbacks, the flags accountOk, isSystemFolder
 * and isSpecialFolder, and the lists remoteIds and localIds, which the overriding methods below
 * read or refill.
 */
public class EwsContactSyncAdapter extends FolderListBuilder {
    /**
     * Column order matters: getLocalNewGroups reads id, title and notes by cursor indexes 0, 1 and
     * 2.
     */
    static final String[] PROJECTION_GROUP = new String[] {
            ContactsContract.Groups._ID,
            ContactsContract.Groups.TITLE,
            ContactsContract.Groups.NOTES
    };

    /**
     * getLocalChangedGroups reads these by index, with SOURCE_ID at 3 and SYNC1 at 4 forming the
     * ItemId, so reordering the array would send the wrong id.
     */
    static final String[] PROJECTION_GROUP_SYNC = new String[] {
            ContactsContract.Groups._ID,
            ContactsContract.Groups.TITLE,
            ContactsContract.Groups.NOTES,
            ContactsContract.Groups.SOURCE_ID,
            ContactsContract.Groups.SYNC1
    };

    /**
     * getLocalDeletedGroups reads this single column as index 0.
     */
    static final String[] PROJECTION_SOURCE_ID = new String[] {
            ContactsContract.Groups.SOURCE_ID
    };

    /**
     * getGroupMembers reads the raw contact id from membership data rows as index 0.
     */
    static final String[] PROJECTION_RAW_CONTACT_ID = new String[] {
            ContactsContract.Data.RAW_CONTACT_ID
    };

    /**
     * updates, deletions, touchedFields and serverCopyUnread hold the state of the single contact
     * being built. buildContactUpdate resets them at the start of each contact.
     */
    private ContactSyncOps.PendingChanges entityCache;
    /**
     * Server fields to set, each carrying the local value that differs from the server copy.
     */
    private ArrayList<FieldChange> updates = new ArrayList<>();
    /**
     * Server fields to clear: fields emptied locally, plus set server fields that no local row
     * touched, which collectChanges adds.
     */
    private ArrayList<BaseRequestElement> deletions = new ArrayList<>();
    /**
     * Every field a local row was compared against, whether or not it differed; collectChanges
     * skips these so no field is judged twice.
     */
    private HashSet<BaseRequestElement> touchedFields = new HashSet<>();
    /**
     * getGroupItems must read this right after buildContactUpdate returns null, because the next
     * contact's build resets it.
     */
    private boolean serverCopyUnread;

    /**
     * Dirty raw contacts of this account type are read here and only here. All later calls work
     * from this snapshot, so changes made after construction are not seen by this instance.
     */
    public EwsContactSyncAdapter(Context context, Account account, FolderValue folder, EwsClient callbacks) {
        super(context, account, folder, callbacks);

        EntityIterator iterator = ContactSyncOps.getDirtyRawContactEntities(context, account, "com.garrobex.ews");
        entityCache = ContactSyncOps.collectContactChanges(context, folder, iterator);
        // Closed once collectContactChanges has consumed it, so the underlying cursor is not held
        // for the adapter's lifetime.
        iterator.close();
    }

    /**
     * counter is this row's position among the contact's email rows, counted by applySubValues;
     * rows 0, 1 and 2 map to the server's three email slots. A fourth or later email row matches
     * no case, touches nothing and is not sent. With only one local email row, email2 and email3
     * stay untouched, so collectChanges deletes them if the server has them.
     */
    private void putEmails(ContentValues contentValues, Contact contact, int counter) {
        switch (counter) {
            case 0:
                putEmailPair(contentValues, ContactFields.email1Address, ContactFields.email1Label, contact.getEmail1Address(), contact.getEmail1Label());
                break;
            case 1:
                putEmailPair(contentValues, ContactFields.email2Address, ContactFields.email2Label, contact.getEmail2Address(), contact.getEmail2Label());
                break;
            case 2:
                putEmailPair(contentValues, ContactFields.email3Address, ContactFields.email3Label, contact.getEmail3Address(), contact.getEmail3Label());
                break;
        }
    }

    /**
     * Called only for a postal row of TYPE_HOME. Each of the five columns is compared with its
     * home field, so an empty local column against a set server field becomes a deletion.
     */
    private void putHomeAddress(ContentValues contentValues, Contact contact) {
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.STREET, ContactFields.homeStreet, contact.getHomeStreet());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.CITY, ContactFields.homeCity, contact.getHomeCity());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.REGION, ContactFields.homeState, contact.getHomeState());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, ContactFields.homeCountry, contact.getHomeCountry());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, ContactFields.homePostalCode, contact.getHomePostalCode());
    }

    /**
     * Uses the same slot mapping as putEmails: IM rows 0 to 2 go to im1 to im3, and later rows are
     * dropped. Every IM row is read from the same DATA column, whatever protocol it has.
     */
    private void putIms(ContentValues contentValues, Contact contact, int counter) {
        switch (counter) {
            case 0:
                addStringChange(contentValues, ContactsContract.CommonDataKinds.Im.DATA, ContactFields.im1, contact.getIm1());
                break;
            case 1:
                addStringChange(contentValues, ContactsContract.CommonDataKinds.Im.DATA, ContactFields.im2, contact.getIm2());
                break;
            case 2:
                addStringChange(contentValues, ContactsContract.CommonDataKinds.Im.DATA, ContactFields.im3, contact.getIm3());
                break;
        }
    }

    /**
     * Finds every raw contact whose membership row points at groupId and turns each one into a
     * DistributionMember by its address. Members whose raw contact yields no address are left out,
     * so the list can be shorter than the group. A null cursor gives an empty list.
     */
    private List<DistributionMember> getGroupMembers(long groupId) {
        List<DistributionMember> ret = new ArrayList<>();
        // The data1 column of a group membership row holds the group's row id, bound here as a
        // string.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                PROJECTION_RAW_CONTACT_ID, "data1=? AND mimetype='vnd.android.cursor.item/group_membership'",
                new String[]{String.valueOf(groupId)}, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int rawContactId = cursor.getInt(0);
                    Pair<String, String> memberEmail = loadGroupMembership(rawContactId);
                    if (memberEmail != null) {
                        EmailAddress emailAddress;
                        String address = memberEmail.first;
                        String name = memberEmail.second;
                        // The name is the contact's first structured-name display name and may be
                        // null; in that case only the address is sent.
                        if (name != null) {
                            emailAddress = new EmailAddress(address, name);
                        } else {
                            emailAddress = new EmailAddress(address);
                        }
                        ret.add(new DistributionMember(emailAddress));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Each name column is compared with its server field. Phonetic columns are also compared only
     * on newer protocol versions.
     */
    private void putName(ContentValues contentValues, Contact contact) {
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredName.PREFIX, ContactFields.namePrefix, contact.getNamePrefix());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactFields.givenName, contact.getGivenName());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactFields.familyName, contact.getFamilyName());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, ContactFields.middleName, contact.getMiddleName());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredName.SUFFIX, ContactFields.nameSuffix, contact.getNameSuffix());
        // The comparison uses enum ordinals, so any ExchangeVersion constant declared after
        // EXCHANGE_2016 counts as supporting phonetic names. getGroupItems computes the same test
        // for collectChanges, and the two must stay in step.
        if (ExchangeVersions.parseVersion(account.protocolVersion).ordinal() >= ExchangeVersion.EXCHANGE_2016.ordinal()) {
            addStringChange(contentValues,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                    ContactFields.phoneticGivenName,
                    contact.getPhoneticGivenName());
            addStringChange(contentValues,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                    ContactFields.phoneticFamilyName,
                    contact.getPhoneticFamilyName());
        }
    }

    /**
     * Nickname is listed in addNameChanges, so a server nickname with no local nickname row is
     * deleted.
     */
    private void putNickname(ContentValues contentValues, Contact contact) {
        addStringChange(contentValues, ContactsContract.CommonDataKinds.Nickname.NAME, ContactFields.nickname, contact.getNickname());
    }

    /**
     * The body is marked as touched before the comparison, so collectChanges never deletes a body
     * once a note row exists. A note that differs from the server body text is sent as a new body,
     * and a null local note clears the body. An empty-string note is sent as an empty body.
     */
    private void putNote(ContentValues contentValues, Contact contact) {
        touchedFields.add(ItemProperties.body);

        BodyElement body = new BodyElement();
        String note = contentValues.getAsString(ContactsContract.CommonDataKinds.Note.NOTE);
        // A server contact with no body compares as null, so a null local note against a missing
        // body sends nothing.
        if (!TextUtils.equals(note, contact.getBody() == null ? null : contact.getBody().getText())) {
            if (note != null) {
                body.setText(note);
                updates.add(new FieldChange(ItemProperties.body, body));
            } else {
                deletions.add(ItemProperties.body);
            }
        }
    }

    /**
     * Website is handled by putWebsite but listed with these fields in addOrganizationChanges.
     */
    private void putOrganization(ContentValues contentValues, Contact contact) {
        addStringChange(contentValues, ContactsContract.CommonDataKinds.Organization.COMPANY, ContactFields.companyName, contact.getCompanyName());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.Organization.TITLE, ContactFields.jobTitle, contact.getJobTitle());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.Organization.DEPARTMENT, ContactFields.departmentName, contact.getDepartmentName());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, ContactFields.officeLocation, contact.getOfficeLocation());
    }

    /**
     * Pairs columns and fields the same way as putHomeAddress, for a postal row of TYPE_OTHER.
     */
    private void putOtherAddress(ContentValues contentValues, Contact contact) {
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.STREET, ContactFields.otherStreet, contact.getOtherStreet());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.CITY, ContactFields.otherCity, contact.getOtherCity());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.REGION, ContactFields.otherState, contact.getOtherState());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, ContactFields.otherCountry, contact.getOtherCountry());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, ContactFields.otherPostalCode, contact.getOtherPostalCode());
    }

    /**
     * Reads the custom ews_personal row: its data4 column is compared with the personal value, and
     * its data2 column is parsed as a yyyy-MM-dd date and compared with the birthday.
     */
    private void putEwsPersonal(ContentValues contentValues, Contact contact) {
        addStringChange(contentValues, "data4", ContactFields.personalValue, contact.getPersonalValue());
        addDateChange(contentValues, "data2", ContactFields.birthday, contact.getBirthday());
    }

    /**
     * Children rows are matched only so they fall into no other branch. Nothing is compared, and
     * collectChanges lists no children field, so the server value is left as it is.
     */
    private void ignoreChildren() {

    }

    /**
     * Acts only when this phone row's TYPE equals the given type. The TYPE constants passed by
     * putPhones are distinct, so at most one of its sixteen calls touches a field. The row must
     * carry a TYPE value, since it is unboxed to int.
     */
    private void putTypedPhone(ContentValues contentValues, BaseRequestElement key, int type, String value) {
        int phoneType = contentValues.getAsInteger(ContactsContract.CommonDataKinds.Phone.TYPE);
        if (phoneType == type) {
            addStringChange(contentValues, ContactsContract.CommonDataKinds.Phone.NUMBER, key, value);
        }
    }

    /**
     * A phone row whose type is not in this list, such as TYPE_OTHER or a custom type, touches
     * nothing and is not sent. Two local rows of the same type are both compared against one
     * server field, and both results are added.
     */
    private void putPhones(ContentValues contentValues, Contact contact) {
        putTypedPhone(contentValues, ContactFields.assistantPhone, ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT, contact.getAssistantPhone());
        putTypedPhone(contentValues, ContactFields.workFaxPhone, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, contact.getWorkFaxPhone());
        putTypedPhone(contentValues, ContactFields.workPhone, ContactsContract.CommonDataKinds.Phone.TYPE_WORK, contact.getWorkPhone());
        putTypedPhone(contentValues, ContactFields.callbackPhone, ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK, contact.getCallbackPhone());
        putTypedPhone(contentValues, ContactFields.carPhone, ContactsContract.CommonDataKinds.Phone.TYPE_CAR, contact.getCarPhone());
        putTypedPhone(contentValues, ContactFields.companyPhone, ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN, contact.getCompanyPhone());
        putTypedPhone(contentValues, ContactFields.homeFax, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME, contact.getHomeFax());
        putTypedPhone(contentValues, ContactFields.homePhone, ContactsContract.CommonDataKinds.Phone.TYPE_HOME, contact.getHomePhone());
        putTypedPhone(contentValues, ContactFields.isdnPhone, ContactsContract.CommonDataKinds.Phone.TYPE_ISDN, contact.getIsdnPhone());
        putTypedPhone(contentValues, ContactFields.mobilePhone, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, contact.getMobilePhone());
        putTypedPhone(contentValues, ContactFields.otherFaxPhone, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX, contact.getOtherFaxPhone());
        putTypedPhone(contentValues, ContactFields.pagerPhone, ContactsContract.CommonDataKinds.Phone.TYPE_PAGER, contact.getPagerPhone());
        putTypedPhone(contentValues, ContactFields.mainPhone, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN, contact.getMainPhone());
        putTypedPhone(contentValues, ContactFields.radioPhone, ContactsContract.CommonDataKinds.Phone.TYPE_RADIO, contact.getRadioPhone());
        putTypedPhone(contentValues, ContactFields.telexPhone, ContactsContract.CommonDataKinds.Phone.TYPE_TELEX, contact.getTelexPhone());
        putTypedPhone(contentValues, ContactFields.ttyPhone, ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD, contact.getTtyPhone());
    }

    /**
     * Dispatches on the row's TYPE to one of the three server address sets. A custom-typed address
     * matches none of them and is not sent.
     */
    private void putPostalAddress(ContentValues contentValues, Contact contact) {
        int type = contentValues.getAsInteger(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
        if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
            putHomeAddress(contentValues, contact);
        } else if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
            putWorkAddress(contentValues, contact);
        } else if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER) {
            putOtherAddress(contentValues, contact);
        }
    }

    /**
     * Only assistant, manager and spouse relations have server fields. Other relation types are
     * neither compared nor touched.
     */
    private void putRelation(ContentValues contentValues, Contact contact) {
        int type = contentValues.getAsInteger(ContactsContract.CommonDataKinds.Relation.TYPE);
        if (type == ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT) {
            addStringChange(contentValues, ContactsContract.CommonDataKinds.Relation.NAME, ContactFields.assistantName, contact.getAssistantName());
        } else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER) {
            addStringChange(contentValues, ContactsContract.CommonDataKinds.Relation.NAME, ContactFields.managerName, contact.getManagerName());
        } else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE) {
            addStringChange(contentValues, ContactsContract.CommonDataKinds.Relation.NAME, ContactFields.spouseName, contact.getSpouseName());
        }
    }

    /**
     * Fetches the server copy by source id through callbacks. A ServiceException is logged and
     * yields null, which buildContactUpdate treats as a server copy it could not read.
     */
    private Contact parseContact(String sourceId) {
        Contact contact = null;
        try {
            contact = callbacks.getItem(sourceId);
        } catch (ServiceException bue) {
            Logger2.error("EWS", bue, "Error getting contact from itemId");
        }
        return contact;
    }

    private void putWebsite(ContentValues contentValues, Contact contact) {
        addStringChange(contentValues, ContactsContract.CommonDataKinds.Website.URL, ContactFields.website, contact.getWebsite());
    }

    private void putWorkAddress(ContentValues contentValues, Contact contact) {
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.STREET, ContactFields.workStreet, contact.getWorkStreet());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.CITY, ContactFields.workCity, contact.getWorkCity());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.REGION, ContactFields.workState, contact.getWorkState());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, ContactFields.workCountry, contact.getWorkCountry());
        addStringChange(contentValues, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, ContactFields.workPostalCode, contact.getWorkPostalCode());
    }

    /**
     * Routes each data row of the raw contact to its put* handler by mimetype. Running counters
     * make the nth email or IM row map to the nth server slot, and rows of unlisted mimetypes are
     * skipped. Returns whether any photo row exists; the photo itself is not compared, but its
     * presence makes buildContactUpdate return changes even when both lists are empty.
     */
    private boolean applySubValues(Entity contactEntity, Contact contact) {
        boolean photoPresent = false;
        int emailCount = 0;
        int imCount = 0;
        for (Entity.NamedContentValues subValue : contactEntity.getSubValues()) {
            ContentValues contentValues = subValue.values;

            String mimeType = contentValues.getAsString(ContactsContract.Data.MIMETYPE);
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                putName(contentValues, contact);
            } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                putPhones(contentValues, contact);
            } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // The post-increment passes 0 for the first email row, 1 for the second, and so
                // on.
                putEmails(contentValues, contact, emailCount++);
            } else if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
                putIms(contentValues, contact, imCount++);
            } else if (ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                putPostalAddress(contentValues, contact);
            } else if (ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                putOrganization(contentValues, contact);
            } else if (ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                putWebsite(contentValues, contact);
            } else if ("vnd.android.cursor.item/ews_personal".equals(mimeType)) {
                putEwsPersonal(contentValues, contact);
            } else if ("vnd.android.cursor.item/ews_children".equals(mimeType)) {
                ignoreChildren();
            } else if (ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
                putEvent(contentValues, contact);
            } else if (ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
                putRelation(contentValues, contact);
            } else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                photoPresent = true;
            } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                putNote(contentValues, contact);
            } else if (ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                putNickname(contentValues, contact);
            }
        }
        return photoPresent;
    }

    /**
     * Decides whether a server value counts as present. Examples: an empty list, "" or a body
     * whose text is empty all count as absent, so collectChanges sends no deletion for them. Any
     * other non-null object, such as a Date, counts as present.
     */
    private boolean hasValue(Object value) {
        if (value instanceof List) {
            return ((List) value).size() > 0;
        }
        if (value instanceof String) {
            return !TextUtils.isEmpty((String)value);
        }
        if (value instanceof BodyElement) {
            return !TextUtils.isEmpty(((BodyElement) value).getText());
        }
        return value != null;
    }

    /**
     * Only queues a DIRTY=0 update for one raw contact; getGroupItems applies all queued ops in
     * one batch after its loop.
     */
    private void addClearDirtyOp(ArrayList<ContentProviderOperation> ops, int rawContactId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ContactsContract.RawContacts.DIRTY, 0);
        ops.add(ContentProviderOperation.newUpdate(ContactsSync.getRawContactUriById(rawContactId))
                .withValues(contentValues)
                .build());
    }

    /**
     * Must run after applySubValues so that touchedFields is complete. For each server field that
     * no local row touched, a set server value becomes a deletion, so the server ends up matching
     * the local contact. Example: the server has a mobile phone but the contact has no TYPE_MOBILE
     * row, so mobilePhone is untouched and set, and it is deleted.
     */
    private void collectChanges(Contact contact, boolean supportsPhonetic) {
        addNameChanges(contact, supportsPhonetic);
        addPhoneChanges(contact);
        addEmailChanges(contact);
        addImChanges(contact);
        addHomeAddressChanges(contact);
        addWorkAddressChanges(contact);
        addOtherAddressChanges(contact);
        addOrganizationChanges(contact);

        // Birthday and birthdayEvent are touched by different local rows, the ews_personal row and
        // a birthday event row, so each one is deleted independently when its row is missing.
        addChangeIfSet(ContactFields.personalValue, contact.getPersonalValue());
        addChangeIfSet(ContactFields.birthday, contact.getBirthday());
        addChangeIfSet(ContactFields.birthdayEvent, contact.getBirthdayEvent());
        addChangeIfSet(ContactFields.assistantName, contact.getAssistantName());
        addChangeIfSet(ContactFields.managerName, contact.getManagerName());
        addChangeIfSet(ContactFields.spouseName, contact.getSpouseName());

        // Any note row touches the body; with no note row, a non-empty server body is cleared.
        addChangeIfSet(ItemProperties.body, contact.getBody());
    }

    /**
     * The label fields are touched together with their address by putEmailPair, so a local email
     * row keeps both its address and its label out of this check.
     */
    private void addEmailChanges(Contact contact) {
        addChangeIfSet(ContactFields.email1Address, contact.getEmail1Address());
        addChangeIfSet(ContactFields.email1Label, contact.getEmail1Label());
        addChangeIfSet(ContactFields.email2Address, contact.getEmail2Address());
        addChangeIfSet(ContactFields.email2Label, contact.getEmail2Label());
        addChangeIfSet(ContactFields.email3Address, contact.getEmail3Address());
        addChangeIfSet(ContactFields.email3Label, contact.getEmail3Label());
    }

    private void addHomeAddressChanges(Contact contact) {
        addChangeIfSet(ContactFields.homeStreet, contact.getHomeStreet());
        addChangeIfSet(ContactFields.homeCity, contact.getHomeCity());
        addChangeIfSet(ContactFields.homeState, contact.getHomeState());
        addChangeIfSet(ContactFields.homeCountry, contact.getHomeCountry());
        addChangeIfSet(ContactFields.homePostalCode, contact.getHomePostalCode());
    }

    private void addImChanges(Contact contact) {
        addChangeIfSet(ContactFields.im1, contact.getIm1());
        addChangeIfSet(ContactFields.im2, contact.getIm2());
        addChangeIfSet(ContactFields.im3, contact.getIm3());
    }

    private void addNameChanges(Contact contact, boolean supportsPhonetic) {
        addChangeIfSet(ContactFields.namePrefix, contact.getNamePrefix());
        addChangeIfSet(ContactFields.givenName, contact.getGivenName());
        addChangeIfSet(ContactFields.familyName, contact.getFamilyName());
        addChangeIfSet(ContactFields.middleName, contact.getMiddleName());
        addChangeIfSet(ContactFields.nameSuffix, contact.getNameSuffix());
        // This must match the condition in putName. If putName skipped the phonetic fields while
        // this still checked them, set server phonetic names would be deleted.
        if (supportsPhonetic) {
            addChangeIfSet(ContactFields.phoneticGivenName, contact.getPhoneticGivenName());
            addChangeIfSet(ContactFields.phoneticFamilyName, contact.getPhoneticFamilyName());
        }
        addChangeIfSet(ContactFields.nickname, contact.getNickname());
    }

    private void addOrganizationChanges(Contact contact) {
        addChangeIfSet(ContactFields.companyName, contact.getCompanyName());
        addChangeIfSet(ContactFields.jobTitle, contact.getJobTitle());
        addChangeIfSet(ContactFields.departmentName, contact.getDepartmentName());
        addChangeIfSet(ContactFields.officeLocation, contact.getOfficeLocation());
        addChangeIfSet(ContactFields.website, contact.getWebsite());
    }

    private void addOtherAddressChanges(Contact contact) {
        addChangeIfSet(ContactFields.otherStreet, contact.getOtherStreet());
        addChangeIfSet(ContactFields.otherCity, contact.getOtherCity());
        addChangeIfSet(ContactFields.otherState, contact.getOtherState());
        addChangeIfSet(ContactFields.otherCountry, contact.getOtherCountry());
        addChangeIfSet(ContactFields.otherPostalCode, contact.getOtherPostalCode());
    }

    private void addPhoneChanges(Contact contact) {
        addChangeIfSet(ContactFields.assistantPhone, contact.getAssistantPhone());
        addChangeIfSet(ContactFields.workFaxPhone, contact.getWorkFaxPhone());
        addChangeIfSet(ContactFields.workPhone, contact.getWorkPhone());
        addChangeIfSet(ContactFields.callbackPhone, contact.getCallbackPhone());
        addChangeIfSet(ContactFields.carPhone, contact.getCarPhone());
        addChangeIfSet(ContactFields.companyPhone, contact.getCompanyPhone());
        addChangeIfSet(ContactFields.homeFax, contact.getHomeFax());
        addChangeIfSet(ContactFields.homePhone, contact.getHomePhone());
        addChangeIfSet(ContactFields.isdnPhone, contact.getIsdnPhone());
        addChangeIfSet(ContactFields.mobilePhone, contact.getMobilePhone());
        addChangeIfSet(ContactFields.otherFaxPhone, contact.getOtherFaxPhone());
        addChangeIfSet(ContactFields.pagerPhone, contact.getPagerPhone());
        addChangeIfSet(ContactFields.mainPhone, contact.getMainPhone());
        addChangeIfSet(ContactFields.radioPhone, contact.getRadioPhone());
        addChangeIfSet(ContactFields.telexPhone, contact.getTelexPhone());
        addChangeIfSet(ContactFields.ttyPhone, contact.getTtyPhone());
    }

    /**
     * Only records deletions: a field that no local row touched and whose server value passes
     * hasValue. Example: server givenName "Ann" with no local name row gives a deletion of
     * givenName; server givenName "" gives nothing.
     */
    private void addChangeIfSet(BaseRequestElement key, Object value) {
        if (!touchedFields.contains(key) && hasValue(value)) {
            deletions.add(key);
        }
    }

    private void addWorkAddressChanges(Contact contact) {
        addChangeIfSet(ContactFields.workStreet, contact.getWorkStreet());
        addChangeIfSet(ContactFields.workCity, contact.getWorkCity());
        addChangeIfSet(ContactFields.workState, contact.getWorkState());
        addChangeIfSet(ContactFields.workCountry, contact.getWorkCountry());
        addChangeIfSet(ContactFields.workPostalCode, contact.getWorkPostalCode());
    }

    /**
     * Marks the field touched first, even when nothing ends up being sent. value is the server's
     * and existing is the local column. If they differ and the local value is non-empty, an update
     * carrying the local value is added; otherwise a deletion is added. Examples: server "Bob",
     * local "Rob" gives an update with "Rob". Server "Bob", local "" gives a deletion. Server
     * null, local "" also gives a deletion, since TextUtils.equals treats null and "" as
     * different.
     */
    private void addStringChange(ContentValues contentValues, String contactColumn, BaseRequestElement fieldId, String value) {
        touchedFields.add(fieldId);
        String existing = contentValues.getAsString(contactColumn);
        if (!TextUtils.equals(value, existing)) {
            if (!TextUtils.isEmpty(existing)) {
                updates.add(new FieldChange(fieldId, existing));
            } else {
                deletions.add(fieldId);
            }
        }
    }

    /**
     * Works like addStringChange, but the local column is a yyyy-MM-dd string that is parsed
     * before the comparison. A local date that differs is sent as the parsed Date; a missing one
     * becomes a deletion.
     */
    private void addDateChange(ContentValues contentValues, String contactColumn, BaseRequestElement fieldId, Date value) {
        touchedFields.add(fieldId);
        String existingStr = contentValues.getAsString(contactColumn);
        // Parsing uses the default time zone, so the result is local midnight of that day.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date existing = null;
        if (existingStr != null) {
            try {
                existing = dateFormat.parse(existingStr);
            } catch (ParseException pe) {
                // Ignore parse errors
            }
        }
        // Date.equals compares exact instants, so a server date at any other time than this local
        // midnight counts as changed and is overwritten.
        if ((existing == null && value == null) ||
                (existing != null && existing.equals(value))) {
            return;
        }
        if (existing != null) {
            updates.add(new FieldChange(fieldId, existing));
        } else {
            deletions.add(fieldId);
        }
    }

    /**
     * The address comes from the Email DATA column and the label from its DISPLAY_NAME column;
     * both fields are touched whatever the outcome.
     */
    private void putEmailPair(ContentValues contentValues, BaseRequestElement emailAddressKey, BaseRequestElement emailLabelKey, String emailAddress, String emailLabel) {
        addStringChange(contentValues, ContactsContract.CommonDataKinds.Email.DATA, emailAddressKey, emailAddress);
        addStringChange(contentValues, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, emailLabelKey, emailLabel);
    }

    /**
     * Only birthday events are compared; anniversaries and other event types are neither sent nor
     * touched.
     */
    private void putEvent(ContentValues contentValues, Contact contact) {
        int type = contentValues.getAsInteger(ContactsContract.CommonDataKinds.Event.TYPE);
        if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
            addDateChange(contentValues, ContactsContract.CommonDataKinds.Event.START_DATE, ContactFields.birthdayEvent, contact.getBirthdayEvent());
        }
    }

    /**
     * Returns null when there is nothing to send, the source id starts with "-1_", or the server
     * item could not be loaded. getGroupItems then clears the raw contact's dirty flag, so that
     * local change is not offered again, unless the server item could not be loaded: that contact
     * stays dirty for the next pass.
     */
    private ItemChanges buildContactUpdate(Entity contactEntity, boolean supportsPhonetic) {
        // Per-contact state is reset here because the same adapter builds every changed contact in
        // turn.
        touchedFields.clear();
        serverCopyUnread = false;
        deletions = new ArrayList<>();
        updates = new ArrayList<>();

        // A null source id passes the prefix check below and is handed to parseContact as null.
        String sourceId = contactEntity.getEntityValues().getAsString(ContactsContract.RawContacts.SOURCE_ID);
        if (sourceId != null && sourceId.startsWith("-1_")) {
            return null;
        }

        Contact contact = parseContact(sourceId);
        if (contact == null) {
            Logger2.warn("EWS", "Unable to parse Contact changes, unable to load remote contact");
            serverCopyUnread = true;
            return null;
        }

        // Must run before collectChanges, which relies on the touched set that this call fills.
        boolean syncPhoto = applySubValues(contactEntity, contact);

        collectChanges(contact, supportsPhonetic);

        // A photo row on its own still yields an ItemChanges with empty update and deletion lists.
        if (updates.isEmpty() && deletions.isEmpty() && !syncPhoto) {
            return null;
        }

        return new ItemChanges(contact.getItemId(), updates, deletions);
    }

    /**
     * Loads one raw contact and pulls out its groupMember address from data3 and its display name.
     * Returns null when the contact is missing or has no non-empty address, which getGroupMembers
     * treats as "not a member".
     */
    private Pair<String, String> loadGroupMembership(long rawId) {
        EntityIterator iterator = ContactSyncOps.getRawContactEntityById(context, account, "com.garrobex.ews", rawId);
        String email = null;
        String name = null;
        if (iterator.hasNext()) {
            Entity contactEntity = iterator.next();
            for (Entity.NamedContentValues ncv : contactEntity.getSubValues()) {
                ContentValues contentValues = ncv.values;
                String mimeType = contentValues.getAsString(ContactsContract.Data.MIMETYPE);
                // If several groupMember rows exist, the last one's address wins, while the name
                // keeps the first structured name found.
                if ("vnd.blackberry.cursor.item/groupMember".equals(mimeType)) {
                    email = contentValues.getAsString("data3");
                } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) && name == null) {
                    name = contentValues.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
                }
            }
        }
        // Closed on both the found and not-found paths before returning.
        iterator.close();
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        return new Pair<>(email, name);
    }

    /**
     * Builds a DistributionList for each group created locally and not yet on the server. Each
     * list holds its local row id, its title as both name and display name, its notes as the body
     * when non-empty, and the members found by getGroupMembers.
     */
    public List<EwsContact> getLocalNewGroups() {
        List<EwsContact> groups = new ArrayList<>();
        Uri groupUri = ContactsSync.buildSyncAdapterAccountUri(ContactsContract.Groups.CONTENT_URI, account.emailAddress, "com.garrobex.ews");
        // Dirty, not deleted and with no source id means the group has never been stored on the
        // server.
        try (Cursor cursor = context.getContentResolver().query(groupUri, PROJECTION_GROUP, "dirty=1 AND deleted=0 AND sourceid IS NULL", null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long groupId = cursor.getLong(0);
                    String name = cursor.getString(1);
                    String note = cursor.getString(2);
                    DistributionList group = new DistributionList();
                    group.setLocalId(groupId);
                    group.setName(name);
                    group.setDisplayName(name);
                    if (!TextUtils.isEmpty(note)) {
                        group.setBody(new BodyElement(note));
                    }
                    group.getMembers().addAll(getGroupMembers(groupId));

                    groups.add(group);
                }
            }
        }

        return groups;
    }

    /**
     * Builds a full replacement request for each dirty, non-deleted group that already has a
     * server id. Title, notes and members are all sent on every change, whatever actually changed.
     */
    public List<ItemChanges> getLocalChangedGroups() {
        List<ItemChanges> changes = new ArrayList<>();
        Uri groupUri = ContactsSync.buildSyncAdapterAccountUri(ContactsContract.Groups.CONTENT_URI, account.emailAddress, "com.garrobex.ews");
        try (Cursor cursor = context.getContentResolver().query(groupUri,
                PROJECTION_GROUP_SYNC,
                "dirty=1 AND deleted=0 AND sourceid NOT NULL",
                null,
                null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long groupId = cursor.getLong(0);

                    ArrayList<FieldChange> groupUpdates = new ArrayList<>();
                    ArrayList<BaseRequestElement> groupDeletes = new ArrayList<>();
                    ArrayList<FieldChange> members = new ArrayList<>();

                    String name = cursor.getString(1);
                    // The title is sent as both subject and display name; a null title is sent as
                    // it is.
                    groupUpdates.add(new FieldChange(ItemProperties.subject, name));
                    groupUpdates.add(new FieldChange(ItemProperties.displayName, name));

                    String note = cursor.getString(2);
                    if (note != null) {
                        // A non-null note, even an empty one, is sent as the body; only a null
                        // note clears it.
                        groupUpdates.add(new FieldChange(ItemProperties.body, new BodyElement(note)));
                    } else {
                        groupDeletes.add(ItemProperties.body);
                    }
                    // Members are always cleared and then re-added from the list built below, so
                    // the server list is replaced as a whole rather than compared.
                    groupDeletes.add(ContactSchema.members);

                    List<DistributionMember> memberList = getGroupMembers(groupId);
                    for (DistributionMember member : memberList) {
                        members.add(new FieldChange(ContactSchema.members, member));
                    }

                    // The two halves of the server id come from SOURCE_ID and SYNC1, at cursor
                    // indexes 3 and 4.
                    ItemId itemId = new ItemId(cursor.getString(3), cursor.getString(4));
                    changes.add(new ItemChanges(itemId, groupUpdates, groupDeletes, members));
                }
            }
        }
        return changes;
    }

    /**
     * Collects server ids of groups flagged deleted, with no dirty filter. Deleted groups that
     * were never uploaded have no source id and are skipped.
     */
    public List<ItemId> getLocalDeletedGroups() {
        List<ItemId> deletedItemIds = new ArrayList<>();
        Uri groupUri = ContactsSync.buildSyncAdapterAccountUri(ContactsContract.Groups.CONTENT_URI, account.emailAddress, "com.garrobex.ews");
        try (Cursor cursor = context.getContentResolver().query(groupUri,
                PROJECTION_SOURCE_ID,
                "DELETED=1",
                null,
                null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String sourceId = cursor.getString(0);
                    if (!TextUtils.isEmpty(sourceId)) {
                        deletedItemIds.add(new ItemId(sourceId));
                    }
                }
            }
        }

        return deletedItemIds;
    }

    /**
     * Rebuilds remoteIds on each call. When accountOk is false or the folder is a system folder,
     * each new entity is converted into an EwsContact and returned. Otherwise only its _ID goes
     * into remoteIds, and the returned list is empty.
     */
    @Override
    public List<EwsContact> getFolderItems() {
        ArrayList<EwsContact> items = new ArrayList<>();
        remoteIds = new ArrayList<>();
        for (Entity contact : entityCache.newOrGalEntities.values()) {
            if (!accountOk || isSystemFolder) {
                items.add(ContactConverter.readContact(context, contact));
            } else {
                remoteIds.add(contact.getEntityValues().getAsLong(ContactsContract.Contacts._ID));
            }
        }
        return items;
    }

    /**
     * Rebuilds localIds on each call. When accountOk is true and the folder is not special,
     * changed contacts only have their _ID recorded. Otherwise each one is built into an
     * ItemChanges, or, when there is nothing to send, its dirty flag is queued for clearing.
     */
    @Override
    public List<ItemChanges> getGroupItems() {
        ArrayList<ItemChanges> items = new ArrayList<>();
        ArrayList<ContentProviderOperation> commitOps = new ArrayList<>();
        localIds = new ArrayList<>();
        // Computed once for all contacts with the same test putName uses, so collectChanges and
        // putName agree on the phonetic fields.
        boolean supportsPhonetic = ExchangeVersions.parseVersion(account.protocolVersion).ordinal() >= ExchangeVersion.EXCHANGE_2016.ordinal();

        for (Entity contact : entityCache.changedEntities.values()) {
            if (accountOk && !isSpecialFolder) {
                localIds.add(contact.getEntityValues().getAsLong(ContactsContract.Contacts._ID));
            } else {
                ItemChanges changes = buildContactUpdate(contact, supportsPhonetic);
                if (changes != null) {
                    items.add(changes);
                } else if (!serverCopyUnread) {
                    // A raw contact without an _ID value gets no clear operation and stays dirty.
                    Integer rawContactId = contact.getEntityValues().getAsInteger(ContactsContract.RawContacts._ID);
                    if (rawContactId != null) {
                        addClearDirtyOp(commitOps, rawContactId);
                    }
                }
            }
        }
        // All clears go into one batch. If applyBatch throws, the error is logged and swallowed,
        // those contacts stay dirty and the built items are still returned.
        if (!commitOps.isEmpty()) {
            try {
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, commitOps);
            } catch (Exception e) { Logger2.error("EWS", e, "commitOps Error"); }
        }
        return items;
    }

    /**
     * Turns locally deleted raw contacts into server item ids. Those without a source id were
     * never on the server and are left out.
     */
    @Override
    public List<ItemId> getSeparatorItems() {
        ArrayList<ItemId> items = new ArrayList<>();
        for (Entity contact : entityCache.deletedEntities.values()) {
            String sourceId = contact.getEntityValues().getAsString(ContactsContract.RawContacts.SOURCE_ID);
            if (!TextUtils.isEmpty(sourceId)) {
                items.add(new ItemId(sourceId));
            }
        }
        return items;
    }
}
