package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PimContentObserverBaseTest {

    /** Records which rows the compare reports as added, removed and changed. */
    static class RecordingObserver extends PimContentObserverBase {
        final List<String> added = new ArrayList<>();
        final List<String> removed = new ArrayList<>();
        final List<String> changed = new ArrayList<>();

        RecordingObserver() {
            super(null, RuntimeEnvironment.getApplication(), 0, 0, "", "vnd.test", 0L, "vnd.test");
        }

        @Override protected String getProviderAuthority() { return "com.garrobex.test"; }
        @Override protected Cursor querySource() { return null; }
        @Override protected Cursor queryDestination() { return null; }
        @Override protected String[] getSourceProjection() { return new String[]{"_id"}; }
        @Override protected String[] getDestProjection() { return new String[]{"remote_id"}; }
        @Override protected Uri getObservedUri() { return Uri.EMPTY; }
        @Override protected void onAccountRegistered() { }
        @Override protected Boolean isEqual(Cursor left, Cursor right) { return "2".equals(left.getString(0)); }

        @Override
        protected void onLeftOnly(Cursor left, ArrayList<ContentProviderOperation> ops) {
            added.add(left.getString(0));
        }

        @Override
        protected void onRightOnly(Cursor right, ArrayList<ContentProviderOperation> ops) {
            removed.add(right.getString(0));
        }

        @Override
        protected void onChanged(Cursor left, Cursor right, ArrayList<ContentProviderOperation> ops) {
            changed.add(left.getString(0));
        }
    }

    private static MatrixCursor rows(String column, String... ids) {
        MatrixCursor cursor = new MatrixCursor(new String[]{column});
        for (String id : ids) {
            cursor.addRow(new Object[]{id});
        }
        return cursor;
    }

    @Test
    public void rowsArePairedByKeyIntoAddsRemovesAndChanges() {
        RecordingObserver observer = new RecordingObserver();
        MatrixCursor source = rows("_id", "3", "2", "1");
        MatrixCursor destination = rows("remote_id", "1", "2", "4");
        assertTrue(observer.compareCursors(source, destination, true));
        assertEquals(Arrays.asList("3"), observer.added);
        assertEquals(Arrays.asList("1"), observer.changed);
        assertEquals(Arrays.asList("4"), observer.removed);
        assertTrue(source.isClosed() && destination.isClosed());
    }

    @Test
    public void aMissingSourceRemovesEveryDestinationRow() {
        RecordingObserver observer = new RecordingObserver();
        assertTrue(observer.compareCursors(null, rows("remote_id", "5", "6"), true));
        assertEquals(Arrays.asList("5", "6"), observer.removed);
        assertTrue(observer.added.isEmpty());
    }
}
