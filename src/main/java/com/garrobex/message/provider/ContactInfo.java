/*
 * Models one row of the ContactInfo table, which holds the sender or recipient address of a
 * message, and moves it between a database cursor, ContentValues and a Parcel. Static queries find
 * rows by address, by address plus friendly name, or by missing names, and build ContactInfo
 * objects from the result cursors. lookupContactByAddress searches the contacts of each cached
 * profile and, on a hit, fills in the lookup name, contact ID, profile ID and contact URI. save
 * then inserts or updates the row, and updates also send a broadcast. The contact and profile IDs
 * are not columns: they are worked out from the stored contact URI.
 */
package com.garrobex.message.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;

import app.common.Logger2;
import app.galsarel.provider.UnifiedContactsContract;

/**
 * Representation of message sender information as stored in the ContactInfo table.
 */
public class ContactInfo implements Parcelable {
    private final static String TAG = "MessageProvider";

    /**
     * Column names for the {@link #ContactInfo} table.
     */

    private static final String ID = "_id";
    private static final String DISPLAY_NAME = "name";
    private static final String FRIENDLY_NAME = "friendly_name";
    private static final String ADDRESS = "address";
    private static final String ADDRESS_TYPE = "address_type";
    private static final String LOOKUP_NAME = "lookup_name";
    private static final String CONTACT_URI = "contact_uri";
    private static final String DOWNLOAD_IMAGES = "download_images";

    /**
     * Column order matters, because the cursor constructors read the columns by index in exactly
     * this order.
     */
    public static final String[] PROJECTION =
            new String[]{ID, DISPLAY_NAME, FRIENDLY_NAME, ADDRESS, ADDRESS_TYPE,
                    LOOKUP_NAME, CONTACT_URI, DOWNLOAD_IMAGES};


    /**
     * Value indicating an invalid ID.
     */
    private static final long NO_ID = -1;

    private Integer addressType;
    private Integer downloadImages;
    private String address;
    private String contactUri;
    private String displayName;
    private String friendlyName;
    private String lookupName;

    /**
     * NO_ID here means the row has not been inserted yet, which is how save chooses between insert
     * and update.
     */
    private long rowId = NO_ID;
    /**
     * The contact and profile IDs are derived from contactUri and are never written to the table
     * themselves.
     */
    private long contactId = NO_ID;
    private long profileId = NO_ID;

    /**
     * Construct a {@link #ContactInfo} object for the given friendlyName and address
     *
     * @param friendlyName The friendly name value
     * @param address      The address value
     * @param addressType  The address type
     */
    public ContactInfo(String friendlyName, String address, Integer addressType) {
        super();
        // The address and its type are required; the friendly name may be null.
        if (address == null || addressType == null) {
            throw new IllegalArgumentException("address and addressType must be nonnull");
        }
        if (friendlyName != null) {
            this.friendlyName = friendlyName;
        }
        this.address = address;
        this.addressType = addressType;
        this.displayName =
                (this.friendlyName == null || this.friendlyName.isEmpty()) ?
                        this.address : this.friendlyName;
    }

    // This constructor leaves an object uninitialized
    public ContactInfo() {
    }


    // Creates an object from values delivered in a parcel
    public ContactInfo(final Parcel inParcel) {
        // The parcel holds the ContentValues written by writeToParcel, so the values are rebuilt
        // through readValues.
        readValues(ContentValues.CREATOR.createFromParcel(inParcel));
    }

    /**
     * Reads a PROJECTION row by column index but does not parse the contact URI, so contactId and
     * profileId stay NO_ID.
     */
    ContactInfo(final Cursor cursor) {
        super();
        rowId = cursor.getLong(0);
        displayName = cursor.getString(1);
        friendlyName = cursor.getString(2);
        address = cursor.getString(3);
        addressType = cursor.getInt(4);
        lookupName = cursor.getString(5);
        contactUri = cursor.getString(6);
        downloadImages = cursor.getInt(7);
    }

    // Initializes the object from a row delivered by a cursor over PROJECTION
    ContactInfo(final Context context, final Cursor cursor) {
        super();
        rowId = cursor.getLong(0);
        displayName = cursor.getString(1);
        friendlyName = cursor.getString(2);
        address = cursor.getString(3);
        addressType = cursor.getInt(4);
        lookupName = cursor.getString(5);
        contactUri = cursor.getString(6);
        // a null contactUri is handled in parseContactUri
        parseContactUri(context, contactUri);
        downloadImages = cursor.getInt(7);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only receivers that hold the internal permission get this broadcast. The stopped-packages
     * flag also delivers it to apps that are in the stopped state.
     */
    private void broadcastUpdate(Context context) {
        Intent intent =
                new Intent("com.garrobex.intent.action.PIM_MESSAGE_CONTACT_INFO_UPDATE");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("address", address);
        intent.putExtra("addressType", addressType);
        intent.putExtra("displayName", displayName);
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    public static String getDisplayLabel(ContactInfo info) {
        String displayLabel = "";
        // The getters return "" for null fields, so these isEmpty checks cannot hit a null. The
        // order of preference is friendly name, then looked-up contact name, then the raw address.
        if ((!info.getFriendlyName().isEmpty())) {
            displayLabel = info.getFriendlyName();
        } else if (!info.getLookupName().isEmpty()) {
            displayLabel = info.getLookupName();
        } else {
            displayLabel = info.getAddress();
        }

        return displayLabel;
    }

    /**
     * Queries the distinct upper-case addresses of a particular address type whose
     * {@link #ContactInfo} rows have neither a friendly name nor a contact URI.
     *
     * @param db          The {@link SQLiteDatabase} object in which to query
     * @param addressType The address type we're seeking
     * @return cursor over the upper-case addresses
     */
    public static Cursor queryUpperAddressesWithoutName(
            final SQLiteDatabase db, int addressType) {
        // Distinct query, so each address appears once even when several rows share it.
        return db.query(true, "ContactInfo", new String[]{"UPPER(address)"},
                "address_type=? AND friendly_name == \"\" AND contact_uri IS NULL",
                new String[]{Integer.toString(addressType)}, null, null, null, null
        );
    }

    static ArrayList<ContactInfo> queryByAddress(
            final Context context,
            final SQLiteDatabase db,
            final String address,
            int addrType) {
        // A null address returns null without querying.
        if (address == null) {
            return null;
        }

        final String[] args = new String[]{address};

        // Phone addresses are matched with phone compare rules; all other
        // address types are matched case-insensitively.
        String query;
        if (addrType == 1) {
            query = ADDRESS_TYPE + " = 1"
                    + " AND PHONE_NUMBERS_EQUAL(" + ADDRESS + ", ?)";
        } else {
            query = ADDRESS_TYPE + " != 1"
                    + " AND UPPER(" + ADDRESS + ") = UPPER(?)";
        }
        // Stays null when the cursor has no rows, so callers get null rather than an empty list
        // when nothing matches.
        ArrayList<ContactInfo> addresses = null;
        final Cursor cursor = db.query("ContactInfo", PROJECTION, query, args, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    addresses = new ArrayList<>(cursor.getCount());
                }
                while (cursor.moveToNext()) {
                    addresses.add(new ContactInfo(context, cursor));
                }
            } finally {
                cursor.close();
            }
        }

        return addresses;

    }

    /**
     * Queries the database for a given address and associated friendly name.  If it finds one it returns it.
     */
    static ContactInfo queryByAddressAndName(
            final Context context,
            final SQLiteDatabase db,
            final String address, final String friendlyName) {
        // Both values are compared exactly and case-sensitively, and only the first matching row
        // is returned.
        final String[] args = new String[]{address, friendlyName};
        String query = ADDRESS + "=?" + " AND " + FRIENDLY_NAME + "=?";
        ContactInfo contactInfo = null;

        final Cursor cursor = db.query("ContactInfo", PROJECTION, query, args, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    contactInfo = new ContactInfo(context, cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return contactInfo;
    }


    private void parseContactUri(final Context context, final String uri) {
        // Both IDs are cleared first so a URI that cannot be parsed does not leave stale IDs from
        // earlier.
        contactId = NO_ID;
        profileId = NO_ID;

        if (uri == null) {
            return;
        }

        Uri cuData = Uri.parse(uri);

        // URIs from the unified contacts provider carry both IDs in themselves.
        if (cuData.getAuthority().equals("com.garrobex.unified.contacts.provider")) {
            contactId = UnifiedContactsContract.getSid(cuData);
            profileId = UnifiedContactsContract.getPid(cuData);
        } else {
            try {
                // Any other URI supplies only the trailing numeric ID. If that fails, the error is
                // logged and contactId stays NO_ID.
                contactId = ContentUris.parseId(cuData);
            } catch (Exception e) {
                Logger2.errorException(TAG, e, "Failed to parse contact ID:");
            }
            // A non-unified URI is assumed to belong to the profile that is current when the row
            // is read.
            profileId = ProfileManager.getCurrentProfile(context).serialNumber;
        }
    }

    /**
     * Clears only the contact link. The address, names and rowId are kept, so a later save writes
     * null lookup_name and contact_uri to the row.
     */
    public void reset() {
        lookupName = null;
        contactUri = null;
        profileId = NO_ID;
        contactId = NO_ID;
    }


    public String getAddress() {
        return address == null ? "" : address;
    }

    public Integer getAddressType() {
        return addressType;
    }


    public long getContactId() {
        return contactId;
    }

    /**
     * Returns the display name, or an empty string if none is set.
     *
     * @return The display name of the contact.
     */
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }


    public String getFriendlyName() {
        return friendlyName == null ? "" : friendlyName;
    }


    public String getLookupName() {
        return lookupName == null ? "" : lookupName;
    }


    public long getProfileId() {
        return profileId;
    }

    public long getRowId() {
        return rowId;
    }

    /**
     * Given stored address and type values, looks up the contact in each cached profile.
     * If one is found, it updates lookup name, contact URI, profile ID, contact ID and returns true.
     * If not found, returns false.
     */
    public boolean lookupContactByAddress(final Context context) {
        boolean contactNameLookup = false;
        // Slot 0 is filled in below with the ID column that suits the lookup type. Slot 1 is the
        // display name, which becomes the lookup name.
        String[] projection = new String[]{"", ContactsContract.Data.DISPLAY_NAME};
        String lookupName = "";
        // These locals shadow the fields. The fields change only through setContactLookup when a
        // match is found.
        long contactId = 0;
        Uri uri = null;

        switch (addressType) {
            // Type 0 is looked up as an email address, and type 1 as a phone number. Any other
            // type leaves uri null, so no query runs and the method returns false.
            case 0:
                projection[0] = ContactsContract.Data.CONTACT_ID;
                uri = Uri.withAppendedPath(
                        ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                        Uri.encode(address));
                break;
            case 1:
                projection[0] = ContactsContract.Data._ID;
                uri = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(address));
                break;
            default:
                Logger2.warning(TAG, "lookupContactByAddress - Unknown address type: %d",
                        addressType);
                break;
        }

        if (uri != null) {
            // Restricts the lookup to the default contacts directory.
            uri = uri.buildUpon().appendQueryParameter(
                    ContactsContract.DIRECTORY_PARAM_KEY,
                    String.valueOf(ContactsContract.Directory.DEFAULT)).build();

            Logger2.debug(TAG, "lookupContactByAddress - query string: %s", uri);

            // Profiles are tried in the order they are cached. The first profile with a matching
            // contact wins and the loop stops.
            for (ProfileValue profile : ProfileManager.getCachedProfiles(context)) {
                Cursor cursor = null;
                try {
                    cursor = ProfileManager.queryProfile(context, profile,
                            uri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        lookupName = cursor.getString(1);
                        contactId = cursor.getLong(0);
                        Logger2.debug(TAG, "lookupContactByAddress - found: %d:%s in profile %d",
                                contactId, lookupName, profile.serialNumber);
                        setContactLookup(lookupName, contactId, profile.serialNumber);
                        contactNameLookup = true;
                        break;
                    }
                } catch (SecurityException e) {
                    Logger2.warningException(TAG, e, "Missing READ_CONTACTS permission in lookupContact");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        // The match is only held in memory; save must be called to write it to the table.
        return contactNameLookup;
    }

    /**
     * Returns the distinct IDs of messages linked to this row through MessageContact, so rowId
     * must refer to a stored row.
     */
    public Cursor queryConversations(final SQLiteDatabase db) {
        String[] projection = new String[]{"Message._id"};
        String query = "ContactInfo." + ContactInfo.ID + "=?";
        String table = "Message"
                + " JOIN " + "MessageContact"
                + " ON (" + "Message._id"
                + " = " + "MessageContact" + "." + "message_id" + ")"
                + " JOIN " + "ContactInfo"
                + " ON (" + "MessageContact"
                + "." + "contact_info_id" + " = " + "ContactInfo" + "." + ContactInfo.ID + ")";

        // For phone addresses the join goes through Conversation.last_message_id. Only messages
        // that are the latest in their conversation are returned then.
        if (getAddressType() == 1) {
            table = "Conversation"
                    + " JOIN " + "Message"
                    + " ON (" + "Message._id" + " = " + "Conversation.last_message_id" + ")"
                    + " JOIN " + "MessageContact"
                    + " ON (" + "Message" + "." + "_id"
                    + " = " + "MessageContact" + "." + "message_id" + ")"
                    + " JOIN " + "ContactInfo"
                    + " ON (" + "MessageContact" + "." + "contact_info_id"
                    + " = " + "ContactInfo" + "." + ContactInfo.ID + ")"
            ;
        }
        final String[] args = new String[]{Long.toString(rowId)};

        return db.query(true, table, projection, query, args, null, null, null, null);
    }

    public int save(final SQLiteDatabase db, final Context context) {
        // A row that was loaded or already inserted has a real rowId and is updated. Otherwise _id
        // is left out of the values so the database assigns it.
        final boolean update = rowId != NO_ID;
        final ContentValues values = toContentValues(!update);
        int count;

        if (update) {
            final String[] args = new String[]{Long.toString(rowId)};
            Logger2.debugValues(TAG, values, "Updating ContactInfo: %d", rowId);
            count = db.update("ContactInfo", values, ID + "=?", args);
            // Only updates are broadcast; a new insert sends no notice.
            broadcastUpdate(context);
        } else {
            rowId = db.insert("ContactInfo", "foo", values);
            // insert returns -1 on failure, which becomes a count of 0. On success the new row ID
            // is kept, so the next save updates that row.
            count = (rowId != -1) ? 1 : 0;
        }
        return count;
    }


    /**
     * Given a contact name, contact ID and profile ID, set the contact lookup info.
     */
    void setContactLookup(final String lookupName, final long contactId, final long profileId) {
        this.lookupName = lookupName;
        this.contactId = contactId;
        this.profileId = profileId;
        // The contact URI is built from the profile and contact IDs, so the link is kept when the
        // object is saved.
        contactUri = UnifiedContactsContract.buildUnifiedUri(
                ContactsContract.Contacts.CONTENT_URI, null, profileId, contactId).toString();
    }


    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    public void setLookupName(String lookupName) {
        this.lookupName = lookupName;
    }


    public void readValues(final ContentValues values) {
        // Reverses toContentValues; contactId is rebuilt from the trailing segment of the stored
        // URI.
        rowId = values.getAsLong(ID);
        displayName = values.getAsString(DISPLAY_NAME);
        friendlyName = values.getAsString(FRIENDLY_NAME);
        address = values.getAsString(ADDRESS);
        addressType = values.getAsInteger(ADDRESS_TYPE);
        lookupName  = values.getAsString(LOOKUP_NAME);
        contactUri  = values.getAsString(CONTACT_URI);
        contactId   = (contactUri == null) ? NO_ID : ContentUris.parseId(Uri.parse(contactUri));
        downloadImages = values.getAsInteger(DOWNLOAD_IMAGES);
    }

    /**
     * Pass true for an insert, so that no _id value is sent.
     */
    public ContentValues toContentValues(final boolean postOmitRowId) {
        final ContentValues values = new ContentValues();

        if (!postOmitRowId) {
            values.put(ID, rowId);
        }

        values.put(DISPLAY_NAME, displayName);
        values.put(FRIENDLY_NAME, friendlyName);
        values.put(ADDRESS, address);
        values.put(ADDRESS_TYPE, addressType);
        values.put(LOOKUP_NAME, lookupName);
        values.put(CONTACT_URI, contactUri);
        values.put(DOWNLOAD_IMAGES, downloadImages);

        return values;
    }

    public void writeToParcel(final Parcel outParcel, final int flags) {
        // The row ID is included so that it survives the trip through the parcel.
        final ContentValues contentValues = toContentValues(false);
        contentValues.writeToParcel(outParcel, flags);
    }

    /**
     * Required by Parcelable; each instance is rebuilt through the Parcel constructor.
     */
    public static final Parcelable.Creator<ContactInfo> CREATOR
            = new Parcelable.Creator<ContactInfo>() {
        public ContactInfo createFromParcel(final Parcel in) {
            return new ContactInfo(in);
        }

        public ContactInfo[] newArray(final int size) {
            return new ContactInfo[size];
        }
    };
}
