package com.garrobex.email.account.activity.setup;

import android.content.Context;
import android.content.Intent;

/**
 * Intent that forwards the result of the started activity back to the caller.
 */
public class ForwardingIntent extends Intent {
    public ForwardingIntent(Context context, Class<?> UnifiedActivity) {
        super(context, UnifiedActivity);
        // Replaces any flags set earlier, so the started activity passes its result back to this
        // caller's own caller.
        setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    }
}
