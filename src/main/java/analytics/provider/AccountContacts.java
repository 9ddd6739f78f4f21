/*
 * Pairs an account id with a list of AnalyticsContactValue entries and converts it to and from a
 * ContentValues row, where the id sits under "_account_id" and the list is marshalled through a
 * Parcel into a byte blob under "_contacts". fromContentValues reads back what toContentValues
 * writes, and equals and hashCode both use the id and the list.
 */
package analytics.provider;

import android.content.ContentValues;
import android.os.Parcel;

import com.garrobex.analytics.provider.AnalyticsContactValue;

import java.util.ArrayList;
import java.util.List;

public class AccountContacts {
    private List<AnalyticsContactValue> contacts = new ArrayList<AnalyticsContactValue>();
    private long accountId;

    /**
     * Uses -1 as the account id when none is given.
     */
    public AccountContacts() {
        this(-1);
    }

    public AccountContacts(long accountId) {
        this.setAccountId(accountId);
    }

    public static AccountContacts fromContentValues(ContentValues contentValues) {
        // The "_account_id" key must be present, since the returned Long is unboxed to a long
        // here.
        long cvAccountId = contentValues.getAsLong("_account_id");
        AccountContacts accountContacts = new AccountContacts(cvAccountId);

        byte[] contactData = contentValues.getAsByteArray("_contacts");
        // A missing blob leaves the contact list empty.
        if (contactData != null) {
            final ArrayList<AnalyticsContactValue> contacts = new ArrayList<AnalyticsContactValue>();
            final Parcel p = Parcel.obtain();
            p.unmarshall(contactData, 0, contactData.length);
            // Rewinds to the start so readList reads from the first byte written by unmarshall.
            p.setDataPosition(0);
            p.readList(contacts,  AccountContacts.class.getClassLoader());
            p.recycle();
            accountContacts.addContacts(contacts);
        }

        return accountContacts;
    }


    public void addContacts(List<AnalyticsContactValue> cvList) {
        this.contacts.addAll(cvList);
    }

    public long getAccountId() {
        return this.accountId;
    }

    /**
     * Returns the live list, so changes by the caller alter this object and its hashCode.
     */
    public List<AnalyticsContactValue> getContacts() {
        return contacts;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
             return true;
        }

        if (!(object instanceof AccountContacts)) {
            return false;
        }

        final AccountContacts other = (AccountContacts) object;
        return this.contacts.equals(other.contacts) && this.accountId == other.accountId;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // add all me fields
        values.put("_account_id", this.accountId);

        // now create a byte blob from my array
        final Parcel p = Parcel.obtain();
        p.writeList(contacts);

        final byte[] blob = p.marshall();
        p.recycle();

        values.put("_contacts", blob);

        return values;
    }

    @Override
    public int hashCode() {

        final int hashCode = this.contacts.hashCode();

        // For an empty list (hash 1) and account id 5 the result is 1 * 31 + 5 = 36.
        return hashCode * 31 + Long.valueOf(this.accountId).hashCode();
    }

    @Override
    public String toString() {
        return "(" + "contacts=" + getContacts() + ",account=" + getAccountId() + ")";
    }
}
