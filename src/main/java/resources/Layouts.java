package resources;

import com.garrobex.infrastructure.R;

/**
 * Layouts of the social screens.
 */
public final class Layouts {
    public static final int genericCompose = R.layout.social_generic_compose;
    public static final int notificationIntentTrigger = R.layout.social_notification_intent_trigger;

    private Layouts() {
    }
}
