package com.garrobex.bbsis.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import social.ProviderRegistry;

/**
 * Checks on the notification intents handed to SocialNotificationReceiver.
 */
public final class SocialIntentUtils {

    private SocialIntentUtils() {
    }

    /**
     * True when the intent carries a notification event of a package that social supports, the
     * same filter the tray service applies before it builds a bundle.
     */
    public static boolean isValidNotificationIntent(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("notification_event");
        return bundle != null && ProviderRegistry.isPackageSupported(bundle.getString("string_package_name"), context, "SocialNotificationReceiver");
    }
}
