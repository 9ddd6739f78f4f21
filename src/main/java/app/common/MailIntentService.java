package app.common;

/**
 * Names the log tag of the mail intent work.
 */
public final class MailIntentService {
    private static final String TAG = "MailIntentService";

    private MailIntentService() {
    }

    public static String getTag() {
        return TAG;
    }
}
