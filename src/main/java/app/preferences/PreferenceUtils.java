package app.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import ui.ThemeManager;
import ui.ToastHelper;

public final class PreferenceUtils {

    /**
     * Opens the given URL in a custom tab tinted with the theme color.
     */
    public static void openCustomTab(final Context context, final String url) {
        // The builder is tinted with the theme's primary color before the URL is opened.
        final androidx.browser.customtabs.d_2.a_2 builder = new androidx.browser.customtabs.d_2.a_2();
        builder.e(ThemeManager.getInstance(context).resolveColor(context, ThemeAttrIds.themeAttr, ColorIds.primaryColor));

        try {
            // If no activity can open the URI, the user gets a short toast and the error is
            // logged. The exception does not propagate.
            builder.a().a(context, Uri.parse(url));
        } catch (final ActivityNotFoundException e) {
            ToastHelper.makeText(context, StringIds.browserNotFound, Toast.LENGTH_SHORT).show();
            Log.e("PreferenceUtils", "could not find browser", e);
        }
    }
}
