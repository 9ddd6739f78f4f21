package z3;

import android.content.Context;
import android.content.Intent;

import com.garrobex.infrastructure.R;
import com.garrobex.menu.MenuItemDetails;

/**
 * The compose item of call logs: it opens the dialer.
 */
public final class CallLogCompose {

    public static MenuItemDetails createComposeItem(Context context) {
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new MenuItemDetails(intent, 0, context.getPackageName(),
                R.string.social_dial_label, R.drawable.pimproviders_ic_dial);
    }

    private CallLogCompose() {
    }
}
