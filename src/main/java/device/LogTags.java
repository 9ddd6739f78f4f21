package device;

import app.common.UnifiedEmailConfig;

/**
 * The log tag of the email account services.
 */
public final class LogTags {
    public static final String TAG = UnifiedEmailConfig.getAppName();

    private LogTags() {
    }
}
