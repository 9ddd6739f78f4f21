/*
 * Parses a JSON array of app records into AvailableApp objects for display, keeping only those
 * whose availability text maps to free or included. parseList reads the required string fields of
 * each object and converts the availability text through parseAvailability. A missing or
 * non-boolean supports_ads is treated as false, and installed is left false for the caller to fill
 * in.
 */
package app.availability;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An application listed in the App Suite, with metadata for display.
 */
public class AvailableApp
{

    /**
     * Application is listed as included.
     */
    public static final int INCLUDED = 1;

    /**
     * Application is not available and is left out of the list.
     */
    public static final int UNAVAILABLE = 2;

    /**
     * Application is listed as free.
     */
    public static final int FREE = 3;

    /**
     * parseList never sets this; the list fragment fills it in from a package lookup after
     * parsing.
     */
    public boolean installed;

    public String packageName;

    public String appName;

    public String iconDrawable;

    public int availability;

    public boolean supportsAds;

    public AvailableApp()
    {
    }

    public static List<AvailableApp> parseList(String json)
        throws JSONException
    {
        final List<AvailableApp> results;
        final JSONArray raw;

        // Malformed text, a non-object element, or a missing package_name, icon_drawable, app_name
        // or availability throws JSONException out of the method, so no records are returned at
        // all.
        raw = new JSONArray(json);
        results = new ArrayList<>(raw.length());

        for(int idx = 0; idx < raw.length(); idx++)
        {
            final JSONObject record;
            final AvailableApp app;

            record = raw.getJSONObject(idx);

            app = new AvailableApp();
            app.packageName = record.getString("package_name");
            app.iconDrawable = record.getString("icon_drawable");
            app.appName = record.getString("app_name");
            app.availability = parseAvailability(record.getString("availability"));

            try
            {
                app.supportsAds = record.getBoolean("supports_ads");
            }
            catch(JSONException jex)
            {
                app.supportsAds = false;
            }

            if(app.availability != UNAVAILABLE)
            {
                results.add(app);
            }
        }

        return results;
    }

    private static int parseAvailability(String availability)
    {
        switch(availability)
        {
            case "free":
                return FREE;

            case "included":
                return INCLUDED;
        }

        // Any other text, including different case such as "Free", maps to UNAVAILABLE, which
        // parseList drops.
        return UNAVAILABLE;
    }
}
