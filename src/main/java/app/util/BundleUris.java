package app.util;

import android.net.Uri;
import android.os.Bundle;

import app.galsarel.provider.AccountsContract;

public final class BundleUris {

    /**
     * Returns {@code true} if the bundle's "capabilities" value has the {@code 0x8000000} flag set.
     */
    public static boolean hasCapabilityFlag(Bundle uriBundle) {
        if (uriBundle == null) {
            return false;
        }

        final long outCapabilities = uriBundle.getLong("capabilities", 0L);

        // The mask and the compared value are the same number (0x8000000 == 134217728), so this is
        // true exactly when that bit is set. A missing key reads as 0 and gives false.
        return (outCapabilities & 0x8000000L) == 134217728L;
    }

    /**
     * Returns {@code true} if the given URI exists and has the same authority as
     * {@link AccountsContract#PROVIDER_URI}; otherwise, returns {@code false}.
     */
    public static boolean isProviderUri(final Uri uri) {
        if (uri == null) {
            return false;
        }

        // A URI with no authority never matches.
        final String authority = uri.getAuthority();
        if (authority == null) {
            return false;
        }

        return authority.equals(AccountsContract.PROVIDER_URI.getAuthority());
    }
}
