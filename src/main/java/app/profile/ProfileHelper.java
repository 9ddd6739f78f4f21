/*
 * Chooses which user profiles apply when cross-profile mode may be on, using only ProfileManager
 * queries. getActiveProfile swaps a managed current profile for the lowest-serial profile, and
 * getVisibleProfiles narrows the cached profile list to the ones that should be shown.
 */
package app.profile;

import android.content.Context;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.List;

public class ProfileHelper {

    /**
     * Gets the effective profile, taking into account cross-profile settings.
     *
     * @return the effective profile, taking into account cross-profile settings.
     */
    public static ProfileValue getActiveProfile(Context context) {
        ProfileValue profile = ProfileManager.getCurrentProfile(context);
        // Both conditions must hold; an unmanaged profile, or cross-profile mode turned off,
        // returns the current profile unchanged.
        if (ProfileManager.isManagedProfile(context, profile) && ProfileManager.isCrossProfileEnabled(context)) {
            return ProfileManager.getLowestSerialProfile(context);
        } else {
            return profile;
        }
    }

    /**
     * Gets the profiles that should be visible, cross-profile settings are taken into account.
     */
    public static ProfileValue[] getVisibleProfiles(Context context) {
        final ProfileValue[] profiles;
        // With cross-profile mode off, only the current profile is returned.
        if (!ProfileManager.isCrossProfileEnabled(context)) {
            profiles = new ProfileValue[]{ProfileManager.getCurrentProfile(context)};
        } else {
            profiles = ProfileManager.getCachedProfiles(context);
            List<ProfileValue> returnProfiles = new ArrayList<>();
            ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);
            ProfileValue untaggedProfile = ProfileManager.getLowestSerialProfile(context);
            for (ProfileValue profile : profiles) {
                // Keeps a cached profile if it is the current one, any managed one, or the
                // lowest-serial one, in cached order. For example, cached [A, B, C] with current
                // A, managed C and lowest-serial A gives [A, C].
                if (profile.equals(currentProfile) || ProfileManager.isManagedProfile(context, profile) || profile.equals(untaggedProfile)) {
                    returnProfiles.add(profile);
                }
            }
            return returnProfiles.toArray(new ProfileValue[returnProfiles.size()]);
        }
        return profiles;
    }
}
