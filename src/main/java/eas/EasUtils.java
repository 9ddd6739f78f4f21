package eas;

import android.util.SparseIntArray;

import app.common.Logger2;

import email.config.ServerType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class EasUtils {

    /** Log the user data for the EAS service */
    public static boolean debugLogging = false;

    public final static SimpleDateFormat utcDateFormat;
    public final static SimpleDateFormat logDateFormat;

    static {
        // The 'Z' is literal text, so this format is only correct with the UTC zone set on the
        // next line.
        utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Uses the default time zone and has no year.
        logDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    }

    private static final String[] folderActions = {"foldercreate", "folderupdate", "folderdelete"};
    /**
     * Fixed-size view backed by folderActions, so add and remove throw
     * UnsupportedOperationException.
     */
    public static final List<String> folderActionList = Arrays.asList(folderActions);

    /** Maps Exchange folder types to unified folder types. */
    private static final SparseIntArray folderTypeMap = new SparseIntArray(15);

    static {
        // Keys 1 and 12 both map to 21. Keys 11 and 16 are absent, so getMappedType returns -1 for
        // them.
        folderTypeMap.put(2, 1);
        folderTypeMap.put(3, 2);
        folderTypeMap.put(4, 5);
        folderTypeMap.put(5, 4);
        folderTypeMap.put(6, 3);
        folderTypeMap.put(1, 21);
        folderTypeMap.put(7, 43);
        folderTypeMap.put(8, 41);
        folderTypeMap.put(9, 42);
        folderTypeMap.put(10, 46);
        folderTypeMap.put(12, 21);
        folderTypeMap.put(13, 52);
        folderTypeMap.put(14, 51);
        folderTypeMap.put(15, 50);
        folderTypeMap.put(17, 49);
    }

    public static String formatLogTime(final long time) {
        return logDateFormat.format(new Date(time));
    }

    /**
     * Boxed values print null as "null". For example, (3, null, 7) gives "new_3_null_7".
     */
    public static String formatSyncName(final Long accountId, final Long parentFolderId, final Long folderId) {
        return String.format("new_%s_%s_%s", accountId, parentFolderId, folderId);
    }

    /**
     * Returns a unified type id based on the folder type of the given Exchange folder.
     *
     * @param easType Exchange folder code
     * @return mapped value or <code>-1</code> if type not found in {@link EasUtils#folderTypeMap}
     */
    public static int getMappedType(final int easType) {
        return folderTypeMap.get(easType, -1);
    }

    /**
     * Sets or clears the {@link #debugLogging} flag.
     *
     * @param logFlags the new logging flag
     */
    public static void setLogFlags(final int logFlags) {

        // bit 0 (1) indicates general logging
        debugLogging = (logFlags & 1) != 0;

        // bit 1 (2) indicates parsing logging (which overrides general logging)
        boolean parseLogging = (logFlags & 2) != 0;
        // Bit 1 alone also turns on debugLogging. Flags 2 give the message "Logging: User Parser
        // ".
        if (parseLogging) {
            debugLogging = true;
        }

        String msg = "Logging: " +
                (debugLogging ? "User " : "") +
                (parseLogging ? "Parser " : "");
        Logger2.d("Eas Debug", msg);
    }

    /**
     * Convert a protocol version in string form to the integer constant.
     *
     * @param protocolVersion the string value of the protocol version
     * @return the equivalent version code, 0 if not recognized
     */
    public static int protocolVersionToCode(final String protocolVersion) {
        // Codes are major * 256 + minor: "2.5" is 2*256+5 = 517 and "12.1" is 12*256+1 = 3073.
        // Null and unknown strings give 0, and codeToProtocolVersion(0) gives "2.5", so these two
        // methods do not round-trip for unknown input.
        if (protocolVersion == null) {
            return 0;
        } else if ("2.5".equals(protocolVersion)) {
            return 517;
        } else if ("12.0".equals(protocolVersion)) {
            return 3072;
        } else if ("12.1".equals(protocolVersion)) {
            return 3073;
        } else if ("14.0".equals(protocolVersion)) {
            return 3584;
        } else if ("14.1".equals(protocolVersion)) {
            return 3585;
        } else if ("16.0".equals(protocolVersion)) {
            return 4096;
        } else {
            return 0;
        }
    }

    /**
     * Convert the code for a protocol version to the string constant.
     *
     * @param code the version code
     * @return the string version number (e.g. "12.1") of the protocol, or "2.5" if not recognized
     */
    public static String codeToProtocolVersion(final int code) {
        switch (code) {
            case 517:
                return "2.5";
            case 3072:
                return "12.0";
            case 3073:
                return "12.1";
            case 3584:
                return "14.0";
            case 3585:
                return "14.1";
            case 4096:
                return "16.0";
            default:
                return "2.5";
        }
    }

    /**
     * Convert a provider name in to the human-readable equivalent.
     *
     * @param serverType short name
     * @return readable name, or <code>Unknown</code> if name not found
     */
    public static String providerName(final ServerType serverType) {
        // A null serverType throws NullPointerException at the switch. Unlisted enum values fall
        // through to "Unknown".
        switch (serverType) {
        case LOTUS:
            return "Traveler";
        case EXCHANGE:
            return "Exchange";
        case ZIMBRA:
            return "Zimbra";
        case FIRSTCLASS:
            return "FirstClass";
        case GOOGLE:
            return "Google";
        case QQ:
            return "QQ";
        case NETEASE:
            return "NetEase";
        case GROUPWISE:
            return "GroupWise";
        }
        
        return "Unknown";
    }
}
