/*
 * Wraps a list of AnalyticsContactValue entries and stores it as a single Parcel-marshalled byte
 * blob under the ComponentUseTable.CONTACT_ID column, the same column and encoding that
 * ComponentUse uses for its contacts. equals and hashCode depend on the list alone.
 */
package analytics.provider;

import android.content.ContentValues;
import android.os.Parcel;

import com.garrobex.analytics.provider.AnalyticsContactValue;

import java.util.ArrayList;
import java.util.List;

public class ContactValueList  {
    private List<AnalyticsContactValue> contacts = new ArrayList<AnalyticsContactValue>();

    public static ContactValueList fromContentValues(ContentValues contentValues) {
        final ContactValueList contactValueList = new ContactValueList();
        byte[] contactData = contentValues.getAsByteArray(ComponentUseTable.CONTACT_ID);
        // With no blob in the values, the result holds an empty list.
        if (contactData != null) {
            final ArrayList<AnalyticsContactValue> contacts = new ArrayList<AnalyticsContactValue>();
            final Parcel p = Parcel.obtain();
            p.unmarshall(contactData, 0, contactData.length);
            // Resets the read position to the start of the bytes just unmarshalled, before
            // readList decodes them.
            p.setDataPosition(0);
            p.readList(contacts,  ContactValueList.class.getClassLoader());
            p.recycle();
            contactValueList.addContacts(contacts);
        }

        return contactValueList;
    }

    public void addContacts(List<AnalyticsContactValue> cvList) {
        this.contacts.addAll(cvList);
    }

    /**
     * Returns the live list, so changes made by the caller are seen by equals, hashCode and
     * toContentValues.
     */
    public List<AnalyticsContactValue> getContacts() {
        return this.contacts;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // now create a byte blob from my array
        Parcel p = Parcel.obtain();
        // An empty list is still marshalled, so CONTACT_ID is always set.
        p.writeList(contacts);

        byte[] blob = p.marshall();
        p.recycle();

        values.put(ComponentUseTable.CONTACT_ID, blob);
        return values;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
              return true;
        }

        if (!(object instanceof ContactValueList)) {
            return false;
        }

        final ContactValueList other = (ContactValueList) object;
        return this.contacts.equals(other.contacts);
    }

    @Override
    public int hashCode() {
        return this.contacts.hashCode();
    }

    @Override
    public String toString() {
        return "(" + "contacts=" + getContacts() + ")";
    }
}
