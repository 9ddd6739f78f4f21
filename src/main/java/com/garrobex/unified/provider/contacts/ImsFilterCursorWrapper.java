/*
 * Narrows a contacts cursor to the rows whose lookup key the IMS provider reports as
 * video-capable, and rewrites the address book index extras to match. The constructor queries the
 * IMS contacts URI and walks the wrapped cursor once, recording in visibleRows the wrapped row of
 * each kept contact. It then registers the given observer on that URI. Every move method maps a
 * filtered position through visibleRows and keeps it in this wrapper's own position field, so
 * getCount and getPosition describe only the kept rows.
 */
package com.garrobex.unified.provider.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ImsFilterCursorWrapper extends CursorWrapper {
    public static final Uri IMS_CONTENT_URI = Uri.parse("content://com.garrobex.cellular.ims.provider/");
    public static final String[] PROJECTION = {"lookup", "voice", "video"};
    /**
     * The index is the filtered position and the value is the row in the wrapped cursor, added in
     * ascending row order.
     */
    private ArrayList<Integer> visibleRows;
    /**
     * Filtered position, running from -1 before the first row to getCount after the last.
     */
    private int position = -1;

    private static int[] toIntArray(List<Integer> integers) {
        int[] ints = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ints.length; i++) {
            ints[i] = iterator.next();
        }
        return ints;
    }

    /**
     * The map serves as a set: its keys are non-empty lookup keys with video = 1 and its values
     * are always 1. Null-pointer and security errors from the provider are caught and logged at
     * warning level, leaving the map empty or partly filled, and the cursor is closed in every
     * case.
     */
    public static Map<String, Long> getVideoContactLookups(Context context) {
        Map<String, Long> videos = new HashMap<>();
        Cursor videoCursor = null;
        try {
            videoCursor = context.getContentResolver()
                    .query(Uri.withAppendedPath(IMS_CONTENT_URI, "contacts/"), PROJECTION, "video = 1", null, null);

            if (videoCursor != null) {
                int index = videoCursor.getColumnIndex("lookup");
                while (videoCursor.moveToNext()) {
                    String lookup = videoCursor.getString(index);
                    if (lookup != null && !lookup.isEmpty()) {
                        videos.put(lookup, 1L);
                    }
                }
            }
        } catch (NullPointerException | SecurityException e) {
            if (Log.isLoggable("ImsFilterCursorWrapper", 5)) {
                Log.w("ImsFilterCursorWrapper", e.toString() + "Unable to query the capabilities from the IMS provider.");
            }
        } finally {
            if (videoCursor != null) {
                videoCursor.close();
            }
        }

        return videos;
    }

    public ImsFilterCursorWrapper(Context context, Cursor wrappedCursor, ContentObserver observer) {
        super(wrappedCursor);

        Map<String, Long> videoCapable = getVideoContactLookups(context);

        visibleRows = new ArrayList<>();

        // With no video contacts nothing is scanned, visibleRows stays empty and the wrapper
        // reports zero rows, leaving the extras untouched.
        if (!videoCapable.isEmpty()) {
            int lookupIndex = wrappedCursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
            String[] sectionTitles = getExtras().getStringArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES);
            int[] sectionCounts = getExtras().getIntArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS);

            if ((sectionTitles != null) || (sectionCounts != null)) {
                int visibleRow = 0;
                int section = 0;
                // The row number at which each section starts
                int[] sectionStarts = new int[sectionCounts.length];
                int sectionStart = 0;

                // The start of section i is the sum of the counts before it; for example, counts
                // [3,2] give starts [0,3].
                for (int i = 0; i < sectionCounts.length; i++) {
                    sectionStart += (i > 0 ? sectionCounts[i - 1] : 0);
                    sectionStarts[i] = sectionStart;
                }

                // Each lookup key is kept only at its first row, because it is removed from the
                // map once matched, and later rows with the same key count as unmatched. Each
                // unmatched row takes one off its section's count. Example: counts [3,2] with only
                // row 1 video-capable. Rows 0 and 2 bring section 0 down to 1. At row 3 the map is
                // empty, so section 1 is zeroed and the scan stops, leaving only section 0 with
                // count 1.
                while (wrappedCursor.moveToNext()) {
                    // Advance to the next section; once every video contact is matched, zero out the remaining section counts
                    if ((section < sectionCounts.length - 1) && visibleRow >= sectionStarts[section + 1]) {
                        if (videoCapable.isEmpty()) {
                            for (int i = section + 1; i < sectionCounts.length; i++) {
                                sectionCounts[i] = 0;
                            }
                            break;
                        }

                        section++;
                    }

                    String lookup = wrappedCursor.getString(lookupIndex);
                    if (videoCapable.containsKey(lookup)) {
                        visibleRows.add(visibleRow);
                        // Remove the video contact once it is matched
                        videoCapable.remove(lookup);
                    } else {
                        // Contacts without video are not counted in their section
                        sectionCounts[section]--;
                    }

                    visibleRow++;
                }

                // The loop runs backward so that removing a title does not shift indexes still to
                // be visited, and addFirst keeps the counts in their original order.
                List<String> outTitles = new ArrayList<>(Arrays.asList(sectionTitles));
                LinkedList<Integer> outCounts = new LinkedList<>();
                // Remove empty sections
                for (int i = sectionCounts.length - 1; i >= 0; i--) {
                    if (sectionCounts[i] <= 0) {
                        outTitles.remove(i);
                    } else {
                        outCounts.addFirst(new Integer(sectionCounts[i]));
                    }
                }

                // Writes into the wrapped cursor's extras Bundle, which is what
                // CursorWrapper.getExtras returns.
                getExtras().putStringArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_TITLES, outTitles.toArray(new String[0]));
                getExtras().putIntArray(ContactsContract.Contacts.EXTRA_ADDRESS_BOOK_INDEX_COUNTS, toIntArray(outCounts));
            } else {
                // Without section extras the rows are only filtered, again keeping the first row
                // for each lookup key.
                int row = 0;
                while (wrappedCursor.moveToNext()) {
                    String lookup = wrappedCursor.getString(lookupIndex);
                    if (videoCapable.containsKey(lookup)) {
                        visibleRows.add(row);
                        // Remove the video contact once it is matched
                        videoCapable.remove(lookup);
                    }

                    row++;
                }
            }
        }

        // The observer is registered in every case, including when nothing matched or the IMS
        // query failed.
        context.getContentResolver().registerContentObserver(Uri.withAppendedPath(IMS_CONTENT_URI, "contacts/"), false, observer);
    }

    /**
     * A position past the end is pinned to getCount and a negative one to -1, both returning
     * false. Any other position moves the wrapped cursor to the mapped row.
     */
    @Override
    public boolean moveToPosition(int position) {
        int rowCount = getCount();
        if (position >= rowCount) {
            this.position = rowCount;
            return false;
        } else if (position < 0) {
            this.position = -1;
            return false;
        }

        int mappedPosition = visibleRows.get(position);
        if (mappedPosition == -1) {
            this.position = position;
            return false;
        } else if (super.moveToPosition(mappedPosition)) {
            this.position = position;
            return true;
        } else {
            this.position = -1;
            return false;
        }
    }

    @Override
    public final boolean move(int offset) {
        return moveToPosition(this.position + offset);
    }

    @Override
    public final boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public final boolean moveToLast() {
        return moveToPosition(this.getCount() - 1);
    }

    /**
     * Relative moves start from this wrapper's position, not the wrapped cursor's, so they step
     * through kept rows only.
     */
    @Override
    public final boolean moveToNext() {
        return moveToPosition(this.position + 1);
    }

    @Override
    public final boolean moveToPrevious() {
        return moveToPosition(this.position - 1);
    }

    @Override
    public final boolean isFirst() {
        return (this.position == 0) && (this.getCount() != 0);
    }

    @Override
    public final boolean isLast() {
        int cnt = this.getCount();
        return (this.position == cnt - 1) && (cnt != 0);
    }

    /**
     * An empty wrapper counts as both before first and after last, whatever its position.
     */
    @Override
    public final boolean isBeforeFirst() {
        return (this.getCount() == 0) ? true : this.position == -1;
    }

    @Override
    public final boolean isAfterLast() {
        return (this.getCount() == 0) ? true : this.position == this.getCount();
    }

    @Override
    public int getCount() {
        return visibleRows.size();
    }

    @Override
    public int getPosition() {
        return position;
    }
}
