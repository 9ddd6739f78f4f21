/*
 * Defines fixed license descriptors for three packages and works out a package's current license
 * state. getLicenseState asks the ConciergeManager singleton first. When that answer is INIT and
 * the package implements LicenseStateStore, it falls back to the package's last cached state. The
 * two cached packages keep that state as a string property through ProviderProperties, under the
 * URI each one was built with. They also expose an action string for state-change notices. A null
 * context or a null package returns INIT without querying anything.
 */
package license;

import android.content.Context;
import android.net.Uri;

import app.common.Logger2;
import app.profile.LicenseState;

import com.garrobex.concierge.ConciergeManager;

import crypto.ProviderProperties;

import notes.provider.uris.ListItemPropertyUris;

import tasks.provider.uris.TaskPropertyUris;

/**
 * Static registry of Concierge licensed packages.
 */
public final class ConciergeLicenses {
    /**
     * Private so that no instance can be made; every member is static.
     */
    private ConciergeLicenses() {
    }

    /**
     * HUB is a plain LicensedPackage, so it has no cached fallback: an INIT answer from the
     * manager is returned unchanged.
     */
    public static final LicensedPackage HUB = new LicensedPackage("com.garrobex.hub");

    /**
     * TASKS and NOTES use the same property key but different URIs, so their cached states are
     * stored apart.
     */
    public static final LicensedPackage TASKS =
            new CachedLicensedPackage("com.garrobex.tasks",
                    "com.garrobex.tasks.L_STATE_CHANGED", TaskPropertyUris.propertyUri);

    public static final LicensedPackage NOTES =
            new CachedLicensedPackage("com.garrobex.notes",
                    "com.garrobex.notes.L_STATE_CHANGED", ListItemPropertyUris.propertyUri);

    /**
     * The current Concierge state of a given package.
     */
    public static LicenseState getLicenseState(final Context c,
            final LicensedPackage pkg) {
        final LicenseState result;
        // Both null guards return INIT, the same value as "not yet known", so callers can't tell a
        // bad argument from an unresolved state.
        if (c == null) {
            Logger2.error(Logger2.TAG, "Null context. Unable to retrieve " +
                    "license state. Returning ConciergeLicenseResult.INIT.");
            result = LicenseState.INIT;
        } else if (pkg == null) {
            Logger2.error(Logger2.TAG, "Null package. Unable to " +
                    "retrieve license state. Returning ConciergeLicenseResult.INIT.");
            result = LicenseState.INIT;
        } else {
            // We have a context and a package name.
            final String packageName = pkg.packageName;
            final ConciergeManager conciergeManager = ConciergeManager.getInstance();
            LicenseState concierge = conciergeManager.getLicenseState(
                    c, packageName);
            // Only an INIT answer triggers the fallback; any other manager answer is returned as
            // is, even if the cached value differs.
            if (concierge == LicenseState.INIT &&
                    pkg instanceof LicensedPackage.LicenseStateStore) {
                Logger2.debug(Logger2.TAG, "Retrieving last known state of %s", packageName);
                // loadLastState can itself return INIT when nothing was cached.
                concierge = ((LicensedPackage.LicenseStateStore) pkg).loadLastState(c);
            }
            Logger2.debug(Logger2.TAG, "getLState(%s) = %d", packageName, concierge.ordinal());
            result = concierge;
        }
        return result;
    }

    private static class CachedLicensedPackage extends LicensedPackage
            implements LicensedPackage.LicenseStateStore, LicensedPackage.StateChangeSource {
        /**
         * Built from this class's package name plus ".lState"; with package "license" the key is
         * "license.lState".
         */
        private static final String STATE_KEY =
                ConciergeLicenses.class.getPackage().getName() + ".lState";
        private final Uri licenseUri;

        private final String stateChangedAction;

        public CachedLicensedPackage(final String name,
                final String stateChangedAction,
                final Uri licenseUri) {
            super(name);
            this.stateChangedAction = stateChangedAction;
            this.licenseUri = licenseUri;
        }

        @Override
        public LicenseState loadLastState(final Context c) {
            LicenseState originalState = LicenseState.INIT;
            // getProperty returns null when nothing is stored, which leaves the result at INIT.
            final String lastState = ProviderProperties.getProperty(c,
                    this.licenseUri, STATE_KEY, "cached state");
            if (lastState != null) {
                // The value is parsed with valueOf, so it must be an exact constant name as
                // written by saveLastState; any other text makes valueOf throw
                // IllegalArgumentException.
                originalState = LicenseState.valueOf(lastState);
            }
            Logger2.debug("TasksNotesPackage",
                    "Retrieved state for %s: %d",
                    this.packageName, originalState.ordinal());
            return originalState;
        }

        @Override
        public void saveLastState(final Context c, final LicenseState originalState) {
            Logger2.debug("TasksNotesPackage",
                    "Caching state for %s: %d",
                    this.packageName, originalState.ordinal());
            // Stores name() rather than the ordinal, so that loadLastState can read it back with
            // valueOf.
            ProviderProperties.setProperty(c, this.licenseUri, STATE_KEY,
                    originalState.name(), "cached state");
        }

        @Override
        public String getStateChangedAction() {
            return this.stateChangedAction;
        }
    }
}
