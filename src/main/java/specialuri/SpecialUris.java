package specialuri;

import android.net.Uri;
import android.os.Bundle;

/**
 * Menu requests for items that are no provider row: a uri of the "special" scheme (for example
 * special://compose), whose extras say which actions the caller allows.
 */
public final class SpecialUris {
    public static final String SCHEME = "special";
    /** Extra of the requested item: whether composing a new message is offered. */
    public static final String EXTRA_ALLOW_COMPOSE = "com.garrobex.menu.service.allowCompose";

    private SpecialUris() {
    }

    public static boolean isSpecialUri(Uri uri) {
        return uri != null && SCHEME.equals(uri.getScheme());
    }

    public static boolean allowsCompose(Bundle extras) {
        return extras != null && extras.getBoolean(EXTRA_ALLOW_COMPOSE, false);
    }
}
