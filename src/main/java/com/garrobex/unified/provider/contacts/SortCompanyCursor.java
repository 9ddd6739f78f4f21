/*
 * Presents a filtered, re-indexed view of a contacts cursor with its own address book sections.
 * The constructor first loads an optional company cursor into a map keyed by contact ID. It then
 * walks the source once, keeping the first row for each contact ID that has a non-blank DATA1 name
 * and, when a company map exists, a company entry. positionMap records each filtered index's
 * source row. Sections are runs of kept rows that share an uppercase first letter, so the source
 * should be sorted by name. Moves translate through positionMap, and the company column is read
 * from the company cursor.
 */
package com.garrobex.unified.provider.contacts;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.BaseBundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.groups.ContactsQueries;
import app.groups.UnifiedContactUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SortCompanyCursor extends CursorWrapper {
    private Cursor sourceCursor, companyCursor;
    private int contactIdColumn, data1Column, companyColumnIndex;
    /**
     * Number of kept rows, which equals the sum of all section counts.
     */
    private int count;
    private Map<Long, Integer> contactIdToPosition;
    /**
     * Maps filtered index to source row position; the indexes run from 0 to count - 1 without
     * gaps.
     */
    private Map<Integer, Integer> positionMap;

    public SortCompanyCursor(Cursor sourceCursor, Uri uri) {
        this(sourceCursor, null, -1, uri);
    }

    public SortCompanyCursor(Cursor sourceCursor, Cursor companyCursor, int companyColumnIndex, Uri uri) {
        super(sourceCursor);

        // A null source leaves the maps unset and count at 0.
        if (sourceCursor == null)
            return;

        this.sourceCursor = sourceCursor;
        int capacity = sourceCursor.getCount();
        positionMap = new HashMap<>(capacity);
        contactIdColumn = sourceCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        data1Column = sourceCursor.getColumnIndex(ContactsContract.Data.DATA1);
        this.companyColumnIndex = companyColumnIndex;
        contactIdToPosition = null;
        this.companyCursor = companyCursor;
        // Must run before buildSections, which filters rows on contactIdToPosition when that map
        // is set.
        loadCompanyCursor();
        buildSections(ContactsQueries.hasAddressBookIndexTitles(uri), ContactsQueries.hasAddressBookIndexCounts(uri));
    }

    private void buildSections(boolean buildTitles, boolean buildCounts) {
        List<String> extraTitles = new ArrayList<String>();
        List<Integer> extraCounts = new ArrayList<Integer>();

        Set<Long> matchedContacts = new HashSet<Long>();
        count = 0;
        int index = 0;
        char firstLetter = '\0';
        int sectionCount = 0;

        if (sourceCursor != null) {
            while (sourceCursor.moveToNext()) {
                long contactId = sourceCursor.getLong(contactIdColumn);
                // Rows whose contact has no company entry are dropped, but only when a company
                // cursor was loaded.
                if ((contactIdToPosition != null) && (contactIdToPosition.get(contactId) == null))
                    continue;

                String name = sourceCursor.getString(data1Column);

                if (matchedContacts.contains(contactId) || TextUtils.isEmpty(name)) // blank names shouldn't count toward EXTRA_ADDRESS_BOOK_INDEX_COUNTS index
                    continue;

                matchedContacts.add(contactId);

                char nextChar = Character.toUpperCase(name.charAt(0));

                // A new letter opens a section: its title is added at once and the previous
                // section's count is flushed. For example, the names amy, Al and bob give titles A
                // and B with counts 2 and 1.
                if (firstLetter != nextChar) {
                    firstLetter = nextChar;
                    if (buildTitles)
                        extraTitles.add(Character.toString(firstLetter));
                    if (sectionCount > 0) {
                        if (buildCounts)
                            extraCounts.add(sectionCount);
                        count += sectionCount;
                        sectionCount = 0;
                    }
                }

                positionMap.put(index, sourceCursor.getPosition());

                sectionCount++;
                index++;
            }

            // Flushes the last open section, since no later letter change will close it.
            if (sectionCount > 0) {
                if (buildCounts)
                    extraCounts.add(sectionCount);
                count += sectionCount;
                sectionCount = 0;
            }
        }

        putSectionExtras(extraTitles, extraCounts);
    }

    /**
     * Needs both a company cursor and a column index; otherwise contactIdToPosition stays null and
     * no rows are dropped for lacking a company. A contact ID that repeats in the company cursor
     * keeps its last row.
     */
    private void loadCompanyCursor() {
        if ((companyCursor == null) || (companyColumnIndex == -1)) {
            return;
        }

        contactIdToPosition = new HashMap<Long, Integer>();
        while (companyCursor.moveToNext()) {
            // Column 0 of the company cursor holds the contact ID
            contactIdToPosition.put(companyCursor.getLong(0), companyCursor.getPosition());
        }

        UnifiedContactUtils.copyDeferredSnippeting(companyCursor.getExtras(), getExtras());
    }

    private void putSectionExtras(List<String> extraTitles, List<Integer> extraCounts) {
        BaseBundle extras = getExtras();

        // Empty lists write nothing, so any index extras already present in the source's Bundle
        // stay in place.
        if ((extras != null) && (extraTitles != null) && (extraCounts != null)) {
            if (extraTitles.size() > 0)
                extras.putStringArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES, extraTitles.toArray(new String[extraTitles.size()]));
            int titleCount = extraCounts.size();

            if (titleCount > 0) {
                int[] counts = new int[titleCount];
                for (int i = 0; i < titleCount; i++) {
                    counts[i] = extraCounts.get(i);
                }

                extras.putIntArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS, counts);
            }
        }
    }

    @Override
    public void close() {
        super.close();

        // The wrapper owns the company cursor and closes it together with the source.
        if (companyCursor != null)
            companyCursor.close();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String getString(int columnIndex) {
        // Reads the contact ID at the source's current row, looks it up in the company map and
        // returns column 1 of the company cursor, or null when the contact has no company entry.
        if ((columnIndex == companyColumnIndex) && (companyCursor != null)) {
            long sourceContactId = sourceCursor.getLong(contactIdColumn);
            Integer companyPosition = contactIdToPosition.get(sourceContactId);

            if ((companyPosition != null) && companyCursor.moveToPosition(companyPosition)) {
                // Column 1 of the company cursor holds the company name
                return companyCursor.getString(1);
            } else {
                return null;
            }
        }
        return super.getString(columnIndex);
    }

    @Override
    public int getType(int columnIndex) {
        // Reports fixed types for the contact ID and name columns, whatever value is stored.
        if (columnIndex == contactIdColumn) {
            return Cursor.FIELD_TYPE_INTEGER;
        } else if (columnIndex == data1Column) {
            return Cursor.FIELD_TYPE_STRING;
        } else {
            return super.getType(columnIndex);
        }
    }

    @Override
    public boolean move(int offset) {
        int targetIndex = filteredPosition() + offset;
        return moveToPosition(targetIndex);
    }

    /**
     * Finds the filtered index by a linear scan over positionMap. A source row that is not mapped
     * gives -1 when the source is before its first row and count otherwise.
     */
    private int filteredPosition() {
        int sourcePosition = sourceCursor.getPosition();
        for (Map.Entry<Integer, Integer> entry : positionMap.entrySet()) {
            if (entry.getValue() == sourcePosition)
                return entry.getKey();
        }
        return (sourcePosition < 0) ? -1 : count;
    }

    @Override
    public boolean moveToPosition(int position) {
        // A non-negative position with no mapping parks the source after its last row and returns
        // false; negative positions go straight to the source cursor.
        if (position >= 0) {
            Integer mapped = positionMap.get(position);
            if (mapped == null) {
                return sourceCursor.moveToPosition(sourceCursor.getCount());
            } else {
                return sourceCursor.moveToPosition(mapped);
            }
        } else {
            return super.moveToPosition(position);
        }
    }
}
