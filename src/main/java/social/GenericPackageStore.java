/*
 * Keeps a saved map from package name to notification category, plus a flag saying whether social
 * features are enabled for the running app version. The map is stored as one JSON object string
 * under a single key in a private SharedPreferences file. Saving and removing read the whole JSON,
 * turn it into a map with parseGenericPackages, change one entry and write the whole object back.
 * Those two methods and getGenericPackages are synchronized on the class, so their
 * read-modify-write cycles do not interleave. isSocialEnabled clears the enabled flag whenever the
 * stored version name no longer matches the running one.
 */
package social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import common.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import res.AppResources;

public final class GenericPackageStore
{

    /**
     * Preference key that holds the JSON object of package name to integer category pairs.
     */
    private static final String GENERIC_PACKAGES_JSON = "__generic_packages__";
    private static final String PREFERENCE_SOCIAL_GENERAL = "preference_social_general";
    private static final String tag = "BBSocial";

    /**
     * Adds packageName only when it is absent. A package already stored returns false and leaves
     * storage unchanged, even if the category differs, because put then returns the old value and
     * the write is skipped. Any exception, such as stored JSON that fails to parse, is logged and
     * also gives false.
     */
    public static synchronized boolean saveGenericPackage(Context context, String packageName, int notificationCategory)
    {
        try
        {
            Logger.info(tag, "Saving generic package:%s category:%d", packageName, notificationCategory);
            final SharedPreferences prefereces = context.getSharedPreferences(PREFERENCE_SOCIAL_GENERAL, Context.MODE_PRIVATE);

            // A missing key falls back to an empty JSON object, so the first save starts from an
            // empty map.
            final String genericPackagesString = prefereces.getString(GENERIC_PACKAGES_JSON, new JSONObject().toString());
            final JSONObject genericPackage = new JSONObject(genericPackagesString);
            final Map<String, Integer> packageNames = parseGenericPackages(genericPackage);
            final Integer previousPackage = packageNames.put(packageName, notificationCategory);
            if (previousPackage == null)
            {
                final SharedPreferences.Editor editor = prefereces.edit();
                // The whole map is serialized again rather than patched. apply updates the
                // in-memory preferences at once and writes to disk in the background.
                editor.putString(GENERIC_PACKAGES_JSON, new JSONObject(packageNames).toString());
                editor.apply();
                return true;
            }
            Logger.warn(tag, "Unable to add generic package %s", packageName);
        }
        catch (Exception e)
        {
            Logger.warnWithException(tag, e, "Unable to save generic package %s", packageName);
        }
        return false;
    }

    /**
     * When the stored version name differs from the value returned by
     * SocialLaunchHelper.getAppVersionName, the flag is reset to false and the new version is
     * recorded before the flag is read. The user must therefore enable social again after each
     * version change.
     */
    static boolean isSocialEnabled(Context context)
    {
        SharedPreferences priority = context.getSharedPreferences(context.getString(AppResources.social_preferences_name), Context.MODE_PRIVATE);
        final String buildDate = SocialLaunchHelper.getAppVersionName(context);
        final String previousBuildDate = priority.getString(context.getString(AppResources.pref_app_version), "");
        if (!(previousBuildDate.equals(buildDate)))
        {
            resetSocialState(context, priority, buildDate);
        }
        // Returns false when the flag has never been written.
        return priority.getBoolean(context.getString(AppResources.pref_social_enabled), false);
    }

    /**
     * Copies every key of the JSON object into a map with its integer value. getInt throws
     * JSONException when a value cannot be read as an int, which ends the loop. Entries read
     * before that point are kept and returned, and the rest are dropped.
     */
    private static Map<String, Integer> parseGenericPackages(JSONObject genericPackage)
    {
        final Map<String, Integer> packageNames = new HashMap<String, Integer>();
        Iterator<String> iterator = genericPackage.keys();
        // Learn the generic packages
        try
        {
            while (iterator.hasNext())
            {
                final String genericPackageName = iterator.next();
                packageNames.put(genericPackageName, genericPackage.getInt(genericPackageName));
            }
        }
        catch (JSONException e)
        {
            Logger.warnWithException(tag, e, "Unable to parse generic JSON Packages");
        }
        return packageNames;
    }

    /**
     * Returns a new map on each call, so callers may change it freely. Any failure, such as
     * unparsable stored JSON, yields an empty map.
     */
    static synchronized Map<String, Integer> getGenericPackages(Context context)
    {
        try
        {
            final SharedPreferences prefereces = context.getSharedPreferences(PREFERENCE_SOCIAL_GENERAL, Context.MODE_PRIVATE);
            final String genericPackagesString = prefereces.getString(GENERIC_PACKAGES_JSON, new JSONObject().toString());
            final JSONObject genericPackage = new JSONObject(genericPackagesString);
            return parseGenericPackages(genericPackage);
        }
        catch (Exception e)
        {
            Logger.warnWithException(tag, e, "Unable to get generic packages");
            return new HashMap<String, Integer>();
        }
    }

    /**
     * Mirrors saveGenericPackage. Storage is rewritten and true returned only when the package was
     * present. An absent package or any exception gives false.
     */
    public static synchronized boolean removeGenericPackage(Context context, String packageName)
    {
        try
        {
            Logger.info(tag, "Removing generic package %s", packageName);
            final SharedPreferences prefereces = context.getSharedPreferences(PREFERENCE_SOCIAL_GENERAL, Context.MODE_PRIVATE);

            final String genericPackagesString = prefereces.getString(GENERIC_PACKAGES_JSON, new JSONObject().toString());
            final JSONObject genericPackage = new JSONObject(genericPackagesString);

            final Map<String, Integer> packageNames = parseGenericPackages(genericPackage);
            final Integer previousPackage = packageNames.remove(packageName);
            if (previousPackage != null)
            {
                final SharedPreferences.Editor editor = prefereces.edit();
                editor.putString(GENERIC_PACKAGES_JSON, new JSONObject(packageNames).toString());
                editor.apply();
                return true;
            }
            Logger.warn(tag, "Unable to remove generic package %s", packageName);
        }
        catch (Exception e)
        {
            Logger.warnWithException(tag, e, "Unable to remove generic package %s", packageName);
        }
        return false;
    }

    /**
     * commit writes synchronously, and the disabled flag and the new version name go out in one
     * edit. The lint suppression covers the commit call.
     */
    @SuppressLint("CommitPrefEdits")
    private static void resetSocialState(Context context, SharedPreferences priority, final String buildDate)
    {
        SharedPreferences.Editor editor = priority.edit();
        editor.putBoolean(context.getString(AppResources.pref_social_enabled), false);
        editor.putString(context.getString(AppResources.pref_app_version), buildDate);
        editor.commit();
    }
}
