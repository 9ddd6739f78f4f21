/*
 * Keeps at most one Profile per key returned by the profile's getType, in a HashMap. Registering a
 * second profile with the same key replaces the first. getProfile returns null when nothing is
 * stored under the class or when the stored profile is not an instance of it.
 */
package com.garrobex.security.trustmgr.internal;

import com.garrobex.security.trustmgr.Profile;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProfileRegistry implements Iterable<Profile> {
    private final Map<Class<? extends Profile>, Profile> profiles;

    public ProfileRegistry() {
        profiles = new HashMap<Class<? extends Profile>, Profile>();
    }

    public void register(Profile profile) {
        profiles.put(profile.getType(), profile);
    }

    @SuppressWarnings("unchecked")
    public <P extends Profile> P getProfile(Class<P> type) {
        Profile profile = profiles.get(type);
        if (profile == null || !type.isInstance(profile)) {
            return null;
        }
        return type.cast(profile);
    }

    /**
     * Returns the map's live values view, in no fixed order; iterator walks the same view.
     */
    public Collection<? extends Profile> getProfiles() {
        return profiles.values();
    }

    public void removeProfile(Class<? extends Profile> type) {
        profiles.remove(type);
    }

    @Override
    public Iterator<Profile> iterator() {
        return profiles.values().iterator();
    }
}
