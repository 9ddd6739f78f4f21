package app.groups;

import android.net.Uri;
import android.util.Log;

import app.common.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * A unified identifier, i.e. an id to uniquely identify an individual contact across all the
 * profiles.
 */
public class UnifiedId {

    /**
     * The format is "rawContactId-profileId-lookupKey", with the raw contact id first, the reverse
     * of the order in UnifiedIdUtils.formatUnifiedId.
     */
    private String unifiedId;
    private Long rawContactId;
    private Long profileId;
    private String lookupKey;

    /** Creates a unified id from its parts; the id string is built on demand. */
    public UnifiedId(Long rawContactId, Long profileId, String lookupKey) {
        this.rawContactId = rawContactId;
        this.profileId = profileId;
        this.lookupKey = lookupKey;
    }

    /**
     * The given string is kept as is, even when parse leaves the parts null.
     */
    public UnifiedId(String unifiedId) {
        this.unifiedId = unifiedId;
        parse(unifiedId);
    }

    private void parse(String unifiedId) {
        if (unifiedId == null) {
            throw new RuntimeException("Invalid UnifiedId");
        }
        String[] items = unifiedId.split("-");
        // Fewer than three parts is not an error: the parts stay null and only the stored string
        // is kept. A non-numeric first or second part throws NumberFormatException.
        if (items.length < 3) {
             return;
        }
        rawContactId = Long.valueOf(items[0]);
        profileId = Long.valueOf(items[1]);
        lookupKey = items[2];
        // Lookup keys may contain '-', so everything after the second dash is rejoined. Example:
        // "5-2-ab-cd" gives raw id 5, profile 2 and key "ab-cd".
        if (items.length > 3) {
            for (int i = 3; i < items.length; i++) {
                lookupKey = String.format("%s-%s", lookupKey, items[i]);
            }
        }

        // A lookup key containing '/' is URI-encoded before being stored.
        if (lookupKey.contains("/")) {
            Logger2.warn("UnifiedId", "Found un-encoded lookup key: " + lookupKey);
            lookupKey = Uri.encode(lookupKey);
        }
    }

    /**
     * Format a unified id from its parts.
     * <p>
     * Returns null if any of the id values is missing.
     */
    private String buildUnifiedId() {
        if (rawContactId == null || profileId == null || lookupKey == null) {
            return null;
        }

        // Example: (5, 2, "ab") gives "5-2-ab".
        return String.format("%d-%d-%s", rawContactId, profileId, lookupKey);
    }

    /**
     * Create a unified id that appends a second unified id to an existing unified id.
     */
    public static String combineIds(UnifiedId mainId, UnifiedId newId) {
        // Returns null if either id lacks a part.
        return joinIds(mainId.getUnifiedId(), newId.getUnifiedId());
    }

    /**
     * Create a unified id that appends a second id to an existing id, with '__' as separator.
     */
    public static String joinIds(String mainId, String newId) {
        if (mainId == null || newId == null) {
            return null;
        }
        return String.format("%s%s%s", mainId, "__", newId);
    }

    /**
     * Unpack a unified id into unified id objects.
     */
    public static UnifiedId[] splitUnifiedIds(String unifiedIdCombination) {
        if (unifiedIdCombination == null) {
            return new UnifiedId[0];
        }
        // Separator is '__'.
        String[] rawIds = unifiedIdCombination.split("__");

        // Guard against lookup keys that contain '__'.
        List<UnifiedId> unifiedIds = new ArrayList<>(rawIds.length);
        for (int i = 0; i < rawIds.length; i++) {
            // A piece fails here only when its first or second part is not a number, since pieces
            // with fewer than three parts parse without error. Example: "1-2-ab__x-y-z" splits
            // into "1-2-ab" and "x-y-z". The second fails, so both are rejoined and reparsed as
            // raw id 1, profile 2, key "ab__x-y-z". A failing first piece is dropped, and a
            // failure of the rejoined piece propagates.
            try {
                unifiedIds.add(new UnifiedId(rawIds[i]));
            } catch (Exception e) {
                // If we haven't managed to add any ids yet we can't fix this.
                if (!unifiedIds.isEmpty()) {
                    String combinramHack = new StringBuilder(
                            unifiedIds.get(unifiedIds.size() - 1).getUnifiedId())
                            .append("__")
                            .append(rawIds[i]).toString();

                    // Add the weird set of ids to the unified id as the part where the lookup
                    // key would be.
                    UnifiedId flattened = new UnifiedId(combinramHack);

                    // Replace the previous id with this weird hybrid.
                    unifiedIds.set(unifiedIds.size() - 1, flattened);
                }
                if (Logger2.isLoggable("UnifiedId", Log.WARN)) {
                    Logger2.warn("UnifiedId", "Found lookup clash uid: " + unifiedIdCombination);
                }
            }
        }
        return unifiedIds.toArray(new UnifiedId[unifiedIds.size()]);
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public Long getRawContactId() {
        return rawContactId;
    }

    /**
     * Returns the profile id this is from, or null if it is not known.
     */
    public Long getProfileId() {
        return profileId;
    }

    public String getUnifiedId() {
        // The id string is built once and cached. No field changes after construction, so the
        // cache stays valid. The result may be null.
        if (unifiedId == null) {
            unifiedId = buildUnifiedId();
        }
        return unifiedId;
    }

    /**
     * The lookup key is ignored. The result is false when either side lacks a raw contact id or a
     * profile id.
     */
    public boolean isSameContact(UnifiedId that) {
        return rawContactId != null && profileId != null && that != null
                && rawContactId.equals(that.rawContactId) && profileId.equals(that.profileId);
    }

    @Override
    public String toString() {
        return getUnifiedId();
    }
}
