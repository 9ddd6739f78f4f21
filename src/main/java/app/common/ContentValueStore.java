package app.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value pairs packed into one string, as kept in the sync3/sync5/meeting info columns. Each
 * pair is the key, KEY_END, the value; pairs are joined by PAIR_END. Read with the constructor,
 * write with Builder.
 */
public class ContentValueStore {
    private static final char KEY_END = '\u0002';
    private static final char PAIR_END = '\u0001';

    private final Map<String, String> values;

    public ContentValueStore(String packed) {
        values = unpack(packed);
    }

    /** True when the string is in the packed form (holds at least one pair). */
    public static boolean isPackedString(String s) {
        return s != null && s.indexOf(KEY_END) >= 0;
    }

    public static boolean isEncoded(String s) { return isPackedString(s); }
    public static boolean isValid(String s) { return isPackedString(s); }

    public String get(String key) {
        return values.get(key);
    }

    public String getValue(String key) { return get(key); }
    public String getString(String key) { return get(key); }

    /** The value as an int; defaultValue when the key is absent or not a number. */
    public int getInt(String key, int defaultValue) {
        try {
            String value = get(key);
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The value as a long; defaultValue when the key is absent or not a number. */
    public long getLong(String key, long defaultValue) {
        try {
            String value = get(key);
            return value == null ? defaultValue : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return pack(values);
    }

    private static Map<String, String> unpack(String packed) {
        Map<String, String> map = new LinkedHashMap<>();
        if (isPackedString(packed)) {
            for (String pair : packed.split(String.valueOf(PAIR_END))) {
                int end = pair.indexOf(KEY_END);
                if (end >= 0) {
                    map.put(pair.substring(0, end), pair.substring(end + 1));
                }
            }
        }
        return map;
    }

    private static String pack(Map<String, String> map) {
        StringBuilder packed = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (packed.length() > 0) {
                packed.append(PAIR_END);
            }
            packed.append(entry.getKey()).append(KEY_END).append(entry.getValue());
        }
        return packed.toString();
    }

    /** Starts empty or from a packed string; a null value removes the key. */
    public static class Builder {
        private final Map<String, String> values;

        public Builder() {
            values = new LinkedHashMap<>();
        }

        public Builder(String packed) {
            values = unpack(packed);
        }

        public Builder put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
            return this;
        }

        public Builder add(String key, String value) { return put(key, value); }
        public Builder setValue(String key, String value) { return put(key, value); }

        public String get(String key) {
            return values.get(key);
        }

        @Override
        public String toString() {
            return pack(values);
        }
    }
}
