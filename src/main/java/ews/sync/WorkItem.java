package ews.sync;

import android.os.Bundle;

/**
 * One unit of account sync work: its type (which command runs it, and its place in the queue),
 * the extras handed to the command, an optional payload (a folder id, message id or remote id)
 * and how many times it has been tried (1 on the first try).
 */
final class WorkItem {
    final int type;
    final Bundle extras;
    final Object payload;
    int attempts = 1;
    /** Order of arrival, so items of one type run first come first. */
    long sequence;

    WorkItem(int type, Bundle extras) {
        this(type, extras, null);
    }

    WorkItem(int type, Bundle extras, Object payload) {
        this.type = type;
        this.extras = extras;
        this.payload = payload;
    }

    void prepareRetry() {
        attempts++;
    }

    @Override
    public String toString() {
        return "Work[type=" + type + ", payload=" + payload + ", attempts=" + attempts + "]";
    }
}
