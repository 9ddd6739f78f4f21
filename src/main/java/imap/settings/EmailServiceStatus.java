package imap.settings;

/**
 * Status codes that the email services report for a request (0 success, 1 in progress, 16 and up
 * the failures), and their names for the log.
 */
public final class EmailServiceStatus {

    private EmailServiceStatus() {
    }

    public static String statusToString(int status) {
        switch (status) {
            case 0:
                return "SUCCESS";
            case 1:
                return "IN_PROGRESS";
            case 16:
                return "MESSAGE_NOT_FOUND";
            case 17:
                return "ATTACHMENT_NOT_FOUND";
            case 18:
                return "FOLDER_NOT_DELETED";
            case 19:
                return "FOLDER_NOT_RENAMED";
            case 20:
                return "FOLDER_NOT_CREATED";
            case 21:
                return "REMOTE_EXCEPTION";
            case 22:
                return "LOGIN_FAILED";
            case 23:
                return "SECURITY_FAILURE";
            case 24:
                return "ACCOUNT_UNINITIALIZED";
            case 25:
                return "ACCESS_DENIED";
            case 32:
                return "CONNECTION_ERROR";
            default:
                return "STATUS_" + status;
        }
    }
}
