package com.garrobex.triggeredintent;

import android.content.Intent;

/**
 * A class used by apps that wish to process trigger broadcasts that are sent out when a trigger condition is met.
 * The intent given to the app broadcast receiver may contain an error code or a triggered intent.
 * </p>
 * The following code shows how this can be used:
 * <pre>
 * {@code
 * public void onReceive(Context context, Intent intent) {
 *      // Parse the intent
 *      final TriggeredIntentNotification notification = TriggeredIntentNotification.parse(intent);
 *      // Check to see if there was an error or not
 *      if (notification.getError() == TriggeredIntentConstants.ERROR_NONE) {
 *          // Get and handle the intent
 *          final TriggeredIntent intent = notification.getTriggeredIntent();
 *          ...
 *      }
 * }
 * }
 * </pre>
 * </p>
 */
public final class TriggeredIntentNotification {
    /** The intent that was fired */
    private Intent mSource;

    /**
     * Get the error code, or {@link com.garrobex.triggeredintent.TriggeredIntentConstants#ERROR_INTERNAL} if none
     * was set
     * @return One of the constants in {@link com.garrobex.triggeredintent.TriggeredIntentConstants}
     */
    public int getError() {
        // -1 marks a missing extra and is mapped to ERROR_INTERNAL. Callers never see -1, and a
        // missing error code is never read as ERROR_NONE.
        final int error = mSource.getIntExtra(TriggeredIntentConstants.TRIGGERED_INTENT_RESULT_ERROR, -1);
        if (error == -1) {
            return TriggeredIntentConstants.ERROR_INTERNAL;
        }
        return error;
    }

    /**
     * The trigger intent to fire. This can be null if there was an error
     * @return The trigger or null if there was an error.
     */
    public TriggeredIntent getTriggeredIntent() {
        // Set before reading so the extra's TriggeredIntent classes load through this library's
        // class loader.
        mSource.setExtrasClassLoader(TriggeredIntent.class.getClassLoader());
        return mSource.getParcelableExtra(TriggeredIntentConstants.TRIGGERED_INTENT_RESULT_INTENT);
    }

    /**
     * Parse an intent that was given to the subscriber.
     * @param intent The intent that was message was addressed to
     */
    private TriggeredIntentNotification(final Intent intent) {
        // Never null when built through parse().
        mSource = intent;
    }

    private TriggeredIntentNotification() {
    }

    /**
     * Helper function to parse the source intent and retrieves a TriggeredIntentNotification instance
     * @param intent The intent that the callback received
     * @return The notification object representing the intent
     */
    public static TriggeredIntentNotification parse(final Intent intent) {
        // Intents without extras are rejected, so every notification has a source that carries
        // extras.
        if (intent == null || intent.getExtras() == null) {
            throw new IllegalArgumentException("Invalid intent to be parsed");
        }
        // Set the class loader for the app that recieved the broadcast
        intent.setExtrasClassLoader(TriggeredIntent.class.getClassLoader());
        return new TriggeredIntentNotification(intent);
    }
}
