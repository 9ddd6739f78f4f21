/*
 * Reads a query projection once and records where each known column sits, while building a second,
 * reduced list of column names plus a map from projection index to position in that list. create
 * walks the projection, storing indices in the public fields and calling mapColumn for the columns
 * that belong in the reduced list. It then lets applySortOrder turn the SQL-style sort string into
 * a MultiColumnComparator. resolveColumnIndex translates a projection index into the reduced list,
 * and CompanyComparator reads company values at such a resolved index.
 */
package app.groups;

import android.database.Cursor;
import android.text.TextUtils;

import app.cursor.base.ColumnComparator;
import app.cursor.base.MultiColumnComparator;
import app.cursor.base.SortOrderComparator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColumnProjection {
    /**
     * Each index field holds the column's position in the projection array, or -1 when absent;
     * display_name and display_name_alt share displayNameAltColumn, so whichever comes later wins.
     */
    public int userIdColumn = -1;
    public int profileIdColumn = -1;
    public int companyColumn = -1;
    public int sortColumn = -1;
    public int displayNameAltColumn = -1;
    public int lookupColumn = -1;
    public int photoIdColumn = -1;
    public int groupMemberPidsColumn = -1;
    public int summCountColumn = -1;
    public int summPhonesColumn = -1;
    public int idColumn = -1;

    String[] projection;
    private List<String> columnNames = null;
    public SortOrderComparator sortOrder = null;    // sorting order
    /**
     * Keys are projection indices, or indices past its end for added columns, and values are
     * positions in columnNames; an index missing from the map resolves to itself.
     */
    private Map<Integer, Integer> columnIndexMap = null;


    public ColumnProjection(String[] projection) {
        this.projection = projection;
        int initialCapacity = projection == null ? 0 : projection.length;
        columnIndexMap = new HashMap<>(initialCapacity);
        columnNames = new ArrayList<>(initialCapacity);
    }

    /**
     * Example: projection {unified_id, display_name, company} with isSplitKey false and no company
     * sort maps only display_name. columnNames is then [display_name], index 1 resolves to 0, and
     * the unmapped indices 0 and 2 resolve to themselves. A null projection returns empty maps and
     * no comparator.
     */
    public static ColumnProjection create(String[] projection, String sortOrder,
                                          boolean isAltSort, boolean isSplitKey, boolean companySortKey, Integer matchCode) {
        ColumnProjection result = new ColumnProjection(projection);
        if (projection == null) {
            return result;
        }

        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case "unified_id":
                    result.userIdColumn = i;
                    break;
                case "profile_id":
                    result.profileIdColumn = i;
                    break;
                case "company":
                    result.companyColumn = i;
                    // company joins the reduced list only for alternate or company sorting.
                    if (isAltSort || companySortKey) {
                        result.mapColumn("company", i);
                    }
                    break;
                case "display_name_alt":
                case "display_name":
                    result.displayNameAltColumn = i;
                    // With a split key the name, photo and lookup columns stay out of the reduced
                    // list.
                    if (!isSplitKey) {
                        result.mapColumn(projection[i], i);
                    }
                    break;
                case "group_member_pids":
                    result.groupMemberPidsColumn = i;
                    break;
                case "photo_id":
                    result.photoIdColumn = i;
                    if (!isSplitKey) {
                        result.mapColumn(projection[i], i);
                    }
                    break;
                case "_id":
                    result.idColumn = i;
                    result.mapColumn(projection[i], i);
                    break;
                case "lookup":
                    result.lookupColumn = i;
                    if (!isSplitKey) {
                        result.mapColumn(projection[i], i);
                    }
                    break;
                case "summ_count":
                    result.summCountColumn = i;
                    break;
                case "summ_phones":
                    result.summPhonesColumn = i;
                    result.mapColumn(projection[i], i);
                    break;
                default:
                    result.mapColumn(projection[i], i);
                    break;
            }
        }
        // For match codes 33 and 34 with unified_id present, missing _id and lookup columns are
        // added past the end of the projection, each at its own index.
        if (matchCode != null && (matchCode == 33 || matchCode == 34)) {
            if (result.userIdColumn != -1 && result.idColumn == -1) {
                result.mapColumn("_id", projection.length);
            }
            if (result.userIdColumn != -1 && result.lookupColumn == -1) {
                // When _id was also missing it took projection.length, so lookup moves one
                // further: for a 5-column projection, _id maps at 5 and lookup at 6.
                result.mapColumn("lookup", projection.length + (result.idColumn == -1 ? 1 : 0));
            }
        }

        applySortOrder(projection, sortOrder, result);
        return result;
    }

    /**
     * Direction is global: any "desc" anywhere makes every column descending. Example:
     * "display_name COLLATE LOCALIZED ASC" is lowercased, loses its keywords and trims to
     * "display_name", giving one ascending column.
     */
    private static void applySortOrder(String[] projection, String sortOrder, ColumnProjection result) {
        if (TextUtils.isEmpty(sortOrder)) {
            return;
        }

        String strSort = sortOrder.toLowerCase();
        boolean sortAscending = strSort.contains("desc") ? false : true;
        strSort = strSort.replaceAll("collate|nocase|asc|desc|localized", "").trim();

        MultiColumnComparator.Builder builder = new MultiColumnComparator.Builder();
        String[] sortColumns = strSort.contains(",") ? strSort.split(",") : new String[]{strSort};
        for (String field : sortColumns) {
            String fieldCmp = field.trim();
            if (fieldCmp.length() > 0) {
                // When the projection has no company column, -1 resolves to -1 and the
                // CompanyComparator constructor throws.
                if ("company".equals(fieldCmp)) {
                    builder.addComparator(new CompanyComparator(result.resolveColumnIndex(result.companyColumn)));
                } else {
                    builder.addColumn(fieldCmp);
                }
            }
        }
        if (sortAscending) {
            builder.ascending();
        } else {
            builder.descending();
        }

        MultiColumnComparator comparator = builder.build();
        int index = -1;
        // Only a single sort column gets an index; with several, sortColumn stays -1. A single
        // column missing from the projection is mapped at projection.length, which appends one
        // more name to the reduced list.
        if (sortColumns.length == 1) {
            index = projection.length;
            for (int i = 0; i < projection.length; i++) {
                if (strSort.equalsIgnoreCase(projection[i])) {
                    index = i;
                    break;
                }
            }
            if (index == projection.length) {
                result.mapColumn(strSort, index);
            }
        }

        result.sortOrder = comparator;
        result.sortColumn = index;
    }

    /**
     * Call order sets positions: the nth call maps columnIndex to n-1. Calling twice for one index
     * keeps the later position but leaves both names in the list.
     */
    public void mapColumn(String columnName, int columnIndex) {
        this.columnIndexMap.put(columnIndex, this.columnNames.size());
        this.columnNames.add(columnName);
    }

    public String[] getProjection() {
        return projection;
    }

    public int resolveColumnIndex(int index) {
        Integer idx = this.columnIndexMap == null ? null : this.columnIndexMap.get(index);
        return idx != null ? idx : index;
    }

    public String[] getColumnNames() {
        return columnNames.toArray(new String[columnNames.size()]);
    }

    /**
     * Replaces the names but leaves columnIndexMap as it is, so resolved positions still follow
     * the earlier mapColumn calls.
     */
    public void setColumnNames(String[] names) {
        columnNames = new ArrayList<>(Arrays.asList(names));
    }

    /**
     * Orders null cursors, then empty or null company values, after all others; the remaining
     * values are lowercased and compared with the default locale's Collator.
     */
    static class CompanyComparator extends ColumnComparator {
        int columnIndex;

        CompanyComparator(int columnIndex) {
            super("company");
            if (columnIndex < 0) {
                throw new IllegalArgumentException("No company column found in the projection");
            }
            this.columnIndex = columnIndex;
        }

        @Override
        public int compare(Cursor left, Cursor right) {
            if (left == null && right == null) {
                return 0;
            }
            if (left == null) {
                return 1;
            }
            if (right == null) {
                return -1;
            }
            String lCompany = left.getString(columnIndex);
            String rCompany = right.getString(columnIndex);
            if (TextUtils.isEmpty(lCompany)) {
                return TextUtils.isEmpty(rCompany) ? 0 : 1;
            }
            if (TextUtils.isEmpty(rCompany)) {
                return -1;
            }
            return Collator.getInstance().compare(lCompany.toLowerCase(), rCompany.toLowerCase());
        }
    }
}
