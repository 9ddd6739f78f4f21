/*
 * Opens a URL in a Custom Tab whose toolbar color comes from ThemeManager, resolved from
 * ThemeAttrIds.themeAttr with ColorIds.primaryColor.
 */
package app.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import theme.ThemeManager;

public final class PreferenceUtils {

    /**
     * Opens the given URL in a custom tab tinted with the theme color.
     */
    public static void openCustomTab(final Context context, final String url) {
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ThemeManager.getInstance(context).resolveColor(context, ThemeAttrIds.themeAttr, ColorIds.primaryColor));

        try {
            // Only ActivityNotFoundException is caught; when no activity can show the URL, a short
            // toast appears and the error is logged.
            builder.build().launchUrl(context, Uri.parse(url));
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(context, StringIds.browserNotFound, Toast.LENGTH_SHORT).show();
            Log.e("PreferenceUtils", "could not find browser", e);
        }
    }
}
