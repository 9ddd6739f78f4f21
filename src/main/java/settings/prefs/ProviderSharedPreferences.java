/*
 * Implements SharedPreferences over a ContentResolver, so every read is a provider query and every
 * editor call is an immediate provider update or delete. Each key is addressed as the fragment of
 * a base URI built from the settings URI plus owner and area, optionally converted to the unified
 * form. Typed reads go through queryValue, which projects one column named after the type; string
 * sets are read row by row, grouped by a profile column. When trackChanges is set, a read whose
 * profiles disagree leaves both values in changedValues. Registered listeners share one
 * ContentObserver, which exists only while at least one listener is registered.
 */
package settings.prefs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.common.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.galsarel.provider.SettingsContract;
import app.galsarel.provider.UnifiedSettingsContract;

/**
 * {@link SharedPreferences} backed by a ContentProvider.
 * <p/>
 * Rules for URIs are as follows:<br/>
 * Fragments are used to operate on keys.<br/>
 * <code>App/Module</code> is used to group keys.
 */
public class ProviderSharedPreferences implements SharedPreferences {
    /**
     * Holds no duplicates because register checks contains first; its size decides whether the
     * observer exists.
     */
    private final List<OnSharedPreferenceChangeListener> listeners = new ArrayList<>();
    private final ContentResolver resolver;

    /**
     * Non-null exactly while listeners is non-empty, as maintained by updateObserver.
     */
    private ContentObserver observer;
    /**
     * Never has a fragment itself; each read or write appends the key as the fragment.
     */
    private Uri baseUri;
    /**
     * Maps profile id to the value read for that profile; reset to null at the start of every read
     * and filled only when tracking is on and two profiles hold different values.
     */
    private Map<Long, Object> changedValues;
    private boolean trackChanges;

    /**
     * Interface used to read a typed value from a {@link Cursor}.
     * <p/>
     * Used only internally.
     */
    private interface CursorValueReader<T> {
        /**
         * Returns a single typed value from a {@link Cursor}.
         *
         * @param cursor cursor where the value resides
         * @param columnIndex column index of the value
         *
         * @return value from the cursor
         */
        T readValue(final Cursor cursor, final int columnIndex);
    }

    /**
     * Create a shared preferences instance for a module.
     *
     * @param resolver {@link ContentResolver} to use
     * @param owner owning application of the setting
     * @param area area of the setting in the application
     * @param unified true if the preferences should contain unified entries
     */
    public ProviderSharedPreferences(final ContentResolver resolver,
                                     final String owner, final String area,
                                     final boolean unified) {
        this.resolver = resolver;

        // For example, owner "notes" and area "sync" give the settings URI with the path segments
        // notes/sync appended.
        baseUri = SettingsContract.settingsUri.buildUpon()
            .appendPath(owner)
            .appendPath(area)
            .build();

        // The unified conversion is applied to the finished owner/area URI, so it sees both
        // segments.
        if (unified) {
            baseUri = UnifiedSettingsContract.toUnifiedSettingsUri(baseUri);
        }
    }

    /**
     * Queries the provider and returns a single typed value.
     *
     * @param <T> type of the value expected from the cursor
     *
     * @param key key to read
     * @param namespace namespace to read
     * @param readCurrentValue valued reader
     *
     * @return value in the cursor
     */
    private <T> T queryValue(final String key, final String namespace, final CursorValueReader<T> readCurrentValue) {
        // Cleared first so a result from an earlier read cannot outlive this one, even when the
        // query finds no row.
        changedValues = null;
        final Uri specificUri = baseUri.buildUpon().fragment(key).build();
        // The projection holds only the typed column, and the same name is used below to find its
        // index.
        final String[] columns = {namespace};
        try (final Cursor cursor = resolver.query(specificUri, columns, null, null, null)) {
            // A null cursor or an empty result gives null, which the getX methods turn into the
            // caller's default.
            if (cursor != null && cursor.moveToNext()) {
                final int valueIndex = cursor.getColumnIndex(namespace);
                final T value = readCurrentValue.readValue(cursor, valueIndex);
                // Only the first two rows are compared; the second row is treated as a second
                // profile's value for the same key.
                if (trackChanges) {
                    final long valueProfile = readProfileId(cursor);
                    if (cursor.moveToNext()) {
                        final T nextValue = readCurrentValue.readValue(cursor, valueIndex);
                        // Equal values leave changedValues null, so it is only non-null when the
                        // profiles actually differ.
                        if (!value.equals(nextValue)) {
                            changedValues = new HashMap<>();
                            changedValues.put(valueProfile, value);
                            changedValues.put(readProfileId(cursor), nextValue);
                        }
                    }
                }
                // The first row's value is returned whatever the later rows hold.
                return value;
            }
            return null;
        }
    }

    /** Returns the row profile from the cursor. */
    private long readProfileId(final Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("profile"));
    }

    /**
     * Update the content observer for this preference.
     * <p/>
     * Observers are added when the first listener is added, and
     * destroyed when the last listener is removed.
     */
    private void updateObserver() {
        // Called after every add or remove, so it only acts on the transitions to one listener and
        // to zero listeners.
        final int numListeners = listeners.size();
        if (numListeners == 1 && observer == null) {
            // The handler is bound to the main looper, so listener callbacks run on the main
            // thread.
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(final boolean selfChange, final Uri uri) {
                    super.onChange(selfChange, uri);

                    // Iterating over a copy lets a listener unregister itself inside the callback
                    // without disturbing the loop.
                    for (final OnSharedPreferenceChangeListener listener : new ArrayList<>(listeners)) {
                        // The changed key is taken from the URI fragment; a change notified on a
                        // URI without a fragment passes null.
                        listener.onSharedPreferenceChanged(ProviderSharedPreferences.this, uri.getFragment());
                    }
                }
            };
            // Registered on the root settings URI with descendants included, so changes under any
            // owner or area reach these listeners, not only changes under baseUri.
            resolver.registerContentObserver(SettingsContract.settingsUri, true, observer);
        } else if (numListeners == 0 && observer != null) {
            // Dropping the observer when the last listener leaves stops the resolver from holding
            // this instance.
            resolver.unregisterContentObserver(observer);
            observer = null;
        }
    }

    public Boolean readBoolean(final String key) {
        return queryValue(key, "Boolean", new CursorValueReader<Boolean>() {
            @Override
            public Boolean readValue(final Cursor cursor, final int columnIndex) {
                // The value is stored as an int; any positive number reads as true, zero or
                // negative as false.
                return cursor.getInt(columnIndex) > 0;
            }
        });
    }

    public Float readFloat(final String key) {
        return queryValue(key, "Float", new CursorValueReader<Float>() {
            @Override
            public Float readValue(final Cursor cursor, final int columnIndex) {
                return cursor.getFloat(columnIndex);
            }
        });
    }

    @Override
    public boolean contains(final String key) {
        throw new UnsupportedOperationException();
    }

    public Integer readInteger(final String key) {
        return queryValue(key, "Integer", new CursorValueReader<Integer>() {
            @Override
            public Integer readValue(final Cursor cursor, final int columnIndex) {
                return cursor.getInt(columnIndex);
            }
        });
    }

    public Long readLong(final String key) {
        return queryValue(key, "Long", new CursorValueReader<Long>() {
            @Override
            public Long readValue(final Cursor cursor, final int columnIndex) {
                return cursor.getLong(columnIndex);
            }
        });
    }

    @Override
    public Editor edit() {
        // Each call creates a fresh editor with its own success flag, sharing this instance's
        // resolver and base URI.
        return new ProviderEditor(resolver, baseUri);
    }

    @Override
    public Map<String, ?> getAll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        // readBoolean returns null when the key has no row, which selects defValue.
        final Boolean value = readBoolean(key);
        return value != null ? value : defValue;
    }

    @Override
    public float getFloat(final String key, final float defValue) {
        final Float value = readFloat(key);
        return value != null ? value : defValue;
    }

    @Override
    public int getInt(final String key, final int defValue) {
        final Integer value = readInteger(key);
        return value != null ? value : defValue;
    }

    @Override
    public long getLong(final String key, final long defValue) {
        final Long value = readLong(key);
        return value != null ? value : defValue;
    }

    @Override
    public String getString(final String key, final String defValue) {
        final String value = readString(key);
        return value != null ? value : defValue;
    }

    @Override
    public Set<String> getStringSet(final String key, final Set<String> defValues) {
        final Set<String> value = readStringSet(key);
        // readStringSet returns an empty set when the cursor has no rows, so defValues is only
        // used for a null cursor or more than two profiles.
        return value != null ? value : defValues;
    }

    public String readString(final String key) {
        return queryValue(key, "String", new CursorValueReader<String>() {
            @Override
            public String readValue(final Cursor cursor, final int columnIndex) {
                return cursor.getString(columnIndex);
            }
        });
    }

    public Set<String> readStringSet(final String key) {
        changedValues = null;
        final Uri specificUri = baseUri.buildUpon().fragment(key).build();
        final String[] columns = {"StringSet"};
        try (final Cursor cursor = resolver.query(specificUri, columns, null, null, null)) {
            if (cursor != null) {
                int valueIdx = cursor.getColumnIndex("StringSet");
                long minProfile = Long.MAX_VALUE;
                long maxProfile = Long.MIN_VALUE;

                // Keep the "profile -> value(s)" mapping because we don't know
                // how many profiles will be returned.
                Map<Long, Set<String>> profileValue = new HashMap<>();
                // Each row carries one element of the set; for example rows (0,"a"), (0,"b"),
                // (5,"a") group into profile 0 -> [a, b] and profile 5 -> [a].
                while (cursor.moveToNext()) {
                    long currentProfile = readProfileId(cursor);
                    minProfile = Math.min(minProfile, currentProfile);
                    maxProfile = Math.max(maxProfile, currentProfile);

                    if (!profileValue.containsKey(currentProfile)) {
                        // At most two profiles are supported.
                        if (profileValue.size() == 2) {
                            // A third distinct profile ends the read with null, so getStringSet
                            // falls back to defValues.
                            Logger2.d("SettingsProvider", "unsupported");
                            return null;
                        }
                        // LinkedHashSet keeps the row order of the elements and drops repeated
                        // ones.
                        profileValue.put(currentProfile, new LinkedHashSet<>());
                    }

                    profileValue.get(currentProfile).add(cursor.getString(valueIdx));
                }

                // With tracking on, the example above records both sets because [a, b] differs
                // from [a].
                if (trackChanges && profileValue.size() > 1 && !profileValue.get(minProfile).equals(profileValue.get(maxProfile))) {
                    changedValues = new HashMap<>();
                    changedValues.put(minProfile, profileValue.get(minProfile));
                    changedValues.put(maxProfile, profileValue.get(maxProfile));
                }

                // The set of the lowest profile id is returned, matching the choice of min over
                // max for the result.
                return profileValue.size() > 0 ? profileValue.get(minProfile) : Collections.<String>emptySet();
            }
            return null;
        }
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        // Registering the same listener again is ignored, so it is called only once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            updateObserver();
        }
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        // The observer is only re-evaluated when the listener was actually present.
        if (listeners.remove(listener)) {
            updateObserver();
        }
    }

    public class ProviderEditor implements Editor {
        private android.content.ContentResolver resolver;
        private Uri uri;
        /**
         * Reflects only the most recent write; earlier failed writes are overwritten by a later
         * successful one.
         */
        private boolean success = false;

        ProviderEditor(final android.content.ContentResolver resolver, final Uri uri) {
            this.resolver = resolver;
            this.uri = uri;
        }

        private Editor updateField(final ContentValues values, final String key) {
            final Uri specificUri = uri.buildUpon().fragment(key).build();

            // The provider is updated immediately; success is true when at least one row was
            // changed.
            success = resolver.update(specificUri, values, null, null) > 0;

            return this;
        }

        @Override
        public Editor clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean commit() {
            // Performs no write; it reports the result of the last put or remove made through this
            // editor.
            return success;
        }

        /**
         * Nothing is left to apply because every put and remove has already reached the provider.
         */
        @Override
        public void apply() {
        }

        @Override
        public Editor putBoolean(final String key, final boolean value) {
            final ContentValues values = new ContentValues();
            values.put("Boolean", value);

            return updateField(values, key);
        }

        @Override
        public Editor putFloat(final String key, final float value) {
            final ContentValues values = new ContentValues();
            values.put("Float", value);

            return updateField(values, key);
        }

        @Override
        public Editor putInt(final String key, final int value) {
            final ContentValues values = new ContentValues();
            values.put("Integer", value);

            return updateField(values, key);
        }

        @Override
        public Editor putLong(final String key, final long value) {
            final ContentValues values = new ContentValues();
            values.put("Long", value);

            return updateField(values, key);
        }

        @Override
        public Editor putString(final String key, final String value) {
            final ContentValues values = new ContentValues();
            values.put("String", value);

            return updateField(values, key);
        }

        @Override
        public Editor putStringSet(final String key, final Set<String> values) {
            final Uri specificUri = uri.buildUpon().fragment(key).build();
            // The set elements are sent as selection arguments alongside the contract's default
            // content values; an empty set sends an empty array.
            success = resolver.update(specificUri, SettingsContract.defaultValues, null, values.toArray(new String[values.size()])) > 0;

            return this;
        }

        @Override
        public Editor remove(final String key) {
            final Uri specificUri = uri.buildUpon().fragment(key).build();
            // Deletes the key's rows at once; success is true when at least one row was removed.
            success = resolver.delete(specificUri, null, null) > 0;

            return this;
        }
    }
}
