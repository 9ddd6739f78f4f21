package com.garrobex.account.provider;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host setting: Robolectric's content resolver has no sync status service, so
 * AccountProvider's sync settings listener (registered in its onCreate) is kept here, and no
 * sync is ever pending (a request counts as active at once in Robolectric).
 */
@Implements(ContentResolver.class)
public class SyncStatusShadowContentResolver extends ShadowContentResolver {
    static final List<SyncStatusObserver> observers = new ArrayList<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        observers.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        observers.remove(handle);
    }

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }
}
