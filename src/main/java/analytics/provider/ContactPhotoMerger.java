package analytics.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import app.common.Logger2;
import app.common.UnifiedEmailConfig;

import com.garrobex.common.utils.MatrixCursorWithCachedColumns;

import java.util.HashMap;

/**
 * Fills PHOTO_THUMBNAIL_URI in component-use rows whose category is "email". It does this by
 * matching CONTACT_ADDRESS against the email data in the contacts provider.
 */
public final class ContactPhotoMerger {

    private static final String logTag = UnifiedEmailConfig.getAppName();

    public static final String [] photoProjection = new String[] { ContactsContract.CommonDataKinds.Contactables.DATA,
                                                                    ContactsContract.CommonDataKinds.Contactables.PHOTO_THUMBNAIL_URI };

    /**
     * This map is private and nothing in this class adds to it. As a result, every column type
     * resolves to FIELD_TYPE_STRING.
     */
    private static final HashMap<String, Integer> columnTypes = new HashMap<String, Integer>();

    /**
     * Returns one type per requested column, in the same order. Names not found in columnTypes
     * default to FIELD_TYPE_STRING.
     */
    private static int[] typesForColumns (String[] columns) {
        int numCol = columns.length;
        int[] types = new int[numCol];

        for (int colNum = 0; colNum < numCol; colNum++) {
            Integer type = columnTypes.get(columns[colNum]);
            types[colNum] = (type == null) ? Cursor.FIELD_TYPE_STRING : type;
        }
        return types;
    }

    /**
     * Looks up the photo thumbnail uris of the user's email contacts and stores them for the
     * matching addresses. Returns true if any match was found, otherwise false.
     */
    private static boolean mergePhotoData(Context context, HashMap<String, String> addresses) {
        Cursor contactCur;

        try {
            // This query needs READ_CONTACTS. Without it, a SecurityException is thrown and the
            // method reports no matches.
            contactCur = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, photoProjection, null, null, null);
        } catch (SecurityException se) {
            Logger2.warn(logTag, "Missing READ_CONTACTS permission in mergePhotoData");
            return false;
        }

        // A null cursor from the resolver is treated the same as no matches.
        if (contactCur != null) {
            final int contactAddrCol = contactCur.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DATA);
            final int contactUriCol = contactCur.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.PHOTO_THUMBNAIL_URI);

            boolean matchFound = false;

            while (contactCur.moveToNext()) {
                final String contactAddress = contactCur.getString(contactAddrCol);
                final String contactUri = contactCur.getString(contactUriCol);

                // Stores only non-empty URIs for addresses already in the map, so no new keys are
                // ever added. If several contacts share an address, the last row read wins.
                if ((contactUri != null) && (!contactUri.isEmpty()) && addresses.containsKey(contactAddress)) {
                    matchFound = true;
                    addresses.put(contactAddress, contactUri);
                }
            }
            contactCur.close();
            return matchFound;
        }
        return false;
    }

    /**
     * Copies the cursor's current row by position. columns must therefore list the cursor's
     * columns in the cursor's order. The merged value then overwrites mergeToColIndex, even when
     * it is null.
     */
    private static Object[] buildRow(Cursor cursor, int[] columnTypes, String[] columns, String colValueToMerge, int mergeToColIndex) {
        int numCol = columns.length;
        Object[] row = new Object[numCol];

        for (int colNum = 0; colNum < numCol; colNum++) {
            // Integer columns are read as int, everything else as string
            if (columnTypes[colNum] == Cursor.FIELD_TYPE_INTEGER) {
                row[colNum] = cursor.getInt(colNum);
            } else {
                row[colNum] = cursor.getString(colNum);
            }
        }

        row[mergeToColIndex] = colValueToMerge;

        return row;
    }

    /**
     * Returns the input cursor unchanged and open when a column is missing, no email rows exist,
     * or no photo matched. Otherwise it closes the input and returns a new cursor, which the
     * caller must close.
     */
    public static Cursor withContactPhotos(Context context, Cursor cursor, String [] columns) {
        int emailAddrCol = cursor.getColumnIndex(ComponentUseTable.CONTACT_ADDRESS);
        int categoryCol = cursor.getColumnIndex(ComponentUseTable.CONTACT_CATEGORY);
        int photoUriCol = cursor.getColumnIndex(ComponentUseTable.PHOTO_THUMBNAIL_URI); // merge to this column
        if (emailAddrCol == -1 || categoryCol == -1 || photoUriCol == -1) {
            return cursor;
        }

        // Collect the email addresses of all rows
        HashMap<String, String> addresses = new HashMap<String, String>();
        // Scans from the cursor's current position. Rows before it are not collected, and in a
        // merged result they get a null photo.
        while (cursor.moveToNext()) {
            if ("email".equals(cursor.getString(categoryCol))) {
                // Each value starts as null for mergePhotoData to fill. Repeated addresses
                // collapse into one key.
                addresses.put(cursor.getString(emailAddrCol), null);
            }
        }
        // Rewinds so that a cursor returned unchanged is read from its first row.
        cursor.moveToPosition(-1);

        // no email addresses so nothing to find photos for
        if (addresses.size() == 0) {
            return cursor;
        }

        // no photos found so just return what we had
        if (!mergePhotoData(context, addresses)) {
            return cursor;
        }

        // found a photo, so return a new cursor built using original + the photo
        try {
             // The finally block closes the input even if building the merged cursor throws.
             return buildMergedCursor(cursor, columns, addresses, photoUriCol);
        } finally {
            // close the one we passed in, we are now returning a MatrixCursor that
            // later the caller will close
            cursor.close();
        }
    }

    /**
     * Rows whose address has no matching photo get null in the photo column, which replaces any
     * earlier value.
     */
    private static MatrixCursorWithCachedColumns buildMergedCursor(Cursor cursor, String [] columns, HashMap<String, String> addresses, int photoUriCol) {
        // The hashmap maps every address to the uri of the matching contact photo, or null
        // if there is none. Build a matrix cursor with all the rows + photo.
        MatrixCursorWithCachedColumns matrixCursor = new MatrixCursorWithCachedColumns(columns);

        int[] columnTypes = typesForColumns(columns);
        int emailAddrCol = cursor.getColumnIndex(ComponentUseTable.CONTACT_ADDRESS);

        // Rewinds because the address scan left the cursor past the last row.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String photoColumnValue = addresses.get(cursor.getString(emailAddrCol));
            matrixCursor.addRow(buildRow(cursor, columnTypes, columns, photoColumnValue, photoUriCol));
        }
        return matrixCursor;
    }
}
