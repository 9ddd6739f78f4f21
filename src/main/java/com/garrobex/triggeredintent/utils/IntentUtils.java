/*
 * Builds a platform Intent from a SimpleIntent's action, component, data and type, and attaches
 * the TriggeredIntent and a zero result code as extras.
 */
package com.garrobex.triggeredintent.utils;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.triggeredintent.SimpleIntent;
import com.garrobex.triggeredintent.TriggeredIntent;
import com.google.common.base.Preconditions;

public final class IntentUtils {
    private IntentUtils() {}

    public static Intent createIntent(SimpleIntent simpleIntent, TriggeredIntent result) {
        Preconditions.checkNotNull(simpleIntent);
        Preconditions.checkNotNull(result);

        Uri intentUri = simpleIntent.getData();
        String intentMime = simpleIntent.getType();
        ComponentName comp = simpleIntent.getComponent();

        Intent intent = new Intent(simpleIntent.getAction());

        intent.setComponent(comp);

        // Intent.setData clears the type and setType clears the data, so both must be set together
        // through setDataAndType when both are present.
        if (intentUri != null && intentMime != null)
            intent.setDataAndType(intentUri, intentMime);
        else if (intentUri != null)
            intent.setData(intentUri);
        else if (intentMime != null)
            intent.setType(intentMime);

        intent.putExtra("com.garrobex.triggeredintent.result_intent", result);
        intent.putExtra("com.garrobex.triggeredintent.result_error", 0);

        return intent;
    }
}
