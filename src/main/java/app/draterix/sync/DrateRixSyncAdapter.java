package app.draterix.sync;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncRequest;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import app.common.Logger2;
import app.common.PendingIntentFlags;
import app.draterix.AddressDataPropertyWrapper;
import app.draterix.DrateRixContactSource;
import app.errors.CodedException;
import app.ical.ExportItem;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.draterix.DrateRixSyncService;

import dav.source.DavSyncAdapter;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Note;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Uid;
import ezvcard.property.Url;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Sync adapter for CardDAV address books. Each address book is a group of the account (its href
 * in SOURCE_ID, its ctag in SYNC1); each contact a raw contact with its href in SOURCE_ID, its
 * etag in SYNC1, its vCard UID in SYNC2 and its address book's group id in SYNC3, and its vCard's
 * fields as data rows.
 */
public class DrateRixSyncAdapter extends DavSyncAdapter<ContactEntry, AddressDataPropertyWrapper> {
    private static final String TAG = "DrateRixSyncAdapter";

    public DrateRixSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
    }

    @Override
    protected Uri getContentUri() {
        return asSyncAdapter(RawContacts.CONTENT_URI);
    }

    @Override
    protected String getAuthFlagsKey() {
        return "draterix_auth";
    }

    @Override
    protected String getHostKey() {
        return "draterix_host";
    }

    @Override
    protected String getPortKey() {
        return "draterix_port";
    }

    @Override
    public String getHrefColumn() {
        return RawContacts.SOURCE_ID;
    }

    @Override
    public String getUidColumn() {
        return RawContacts.SYNC2;
    }

    @Override
    public String getEtagColumn() {
        return RawContacts.SYNC1;
    }

    @Override
    public String getIdColumn() {
        return RawContacts._ID;
    }

    @Override
    public String getDeletedColumn() {
        return RawContacts.DELETED;
    }

    @Override
    public String getDirtyColumn() {
        return RawContacts.DIRTY;
    }

    @Override
    public String getParentColumn() {
        return RawContacts.SYNC3;
    }

    @Override
    public ContactEntry createResource(long id, String href, String etag, String uid) {
        return new ContactEntry(href, etag, id, uid);
    }

    @Override
    public void prepareAccount(Account account) {
        davClient = new DrateRixContactSource(getContext(), account);
    }

    @Override
    protected void checkPermissions(Account account, Bundle extras, String authority) {
        SyncRequest syncRequest = new SyncRequest.Builder()
                .setSyncAdapter(account, authority)
                .setExtras(extras)
                .build();
        Intent intent = new Intent(getContext(), DrateRixSyncService.class);
        intent.putExtra("__SYNC_REQUEST__", syncRequest);
        PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, intent, PendingIntentFlags.of(0));
        if (!ConciergeManager.getInstance().checkPermissionsWithIntent(getContext(), pendingIntent, intent).isGranted()) {
            Logger2.info(TAG, "Missing runtime permissions, unable to perform sync");
            throw new SecurityException();
        }
    }

    @Override
    protected void finishSync() {
    }

    // --------------------------- address books ---------------------------

    @Override
    protected void loadRemoteCollections(Uri baseUri, String username, String password) {
        try {
            davClient.initialize(baseUri, username, password);
            List<ExportItem> books = davClient.findResources(baseUri);
            if (books == null) {
                Logger2.warn(TAG, "Address book list unavailable -- keeping local address books");
                return;
            }
            Map<String, Long> known = getKnownHrefs();
            Set<String> gone = new HashSet<>(known.keySet());
            if (books != null) {
                for (ExportItem book : books) {
                    String href = book.getPath();
                    if (href != null && !gone.remove(href)) {
                        ContentValues values = new ContentValues();
                        values.put(Groups.ACCOUNT_NAME, account.name);
                        values.put(Groups.ACCOUNT_TYPE, account.type);
                        values.put(Groups.SOURCE_ID, href);
                        values.put(Groups.TITLE, book.getName());
                        values.put(Groups.GROUP_VISIBLE, 1);
                        values.put(Groups.SHOULD_SYNC, 1);
                        values.put(Groups.GROUP_IS_READ_ONLY, book.isInline() ? 1 : 0);
                        provider.insert(asSyncAdapter(Groups.CONTENT_URI), values);
                    }
                }
            }
            // Address books the server no longer lists go, with their contacts.
            for (String href : gone) {
                long id = known.get(href);
                provider.delete(getContentUri(), RawContacts.SYNC3 + "=?", new String[] {String.valueOf(id)});
                provider.delete(ContentUris.withAppendedId(asSyncAdapter(Groups.CONTENT_URI), id), null, null);
            }
        } catch (Exception e) {
            Logger2.error(TAG, e, "Failed to update the address book list");
        }
    }

    @Override
    public Map<String, Long> getKnownHrefs() {
        Map<String, Long> known = new HashMap<>();
        try (Cursor cursor = provider.query(asSyncAdapter(Groups.CONTENT_URI), new String[] {Groups._ID, Groups.SOURCE_ID},
                Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND " + Groups.SOURCE_ID + " IS NOT NULL",
                new String[] {account.name, account.type}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                known.put(cursor.getString(1), cursor.getLong(0));
            }
        } catch (RemoteException e) {
            Logger2.error(TAG, e, "Failed to query the local address books");
        }
        return known;
    }

    @Override
    public String getCTag(String collection) {
        try (Cursor cursor = provider.query(asSyncAdapter(Groups.CONTENT_URI), new String[] {Groups.SYNC1},
                Groups.SOURCE_ID + "=?", new String[] {collection}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RemoteException e) {
            Logger2.error(TAG, e, "Failed to read the ctag");
        }
        return null;
    }

    @Override
    public void updateCTag(String collection, String remoteCTag) {
        ContentValues values = new ContentValues();
        values.put(Groups.SYNC1, remoteCTag);
        try {
            provider.update(asSyncAdapter(Groups.CONTENT_URI), values, Groups.SOURCE_ID + "=?", new String[] {collection});
        } catch (RemoteException e) {
            Logger2.error(TAG, e, "Failed to store the ctag");
        }
    }

    // --------------------------- server to device ---------------------------

    @Override
    public void addMissingResources(Set<String> hrefsToDownload, Map<String, String> remoteEtags, long collectionId) {
        for (String[] batch : splitIntoBatches(hrefsToDownload.toArray(new String[0]), 50)) {
            List<AddressDataPropertyWrapper> responses = davClient.parseResources(batch);
            if (responses == null) {
                continue;
            }
            for (AddressDataPropertyWrapper response : responses) {
                VCard vcard = Ezvcard.parse(response.getAddressData()).first();
                if (vcard == null) {
                    Logger2.warn(TAG, "Unreadable vCard -- skipping");
                    continue;
                }
                int rawContact = pendingOperations.size();
                pendingOperations.add(ContentProviderOperation.newInsert(getContentUri())
                        .withValues(rawContactValues(response, vcard))
                        .withValue(RawContacts.SYNC3, String.valueOf(collectionId))
                        .withYieldAllowed(true)
                        .build());
                for (ContentValues row : dataRows(vcard)) {
                    pendingOperations.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                            .withValues(row).withValueBackReference(Data.RAW_CONTACT_ID, rawContact).build());
                }
            }
        }
    }

    @Override
    public void updateLocalResources(Map<String, ContactEntry> entitiesToUpdate, Map<String, String> remoteEtags,
                                     long collectionId, List<Long> addedList) {
        for (String[] batch : splitIntoBatches(entitiesToUpdate.keySet().toArray(new String[0]), 50)) {
            List<AddressDataPropertyWrapper> responses = davClient.parseResources(batch);
            if (responses == null) {
                continue;
            }
            for (AddressDataPropertyWrapper response : responses) {
                ContactEntry local = entitiesToUpdate.get(response.getHref());
                VCard vcard = Ezvcard.parse(response.getAddressData()).first();
                if (local == null || vcard == null) {
                    continue;
                }
                String rawContactId = String.valueOf(local.getTimestamp());
                pendingOperations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(getContentUri(), local.getTimestamp()))
                        .withValues(rawContactValues(response, vcard)).withYieldAllowed(true).build());
                pendingOperations.add(ContentProviderOperation.newDelete(asSyncAdapter(Data.CONTENT_URI))
                        .withSelection(Data.RAW_CONTACT_ID + "=?", new String[] {rawContactId}).build());
                for (ContentValues row : dataRows(vcard)) {
                    pendingOperations.add(ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
                            .withValues(row).withValue(Data.RAW_CONTACT_ID, local.getTimestamp()).build());
                }
            }
        }
    }

    @Override
    public void deleteStaleResources(Set<String> hrefs, long collectionId) {
        if (hrefs.isEmpty()) {
            return;
        }
        try {
            provider.delete(getContentUri(), getHrefColumn() + " IN (" + buildSqlHrefList(hrefs) + ") AND "
                    + RawContacts.SYNC3 + "=?", new String[] {String.valueOf(collectionId)});
        } catch (RemoteException e) {
            Logger2.error(TAG, e, "Failed to delete local contacts");
        }
    }

    private static ContentValues rawContactValues(AddressDataPropertyWrapper response, VCard vcard) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.SOURCE_ID, response.getHref());
        values.put(RawContacts.SYNC1, response.getEtagText());
        values.put(RawContacts.SYNC2, vcard.getUid() != null ? vcard.getUid().getValue() : null);
        values.put(RawContacts.DIRTY, 0);
        return values;
    }

    private static ContentValues row(String mimeType) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, mimeType);
        return values;
    }

    /** The data rows of a vCard's name, phones, e-mails, organisation, addresses, notes, nickname and web pages. */
    static List<ContentValues> dataRows(VCard vcard) {
        List<ContentValues> rows = new ArrayList<>();
        StructuredName n = vcard.getStructuredName();
        if (vcard.getFormattedName() != null || n != null) {
            ContentValues name = row(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            if (vcard.getFormattedName() != null) {
                name.put(CommonDataKinds.StructuredName.DISPLAY_NAME, vcard.getFormattedName().getValue());
            }
            if (n != null) {
                name.put(CommonDataKinds.StructuredName.GIVEN_NAME, n.getGiven());
                name.put(CommonDataKinds.StructuredName.FAMILY_NAME, n.getFamily());
                name.put(CommonDataKinds.StructuredName.MIDDLE_NAME, StringUtils.trimToNull(StringUtils.join(n.getAdditionalNames(), ' ')));
                name.put(CommonDataKinds.StructuredName.PREFIX, StringUtils.trimToNull(StringUtils.join(n.getPrefixes(), ' ')));
                name.put(CommonDataKinds.StructuredName.SUFFIX, StringUtils.trimToNull(StringUtils.join(n.getSuffixes(), ' ')));
            }
            rows.add(name);
        }
        for (Telephone tel : vcard.getTelephoneNumbers()) {
            ContentValues phone = row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            phone.put(CommonDataKinds.Phone.NUMBER, tel.getText() != null ? tel.getText() : String.valueOf(tel.getUri()));
            phone.put(CommonDataKinds.Phone.TYPE, phoneType(tel.getTypes()));
            rows.add(phone);
        }
        for (Email email : vcard.getEmails()) {
            ContentValues mail = row(CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            mail.put(CommonDataKinds.Email.ADDRESS, email.getValue());
            mail.put(CommonDataKinds.Email.TYPE, email.getTypes().contains(EmailType.WORK) ? CommonDataKinds.Email.TYPE_WORK
                    : email.getTypes().contains(EmailType.HOME) ? CommonDataKinds.Email.TYPE_HOME : CommonDataKinds.Email.TYPE_OTHER);
            rows.add(mail);
        }
        if (vcard.getOrganization() != null || !vcard.getTitles().isEmpty()) {
            ContentValues org = row(CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            List<String> units = vcard.getOrganization() != null ? vcard.getOrganization().getValues() : new ArrayList<String>();
            org.put(CommonDataKinds.Organization.COMPANY, units.isEmpty() ? null : units.get(0));
            org.put(CommonDataKinds.Organization.DEPARTMENT, units.size() < 2 ? null : StringUtils.join(units.subList(1, units.size()), ", "));
            org.put(CommonDataKinds.Organization.TITLE, vcard.getTitles().isEmpty() ? null : vcard.getTitles().get(0).getValue());
            org.put(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK);
            rows.add(org);
        }
        for (Address adr : vcard.getAddresses()) {
            ContentValues postal = row(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            postal.put(CommonDataKinds.StructuredPostal.STREET, adr.getStreetAddress());
            postal.put(CommonDataKinds.StructuredPostal.POBOX, adr.getPoBox());
            postal.put(CommonDataKinds.StructuredPostal.CITY, adr.getLocality());
            postal.put(CommonDataKinds.StructuredPostal.REGION, adr.getRegion());
            postal.put(CommonDataKinds.StructuredPostal.POSTCODE, adr.getPostalCode());
            postal.put(CommonDataKinds.StructuredPostal.COUNTRY, adr.getCountry());
            postal.put(CommonDataKinds.StructuredPostal.TYPE, adr.getTypes().contains(AddressType.WORK) ? CommonDataKinds.StructuredPostal.TYPE_WORK
                    : adr.getTypes().contains(AddressType.HOME) ? CommonDataKinds.StructuredPostal.TYPE_HOME : CommonDataKinds.StructuredPostal.TYPE_OTHER);
            rows.add(postal);
        }
        for (Note note : vcard.getNotes()) {
            ContentValues text = row(CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            text.put(CommonDataKinds.Note.NOTE, note.getValue());
            rows.add(text);
        }
        if (vcard.getNickname() != null && !vcard.getNickname().getValues().isEmpty()) {
            ContentValues nick = row(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
            nick.put(CommonDataKinds.Nickname.NAME, vcard.getNickname().getValues().get(0));
            rows.add(nick);
        }
        for (Url url : vcard.getUrls()) {
            ContentValues site = row(CommonDataKinds.Website.CONTENT_ITEM_TYPE);
            site.put(CommonDataKinds.Website.URL, url.getValue());
            rows.add(site);
        }
        return rows;
    }

    private static int phoneType(List<TelephoneType> types) {
        boolean work = types.contains(TelephoneType.WORK);
        if (types.contains(TelephoneType.CELL)) {
            return CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (types.contains(TelephoneType.FAX)) {
            return work ? CommonDataKinds.Phone.TYPE_FAX_WORK : CommonDataKinds.Phone.TYPE_FAX_HOME;
        } else if (types.contains(TelephoneType.PAGER)) {
            return CommonDataKinds.Phone.TYPE_PAGER;
        } else if (work) {
            return CommonDataKinds.Phone.TYPE_WORK;
        } else if (types.contains(TelephoneType.HOME)) {
            return CommonDataKinds.Phone.TYPE_HOME;
        }
        return CommonDataKinds.Phone.TYPE_OTHER;
    }

    // --------------------------- device to server ---------------------------

    /** New contacts of this address book, and those of the account that belong to none yet. */
    @Override
    public List<ContactEntry> findLocalAdds(Long parentId) {
        List<ContactEntry> adds = new ArrayList<>();
        try (Cursor cursor = provider.query(getContentUri(), new String[] {getIdColumn(), getUidColumn()},
                getDirtyColumn() + "=1 AND " + getEtagColumn() + " IS NULL AND " + getDeletedColumn() + "=0 AND ("
                        + RawContacts.SYNC3 + "=? OR " + RawContacts.SYNC3 + " IS NULL)",
                new String[] {String.valueOf(parentId)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContactEntry entry = createResource(cursor.getLong(0), null, null, cursor.getString(1));
                entry.setParentId(parentId);
                adds.add(entry);
            }
        } catch (RemoteException e) {
            Logger2.error(TAG, e, "findLocalAdds() caught RemoteException");
        }
        return adds;
    }

    @Override
    public String pushNewResource(ContactEntry resource) {
        try {
            resource.setVCard(toVCard(resource));
            String etag = davClient.toPair(resource).second;
            if (etag != null) {
                ContentValues values = new ContentValues();
                values.put(RawContacts.SYNC3, String.valueOf(resource.getParentId()));
                provider.update(ContentUris.withAppendedId(getContentUri(), resource.getTimestamp()), values, null, null);
            }
            return etag;
        } catch (CodedException | RemoteException e) {
            Logger2.warn(TAG, e, "Failed to add contact on server");
            return null;
        }
    }

    @Override
    public String pushUpdatedResource(ContactEntry resource) {
        try {
            resource.setVCard(toVCard(resource));
            return davClient.getResourcePath(resource);
        } catch (CodedException | RemoteException e) {
            Logger2.warn(TAG, e, "Failed to update contact on server");
            return null;
        }
    }

    /** The vCard of a raw contact's data rows. */
    String toVCard(ContactEntry resource) throws RemoteException {
        VCard vcard = new VCard();
        vcard.setUid(new Uid(resource.getUuid()));
        String displayName = null;
        String[] projection = {Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6,
                Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10};
        try (Cursor c = provider.query(asSyncAdapter(Data.CONTENT_URI), projection, Data.RAW_CONTACT_ID + "=?",
                new String[] {String.valueOf(resource.getTimestamp())}, null)) {
            while (c != null && c.moveToNext()) {
                String mimeType = c.getString(0);
                if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    displayName = get(c, CommonDataKinds.StructuredName.DISPLAY_NAME);
                    StructuredName n = new StructuredName();
                    n.setGiven(get(c, CommonDataKinds.StructuredName.GIVEN_NAME));
                    n.setFamily(get(c, CommonDataKinds.StructuredName.FAMILY_NAME));
                    addIfSet(n.getAdditionalNames(), get(c, CommonDataKinds.StructuredName.MIDDLE_NAME));
                    addIfSet(n.getPrefixes(), get(c, CommonDataKinds.StructuredName.PREFIX));
                    addIfSet(n.getSuffixes(), get(c, CommonDataKinds.StructuredName.SUFFIX));
                    vcard.setStructuredName(n);
                } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    vcard.addTelephoneNumber(get(c, CommonDataKinds.Phone.NUMBER),
                            telephoneTypes(c.getInt(c.getColumnIndexOrThrow(CommonDataKinds.Phone.TYPE))));
                } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    int type = c.getInt(c.getColumnIndexOrThrow(CommonDataKinds.Email.TYPE));
                    vcard.addEmail(get(c, CommonDataKinds.Email.ADDRESS), type == CommonDataKinds.Email.TYPE_WORK
                            ? new EmailType[] {EmailType.WORK} : type == CommonDataKinds.Email.TYPE_HOME
                            ? new EmailType[] {EmailType.HOME} : new EmailType[0]);
                } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    List<String> units = new ArrayList<>();
                    addIfSet(units, get(c, CommonDataKinds.Organization.COMPANY));
                    addIfSet(units, get(c, CommonDataKinds.Organization.DEPARTMENT));
                    if (!units.isEmpty()) {
                        vcard.setOrganization(units.toArray(new String[0]));
                    }
                    if (get(c, CommonDataKinds.Organization.TITLE) != null) {
                        vcard.addTitle(new Title(get(c, CommonDataKinds.Organization.TITLE)));
                    }
                } else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    Address adr = new Address();
                    adr.setStreetAddress(get(c, CommonDataKinds.StructuredPostal.STREET));
                    adr.setPoBox(get(c, CommonDataKinds.StructuredPostal.POBOX));
                    adr.setLocality(get(c, CommonDataKinds.StructuredPostal.CITY));
                    adr.setRegion(get(c, CommonDataKinds.StructuredPostal.REGION));
                    adr.setPostalCode(get(c, CommonDataKinds.StructuredPostal.POSTCODE));
                    adr.setCountry(get(c, CommonDataKinds.StructuredPostal.COUNTRY));
                    int type = c.getInt(c.getColumnIndexOrThrow(CommonDataKinds.StructuredPostal.TYPE));
                    if (type == CommonDataKinds.StructuredPostal.TYPE_WORK) {
                        adr.getTypes().add(AddressType.WORK);
                    } else if (type == CommonDataKinds.StructuredPostal.TYPE_HOME) {
                        adr.getTypes().add(AddressType.HOME);
                    }
                    vcard.addAddress(adr);
                } else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    vcard.addNote(get(c, CommonDataKinds.Note.NOTE));
                } else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    vcard.setNickname(get(c, CommonDataKinds.Nickname.NAME));
                } else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    vcard.addUrl(get(c, CommonDataKinds.Website.URL));
                }
            }
        }
        // vCard 3.0 requires FN: the display name, else the name's parts.
        if (displayName == null && vcard.getStructuredName() != null) {
            StructuredName n = vcard.getStructuredName();
            List<String> parts = new ArrayList<>();
            addIfSet(parts, n.getGiven());
            addIfSet(parts, n.getFamily());
            displayName = StringUtils.trimToNull(StringUtils.join(parts, ' '));
        }
        vcard.setFormattedName(displayName != null ? displayName : "");
        return Ezvcard.write(vcard).version(VCardVersion.V3_0).prodId(false).go();
    }

    private static String get(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static void addIfSet(List<String> list, String value) {
        if (StringUtils.isNotEmpty(value)) {
            list.add(value);
        }
    }

    private static TelephoneType[] telephoneTypes(int type) {
        switch (type) {
            case CommonDataKinds.Phone.TYPE_MOBILE:
                return new TelephoneType[] {TelephoneType.CELL};
            case CommonDataKinds.Phone.TYPE_HOME:
                return new TelephoneType[] {TelephoneType.HOME};
            case CommonDataKinds.Phone.TYPE_WORK:
                return new TelephoneType[] {TelephoneType.WORK};
            case CommonDataKinds.Phone.TYPE_FAX_WORK:
                return new TelephoneType[] {TelephoneType.FAX, TelephoneType.WORK};
            case CommonDataKinds.Phone.TYPE_FAX_HOME:
                return new TelephoneType[] {TelephoneType.FAX, TelephoneType.HOME};
            case CommonDataKinds.Phone.TYPE_PAGER:
                return new TelephoneType[] {TelephoneType.PAGER};
            default:
                return new TelephoneType[0];
        }
    }
}
