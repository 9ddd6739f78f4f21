/*
 * Carries the outcome of one sync request: a status code, any exception or payload, a
 * per-collection ResultTracker and retry state, plus an owner id fixed at construction. Status
 * codes are int constants, and describeCode first lets EasStatusCodes describe codes it recognizes
 * before falling back to the static message table. The predicate methods classify statusCode, some
 * by direct comparison with the constants and some through EasStatusCodes. reset returns an
 * instance to a fresh state so the same owner can reuse it.
 */
package sync.result;

import android.util.SparseArray;

public class SyncResult2 {

    public static final int CODE_OK = 0x0000;
    public static final int CODE_UNKNOWN_ERROR = 0x03E8;

    public static final int CODE_ABORT = 0x03F2;
    public static final int CODE_RESTART = 0x03FC;

    public static final int CODE_REMOTE_ERROR = 0x0406;
    public static final int CODE_OPERATION_ERROR = 0x0410;
    public static final int CODE_USER_DATA_WIPED = 0x041A;
    public static final int CODE_UNAUTHORIZED = 0x0424;

    public static final int CODE_TOO_MANY_REDIRECTS = 0x07D0;
    public static final int CODE_NETWORK_FAILURE = 0x07DA;
    public static final int CODE_FORBIDDEN = 0x07E4;
    public static final int CODE_AUTHENTICATION_ERROR = 0x07EE;
    public static final int CODE_CLIENT_CERT_REQUIRED = 0x07f8;
    public static final int CODE_UNTRUSTED_CERT = 0x0802;
    public static final int CODE_SERVER_BUSY = 0x080C;

    public static final int CODE_SOCKET_ERROR = 0x0816;
    public static final int CODE_SOCKET_TIMEDOUT = 0x0820;
    public static final int CODE_CONNECT_TIMEDOUT = 0x082A;
    public static final int CODE_SSL_FAILURE = 0x0834;
    public static final int CODE_RESPONSE_PROCESSING_ERROR = 0x083E;
    public static final int CODE_UNKNOWN_HOST_ERROR = 0x0848;

    public static final int CODE_IGNORED = -2;
    public static final int CODE_SYNC_FOLDERS = 0x0BB8;
    public static final int CODE_FIX_HEARTBEAT = 0x0BC2;
    public static final int CODE_MAX_FOLDERS = 0x0BCC;
    public static final int CODE_PROTOCOL_ERROR = 0x0BD6;
    public static final int CODE_UNSUPPORTED_PROTOCOL = 0x0BE0;
    public static final int CODE_RETRY  = 0x0bea;

    public static final int CODE_INVALID_SYNCKEY = 0x0FA0;
    public static final int CODE_SERVER_ERROR = 0x0FAA;
    public static final int CODE_MALFORMED_ITEM = 0x0FB4;
    public static final int CODE_CONFLICT = 0x0FBE;
    public static final int CODE_OBJECT_NOT_FOUND = 0x0FC8;
    public static final int CODE_SERVER_RETRY = 0x0FD2;
    public static final int CODE_PARTIAL_SYNC = 0x0FDC;
    public static final int CODE_NO_UPDATES_ON_EXPLICIT_SYNC = 0x0FE6;
    public static final int CODE_MORE_AVAILABLE = 0x0FF0;

    public static final int CODE_WIPE_REQUESTED = 0x1388;

    /**
     * The folder codes from here to CODE_FOLDERS_IS_SYSTEM_FOLDER are consecutive values one
     * apart, unlike the widely spaced codes above.
     */
    public static final int CODE_FOLDERS_INVALID_KEY = 0x1770;
    public static final int CODE_FOLDERS_FOLDER_EXISTS = 0x1B58;
    public static final int CODE_FOLDERS_SYSTEM_FOLDER = 0x1B59;
    public static final int CODE_FOLDERS_FOLDER_NOT_FOUND = 0x1B5A;
    public static final int CODE_FOLDERS_SERVER_ERROR = 0x1B5B;
    public static final int CODE_FOLDERS_BAD_SYNC_KEY = 0x1B5C;
    public static final int CODE_FOLDERS_INVALID_REQUEST = 0x1B5D;
    public static final int CODE_FOLDERS_UNKNOWN_ERROR = 0x1B5E;
    public static final int CODE_FOLDERS_UNKNOWN_CODE = 0x1B5F;
    public static final int CODE_FOLDERS_FOLDER_DOES_NOT_EXIST = 0x1B60;
    public static final int CODE_FOLDERS_IS_SYSTEM_FOLDER = 0x1B61;

    /**
     * Declared here but numerically adjacent to CODE_WIPE_REQUESTED, as CODE_PARSER_ERROR is to
     * CODE_UNAUTHORIZED; a new code reusing any existing value would overwrite its message in the
     * table.
     */
    public static final int CODE_PROVISIONING_FAILED = 0x1389;
    public static final int CODE_PARSER_ERROR = 0x0425;
    public static final int CODE_RESOLVE_RECIPIENTS_TOO_LARGE_ERROR = 0x1f40;
    public static final int CODE_RESOLVE_RECIPIENTS_OBJECT_NOT_FOUND_OR_ACCESS_DENIED = 0x1f41;
    public static final int CODE_GETITEMESTIMATE_EMPTY_FILE = 0x1f42;

    /**
     * Lookup table for describeCode, keyed by int; every CODE_ constant declared above,
     * CODE_IGNORED included, has exactly one entry.
     */
    private static final SparseArray<String> messages = new SparseArray<>();

    static {
        messages.put(CODE_IGNORED, "Ignored");
        messages.put(CODE_OK, "Success");

        messages.put(CODE_UNKNOWN_ERROR, "General error");

        messages.put(CODE_ABORT, "Abort");
        messages.put(CODE_RESTART, "Restart");

        messages.put(CODE_REMOTE_ERROR, "Remote error");
        messages.put(CODE_OPERATION_ERROR, "Operation error");
        messages.put(CODE_USER_DATA_WIPED, "User data wiped");
        messages.put(CODE_UNAUTHORIZED, "Unauthorized");

        messages.put(CODE_TOO_MANY_REDIRECTS, "To many redirects");
        messages.put(CODE_NETWORK_FAILURE, "Network failure");
        messages.put(CODE_FORBIDDEN, "Forbidden");
        messages.put(CODE_AUTHENTICATION_ERROR, "Authentication error");
        messages.put(CODE_CLIENT_CERT_REQUIRED, "Client certificate required");
        messages.put(CODE_UNTRUSTED_CERT, "Untrusted certificate");
        messages.put(CODE_SERVER_BUSY, "Server busy");

        messages.put(CODE_SOCKET_ERROR, "Socket Error");
        messages.put(CODE_SOCKET_TIMEDOUT, "Socket timed out");
        messages.put(CODE_CONNECT_TIMEDOUT, "Connect timed out");
        messages.put(CODE_SSL_FAILURE, "SSL failure");
        messages.put(CODE_RESPONSE_PROCESSING_ERROR, "Response processing error");
        messages.put(CODE_UNKNOWN_HOST_ERROR, "Unknown host");

        messages.put(CODE_SYNC_FOLDERS, "Re-sync folder list");
        messages.put(CODE_FIX_HEARTBEAT, "Fix heartbeat");
        messages.put(CODE_MAX_FOLDERS, "Too many collections");
        messages.put(CODE_PROTOCOL_ERROR, "Protocol error");
        messages.put(CODE_UNSUPPORTED_PROTOCOL, "Protocol verison unsupported");
        messages.put(CODE_RETRY, "Retry");

        messages.put(CODE_INVALID_SYNCKEY, "Invalid Sync Key");
        messages.put(CODE_SERVER_ERROR, "Server error");
        messages.put(CODE_MALFORMED_ITEM, "Malformed item");
        messages.put(CODE_CONFLICT, "Conflict");
        messages.put(CODE_OBJECT_NOT_FOUND, "Object not found");
        messages.put(CODE_SERVER_RETRY, "Sync could not complete");
        messages.put(CODE_PARTIAL_SYNC, "Partial sync");
        messages.put(CODE_NO_UPDATES_ON_EXPLICIT_SYNC, "No updates on explicit sync");
        messages.put(CODE_MORE_AVAILABLE, "More available error");

        messages.put(CODE_WIPE_REQUESTED, "Wipe");

        messages.put(CODE_FOLDERS_INVALID_KEY, "Folder sync invalid key");
        messages.put(CODE_FOLDERS_FOLDER_EXISTS, "Folder with specified name already exists");
        messages.put(CODE_FOLDERS_SYSTEM_FOLDER, "The specified parent folder is a system folder");
        messages.put(CODE_FOLDERS_FOLDER_NOT_FOUND, "The specified parent folder is not found");
        messages.put(CODE_FOLDERS_SERVER_ERROR, "Error happened on server");
        messages.put(CODE_FOLDERS_BAD_SYNC_KEY, "Incorrect or invliad sync key");
        messages.put(CODE_FOLDERS_INVALID_REQUEST, "Malformed or invalid request");
        messages.put(CODE_FOLDERS_UNKNOWN_ERROR, "Unknown error");
        messages.put(CODE_FOLDERS_UNKNOWN_CODE, "Unknown code received");
        messages.put(CODE_FOLDERS_FOLDER_DOES_NOT_EXIST, "The specified folder does not exist");
        messages.put(CODE_FOLDERS_IS_SYSTEM_FOLDER, "The specified folder is a system folder");

        messages.put(CODE_PROVISIONING_FAILED, "The provisioning process failed - rejected by server");
        messages.put(CODE_PARSER_ERROR, "Unable to parse the WBXML response");
        messages.put(CODE_RESOLVE_RECIPIENTS_TOO_LARGE_ERROR, "The requested data size is too large");
        messages.put(CODE_RESOLVE_RECIPIENTS_OBJECT_NOT_FOUND_OR_ACCESS_DENIED, "The object was not found or access denied");
        messages.put(CODE_GETITEMESTIMATE_EMPTY_FILE, "The file was empty");
    }

    private int ownerId = 0;

    public boolean cancelled = false;
    public int requestId = -1;

    public int collectionId;
    /**
     * Starts at -1, which is not CODE_OK, so a freshly constructed result reports isSuccess as
     * false until statusCode is assigned or reset runs.
     */
    public int statusCode = -1;

    /**
     * Each instance gets its own tracker; reset swaps in a new one instead of clearing it, so code
     * still holding the old tracker keeps the old entries.
     */
    public ResultTracker results = new ResultTracker();
    public int retryCount = 0;

    public boolean dataPresent = false;

    public Exception exception = null;

    public byte[] payload = null;

    public SyncResult2(int owner) {
        cancelled = false;
        this.ownerId = owner;
    }

    /**
     * Get a human readable description for the given error code.
     */
    public static String describeCode(int statusCode) {
        // A code that EasStatusCodes recognizes is described there even if the table also has text
        // for it; anything else falls back to the table, and a code found in neither yields
        // Unknown.
        if (EasStatusCodes.isEasStatus(statusCode)) {
            return EasStatusCodes.getDescription(statusCode);
        } else {
            return messages.get(statusCode, "Unknown");
        }
    }

    /**
     * Same classification as isRetryable, but for any given code rather than this instance's
     * statusCode.
     */
    public static boolean isTemporary(int error) {
        return EasStatusCodes.isTemporaryError(error);
    }

    /** Get a human readable description for the {@link #statusCode} */
    public String getStatusMessage() {
        return describeCode(statusCode);
    }

    public int getOwnerId() {
        return ownerId;
    }

    /**
     * Reset this instance to a new state.  Note that ownerId is not reset.
     * The {@link #requestId} is set to -1.
     */
    public void reset() {
        requestId = -1;
        collectionId = 0;
        // Unlike a newly constructed result, a reset one counts as successful until a new status
        // is assigned.
        statusCode = CODE_OK;
        results = new ResultTracker();
        retryCount = 0;
        dataPresent = false;
        exception = null;
        payload = null;
        cancelled = false;
    }

    /**
     * Determine if the result represents an authentication error.
     * @return True if the result represents an authentication error; Otherwise false.
     */
    public boolean isAuthError() {
        // Only these two codes count; CODE_UNAUTHORIZED and CODE_FORBIDDEN are not treated as
        // authentication errors here.
        return (statusCode == CODE_AUTHENTICATION_ERROR || statusCode == CODE_CLIENT_CERT_REQUIRED);
    }

    /**
     * Determine if the result represents success.
     * @return True if the status code is equal to {@link #CODE_OK}; Otherwise false.
     */
    public boolean isSuccess() {
        // Only CODE_OK counts; codes such as CODE_PARTIAL_SYNC or CODE_MORE_AVAILABLE make this
        // false.
        return statusCode == CODE_OK;
    }

    /**
     * Determine if the result represents a temporary error that can be recovered.
     * @return True if the status code represents a temporary error; Otherwise false.
     */
    public boolean isRetryable() {
        return EasStatusCodes.isTemporaryError(statusCode);
    }

    /** A policy the user has still to accept leaves the device not provisioned (142). */
    public static boolean isPolicyPending(int statusCode) {
        return statusCode == 142;
    }

    /**
     * Sets the code that isPolicyPending tests for, so isPolicyPending(statusCode) is true
     * afterwards and isSuccess is false.
     */
    public void markFailed() {

        this.statusCode = 142;
    }

    /**
     * Determine if the result represents a connection error.
     */
    public boolean isConnectionError() {
        // The classification is left entirely to EasStatusCodes; none of the local connection
        // constants are compared here.
        return EasStatusCodes.isConnectionError(statusCode);
    }

    /**
     * Determine if a wipe is required.
     * @return True a wipe is required; Otherwise false.
     */
    public boolean isWipeRequired() {
        // The local wipe code is checked first, so this holds for it whether or not EasStatusCodes
        // classifies that code.
        return (this.statusCode == CODE_WIPE_REQUESTED || EasStatusCodes.requiresWipe(this.statusCode));
    }
}
