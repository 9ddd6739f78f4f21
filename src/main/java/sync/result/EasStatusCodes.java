package sync.result;

import android.util.SparseArray;

/**
 * The ActiveSync common status codes (MS-ASCMD 2.2.2, 101 to 177) and the groups the sync code
 * treats alike.
 */
public final class EasStatusCodes {

    private static final SparseArray<String> descriptions = new SparseArray<>();

    static {
        String[] names = {"Invalid content", "Invalid WBXML", "Invalid XML", "Invalid date/time",
                "Invalid combination of ids", "Invalid ids", "Invalid MIME", "Device id missing or invalid",
                "Device type missing or invalid", "Server error", "Server error, retry later",
                "Active Directory access denied", "Mailbox quota exceeded", "Mailbox server offline",
                "Send quota exceeded", "Message recipient unresolved", "Message reply not allowed",
                "Message previously sent", "Message has no recipient", "Mail submission failed",
                "Message reply failed", "Attachment is too large", "User has no mailbox",
                "User cannot be anonymous", "User principal could not be found", "User disabled for sync",
                "User on new mailbox cannot sync", "User on legacy mailbox cannot sync",
                "Device is blocked for this user", "Access denied", "Account disabled", "Sync state not found",
                "Sync state locked", "Sync state corrupt", "Sync state already exists",
                "Sync state version invalid", "Command not supported", "Version not supported",
                "Device not fully provisionable", "Remote wipe requested", "Legacy device on strict policy",
                "Device not provisioned", "Policy refresh", "Invalid policy key",
                "Externally managed devices not allowed", "No recurrence in calendar", "Unexpected item class",
                "Remote server has no SSL", "Invalid stored request", "Item not found", "Too many folders",
                "No folders found", "Items lost after move", "Failure in move operation",
                "Move command disallowed for non-persistent move action", "Move command invalid destination folder"};
        for (int i = 0; i < names.length; i++) {
            descriptions.put(101 + i, names[i]);
        }
        String[] later = {"Availability too many recipients", "Availability DL limit reached",
                "Availability transient failure", "Availability failure",
                "Body part preference type not supported", "Device information required", "Invalid account id",
                "Account send disabled", "IRM feature disabled", "IRM transient error", "IRM permanent error",
                "IRM invalid template id", "IRM operation not permitted", "No picture", "Picture too large",
                "Picture limit reached", "Body part conversation too large", "Maximum devices reached"};
        for (int i = 0; i < later.length; i++) {
            descriptions.put(160 + i, later[i]);
        }
    }

    private EasStatusCodes() {
    }

    public static boolean isEasStatus(int code) {
        return descriptions.indexOfKey(code) >= 0;
    }

    public static boolean isKnown(int code) {
        return isEasStatus(code);
    }

    public static boolean isKnownCode(int code) {
        return isEasStatus(code);
    }

    public static boolean isKnownStatus(int code) {
        return isEasStatus(code);
    }

    public static boolean isProtocolError(int code) {
        return isEasStatus(code);
    }

    public static String getDescription(int code) {
        return descriptions.get(code, "Unknown");
    }

    /** The statuses that a new provisioning clears: device not provisioned, policy refresh, invalid policy key. */
    public static boolean isTemporaryError(int code) {
        return code == 142 || code == 143 || code == 144;
    }

    public static boolean isTemporary(int code) {
        return isTemporaryError(code);
    }

    /** An ActiveSync status that no retry or provisioning changes. */
    public static boolean isFinalStatus(int code) {
        return isEasStatus(code) && !isTemporaryError(code);
    }

    /** The local connection failures of SyncResult2: network, socket, timeouts, unknown host. */
    public static boolean isConnectionError(int code) {
        return code == SyncResult2.CODE_NETWORK_FAILURE || code == SyncResult2.CODE_SOCKET_ERROR
                || code == SyncResult2.CODE_SOCKET_TIMEDOUT || code == SyncResult2.CODE_CONNECT_TIMEDOUT
                || code == SyncResult2.CODE_UNKNOWN_HOST_ERROR;
    }

    public static boolean requiresWipe(int code) {
        return code == 140;
    }

    public static boolean isWipeStatus(int code) {
        return requiresWipe(code);
    }

    /** Statuses about the device or the user's mailbox that stop the account until the user acts. */
    public static boolean isCatastrophic(int code) {
        return code == 108 || code == 109 || code == 112 || (code >= 123 && code <= 131);
    }

    public static boolean isNotifiable(int code) {
        return isCatastrophic(code);
    }
}
