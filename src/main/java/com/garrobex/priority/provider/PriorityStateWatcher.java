package com.garrobex.priority.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.galsarel.provider.SettingsContract;
import settings.prefs.ProviderSharedPreferences;

/**
 * Class to listen for the priority state change event
 */
public class PriorityStateWatcher {

    /**
     * The listener list is not synchronized. The observer delivers its callbacks on the main
     * looper.
     */
    private final ContentResolver resolver;
    private final ProviderSharedPreferences preferences;
    private final List<Listener> listeners = new ArrayList<Listener>();
    private ContentObserver observer = null;

    /**
     * Callback interface for a listener to implement if it wants to be notified of preference
     * changes.
     */
    public interface Listener {

        /**
         * Called when the priority state changes.
         *
         * @param enabled
         *     Whether priority is enabled or not
         */
        public void onStateChanged(final boolean enabled);
    }

    @SuppressWarnings("javadoc")
    public PriorityStateWatcher(final Context context) {
        resolver = context.getContentResolver();
        preferences = new ProviderSharedPreferences(
                resolver, "preferences.priority",
                "general", true) {
        };
    }

    /**
     * Registers the observer when the first listener arrives and unregisters it once none remain,
     * so at most one observer is registered at a time.
     */
    private void updateObserver() {
        final int listenerCount = listeners.size();
        // Check to see if we need to create or destroy the observer
        if (listenerCount == 1 && observer == null) {
            // The main-looper handler makes onStateChanged run on the main thread.
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(final boolean selfChange, final Uri uri) {
                    super.onChange(selfChange, uri);
                    // Only changes whose URI fragment is "enabled" notify listeners. Changes to
                    // other preferences under the same URI are ignored.
                    if ("enabled".equals(uri.getFragment())) {
                        notifyListeners(isEnabled());
                    }
                }
            };

            // The true argument also delivers changes on descendant URIs of the preferences URI.
            resolver.registerContentObserver(
                    SettingsContract.PriorityPreferencesContract.priorityPreferencesUri,
                    true, observer);
        } else if (listenerCount == 0 && observer != null) {
            resolver.unregisterContentObserver(observer);
            observer = null;
        }
    }

    private void notifyListeners(final boolean enabled) {
        for (final Listener curListener : listeners) {
            curListener.onStateChanged(enabled);
        }

    }

    @SuppressWarnings("javadoc")
    public boolean isEnabled() {
        final Boolean result = preferences.readBoolean("enabled");

        // Null means not found, which counts as disabled.
        return result == null ? false : result;
    }

    @SuppressWarnings("javadoc")
    public void addListener(final Listener listener) {
        // A listener that is already present is ignored, so it is notified only once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            updateObserver();
        }
    }

    @SuppressWarnings("javadoc")
    public void removeListener(final Listener listener) {
        if (listeners.remove(listener)) {
            updateObserver();
        }
    }
}
