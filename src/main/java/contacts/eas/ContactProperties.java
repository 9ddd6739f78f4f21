/*
 * Holds one contact's named string fields and can publish a serialized snapshot of them under a
 * random key in a shared in-process cache, from which lookupCached later rebuilds a
 * ContentValueStore.
 */
package contacts.eas;

import android.util.LruCache;

import app.common.ContentValueStore;

import java.util.Set;
import java.util.UUID;

public class ContactProperties {

    /**
     * Shared by all instances and holding at most 100 snapshots, evicting the least recently used,
     * so a lookup can miss even for a key once handed out.
     */
    private static final LruCache<String, String> cache = new LruCache<>(100);

    private static final String[] columnNames = {"displayName", "display_name_source", "display_name_alt",
            "emailAddress", "workPhone", "homePhone", "mobilePhone",
            "firstName", "lastName", "company", "title", "office", "alias",
            "ip_phone"};

    private final ContentValueStore.Builder properties = new ContentValueStore.Builder();
    private String key;

    public static ContentValueStore lookupCached(String token) {
        String findInCache = cache.get(token);
        if (findInCache != null) {
            return new ContentValueStore(findInCache);
        }
        return null;
    }

    /**
     * Only the fixed columnNames are considered; the parameter shadows the field, so contains
     * tests the excluded set while get reads this contact's values.
     */
    public ContactProperties copyExcluding(Set<String> properties) {
        ContactProperties result = new ContactProperties();
        for (String name : columnNames) {
            if (!properties.contains(name)) {
                result.put(name, get(name));
            }
        }
        return result;
    }

    public String get(String name) {
        return properties.get(name);
    }

    /**
     * The snapshot is taken on the first call only, so fields put afterwards never reach the cache
     * entry.
     */
    public String getOrCreateKey() {
        if (key == null) {
            key = UUID.randomUUID().toString();
            cache.put(key, properties.toString());
        }
        return key;
    }

    public void put(String name, String value) {
        properties.put(name, value);
    }

    public String serialize() {
        return properties.toString();
    }
}
