package eas.sync;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SyncItem provides a simple container class for data required by a synchronization operation.
 */
public class SyncItem {
    /**
     * The localId property specifies the local record id.
     */
    public final long localId;

    public long syncVersion;

    public final int type;

    public HashMap<String, Long> longValues;
    public String label;

    public ArrayList<String> pendingKeys;

    public SyncItem(long id) {
        // The type defaults to 0.
        this(id, 0);
    }

    public SyncItem(long id, int type) {
        // syncVersion starts at 0. longValues, label and pendingKeys stay null until assigned.
        localId = id;
        syncVersion = 0;
        this.type = type;
    }
}
