/*
 * Keeps one Entry per collection id with the latest folder name, counts and status reported by a
 * sync, and raises a dirty flag whenever an update reports a completed operation. Entries are
 * created on first mention by setCount or update and are never removed by this class.
 */
package sync.result;

import android.annotation.SuppressLint;

import folder.util.FolderUtils;

import java.util.HashMap;

public class ResultTracker {

    public final HashMap<Long, Entry> entries = new HashMap<>();

    public long lastUpdated;
    public boolean dirty;

    @SuppressLint("UseSparseArrays")
    public ResultTracker() {
    }

    /**
     * The folder type is fixed when the entry is created; later calls with a different type leave
     * type and typeName unchanged.
     */
    private Entry getOrCreateEntry(Long collectionId, int folderType) {
        Entry entry;
        if (entries.containsKey(collectionId)) {
            entry = entries.get(collectionId);
        } else {
            entry = new Entry(collectionId, folderType);
            entries.put(collectionId, entry);
        }
        return entry;
    }

    /**
     * Returns null for a collection never passed to setCount or update.
     */
    public Entry getEntry(Long collectionId) {
        return entries.get(collectionId);
    }

    public void setCount(Long collectionId, int folderType, int count) {
        Entry entry = getOrCreateEntry(collectionId, folderType);
        entry.count = count;
    }

    public void update(Long collectionId, String name, int folderType, int folderClass,
                       int count, boolean operation, int syncStatus, boolean active) {
        Entry entry = getOrCreateEntry(collectionId, folderType);
        entry.name = name;
        entry.size = folderClass;
        entry.count = count;
        entry.complete = operation;
        entry.flags = syncStatus;
        entry.active = active;
        // This class only ever sets dirty and never clears it, so it stays true once any update
        // has reported a completed operation.
        if (operation) dirty = true;
    }

    public static class Entry {
        public final Long id;
        public final int type;
        public final String typeName;

        public String name;
        public int size;
        public int count;
        public boolean active;
        public boolean complete;
        public int flags;

        public Entry(Long collectionId, int folderType) {
            this.id = collectionId;
            this.type = folderType;
            this.typeName = FolderUtils.getFolderTypeName(folderType);
        }
    }
}
