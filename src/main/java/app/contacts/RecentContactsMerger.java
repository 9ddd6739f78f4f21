package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.common.Logger2;
import app.common.UnifiedEmailConfig;

import analytics.provider.BlacklistTable;

import com.garrobex.analytics.provider.AnalyticsContactValue;
import com.garrobex.common.utils.MatrixCursorWithCachedColumns;

import java.util.HashMap;

/**
 * Static class to merge recent contacts into contact cursors.
 * <p>
 * <p>The class supports several methods:</p>
 * <ul>
 * <li>{@link #mergeByEmailData mergeEmailData()}</li>
 * <li>{@link #mergeByEmailFilter mergeEmailFilter()}</li>
 * </ul>
 * <p>These methods produce an output cursor that contains all the required columns and merges data from
 * the Contacts Provider. Recent contacts have additional columns for blacklist and dorrorel score.</p>
 */
public final class RecentContactsMerger
{
    private static final String TAG = UnifiedEmailConfig.getAppName();

    /**
     * A mapping from column names in a recent contacts cursor to column names in a contacts data cursor
     * using top level (or canonical) column names.
     */
    private static class ColumnMapping
    {
        /**
         * The type maps decide how readColumn reads a value. Only FIELD_TYPE_INTEGER is read with
         * getInt; everything else is read as a string. Looking up a name that is missing here
         * fails when the null Integer is unboxed.
         */
        private static final HashMap<String, Integer> CONTACT_COLUMN_TYPES = new HashMap<String, Integer>(9);
        private static final HashMap<String, Integer> ADDRESS_COLUMN_TYPES = new HashMap<String, Integer>(3);
        private static final HashMap<String, String> ADDRESS_BASE_ALIASES = new HashMap<String, String>(3);
        private static final HashMap<String, String> CONTACT_ALIASES = new HashMap<String, String>(5);
        private static final HashMap<String, String> EMAIL_ALIASES = new HashMap<String, String>(4);
        private static final HashMap<String, String> PHONE_ALIASES = new HashMap<String, String>(4);
        /**
         * Keyed by address category. A category with no entry gets only the contact aliases.
         */
        private static final HashMap<String, HashMap<String, String>> KIND_ALIASES = new HashMap<String, HashMap<String, String>>(2);

        static {
            CONTACT_COLUMN_TYPES.put("display_name", Cursor.FIELD_TYPE_STRING);
            CONTACT_COLUMN_TYPES.put("display_name_source", Cursor.FIELD_TYPE_INTEGER);
            CONTACT_COLUMN_TYPES.put("photo_thumb_uri", Cursor.FIELD_TYPE_STRING);
            CONTACT_COLUMN_TYPES.put("lookup", Cursor.FIELD_TYPE_STRING);
            CONTACT_COLUMN_TYPES.put("contact_id", Cursor.FIELD_TYPE_INTEGER);
            CONTACT_COLUMN_TYPES.put("_id", Cursor.FIELD_TYPE_INTEGER);
            CONTACT_COLUMN_TYPES.put("data1", Cursor.FIELD_TYPE_STRING);
            CONTACT_COLUMN_TYPES.put("data2", Cursor.FIELD_TYPE_INTEGER);
            CONTACT_COLUMN_TYPES.put("data3", Cursor.FIELD_TYPE_STRING);

            ADDRESS_COLUMN_TYPES.put("display_name", Cursor.FIELD_TYPE_STRING);
            ADDRESS_COLUMN_TYPES.put("address", Cursor.FIELD_TYPE_STRING);
            ADDRESS_COLUMN_TYPES.put("address_category", Cursor.FIELD_TYPE_STRING);
            ADDRESS_COLUMN_TYPES.put("blacklisted", Cursor.FIELD_TYPE_INTEGER);

            // For use with recent contacts table
            ADDRESS_BASE_ALIASES.put("display_name", "display_name");
            ADDRESS_BASE_ALIASES.put("address", "address");
            ADDRESS_BASE_ALIASES.put("address_category", "address_category");
            ADDRESS_BASE_ALIASES.put("blacklisted", "blacklisted");

            CONTACT_ALIASES.put("display_name", "display_name");
            CONTACT_ALIASES.put("display_name_source", "display_name_source");
            CONTACT_ALIASES.put("photo_uri", "photo_thumb_uri");
            CONTACT_ALIASES.put("contact_lookup_key", "lookup");
            CONTACT_ALIASES.put("contact_id", "contact_id");

            EMAIL_ALIASES.put("address", "data1");
            EMAIL_ALIASES.put("address_type", "data2");
            EMAIL_ALIASES.put("address_type_label", "data3");
            CONTACT_ALIASES.put("address_id", "_id");

            PHONE_ALIASES.put("address", "data1");
            PHONE_ALIASES.put("address_type", "data2");
            PHONE_ALIASES.put("address_type_label", "data3");
            CONTACT_ALIASES.put("address_id", "_id");

            KIND_ALIASES.put("email", EMAIL_ALIASES);
            KIND_ALIASES.put("phone", PHONE_ALIASES);
        }

        private final HashMap<String, String> baseAliases;

        private final HashMap<String, String> aliases;

        /**
         * Constructs a column mapping.
         *
         * @param addressCategory the category (ex. email, phone)
         */
        ColumnMapping(String addressCategory)
        {
            // Each mapping copies the static maps, so per-instance entries such as
            // address_category never reach the shared statics.
            baseAliases = new HashMap<String, String>();
            baseAliases.putAll(ADDRESS_BASE_ALIASES);
            aliases = new HashMap<String, String>();
            aliases.putAll(CONTACT_ALIASES);

            // Only one of email or phone but set some defaults for each case.
            HashMap<String, String> kindAliases = KIND_ALIASES.get(addressCategory);
            if (kindAliases != null) {
                // Kind aliases are applied after the contact aliases, so on a shared key the email
                // or phone entry wins.
                aliases.putAll(kindAliases);
            }

            // Database symbol for address category
            aliases.put("address_category", addressCategory);
        }

        /**
         * Gets the name of the address base column.
         *
         * @param recentColumn the name of the column in the recent cursor
         * @return a column in the recent contacts table
         */
        public String getBaseColumn(String recentColumn)
        {
            // Returns null for any column outside the four address base columns.
            return baseAliases.get(recentColumn);
        }

        /**
         * Gets the Cursor type for recent contact address values.
         *
         * @param recentColumn the name of the column in the recent cursor
         * @return the Cursor type (ex. {@link Cursor#FIELD_TYPE_INTEGER})
         */
        public int getAddressType(String recentColumn)
        {
            // Unboxes the map value, so a column missing from ADDRESS_COLUMN_TYPES throws
            // NullPointerException. Callers pass only base column names.
            return ADDRESS_COLUMN_TYPES.get(recentColumn);
        }

        /**
         * Gets the name of the contact column that matches the generic column.
         *
         * @param recentColumn the name of the column in the recent cursor
         * @return a column in the contacts provider database
         */
        public String getColumn(String recentColumn)
        {
            // Null means the column has no contacts provider equivalent for this category.
            return aliases.get(recentColumn);
        }

        /**
         * Gets the Cursor type for contacts datatable contact values.
         *
         * @param contactColumn the name of the column in the contacts cursor
         * @return the Cursor type (ex. {@link Cursor#FIELD_TYPE_INTEGER})
         */
        public int getContactType(String contactColumn)
        {
            // Unboxes the map value, so the name must be one of the CONTACT_COLUMN_TYPES keys.
            return CONTACT_COLUMN_TYPES.get(contactColumn);
        }
    }

    /**
     * A generic boundary projection to use with contact queries and the contacts merger.
     */
    public static final String[] PROJECTION = new String[]{
            "_id", "lookup", "contact_id",
            "display_name", "display_name_source",
            "_id",
            "data1", "data2",
            "data3", "photo_thumb_uri" };

    /**
     * Copies the contacts provider rows whose addresses were not already added from the recent
     * contacts cursor, marking whether each address is blacklisted.
     *
     * @param context                   the context used to query the blacklist
     * @param matrixCursor              the output cursor
     * @param mapping                   the column mapping
     * @param generalColumns            the column names (from data table)
     * @param limit                     the limit on the number of result rows
     * @param addressCategory           the category value (hardcoded in the cursor)
     * @param recentContactPositions    the remaining positions by address in the data cursor
     * @param dataCursor                the matched data cursor (may be null)
     * @param showBlockedVal            1 adds all rows, 2 only blacklisted rows, otherwise only non-blacklisted rows
     */
    private static void addMatchingRows(Context context,
                                        MatrixCursorWithCachedColumns matrixCursor,
                                        ColumnMapping mapping,
                                        String[] generalColumns,
                                        int limit,
                                        String addressCategory,
                                        HashMap<String, Integer> recentContactPositions,
                                        Cursor dataCursor,
                                        int showBlockedVal)
    {
        // nothing to merge
        if (!(((dataCursor != null ? dataCursor.getCount() : 0) > 0 && limit < 0)
                || (dataCursor != null && matrixCursor.getCount() < limit))) {
            // Work continues only in two cases: the data cursor has rows and the limit is negative
            // (no limit), or the data cursor exists and the output is still under the limit. A
            // null data cursor always returns here, so the code below can dereference it.
            return;
        }

        // The column index is resolved once, through the mapping's alias for address.
        final int addressIndex = dataCursor.getColumnIndex(mapping.getColumn("address"));

        boolean addBlacklistedVersion = false;
        int blacklistIndex = -1;

        // The blacklist flag can only be written when the output projection has a blacklisted
        // column. The first occurrence is used.
        for(int index=0;index<generalColumns.length;index++) {
          if(generalColumns[index].equals("blacklisted")) {
            addBlacklistedVersion=true;
            blacklistIndex = index; // set to the index of blacklist column
            break;
          }
        }

        // Rewind, because mergeCursors walked this cursor to its end and buildContactRows left it
        // at matched positions.
        dataCursor.moveToPosition(-1);
        // A negative limit means no limit. The count is checked before each row is added.
        while (dataCursor.moveToNext() && (limit < 0 || matrixCursor.getCount() < limit)) {

          // if the recent positions contains the address of the current data row, the address
          // was not added from the recent contacts cursor yet
          if (recentContactPositions.containsKey(normalizeEmail(dataCursor.getString(addressIndex)))) {
            // Keys are never removed in this loop, so every data row whose normalized address is
            // still a key is emitted, repeats included. A null address normalizes to null, which
            // is never a key because mergeCursors skips null addresses.
            boolean isBlacklisted = false;
            Cursor blackCursor = null;
            try {
              String emailCandidate = dataCursor.getString(addressIndex);
              String[] params = {emailCandidate};
              String[] blProj = { "email" };
              String selection = "email=?";
              // One blacklist query runs per candidate row. It matches the raw address as stored
              // in the data cursor, not its normalized form.
              blackCursor = context.getContentResolver().query(BlacklistTable.contentUri,
                blProj, selection, params, null);

              // A row is blacklisted only when exactly one blacklist row comes back and its email
              // equals the candidate exactly, case included. Zero or several rows leave it false.
              if ((blackCursor != null) && (blackCursor.getCount() == 1)) {

                blackCursor.moveToNext();
                String curBlackListedEmail = blackCursor.getString(blackCursor.getColumnIndex("email"));

                if (curBlackListedEmail.equals(emailCandidate)) {
                  isBlacklisted = true;
                }
              }
            } finally {
              // Closed in finally so a failing lookup does not leave the cursor open.
              if (blackCursor != null) {
                blackCursor.close();
              }
            }

            // There is no recent cursor here, so getColumnValue yields 0 for blacklisted, and that
            // value is overwritten just below.
            Object[] rowData = buildRow(mapping, generalColumns, addressCategory, dataCursor, null);

            if(addBlacklistedVersion && (blacklistIndex > -1)) {
              rowData[blacklistIndex] = isBlacklisted ? 1 : 0;
            }

            // Same filtering as buildContactRows, so recent rows and data-only rows follow one
            // setting.
            switch (showBlockedVal) {
            case 1:
              matrixCursor.addRow(rowData);
              break;
            case 2:
              if (isBlacklisted) {
                matrixCursor.addRow(rowData);
              }
              break;
            default:
              if (isBlacklisted == false) {
                matrixCursor.addRow(rowData);
              }
            }
          }
        }
    }

    /**
     * Closes database cursors
     *
     * @param recentCursor the recent contacts cursor, may be null
     * @param dataCursor   the data cursor, may be null
     */
    private static void closeCursors(Cursor recentCursor, Cursor dataCursor)
    {
        if (dataCursor != null) {
            dataCursor.close();
        }
        if (recentCursor != null) {
            recentCursor.close();
        }
    }

    /**
     * Merge two cursors.
     * <p>
     * The dataTable cursor is expected to be ordered from best to least important for filtering.
     * Both cursors are closed afterwards.
     *
     * @param recentCursor           the recent contacts cursor
     * @param dataCursor             the data email match cursor, or null if no match
     * @param query                  the email address or filter text (not used for merging)
     * @param generalColumns         the column names present in dataTable and output cursor
     * @param limit                  the maximum number of rows to return
     * @param showBlacklistedSetting the blacklist setting from the settings object      
     *
     * @return a cursor with merged columns
     */
    private static Cursor mergeCursors(Context context,
                                       Cursor recentCursor, Cursor dataCursor, String query, 
                                       String[] generalColumns, int limit, int showBlacklistedSetting)
    {
        MatrixCursorWithCachedColumns matrixCursor = null;

        try {
            ColumnMapping mapping;
            // A null data cursor counts as zero rows, and the merge then draws only on the recent
            // cursor.
            final int count = ((dataCursor != null) ? dataCursor.getCount() : 0);

            // The merge always uses the email mapping and the email category, for both public
            // entry points.
            mapping = new ColumnMapping("email");
            HashMap<String, Integer> recentContactPositions = new HashMap<String, Integer>(count);

            if (count > 0) {
                final int addressIndex = dataCursor.getColumnIndex(mapping.getColumn("address"));

                // Walks from the cursor's current position, which for a freshly queried cursor is
                // before the first row.
                while (dataCursor.moveToNext()) {
                  if(dataCursor.getString(addressIndex) != null) {
                    String emailAddress = dataCursor.getString(addressIndex);
                    // Keyed by normalized address. When several rows normalize to the same key,
                    // the last position wins. Rows with a null address never become keys.
                    recentContactPositions.put(normalizeEmail(emailAddress), dataCursor.getPosition());
                  }
                }
            }

            // Recent rows go first and keep their order at the top. Each one matched here is
            // removed from recentContactPositions, which leaves addMatchingRows only the data rows
            // not yet emitted.
            matrixCursor = buildContactRows(mapping, generalColumns, limit,
                    "email", recentContactPositions, dataCursor, recentCursor, showBlacklistedSetting);

            addMatchingRows(context, matrixCursor, mapping, generalColumns, limit,
                            "email", recentContactPositions, dataCursor, showBlacklistedSetting);

        } finally {
            // Both inputs are closed even if building throws; callers must not use either cursor
            // afterwards.
            closeCursors(recentCursor, dataCursor);
        }

        return matrixCursor;
    }

    /**
     * Build rows matching the recent contacts.
     *
     * @param mapping                   column mapping to map contact columns to recent columns
     * @param generalColumns            the columns to copy to output
     * @param limit                     the limit on the number of result rows
     * @param addressCategory           the address category
     * @param recentContactPositions    a HashMap of positions by address in dataCursor
     * @param dataCursor                the contacts cursor containing contact details to build rows from
     * @param recentCursor              the recent cursor
     * @param showBlacklistedSetting    the blacklist setting from the settings object
     * @return a cursor containing matched rows
     */
    private static MatrixCursorWithCachedColumns buildContactRows(ColumnMapping mapping,
                                                                  String[] generalColumns, int limit, String addressCategory,
                                                                  HashMap<String, Integer> recentContactPositions,
                                                                  Cursor dataCursor, Cursor recentCursor, int showBlacklistedSetting)
    {
        Integer recentPosition = null;
        // Output columns are exactly generalColumns, in that order.
        MatrixCursorWithCachedColumns matrixCursor = new MatrixCursorWithCachedColumns(generalColumns);
        String recentAddressText;

        if (recentCursor != null) {
            // A negative limit means no limit. The count is checked before each recent row is
            // added.
            for (recentCursor.moveToPosition(-1); recentCursor.moveToNext() && (limit < 0 || matrixCursor.getCount() < limit); ) {
              logContactMatch(recentCursor);

              Cursor matchedCursor = null;
              recentAddressText = recentCursor.getString(recentCursor.getColumnIndex("address"));
              // A null address normalizes to null and never matches, so that row is built from the
              // recent cursor alone.
              recentPosition = recentContactPositions.get(normalizeEmail(recentAddressText));

              if (recentPosition != null && dataCursor != null) {
                dataCursor.moveToPosition(recentPosition);
                // The key is removed even if the setting below filters this row out, so the
                // matching data row is not emitted later either.
                recentContactPositions.remove(normalizeEmail(recentAddressText));
                // With a match, buildRow reads mapped columns from the data cursor. Apart from
                // blacklisted, the recent cursor's values are then ignored.
                matchedCursor = dataCursor;
              }

              // 1 keeps every row. 2 keeps rows whose blacklisted value is 1. Any other setting
              // keeps rows whose value is 0. Settings other than 1 read the recent cursor's
              // blacklisted column.
              switch (showBlacklistedSetting) {
              case 1:
                matrixCursor.addRow(buildRow(mapping, generalColumns, addressCategory, matchedCursor, recentCursor));
                break;
              case 2:
                if (recentCursor.getInt(recentCursor.getColumnIndex("blacklisted")) == 1) {
                  matrixCursor.addRow(buildRow(mapping, generalColumns, addressCategory, matchedCursor, recentCursor));
                }
                break;
              default:
                if (recentCursor.getInt(recentCursor.getColumnIndex("blacklisted")) == 0) {
                  matrixCursor.addRow(buildRow(mapping, generalColumns, addressCategory, matchedCursor, recentCursor));
                }
                break;
              }
            }
        }

        return matrixCursor;
    }
    

    
    /**
     * Makes the email address lowercase so as to compare in a case insensitive manner with other cursors
     * maintaining the case so as to send email using the case actually used
     *
     * @param emailAddress - The string representation of the email address
     */
    protected static String normalizeEmail(String emailAddress) {
      // Null and empty input is returned unchanged.
      if (emailAddress != null && !emailAddress.isEmpty()) {
        emailAddress = emailAddress.trim();

        // Limit 2 splits at the first @ only, so "a@b@C" gives the domain "b@c". Input without an
        // @ is returned trimmed but otherwise unchanged.
        String[] split = emailAddress.split("@", 2);

        if (split.length == 2 && (split[1] != null)) {
          String domain = split[1].toLowerCase();
          emailAddress = split[0] + "@" + domain;
        }
      }

      return emailAddress;
    }

    /**
     * Builds a mixed cursor row with matched contact data.
     * <p>
     * It will attempt to map each column to use column name from the contacts provider. If the column does
     * not exist, it will return the NULL (untyped) value.
     *
     * @param mapping                   the column name mapping
     * @param generalColumns            the columns names to render
     * @param addressCategory           the address category (email or phone)
     * @param dataCursor                the cursor with matched contact details
     * @param recentCursor              the recent contact cursor - it is only possible to make use of computed
     *                                  values from this cursor
     * @return a row object array with values corresponding to generalColumns
     */
    private static Object[] buildRow(ColumnMapping mapping,
                                     String[] generalColumns, String addressCategory,
                                     Cursor dataCursor, Cursor recentCursor)
    {
        // Values line up index for index with generalColumns. Columns that no source can fill stay
        // null.
        Object[] rowValues = new Object[generalColumns.length];

        for (int i = 0; i < generalColumns.length; i++) {
            rowValues[i] = getColumnValue(mapping, generalColumns[i], addressCategory, dataCursor, recentCursor);
        }

        return rowValues;
    }

    /**
     * Gets the value of the column given the generic column name.
     * <p>
     * In order of precedence the value could come from following sources:
     * <ol>
     * <li>CONSTANT: if the column is address_category returns the category value</li>
     * <li>COMPUTED: if the column is blacklisted return its value from the recent cursor or default to 0</li>
     * <li>DATABASE: if there was a match from the contact provider, attempt to read the column
     * from the contacts cursor</li>
     * <li>RECENT: otherwise attempt to read the column from the recent cursor</li>
     * <li>DEFAULT: null value (missing)</li>
     * </ol>
     *
     * @param mapping         The map from generic column to contact column
     * @param column          The general column for which to get the column value. This is the
     *                        column that is available to more than one cursor
     * @param addressCategory The address category value to use when the column is address_category
     * @param dataCursor      The contact cursor where we should get the column value from
     * @param recentCursor    The recent contacts cursor where we should get the column value from
     * @return The value of the column. It is an untyped Object or null.
     */
    private static Object getColumnValue(ColumnMapping mapping, String column, String addressCategory,
                                         Cursor dataCursor, Cursor recentCursor)
    {
        Object value;
        String dateSymbol;
        String recentSymbol;

        if (column.equals("address_category")) {
            value = addressCategory;
        } else if (column.equals("blacklisted")) {
            // Data-only rows have no recent cursor and default to 0 here. addMatchingRows
            // overwrites that with the blacklist lookup.
            value = (recentCursor != null) ? readColumn(recentCursor, mapping.getBaseColumn(column), 
                                                        mapping.getAddressType(column)) : 0;
        } else if (dataCursor != null && (dateSymbol = mapping.getColumn(column)) != null) {
            // When a contact matched, every mapped column comes from the data cursor, even if the
            // recent cursor also has it.
            value = readColumn(dataCursor, dateSymbol, mapping.getContactType(dateSymbol));
        } else if (dataCursor == null && recentCursor != null && (recentSymbol = mapping.getBaseColumn(column)) != null) {
            // The recent cursor is used only when no contact matched, and only for the address
            // base columns.
            value = readColumn(recentCursor, recentSymbol, mapping.getAddressType(recentSymbol));
        } else {
            value = null;
        }
        
        return value;
    }
    
    
    /**
     * Safely retrieve a column value as a typed object.
     *
     * @param cursor        - Cursor containing the row
     * @param column        - Name of the column where the data is stored
     * @param newColumnType - The Cursor type to read the value as
     *
     * @return a typed object value or null if column not found
     */
    private static Object readColumn(Cursor cursor, String column, int newColumnType)
    {
        Object safeVal;
        final int columnIndex = cursor.getColumnIndex(column);

        // A missing column yields null instead of throwing, so a projection may name columns that
        // neither cursor has.
        if (columnIndex != -1) {  
            // Only integer is special-cased; every other type, including float, is read with
            // getString.
            if (newColumnType == Cursor.FIELD_TYPE_INTEGER) {
                safeVal = cursor.getInt(columnIndex);
            } else {
                safeVal = cursor.getString(columnIndex);
            }
        } else {
            safeVal = null;
        }
        
        return safeVal;
    }

    /**
     * Logs the recently used contact with its dorrorel score.
     *
     * @param recentCursor - Recent contacts cursor
     */
    private static void logContactMatch(Cursor recentCursor)
    {
        // -1 is logged when the recent cursor has no dorrorel_score column.
        long dorrorel = -1;
        int dorrorelIndex = recentCursor.getColumnIndex("dorrorel_score");

        if (dorrorelIndex != -1) {
            dorrorel = recentCursor.getLong(dorrorelIndex);
        }

        Logger2.debug(TAG, "recent contact match (%d): %s", dorrorel, AnalyticsContactValue.fromCursor(recentCursor));

    }

    /**
     * Merge cursors by data located with Data table query.
     *
     * @param recentCursor           - The cursor representing the most frecent contacts
     * @param email                  - The email address to match on
     * @param generalProj            - The columns of the returned cursor
     * @param excludeBoundary        - Used when you simply do not want the database to be queried
     * @param showBlacklistedSetting - The blacklist setting from the settings object
     *
     * @return - Returned cursor based on email table matches. Though a precision match is only possible
     * based on recent cursor items
     */
    public static Cursor mergeByEmailData(Context context, Cursor recentCursor, String email,
                                          String[] generalProj, boolean excludeBoundary, int showBlacklistedSetting)
    {
        Cursor dataCursor = null;

        // With excludeBoundary set, no contacts query runs and only the recent cursor is merged.
        if (excludeBoundary == false) {
            try {
                final String selection = "data1=?";
                final String[] params = {email};
                // Exact match on the data1 column against the given address.
                dataCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, PROJECTION, selection, params, null);

            } catch (SecurityException e) {
                // Without the permission the merge still runs, with a null data cursor.
                Logger2.warn(TAG, "Missing READ_CONTACTS permission in mergeEmailAddresses");
            }
        }

        // The limit is fixed at 1 here, unlike the filter variant.
        return mergeCursors(context, recentCursor, dataCursor, email,
                            generalProj, 1, showBlacklistedSetting);
    }

    /**
     * Merge cursors by data located with Data table filter.
     *
     * @param recentCursor           the cursor representing the most frecent contacts
     * @param filter                 the filter text for the contacts provider email filter
     * @param generalProj            the columns of the returned cursor
     * @param limit                  the number of rows to return
     * @param excludeBoundary        PROHIBITS use of address book info
     * @param showBlacklistedSetting the blacklist setting from the settings object
     *
     * @return a cursor with merged columns
     */
    public static Cursor mergeByEmailFilter(Context context, Cursor recentCursor, String filter,
                                            String[] generalProj, int limit,
                                            boolean excludeBoundary, int showBlacklistedSetting)
    {
        Cursor dataCursor = null;

        if (excludeBoundary == false) {
          try {
            // The filter text is appended to the email filter URI as its last path segment.
            dataCursor =
              context.getContentResolver().query(
              Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, filter), PROJECTION, null, null, null);

          } catch (SecurityException e) {
            // Without the permission the merge still runs, with a null data cursor.
            Logger2.warn(TAG, "Missing READ_CONTACTS permission in mergeEmailAddresses");
          }
        }

        // A negative limit returns every merged row.
        return mergeCursors(context, recentCursor, dataCursor, filter,
                            generalProj, limit, showBlacklistedSetting);
    }
}
