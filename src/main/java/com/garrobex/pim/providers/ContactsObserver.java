package com.garrobex.pim.providers;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards contact change notifications to the registered listeners.
 */
public class ContactsObserver extends ContentObserver {

    protected Context context;
    private List<ContactsChangeListener> listeners = new ArrayList<>();

    public ContactsObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    protected Uri getObservedUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    public void addListener(ContactsChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        for (ContactsChangeListener listener : listeners) {
            listener.onContactsChanged();
        }
    }

    /**
     * An interface which must be implemented to receive notification of
     * content changes for this provider.
     */
    public interface ContactsChangeListener {

        /**
         * Invoked when the observed contacts data has changed.
         */
        void onContactsChanged();

    }

}
