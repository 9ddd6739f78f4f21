/*
 * Records one use of a component, made up of the component, action and mime type, the account id
 * and account mime type, and the contacts involved, and maps it to and from a ContentValues row of
 * ComponentUseTable. insert builds an instance from its arguments and hands its ContentValues to
 * the ContentResolver at ComponentUseTable.contentUri, while fromContentValues reads such a row
 * back. Unset values are left out of the row and come back as -1 or null, and the contact list
 * travels as a Parcel-marshalled blob.
 */
package analytics.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.garrobex.analytics.provider.AnalyticsContactValue;

import java.util.ArrayList;
import java.util.List;

/**
 * This object wraps a ComponentUse from the analytics database
 *
 */
public class ComponentUse {
    /**
     * Defaults to an empty string and stays empty when the constructor gets a null account mime
     * type.
     */
    public String accountMimeType = "";
    /**
     * -1 marks an unset account, and toContentValues leaves the column out for it.
     */
    public long accountId = -1;
    public String component;
    public String action;
    public String mimeType;
    private List<AnalyticsContactValue> contacts = new ArrayList<AnalyticsContactValue>();

    public ComponentUse() {

    }

    /**
     * The type argument goes to mimeType and the last argument, mimetype, goes to accountMimeType.
     */
    public ComponentUse(String componentName, String actionName, String type, long id, String mimetype) {
        this();

        component = componentName;
        action = actionName;
        mimeType = type;
        accountId = id;
        if (mimetype != null) {
            accountMimeType = mimetype;
        }
    }

    public static Uri insert(Context context, String componentAction, String componentMimeType, String componentType,
            long componentAccountId, String componentAccountMimeType, List<AnalyticsContactValue> componentContactIds) {

        final ContentResolver resolver = context.getContentResolver();
        // Argument order matters here: componentType becomes the component, componentMimeType the
        // mime type, and componentAccountMimeType the account mime type.
        final ComponentUse componentUse = new ComponentUse(componentType, componentAction, componentMimeType, componentAccountId,
                componentAccountMimeType);
        // A null contact list is allowed and leaves the use without contacts.
        if (componentContactIds != null) {
            for (AnalyticsContactValue contactId : componentContactIds) {
                componentUse.addContact(contactId);
            }
        }
        return resolver.insert(ComponentUseTable.contentUri, componentUse.toContentValues());
    }

    public static ComponentUse fromContentValues(ContentValues contentValues) {
        ComponentUse componentUse = new ComponentUse();

        Long accountIdLong = contentValues.getAsLong(ComponentUseTable.ACCOUNT_ID);
        // An absent account id becomes -1, matching the value toContentValues omits, so an unset
        // id survives a round trip.
        componentUse.accountId = (accountIdLong != null) ? accountIdLong : -1;
        // getAsString yields null here when the column is absent, unlike the empty-string default
        // of a new instance.
        componentUse.accountMimeType = contentValues.getAsString(ComponentUseTable.ACCOUNT_MIME_TYPE);

        componentUse.action = contentValues.getAsString(ComponentUseTable.ACTION);
        componentUse.component = contentValues.getAsString(ComponentUseTable.COMPONENT);
        componentUse.mimeType = contentValues.getAsString(ComponentUseTable.MIME_TYPE);

        byte[] componentUseData = contentValues.getAsByteArray(ComponentUseTable.CONTACT_ID);
        if (componentUseData != null) {
            final ArrayList<AnalyticsContactValue> contactIdList = new ArrayList<AnalyticsContactValue>();
            final Parcel p = Parcel.obtain();
            p.unmarshall(componentUseData, 0, componentUseData.length);
            // Rewinds the Parcel so readList starts at the beginning of the unmarshalled bytes.
            p.setDataPosition(0);
            p.readList(contactIdList, ComponentUse.class.getClassLoader());
            p.recycle();

            componentUse.addContacts(contactIdList);
        }

        return componentUse;
    }

    public void addContact(AnalyticsContactValue cv) {
        this.contacts.add(cv);
    }

    public void addContacts(List<AnalyticsContactValue> cvList) {
        this.contacts.addAll(cvList);
    }

    public List<AnalyticsContactValue> getContacts() {
        return this.contacts;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof ComponentUse)) {
            return false;
        }

        final ComponentUse other = (ComponentUse) object;

        // Strings are compared with TextUtils.equals, which treats two nulls as equal, and the
        // fields checked here are the same ones summed in hashCode.
        return (this.accountId == other.accountId
                && TextUtils.equals(this.accountMimeType, other.accountMimeType)
                && TextUtils.equals(this.action,  other.action)
                && TextUtils.equals(this.component, other.component)
                && TextUtils.equals(this.mimeType, other.mimeType)
                && (
                        (this.contacts == null && other.contacts == null) ||
                        (
                                (this.contacts != null) && this.contacts.equals(other.contacts)
                        )
  
                   )
            );
    }

    public ContentValues toContentValues() {
        // add all me fields
        ContentValues values = new ContentValues();
        if (accountId != -1) {
            values.put(ComponentUseTable.ACCOUNT_ID, accountId);
        }
        if (accountMimeType != null) {
            values.put(ComponentUseTable.ACCOUNT_MIME_TYPE, accountMimeType);
        }
        if (action != null) {
            values.put(ComponentUseTable.ACTION, action);
        }
        if (component != null) {
            values.put(ComponentUseTable.COMPONENT, component);
        }
        if (mimeType != null) {
            values.put(ComponentUseTable.MIME_TYPE, mimeType);
        }

        // now create a byte blob from my array
        Parcel p = Parcel.obtain();
        // The blob is written even when the list is empty, so the CONTACT_ID column is always
        // present in the result.
        p.writeList(contacts);

        byte[] blob = p.marshall();
        p.recycle();

        values.put(ComponentUseTable.CONTACT_ID, blob);

        return values;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;

        // Field hashes are summed, with null fields adding 0. For a new default instance, -1
        // hashes to 0, the empty account mime type to 0 and the empty list to 1, which gives 1.
        hashCode += Long.valueOf(accountId).hashCode();
        if (accountMimeType != null) {
            hashCode += accountMimeType.hashCode();
        }
        if (this.contacts != null) {
            hashCode += this.contacts.hashCode();
        }
        if (action != null) {
            hashCode += action.hashCode();
        }
        if (component != null) {
            hashCode += component.hashCode();
        }
        if (mimeType != null) {
            hashCode += mimeType.hashCode();
        }

        return hashCode;
    }

    @Override
    public String toString() {
        return "(" + "component=" + component + ", action=" + action + ", mimeType=" + mimeType + ", account=" + accountId + ", accountMimeType="
                + accountMimeType + ", contacts=" + getContacts() + ")";
    }
}
