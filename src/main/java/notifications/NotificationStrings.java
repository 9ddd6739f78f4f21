/*
 * Integer resource ids that NotificationChannelUtils.createGeneralChannel resolves with
 * Context.getString.
 */
package notifications;

public final class NotificationStrings {
    public static final int generalChannelName = 2131886543;
    public static final int generalChannelDescription = 2131886544;
}
