/*
 * Holds the resolved texts and flags for one notification: title, summary and expanded text are
 * formatted from resources once at construction, while alert, vibration, auto-dismiss and the
 * channel target can be changed afterwards. setAccountTarget picks the per-account sync or
 * security channel string; if it is never called, getText logs an error and returns the general
 * one.
 */
package app.notification4;

import android.content.Context;

import app.common.Logger2;
import app.resources2.ResourceIds;

import notifications.NotificationChannelUtils;

class NotificationDetails {
    private final String title;
    private final String bigText;
    private final String summary;

    /**
     * Alert and vibration default on; most callers switch alert off explicitly.
     */
    private boolean alertEnabled = true;
    private boolean vibrateEnabled = true;

    private NotificationChannelUtils.ChannelType type = NotificationChannelUtils.ChannelType.GENERAL;
    private String text;

    private boolean autoDismiss = false;
    private Context context;

    NotificationDetails(Context context, int title, int summary) {
        // The summary resource doubles as the expanded text.
        this(context, title, summary, summary);
    }

    NotificationDetails(Context context, int title, int summary, int bigText) {
        this.context = context;
        this.title = context.getString(title);
        this.summary = this.context.getString(summary);
        this.bigText = this.context.getString(bigText);
        this.text = this.context.getString(ResourceIds.generalChannelId);
    }

    NotificationDetails(
            Context context, int title, Object[] titleArgs, int summary, Object[] summaryArgs, int bigText, Object[] bigTextArgs) {
        this.context = context;
        // A null argument array means the resource is read unformatted.
        this.title = (titleArgs != null) ? context.getString(title, titleArgs) : context.getString(title);
        this.summary = (summaryArgs != null) ? this.context.getString(summary, summaryArgs) : this.context.getString(summary);
        this.bigText = (bigTextArgs != null) ? this.context.getString(bigText, bigTextArgs) : this.context.getString(bigText);
        this.text = this.context.getString(ResourceIds.generalChannelId);
    }

    NotificationDetails(Context context, int title, Object[] titleArgs, int summary, Object[] summaryArgs) {
        // Summary and its arguments are reused as the expanded text.
        this(context, title, titleArgs, summary, summaryArgs, summary, summaryArgs);
    }

    String getText() {
        if (type == NotificationChannelUtils.ChannelType.GENERAL) {
            Logger2.error(Logger2.TAG,
                    "Posting Email Account notification to common channel. Make sure to call setChannel on NotificationDetails");
        }
        return text;
    }

    String getBigText() {
        return bigText;
    }

    String getSummary() {
        return summary;
    }

    String getTitle() {
        return title;
    }

    boolean getVibrateEnabled() {
        return vibrateEnabled;
    }

    boolean getAlertEnabled() {
        return alertEnabled;
    }

    public boolean getAutoDismiss() {
        return autoDismiss;
    }

    void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }

    void setAccountTarget(NotificationChannelUtils.ChannelType type, long accountId) {
        this.type = type;
        switch (type) {
            case ACCOUNT_SYNC:
                // The account id is formatted into the channel string, giving each account its own
                // sync and security channel.
                text = context.getString(ResourceIds.accountSyncChannelId, Long.toString(accountId));
                break;
            case ACCOUNT_SECURITY:
                text = context.getString(ResourceIds.accountSecurityChannelId, Long.toString(accountId));
                break;
            // Any other type resets to the general channel string.
            default:
                text = context.getString(ResourceIds.generalChannelId);
                break;
        }
    }

    void setAlertEnabled(boolean enabled) {
        alertEnabled = enabled;
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }
}
