package com.garrobex.hybridagentclient;

import androidx.annotation.Keep;

/**
 * Enum for the state of a cross profile connection. This is used with the utility method in
 * HybridContentResolver.getCrossProfileState(...).
 */
@Keep
public enum CrossProfileState {
    /**
     * Sent across processes as a Serializable, which encodes the constant's name, so a rename
     * breaks the read; the int codes only surface through getValue.
     */
    UNKNOWN(0),
    ENABLED(1),
    DISABLED(2),
    DISABLED_RECHECK(3);

    private final int mValue;

    CrossProfileState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
