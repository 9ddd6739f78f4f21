/*
 * Writes audit events to the Android event log under a tag name whose numeric code is looked up
 * through EventLog and cached in static state. writeAuditEvent resolves that code first. If the
 * tag is unknown, it logs an error the first time and returns false. Otherwise it writes the
 * severity code, outcome code, subject, object and, when present, the reason, and reports success
 * only when the write returns a positive value.
 */
package app.audit;

import android.util.EventLog;
import android.util.Log;

public class AuditLogger {

//    Severity:
//    0 - info
//    1 - warning
//    2 - error

    public static enum Severity {
        INFO(0),
        WARNING(1),
        ERROR(2);

        /**
         * Integer written into the event in place of the enum constant, for example 2 for ERROR.
         */
        final int code;

        Severity(int code) {
            this.code = code;
        }
    }

//    Outcome:
//    0 for failure
//    1 for success

    public static enum Outcome {
        FAILURE(0),
        SUCCESS(1);

        final int code;

        Outcome(int code) {
            this.code = code;
        }
    }

    private static final String     TAG = "bbsec_audit";
    private static final String     AUDIT_TAG = "bbsec_audit_event";

    /**
     * -1 means not resolved yet, but it is also what getTagCode returns for an unknown tag, so an
     * unsupported tag is looked up again on every call.
     */
    private static int              tagCode = -1;
    private static boolean          loggedUnsupported = false;

    private static int resolveTagCode() {
        if (-1 == tagCode) {
            tagCode = EventLog.getTagCode(AUDIT_TAG);
        }
        return tagCode;
    }

    public static boolean writeAuditEvent(Outcome outcome, Severity severity, String subject, String object,
            String reason) {

        int localTag = resolveTagCode();
        long result;

        if (-1 == localTag) {
            if (!loggedUnsupported) {
                Log.e(TAG, AUDIT_TAG + " EventLog tag not supported (suppressing further errors)");
                loggedUnsupported = true;
            }
            return false;
        }
        // A null reason is left out entirely rather than written as a value, so the event holds
        // four values after the tag instead of five.
        if (null != reason)
            result = EventLog.writeEvent(localTag, severity.code, outcome.code, subject,
                    object, reason);
        else
            result = EventLog.writeEvent(localTag, severity.code, outcome.code, subject,
                    object);
        // writeEvent returns the number of bytes written, so zero or a negative value counts as
        // failure.
        if (0 >= result)
            return false;
        return true;
    }
}
