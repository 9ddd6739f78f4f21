package resources;

import com.garrobex.infrastructure.R;

/**
 * Layouts of the social screens.
 */
public final class Layouts {
    public static final int genericCompose = R.layout.social_generic_compose;
    public static final int notificationIntentTrigger = R.layout.social_notification_intent_trigger;
    public static final int folderSyncFragment = R.layout.email_folder_sync_fragment;

    private Layouts() {
    }
}
