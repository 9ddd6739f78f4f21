/*
 * Static helpers that rewrite projections, selections, sort orders and URIs so a contacts query
 * can run against the Data table, including the steps needed to sort by company. Company sorting
 * is gated by isCompanySort, which requires a default directory. Its ordering and filters come
 * from buildCompanySortOrder, stripCompanySortKey, the addCompanySelection methods and
 * buildCompanySortSelection, which excludes the contacts of a given cursor. The URI helpers remove
 * the address-book index flags from the query, and hasAddressBookIndexCounts and
 * hasAddressBookIndexTitles report whether those flags were set.
 */
package app.groups;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.List;

public final class ContactsQueries {
    /**
     * Directory ids that count as default in isDefaultDirectory, compared as text against the
     * query parameter.
     */
    private final static String zeroValue = Long.toString(0);
    private final static String oneValue = Long.toString(1);

    /**
     * Returns an array of the same length and order, so positions computed on the input stay
     * valid; both snippet and company read DATA1, and _id becomes the contact id column.
     */
    public static String[] mapToDataColumns(final String[] projection) {
        if (projection == null) return null;

        final int length = projection.length;
        final String[] strProjection = new String[length];

        for (int i = 0; i < length; i++) {
            switch (projection[i]) {
                case "_id":
                    strProjection[i] = ContactsContract.CommonDataKinds.Contactables.CONTACT_ID;
                    break;
                case "is_user_profile":
                    strProjection[i] = ContactsContract.RawContacts.RAW_CONTACT_IS_USER_PROFILE;
                    break;
                case "snippet":
                    strProjection[i] = ContactsContract.Data.DATA1;
                    break;
                case "company":
                    strProjection[i] = ContactsContract.Data.DATA1;
                    break;
                default:
                    strProjection[i] = projection[i];
                    break;
            }
        }
        return strProjection;
    }

    /**
     * Only company is replaced, by the primary sort key; a null input gives null.
     */
    public static String[] mapSortColumns(final String[] sortColumns) {
        if (sortColumns == null) return null;

        final int length = sortColumns.length;
        final String[] strSortColumns = new String[length];

        for (int i = 0; i < length; i++) {
            if ("company".equals(sortColumns[i])) {
                strSortColumns[i] = ContactsContract.Contacts.SORT_KEY_PRIMARY;
            } else {
                strSortColumns[i] = sortColumns[i];
            }
        }
        return strSortColumns;
    }

    /**
     * Each flag is removed together with the character after it, taken to be the "&" separator.
     * StringBuilder.replace clamps an end past the length, so a flag at the end is removed too.
     * Example: "a=1&android.provider.extra.ADDRESS_BOOK_INDEX=true&b=2" becomes "a=1&b=2".
     */
    private static String removeAddressBookExtras(final String query) {
        if (query == null) return null;
        final StringBuilder sb = new StringBuilder(query);

        final String ADDRESS_BOOK_INDEX = "android.provider.extra.ADDRESS_BOOK_INDEX" + "=true";
        int idx = sb.indexOf(ADDRESS_BOOK_INDEX);
        if (idx >= 0) {
            sb.replace(idx, idx + ADDRESS_BOOK_INDEX.length() + 1, "");  // also removes "&"
        }

        final String ADDRESS_BOOK_INDEX_TITLES = "android.provider.extra.ADDRESS_BOOK_INDEX_TITLES" + "=true";
        idx = sb.indexOf(ADDRESS_BOOK_INDEX_TITLES);
        if (idx >= 0) {
            sb.replace(idx, idx + ADDRESS_BOOK_INDEX_TITLES.length() + 1, "");  // also removes "&"
        }

        final String ADDRESS_BOOK_INDEX_COUNTS = "android.provider.extra.ADDRESS_BOOK_INDEX_COUNTS" + "=true";
        idx = sb.indexOf(ADDRESS_BOOK_INDEX_COUNTS);
        if (idx >= 0) {
            sb.replace(idx, idx + ADDRESS_BOOK_INDEX_COUNTS.length() + 1, "");  // also removes "&"
        }
        return sb.toString();
    }

    /**
     * For a non-unified scope, the scope id is appended as one more selection argument, matching
     * the "?" that addCompanySelectionForAccount adds for the same kind of scope.
     */
    public static String[] projectionForAccount(String[] projection, long scope) {
        return UnifiedIdUtils.isUnifiedRowId(scope) ? projection :
                UnifiedContactUtils.appendSelectionArgs(projection, new String[]{Long.toString(scope)});
    }

    public static String addCompanySelection(String selection) {
        String filter = "mimetype='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' AND " +
                "data1" + " IS NOT NULL";
        selection = UnifiedContactUtils.appendSelection(selection, filter);
        return selection;
    }

    public static String addCompanySelectionForAccount(String selection, long scope) {
        String filter;
        if (UnifiedIdUtils.isUnifiedRowId(scope)) {
            // For a unified scope, a selection starting with _id is retargeted at contact_id, e.g.
            // "_id=5" becomes "contact_id=5".
            if (selection != null && selection.startsWith("_id")) {
                StringBuilder builder = new StringBuilder(selection);
                builder.delete(0, "_id".length());
                builder.insert(0, "contact_id");
                selection = builder.toString();
            }
            filter = "mimetype='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' AND " +
                    "(" + ContactsContract.CommonDataKinds.Organization.COMPANY + " IS NOT NULL)";
            selection = UnifiedContactUtils.appendSelection(selection, filter);
        } else {
            // The non-unified filter also requires a visible group and membership in the group
            // whose row id binds to the trailing placeholder.
            filter = "mimetype='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "' AND (" +
                    ContactsContract.CommonDataKinds.Organization.COMPANY + " IS NOT NULL) AND " +
                    "in_visible_group IS NOT NULL AND contact_id IN " +
                    "(SELECT contact_id FROM view_data WHERE mimetype=" + "'" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " +
                    ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?)";
            selection = UnifiedContactUtils.appendSelection(selection, filter);
        }
        return selection;
    }

    public static String buildCompanySortSelection(Uri uri, String selection, Cursor cursor) {
        if (uri == null) {
            return null;
        }

        List<String> path = uri.getPathSegments();
        if (path.size() < 1) {
            throw new IllegalArgumentException("Sorting by company is not supported for Uri: " + uri.toString());
        }

        String filter;
        int index;
        // Ids are listed directly only for cursors under 10000 rows that have a contact_id column;
        // otherwise a sub-query excludes every contact with a company value.
        if (cursor != null && cursor.getCount() < 10000
                && (index = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)) >= 0) {
            // keep the current cursor position
            int currentPosition = cursor.getPosition();

            // collect the contact ids of all rows
            cursor.moveToPosition(-1);
            StringBuilder builder = new StringBuilder();
            while (cursor.moveToNext()) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(cursor.getLong(index));
            }
            // restore cursor position
            cursor.moveToPosition(currentPosition);
            // Example: rows with contact ids 3 and 7 give " NOT IN (3,7)", so a URI whose first
            // path segment is contacts gains "_id NOT IN (3,7)".
            builder.insert(0, " NOT IN (").append(')');
            filter = builder.toString();
        } else {
            // use query with sub-query
            String filterEx = "NOT IN (SELECT DISTINCT contact_id FROM view_data WHERE mimetype='"
                    + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                    + "' AND " + ContactsContract.CommonDataKinds.Organization.COMPANY + " IS NOT NULL)";
            filter = " " + filterEx;
        }
        // Contacts URIs key rows by _id, all other paths by contact_id.
        final String idFilter = path.get(0).equals("contacts") ? "_id" + filter : "contact_id" + filter;
        selection = UnifiedContactUtils.appendSelection(selection, idFilter);
        return selection;
    }

    /**
     * Company may only lead the sort: found after position 0 it throws, and found first it is
     * replaced by ascending localized company order, keeping whatever follows the first comma.
     * Example: "company DESC, display_name ASC" becomes COMPANY + " COLLATE LOCALIZED ASC,
     * display_name ASC". An empty or null sort gives company order alone.
     */
    public static String buildCompanySortOrder(String sort) {
        String sortOrder = (sort == null) ? null : sort.trim();
        if (TextUtils.isEmpty(sortOrder)) {
            return ContactsContract.CommonDataKinds.Organization.COMPANY + " COLLATE LOCALIZED ASC";
        } else {
            final int idx = sortOrder.indexOf("company");
            if (idx > 0) {
                throw new IllegalArgumentException("Company name cannot be used as secondary sorting key");
            }
            StringBuilder builder = new StringBuilder();
            if (idx == 0) {
                builder.append(ContactsContract.CommonDataKinds.Organization.COMPANY);
                builder.append(" COLLATE LOCALIZED ASC");   // use default sort order for company name (ASC, localized)
                final int offset = sortOrder.indexOf(',');  // use user's sort order for other fields
                if (offset > 0) {
                    String pattern = sortOrder.substring(offset);
                    if (pattern.length() > 0) builder.append(pattern);
                }
            } else {
                builder.append(sortOrder);
            }

            return builder.toString();
        }
    }

    /**
     * Drops a leading company key and keeps the rest after its first comma, leading space
     * included. "company DESC, display_name" gives " display_name", while a company-only or empty
     * sort gives null.
     */
    public static String stripCompanySortKey(String sort) {
        String sortOrder = (sort == null) ? null : sort.trim();
        if (TextUtils.isEmpty(sortOrder)) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            if (sortOrder.startsWith("company")) {
                final int idx = sortOrder.indexOf(',');
                if (idx >= 0) {
                    builder.append(sortOrder.substring(idx + 1));
                }
            } else {
                builder.append(sortOrder);
            }
            return builder.length() != 0 ? builder.toString() : null;
        }
    }

    /**
     * The result always has the Data content URI's path; only the cleaned query of the given URI
     * is carried over, and a null URI yields Data.CONTENT_URI itself.
     */
    public static Uri toCleanDataUri(final Uri uri) {
        Uri.Builder ub = ContactsContract.Data.CONTENT_URI.buildUpon();
        if (uri != null) {
            ub.encodedQuery(removeAddressBookExtras(uri.getEncodedQuery()));
        }
        return ub.build();
    }

    public static Uri cleanUri(final Uri uri) {
        if (uri == null) {
            return null;
        }
        Uri.Builder ub = uri.buildUpon();
        ub.encodedQuery(removeAddressBookExtras(uri.getEncodedQuery()));
        return ub.build();
    }

    public static boolean hasAddressBookIndexCounts(final Uri uri) {
        if (uri == null) {
            return false;
        }
        // The general index flag counts as a request for counts as well as titles.
        return uri.getBooleanQueryParameter("android.provider.extra.ADDRESS_BOOK_INDEX", false) ||
                uri.getBooleanQueryParameter("android.provider.extra.ADDRESS_BOOK_INDEX_COUNTS", false);
    }

    public static boolean hasAddressBookIndexTitles(final Uri uri) {
        if (uri == null) {
            return false;
        }
        return uri.getBooleanQueryParameter("android.provider.extra.ADDRESS_BOOK_INDEX", false) ||
                uri.getBooleanQueryParameter("android.provider.extra.ADDRESS_BOOK_INDEX_TITLES", false);
    }

    public static boolean isCompanySort(Uri uri, String sort) {
        if (sort == null || !isDefaultDirectory(uri)) {
            return false;
        }
        final String sortOrder = sort.trim();
        // sort start with "company"
        return sortOrder.startsWith("company");
    }

    /**
     * A missing directory parameter counts as default.
     */
    public static boolean isDefaultDirectory(Uri uri) {
        String dir = (uri == null) ? null : uri.getQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY);
        return dir == null || dir.equals(zeroValue) || dir.equals(oneValue);
    }

    public static String getEmptyValue() {
        return "--";
    }
}
