package z3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.infrastructure.R;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

/**
 * The compose item of text messages: it opens the default SMS application on a new message.
 */
public final class SmsCompose {

    public static MenuItemDetails createComposeItem(Context context, RequestedItem item) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final MenuItemDetails details = new MenuItemDetails(intent, 0, context.getPackageName(),
                R.string.social_sms_compose_label, R.drawable.pimproviders_ic_message);
        details.putStringExtra("com.garrobex.menu.service.mimetype", item.getMimeType());
        return details;
    }

    private SmsCompose() {
    }
}
