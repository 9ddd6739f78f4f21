/*
 * Builds rows for a MatrixCursor that present contacts in the platform contacts data layout. Each
 * static add method creates a builder whose constructor fills the columns shared by every row,
 * then sets the kind-specific mimetype and data columns and appends the array to the cursor.
 * Columns are placed by name through a ColumnIndex built from the caller's projection, so any
 * column the projection lacks is logged and dropped, and any projected column never set stays
 * null. One contact usually yields several rows sharing one contact id, each with its own data_id.
 */
package contacts.eas;

import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import common.AppLogger;

public final class ContactRowBuilder {

    /**
     * Static counter shared by every builder in the process; it starts at 1 and each constructed
     * row takes the next value, so rows get increasing data_id values.
     */
    private static long nextDataId = 1;

    private final Object[] values;
    private final ColumnIndex projection;

    private ContactRowBuilder(ColumnIndex projection,
                              long contactId,
                              String accountName,
                              String displayName, String displayNameAlt,
                              String dataSet) {
        this.projection = projection;
        // Sized from the projection so the array lines up position for position with the cursor's
        // columns, e.g. a three-column projection gives a three-slot array.
        values = new Object[projection.columnCount];

        putColumn("contact_id", contactId);
        // Both ids receive the same value, so each contact is presented as having exactly one raw
        // contact.
        putColumn("raw_contact_id", contactId);
        putColumn("data_id", nextDataId++);

        putColumn("display_name_source", ContactsContract.DisplayNameSources.STRUCTURED_NAME);
        putColumn("display_name", displayName);
        putColumn("display_name_alt", displayNameAlt);

        // Source
        putColumn("account_type", "com.garrobex.email.unified");
        putColumn("data_set", dataSet);
        putColumn("account_name", accountName);

        putColumn("raw_contact_is_read_only", 1);
        putColumn("is_read_only", 1);
    }

    public static void addEmailRow(MatrixCursor cursor, ColumnIndex projection,
                                   long contactId,
                                   String accountName,
                                   String displayName, String displayNameAlt,
                                   String emailAddress,
                                   String dataSet) {
        // A null or empty address produces no row at all rather than a row with a blank data1.
        if (TextUtils.isEmpty(emailAddress)) {
            return;
        }

        ContactRowBuilder rowBuilder = new ContactRowBuilder(projection, contactId,
                accountName, displayName, displayNameAlt, dataSet);

        // Email-specific fields
        rowBuilder.putColumn("mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        rowBuilder.putColumn("data2", ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        rowBuilder.putColumn("data1", emailAddress);
        Object[] rowValues = rowBuilder.getValues();
        cursor.addRow(rowValues);
    }

    public static void addNameRow(MatrixCursor cursor, ColumnIndex projection, long contactId,
                                  String accountName,
                                  String displayName, String displayNameAlt, String firstName,
                                  String lastName, String dataSet) {
        // Unlike the other add methods, this one always adds a row, even when every name argument
        // is empty.
        ContactRowBuilder rowBuilder = new ContactRowBuilder(projection, contactId,
                accountName, displayName, displayNameAlt, dataSet);

        rowBuilder.putColumn("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        rowBuilder.putColumn("is_primary", 1);
        rowBuilder.putColumn("data1", displayName);
        rowBuilder.putColumn("data2", firstName);
        rowBuilder.putColumn("data10", 1);
        rowBuilder.putColumn("data11", 0);
        rowBuilder.putColumn("data3", lastName);

        cursor.addRow(rowBuilder.getValues());
    }

    public static void addOrganizationRow(MatrixCursor cursor, ColumnIndex projection,
                                          long contactId,
                                          String accountName,
                                          String displayName, String displayNameAlt,
                                          int dataType, String companyName,
                                          String jobTitle, String officeLocation,
                                          String dataSet) {
        // Only when all three fields are empty is no row added; any empty field stays empty.
        if (TextUtils.isEmpty(companyName) && TextUtils.isEmpty(jobTitle) && TextUtils.isEmpty(officeLocation)) {
            return;
        }

        ContactRowBuilder rowBuilder = new ContactRowBuilder(projection, contactId,
                accountName, displayName, displayNameAlt, dataSet);

        rowBuilder.putColumn("mimetype", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        // The data type comes from the caller, whereas the email row always uses the work type.
        rowBuilder.putColumn("data2", dataType);
        rowBuilder.putColumn("data1", companyName);
        rowBuilder.putColumn("data4", jobTitle);
        rowBuilder.putColumn("data9", officeLocation);
        rowBuilder.putColumn("is_primary", 1);

        cursor.addRow(rowBuilder.getValues());
    }

    public static void addPhoneRow(MatrixCursor cursor, ColumnIndex projection,
                            long contactId,
                            String accountName,
                            String displayName, String displayNameAlt,
                            int phoneType, String number,
                            String dataSet) {
        // Same empty check as for email: a blank number adds nothing to the cursor.
        if (TextUtils.isEmpty(number)) {
            return;
        }

        ContactRowBuilder rowBuilder = new ContactRowBuilder(projection, contactId,
                accountName, displayName, displayNameAlt, dataSet);

        // Phone-specific fields
        rowBuilder.putColumn("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        rowBuilder.putColumn("data2", phoneType);
        rowBuilder.putColumn("data1", number);
        cursor.addRow(rowBuilder.getValues());
    }

    public static void addPostalAddressRow(MatrixCursor cursor, ColumnIndex projection,
                            long contactId,
                            String accountName,
                            String displayName, String displayNameAlt,
                            int addressType, String address,
                            String dataSet) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        ContactRowBuilder rowBuilder = new ContactRowBuilder(projection, contactId,
                accountName, displayName, displayNameAlt, dataSet);
        rowBuilder.putColumn("mimetype", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        rowBuilder.putColumn("data2", addressType);
        rowBuilder.putColumn("data1", address);
        cursor.addRow(rowBuilder.getValues());
    }

    /**
     * Returns the builder's own array rather than a copy; each add method creates a fresh builder,
     * so no two rows share an array.
     */
    private Object[] getValues() {
        return values;
    }

    /**
     * A column found in the projection is written at its position; an unknown column only logs a
     * warning, so callers may set columns the projection omits. If the projection named a column
     * twice, the later position wins and the earlier slot stays null.
     */
    private void putColumn(String column, Object value) {
        Integer index = projection.columnIndex.get(column);
        if (index != null) {
            values[index] = value;
        } else {
            AppLogger.warn("EWS-EAS", "Unsupported column: " + column);
        }
    }
}
