/*
 * Builds an EWS Contact from one raw contact Entity read from the Android contacts provider.
 * readContact walks every data row of the entity and picks a reader by the row's MIME type. Each
 * reader copies fixed DATAn columns into matching Contact setters. After the walk, a fresh UUID is
 * attached to the contact as an extended property. The same UUID is written back to the raw
 * contact's SYNC1 column, so the local row and the outgoing item share one sync identifier.
 * Single-valued fields such as name, note, website and nickname keep the value of the last row
 * seen.
 */
package contacts.ews2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;

import app.common.AppLogger;
import app.torrarel.ContactsSync;

import ews.ContactSync;

import exchange.ews.BodyElement;
import exchange.ews.Contact;
import exchange.ews.ExtendedProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds only static helpers and is visible only inside its package.
 */
final class ContactConverter
{
	/**
	 * Generates a random UUID and stores it in two places: as the CONTACT_SYNC_UID extended
	 * property on the contact, and in SYNC1 of the raw contact, through a one-operation batch.
	 */
	private static void commitSyncId(Context context, Contact contact, Entity entity) {
		String syncid = UUID.randomUUID().toString();
		ExtendedProperty ext = new ExtendedProperty(ContactSync.CONTACT_SYNC_UID, syncid);
		contact.getExtendedProperties().add(ext);
		
		// The entity values must carry the raw contact _ID; getAsInteger returns an Integer, and a
		// missing value fails when it is unboxed to int.
		int rawContactId = entity.getEntityValues().getAsInteger(ContactsContract.Data._ID);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentValues cvals = new ContentValues();
        cvals.put(ContactsContract.RawContacts.SYNC1, syncid);
        ops.add(ContentProviderOperation.newUpdate(ContactsSync.getRawContactUriById(rawContactId)).withValues(cvals).build());

        // A failed batch is only logged. The contact still carries the new extended property, so
        // the contact and the stored SYNC1 can differ after an error.
        try {
        	context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }
		catch (Exception e) {
			AppLogger.error("EWS", e, "commitOps Error");
		}
	}
	
	/**
	 * Returns null for null or empty input and for text that does not parse. For example,
	 * "1980-05-17" gives that date and "17/05/1980" is logged and gives null.
	 */
	private static Date parseDate(String data) {
		if (TextUtils.isEmpty(data)) return null;
		try	{
			// A new formatter is made on each call, so no SimpleDateFormat instance is shared
			// between callers. DateFormat.parse(String) reads only the leading date, so
			// "1980-05-17T10:00" still parses to 17 May 1980.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			return format.parse(data);
		}
		catch (ParseException e) {
			AppLogger.error("EWS", e, "Error parsing date");
			return null;
		}
	}
	
	/**
	 * Returns null for raw contacts marked as hidden. Otherwise it returns a populated Contact,
	 * and as a side effect it commits a new sync UID to the provider. Rows whose MIME type matches
	 * no branch are skipped.
	 */
	static Contact readContact(Context context, Entity entity) {
		// The marker is read from the raw contact's SYNC2 column, and a match stops before any
		// data is read or any sync id is written.
		if ("hide-pdl-contact".equals(entity.getEntityValues().getAsString(ContactsContract.RawContacts.SYNC2))) return null;
		ArrayList<NamedContentValues> dvals = entity.getSubValues();
		Contact c = new Contact();
		// These counters number email and IM rows in the order they appear. Only positions 0 to 2
		// are stored, so a fourth email or IM row is dropped.
		int email_index = 0;
		int im_index = 0;
		
		for (NamedContentValues sub : dvals) {
			ContentValues data = sub.values;
			String mime = data.getAsString(ContactsContract.Data.MIMETYPE);
			
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
				readName(c, data);
			}
			else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
				readPhone(c, data);
			}
			else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
				readEmail(c, data, email_index++);
			}
			else if (Im.CONTENT_ITEM_TYPE.equals(mime)) {
				readIm(c, data, im_index++);
			}
			else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
				readAddress(c, data);
			}
			else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
				readOrganization(c, data);
			}
			else if (Website.CONTENT_ITEM_TYPE.equals(mime)) {
				c.setWebsite(data.getAsString(ContactsContract.Data.DATA1));
			}
			else if ("vnd.android.cursor.item/ews_personal".equals(mime)) {
				readPersonalData(c, data);
			}
			else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mime)) {
				readEvent(c, data);
			}
			else if (Relation.CONTENT_ITEM_TYPE.equals(mime)) {
				readRelation(c, data);
			}
			else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
				readNote(c, data);
			}
			else if (Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
				c.setNickname(data.getAsString(ContactsContract.Data.DATA1));
			}
		}
		
		// The sync id is committed after the loop, so the UUID is added to a contact that already
		// holds every copied field. Each call writes a new UUID, replacing any earlier SYNC1
		// value.
		commitSyncId(context, c, entity);
		return c;
	}

	/**
	 * DATA2 holds the postal type. Only home, other and work addresses are copied; custom or
	 * unknown types are ignored. A second address of the same type overwrites the first.
	 */
	private static void readAddress(Contact c, ContentValues data) {
		int type = data.getAsInteger(ContactsContract.Data.DATA2);
		switch (type) {
		case StructuredPostal.TYPE_HOME:
			readAddressHome(c, data);
			break;
		case StructuredPostal.TYPE_OTHER:
			readAddressOther(c, data);
			break;
		case StructuredPostal.TYPE_WORK:
			readAddressWork(c, data);
			break;
		}
	}
	
	/**
	 * Only birthday events are copied, with DATA1 parsed as yyyy-MM-dd. Anniversaries and other
	 * event types are dropped.
	 */
	private static void readEvent(Contact c, ContentValues data) {
		int type = data.getAsInteger(ContactsContract.Data.DATA2);
		if (type == CommonDataKinds.Event.TYPE_BIRTHDAY)
			c.setBirthdayEvent(parseDate(data.getAsString(ContactsContract.Data.DATA1)));
	}
	
	/**
	 * DATA1 is the address and DATA4 the display name, which becomes the label. Index 0, 1 or 2
	 * selects slot 1, 2 or 3; larger indexes fall through the switch and store nothing.
	 */
	private static void readEmail(Contact c, ContentValues data, int email_index) {
		String addr = data.getAsString(ContactsContract.Data.DATA1);
		String name = data.getAsString(ContactsContract.Data.DATA4);
		switch (email_index) {
		case 0:
			c.setEmail1Address(addr);
			c.setEmail1Label(name);
			break;
		case 1:
			c.setEmail2Address(addr);
			c.setEmail2Label(name);
			break;
		case 2:
			c.setEmail3Address(addr);
			c.setEmail3Label(name);
			break;
		}
	}
	
	/**
	 * Structured postal columns map as DATA4 street, DATA7 city, DATA8 region to state, DATA9
	 * postcode and DATA10 country.
	 */
	private static void readAddressHome(Contact c, ContentValues data) {
		c.setHomeCity(data.getAsString(ContactsContract.Data.DATA7));
		c.setHomePostalCode(data.getAsString(ContactsContract.Data.DATA9));
		c.setHomeCountry(data.getAsString(ContactsContract.Data.DATA10));
		c.setHomeState(data.getAsString(ContactsContract.Data.DATA8));
		c.setHomeStreet(data.getAsString(ContactsContract.Data.DATA4));
	}
	
	private static void readIm(Contact c, ContentValues data, int im_index) {
		String addr = data.getAsString(ContactsContract.Data.DATA1);
		switch (im_index) {
		case 0:
			c.setIm1(addr);
			break;
		case 1:
			c.setIm2(addr);
			break;
		case 2:
			c.setIm3(addr);
			break;
		}
	}
	
	/**
	 * StructuredName columns map as DATA2 given, DATA3 family, DATA4 prefix, DATA5 middle and
	 * DATA6 suffix. DATA7 and DATA9 are the phonetic given and family names. The phonetic middle
	 * name in DATA8 is not read.
	 */
	private static void readName(Contact c, ContentValues data) {
		c.setNamePrefix(data.getAsString(ContactsContract.Data.DATA4));
		c.setGivenName(data.getAsString(ContactsContract.Data.DATA2));
		c.setMiddleName(data.getAsString(ContactsContract.Data.DATA5));
		c.setFamilyName(data.getAsString(ContactsContract.Data.DATA3));
		c.setNameSuffix(data.getAsString(ContactsContract.Data.DATA6));
		c.setPhoneticGivenName(data.getAsString(ContactsContract.Data.DATA7));
		c.setPhoneticFamilyName(data.getAsString(ContactsContract.Data.DATA9));
	}
	
	/**
	 * The note text is wrapped in a new BodyElement, which replaces any body set by an earlier
	 * note row.
	 */
	private static void readNote(Contact c, ContentValues data) {
		BodyElement b = new BodyElement();
		b.setText(data.getAsString(ContactsContract.Data.DATA1));
		c.setBody(b);
	}
	
	/**
	 * Organization columns map as DATA1 company, DATA4 title, DATA5 department and DATA9 office
	 * location.
	 */
	private static void readOrganization(Contact c, ContentValues data) {
		c.setCompanyName(data.getAsString(ContactsContract.Data.DATA1));
		c.setJobTitle(data.getAsString(ContactsContract.Data.DATA4));
		c.setDepartmentName(data.getAsString(ContactsContract.Data.DATA5));
		c.setOfficeLocation(data.getAsString(ContactsContract.Data.DATA9));
	}
	
	private static void readAddressOther(Contact c, ContentValues data) {
		c.setOtherCity(data.getAsString(ContactsContract.Data.DATA7));
		c.setOtherPostalCode(data.getAsString(ContactsContract.Data.DATA9));
		c.setOtherCountry(data.getAsString(ContactsContract.Data.DATA10));
		c.setOtherState(data.getAsString(ContactsContract.Data.DATA8));
		c.setOtherStreet(data.getAsString(ContactsContract.Data.DATA4));
	}
	
	/**
	 * Handles the custom ews_personal rows: DATA4 goes to the personal value and DATA2 is parsed
	 * as a yyyy-MM-dd birthday. This is a separate field from the birthday set by readEvent.
	 */
	private static void readPersonalData(Contact c, ContentValues data) {
		c.setPersonalValue(data.getAsString(ContactsContract.Data.DATA4));
		c.setBirthday(parseDate(data.getAsString(ContactsContract.Data.DATA2)));
	}
	
	/**
	 * Maps each Android phone type to one EWS phone slot, with DATA1 as the number. Two rows of
	 * the same type leave only the later number. For example, two TYPE_HOME rows keep the second
	 * one.
	 */
	private static void readPhone(Contact c, ContentValues data) {
		int type = data.getAsInteger(ContactsContract.Data.DATA2);
		String value = data.getAsString(ContactsContract.Data.DATA1);
    	
    	switch (type) {
    	case Phone.TYPE_HOME:
    		c.setHomePhone(value);
    		break;
    	case Phone.TYPE_MOBILE:
    		c.setMobilePhone(value);
    		break;
    	case Phone.TYPE_WORK:
    		c.setWorkPhone(value);
    		break;
    	case Phone.TYPE_FAX_WORK:
    		c.setWorkFaxPhone(value);
    		break;
    	case Phone.TYPE_FAX_HOME:
    		c.setHomeFax(value);
    		break;
    	case Phone.TYPE_PAGER:
    	// Several Android types share one slot: both pager types go to the pager, other and MMS go
    	// to other, and company main and work mobile go to the company phone.
    	case Phone.TYPE_WORK_PAGER:
    		c.setPagerPhone(value);
    		break;
    	case Phone.TYPE_OTHER:
    	case Phone.TYPE_MMS:
    		c.setOtherPhone(value);
    		break;
    	case Phone.TYPE_CALLBACK:
    		c.setCallbackPhone(value);
    		break;
    	case Phone.TYPE_CAR:
    		c.setCarPhone(value);
    		break;
    	case Phone.TYPE_COMPANY_MAIN:
    	case Phone.TYPE_WORK_MOBILE:
    		c.setCompanyPhone(value);
    		break;
    	case Phone.TYPE_ISDN:
    		c.setIsdnPhone(value);
    		break;
    	case Phone.TYPE_MAIN:
    		c.setMainPhone(value);
    		break;
    	case Phone.TYPE_OTHER_FAX:
    		c.setOtherFaxPhone(value);
    		break;
    	case Phone.TYPE_RADIO:
    		c.setRadioPhone(value);
    		break;
    	case Phone.TYPE_TELEX:
    		c.setTelexPhone(value);
    		break;
    	case Phone.TYPE_TTY_TDD:
    		c.setTtyPhone(value);
    		break;
    	case Phone.TYPE_ASSISTANT:
    		c.setAssistantPhone(value);
    		break;
    	// Custom and any other unlisted types, such as TYPE_CUSTOM, are not copied.
    	default:
    		break;
    	}
	}
	
	/**
	 * DATA2 is the relation type and DATA1 the name. Only assistant, manager and spouse are kept,
	 * and every other relation type is ignored.
	 */
	private static void readRelation(Contact c, ContentValues data) {
		if (data.getAsInteger(ContactsContract.Data.DATA2) == Relation.TYPE_ASSISTANT)
			c.setAssistantName(data.getAsString(ContactsContract.Data.DATA1));
		else if (data.getAsInteger(ContactsContract.Data.DATA2) == Relation.TYPE_MANAGER)
			c.setManagerName(data.getAsString(ContactsContract.Data.DATA1));
		else if (data.getAsInteger(ContactsContract.Data.DATA2) == Relation.TYPE_SPOUSE)
			c.setSpouseName(data.getAsString(ContactsContract.Data.DATA1));
	}
	
	/**
	 * This uses the same column layout as the home and other addresses, but writes to the work
	 * fields.
	 */
	private static void readAddressWork(Contact c, ContentValues data) {
		c.setWorkCity(data.getAsString(ContactsContract.Data.DATA7));
		c.setWorkPostalCode(data.getAsString(ContactsContract.Data.DATA9));
		c.setWorkCountry(data.getAsString(ContactsContract.Data.DATA10));
		c.setWorkState(data.getAsString(ContactsContract.Data.DATA8));
		c.setWorkStreet(data.getAsString(ContactsContract.Data.DATA4));
	}	
}
