package customcompose;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import common.Logger;

/**
 * A compose screen that hands the compose on to one social application (getTargetPackage) and
 * finishes; the menu item that starts it comes from createMenuItemDetails.
 */
public abstract class BaseCustomCompose extends Activity {

    public static MenuItemDetails createMenuItemDetails(Context context, RequestedItem item, String mimeType, int menuType,
            String itemMimeType, String action, Class<?> composeClass, int iconRes, int customIconRes, int labelRes) {
        final Intent intent = new Intent(action);
        intent.setClass(context, composeClass);
        intent.setDataAndType(item.getItem(), itemMimeType);
        // Custom compose requests (menu type 4) use the other icon, as the generic compose does.
        final MenuItemDetails details = new MenuItemDetails(intent, 0, context.getPackageName(), labelRes,
                menuType == 4 ? customIconRes : iconRes);
        details.putStringExtra("com.garrobex.menu.service.mimetype", mimeType);
        return details;
    }

    public static boolean isDarkTheme(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    protected abstract String getTargetPackage();

    protected abstract int getAppNameResId();

    protected Bundle getComposeExtras() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent compose = new Intent(Intent.ACTION_SEND);
        compose.setType("text/plain");
        compose.setPackage(getTargetPackage());
        final Bundle extras = getComposeExtras();
        if (extras != null) {
            compose.putExtras(extras);
        }
        try {
            startActivity(compose);
        } catch (ActivityNotFoundException e) {
            Logger.warn("BBSocial", "No compose in %s", getTargetPackage());
            Toast.makeText(this, getString(getAppNameResId()), Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
