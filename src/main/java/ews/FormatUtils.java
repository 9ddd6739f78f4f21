/*
 * Small formatting helpers: a log-style timestamp, and the extraction of a bare email address from
 * a plain address or from an smtp: or sip: URI.
 */
package ews;

import android.text.TextUtils;
import android.util.Patterns;

import com.garrobex.email.mail.EmailAddressParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FormatUtils {

    /**
     * The pattern has no year and uses the default time zone, giving month-day followed by 24-hour
     * time.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "MM-dd HH:mm:ss",
            Locale.US);

    /**
     * Negative times read as "Unknown"; zero and above are formatted as milliseconds since the
     * epoch.
     */
    public static String formatTime(final long epochTime) {
        if (epochTime < 0) {
            return "Unknown";
        }

        final Date dt = new Date(epochTime);
        return DATE_FORMAT.format(dt);
    }

    public static String extractEmailAddress(final String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        final String s = str.trim();

        // Just an email address?
        if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
            return s;
        }

        // Is it a URI?  Try to make one.
        try {
            URI uri = new URI(s);

            // The scheme is compared ignoring case, so SMTP: and Sip: also qualify. The whole
            // scheme-specific part must be an address, so trailing parameters make it fall through
            // to null. Only this path normalizes the address; a plain address is returned trimmed
            // but otherwise as given.
            if ("smtp".equalsIgnoreCase(uri.getScheme()) || "sip".equalsIgnoreCase(uri.getScheme())) {
                final String ssp = uri.getSchemeSpecificPart();
                if (Patterns.EMAIL_ADDRESS.matcher(ssp).matches()) {
                    return EmailAddressParser.normalizeAddress(ssp);
                }
            }
        } catch (URISyntaxException e) {
            // Not a URI either; fall through to null
        }

        return null;
    }
}
