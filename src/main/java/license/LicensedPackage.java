package license;

import android.content.Context;

import app.profile.LicenseState;

/**
 * Only the package name is held here. getLicenseState checks the nested interfaces with instanceof
 * to decide whether a cached state can be used.
 */
public class LicensedPackage {

    /** An object which has a Concierge state changed action. */
    public interface StateChangeSource {
        public String getStateChangedAction();
    }

    /** An object which can load and save licensing state. */
    public interface LicenseStateStore {
        /**
         * Loads the last known licensing state for a package.
         *
         * @return The last known state
         */
        public LicenseState loadLastState(Context c);

        /**
         * Caches the licensing state for the package.
         *
         * @param originalState The latest known state
         */
        public void saveLastState(Context c, LicenseState originalState);
    }

    /** The package name. */
    public final String packageName;

    /**
     * The name is not checked for null.
     */
    public LicensedPackage(final String name) {
        this.packageName = name;
    }
}
