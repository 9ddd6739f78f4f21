/*
 * Converts Exchange versions between three forms: short strings such as "2013SP1", the major and
 * minor numbers a server reports, and the ExchangeVersion enum. parseVersion and formatVersion are
 * inverses for the eight strings listed. Every path that gets missing or unrecognised input falls
 * back to DEFAULT_VERSION, so callers always receive a usable version.
 */
package ews;

import android.text.TextUtils;

import app.common.Logger2;
import exchange.ews.ExchangeVersion;
import exchange.ews.ServerVersionInfo;

public final class ExchangeVersions {
    public static final ExchangeVersion VERSION_2010 = ExchangeVersion.EXCHANGE_2010;
    /**
     * Fallback for all three methods when input is null, empty or unknown. formatVersion writes it
     * as "2010SP2".
     */
    public static final ExchangeVersion DEFAULT_VERSION = ExchangeVersion.EXCHANGE_2010_SP2;

    public static ExchangeVersion parseVersion(final String versionString) {

        if (TextUtils.isEmpty(versionString)) {
            // Default version
            return DEFAULT_VERSION;
        }
        // Matching is exact and case-sensitive, so "2013sp1" reaches the default branch and yields
        // EXCHANGE_2010_SP2.
        switch (versionString) {
            case "2016":
                return ExchangeVersion.EXCHANGE_2016;

            case "2013":
                return ExchangeVersion.EXCHANGE_2013;

            case "2013SP1":
                return ExchangeVersion.EXCHANGE_2013_SP1;

            case "2010":
                return ExchangeVersion.EXCHANGE_2010;

            case "2010SP1":
                return ExchangeVersion.EXCHANGE_2010_SP1;

            case "2010SP2":
                return ExchangeVersion.EXCHANGE_2010_SP2;

            case "2007":
                return ExchangeVersion.EXCHANGE_2007;

            case "2007SP1":
                return ExchangeVersion.EXCHANGE_2007_SP1;

            default:
                return DEFAULT_VERSION;
        }
    }

    /**
     * The caller's default is used only when the server info is null or its major number is not
     * 15, 14 or 8. A null default becomes DEFAULT_VERSION.
     */
    public static ExchangeVersion resolveVersion(final ServerVersionInfo server,
                                                 final ExchangeVersion defaultVersion) {

        if (server == null) {
            return defaultVersion == null ? DEFAULT_VERSION : defaultVersion;
        }

        final int major = server.getMajorVersion();
        final int minor = server.getMinorVersion();
        Logger2.info("EWS", "Server version:%s major:%d minor:%d", server.getVersionString(), major, minor);

        // Minor 0 picks the base release of each major line, and any other minor picks a later
        // release. For example, 15.1 gives EXCHANGE_2016, 14.1 gives EXCHANGE_2010_SP1 and 14.3
        // gives EXCHANGE_2010_SP2. Because 15.0 maps to EXCHANGE_2013_SP1, this method never
        // returns EXCHANGE_2013.
        switch (major) {
            case 15:
                if (minor == 0) {
                    return ExchangeVersion.EXCHANGE_2013_SP1;
                }
                return ExchangeVersion.EXCHANGE_2016;

            case 14:
                if (minor == 0) {
                    return ExchangeVersion.EXCHANGE_2010;
                }
                if (minor == 1) {
                    return ExchangeVersion.EXCHANGE_2010_SP1;
                }
                return ExchangeVersion.EXCHANGE_2010_SP2;


            case 8:
                if (minor == 0) {
                    return ExchangeVersion.EXCHANGE_2007;
                }
                return ExchangeVersion.EXCHANGE_2007_SP1;

            default:
                break;
        }
        return defaultVersion == null ? DEFAULT_VERSION : defaultVersion;
    }

    public static String formatVersion(final ExchangeVersion version) {
        // Null is treated as DEFAULT_VERSION. The recursion stops after one call because
        // DEFAULT_VERSION has its own case.
        if (version == null) {
            return formatVersion(DEFAULT_VERSION);
        }

        switch (version) {
            case EXCHANGE_2016:
                return "2016";

            case EXCHANGE_2013:
                return "2013";

            case EXCHANGE_2013_SP1:
                return "2013SP1";

            case EXCHANGE_2010:
                return "2010";

            case EXCHANGE_2010_SP1:
                return "2010SP1";

            case EXCHANGE_2010_SP2:
                return "2010SP2";

            case EXCHANGE_2007:
                return "2007";

            case EXCHANGE_2007_SP1:
                return "2007SP1";

            // An enum value without a case here is written as "2010SP2", which parseVersion reads
            // back as DEFAULT_VERSION.
            default:
                return formatVersion(DEFAULT_VERSION);
        }
    }
}
