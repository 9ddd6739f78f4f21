/*
 * Shares cached cursors between readers by reference counting, and hands out CachedCursor wrappers
 * that each keep their own row position over the shared underlying cursor. A static RefCounter
 * counts how many wrappers still use each cursor. Closing a wrapper releases one count, and the
 * real cursor is closed only when no count remains and the cache no longer maps the wrapper's id
 * to it. Moving one wrapper never moves another reader of the same cursor.
 */
package com.garrobex.email.provider;

import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;

public final class ContentCache {

    private static int instanceCount = 0;
    private static final RefCounter<String> stringRefCounts = new RefCounter<String>();
    private static final ArrayList<ContentCache> instances = new ArrayList<ContentCache>();
    private static final int CAPACITY = 24;

    /**
     * Shared by every ContentCache instance, so counts for one cursor are kept across caches.
     */
    static final RefCounter<Cursor> cursorRefCounts = new RefCounter<Cursor>(CAPACITY);

    private LruCache<String, Cursor> cursorCache = null;

    public static final class CachedCursor extends CursorWrapper implements CrossProcessCursor {

        private Cursor  cursor;
        private ContentCache owner;
        private String mId;
        private int position;
        private boolean closed;
        private int cachedCount = -1;

        protected CachedCursor() {
            super(null);
        }

        /**
         * Both window calls go to the wrapped cursor, which must implement CrossProcessCursor or
         * the cast throws ClassCastException.
         */
        @Override
        public void fillWindow(int position, CursorWindow window) {
            ((CrossProcessCursor)cursor).fillWindow(position, window);
        }

        @Override
        public CursorWindow getWindow() {
            return ((CrossProcessCursor)cursor).getWindow();
        }

        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            return true;
        }

        /**
         * Holding the owner's lock keeps the release and the cache lookup together against other
         * code synchronized on the same owner. The wrapper reports closed either way, even when
         * the shared cursor stays open.
         */
        @Override
        public void close() {
            synchronized(owner) {
                // Do not close cursor, if it is still referenced.
                if(ContentCache.cursorRefCounts.release(cursor) == 0 && owner.cursorCache.get(mId) != cursor) {
                    super.close();
                }
            }
            closed = true;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public int getCount() {
            // The count is read once and reused, so later changes to the underlying row count are
            // not seen.
            if (cachedCount < 0) {
                cachedCount = super.getCount();
            }
            return cachedCount;
        }

        @Override
        public boolean moveToPosition(int position) {
            // Make sure position isn't past the end of the cursor
            final int count = getCount();
            // With 5 rows, moveToPosition(7) sets position to 5 and returns false, so isAfterLast
            // becomes true.
            if (position >= count) {
                this.position = count;
                return false;
            }
            // Make sure position isn't before the beginning of the cursor
            if (position < -1) {
                return false;
            }
            // Remember where we are
            this.position = position;
            return true;
        }

        @Override
        public final boolean move(int offset) {
            return moveToPosition(position + offset);
        }

        @Override
        public boolean moveToFirst() {
            return moveToPosition(0);
        }

        @Override
        public final boolean moveToLast() {
            return moveToPosition(getCount() - 1);
        }

        @Override
        public boolean moveToNext() {
            return moveToPosition(position + 1);
        }

        @Override
        public boolean moveToPrevious() {
            return moveToPosition(position - 1);
        }

        @Override
        public final boolean isLast() {
            return position == getCount() - 1;
        }
        @Override
        public final boolean isBeforeFirst() {
            return position == -1;
        }

        @Override
        public final boolean isAfterLast() {
            return position == getCount();
        }
        @Override
        public int getPosition() {
            return position;
        }

    }

    /**
     * Simple ref counter helper class.
     */
    static class RefCounter<T> {

        private HashMap<T,Integer> counts;

        RefCounter(int initialCapacity) {
            counts = new HashMap<T,Integer>(CAPACITY);
        }

        RefCounter() {
            counts = new HashMap<T,Integer>();
        }

        /**
         * Release a reference count.
         * @return the number of references left; 0 when the last one was removed
         * @throws IllegalStateException if the object holds no reference
         */
        synchronized int release(T ref) {
            // A missing or zero count means release was called more often than references were
            // taken.
            Integer refCnt = counts.get(ref);
            if (refCnt == null || refCnt == 0) {
                // Internal error; should never happen
                throw new IllegalStateException();
            }

            int newCnt = 0;
            // A count of 3 becomes 2 and is stored; a count of 1 removes the entry and returns 0,
            // which callers read as the last reference gone.
            if (refCnt > 1) {
                newCnt = refCnt-1;
                counts.put(ref, newCnt);
            } else {
                counts.remove(ref);
            }
            return newCnt;
        }
    }

}
