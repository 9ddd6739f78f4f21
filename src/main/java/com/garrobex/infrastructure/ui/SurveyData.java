package com.garrobex.infrastructure.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.garrobex.common.utils.Logger2;
import com.garrobex.infrastructure.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.availability.AvailableApp;
import io.util.IOUtils;

/**
 * The packages of the uninstall survey (the available apps, by package name to app name) and the
 * uninstalls recorded for it, kept in order in the survey preferences.
 */
public final class SurveyData {
    private static final String PREFS = "bbci_uninstall_survey";
    private static final String KEY_UNINSTALLED = "uninstalled_packages";

    public static Map<String, String> surveyPackages;
    public static List<String> uninstalledPackages;

    private SurveyData() {
    }

    /**
     * Adds the available apps to surveyPackages, which the caller has set.
     */
    public static void loadSurveyPackages(Context context) {
        try (InputStream input = context.getResources().openRawResource(R.raw.bbci_available_apps)) {
            for (AvailableApp app : AvailableApp.parseList(IOUtils.readToString(input))) {
                surveyPackages.put(app.packageName, app.appName);
            }
        } catch (IOException | JSONException e) {
            Logger2.error("SurveyData", e, "Cannot read the survey packages");
        }
    }

    public static void loadUninstalledPackages(Context context) {
        uninstalledPackages = new ArrayList<>();
        String saved = prefs(context).getString(KEY_UNINSTALLED, "[]");
        try {
            JSONArray packages = new JSONArray(saved);
            for (int i = 0; i < packages.length(); i++) {
                uninstalledPackages.add(packages.getString(i));
            }
        } catch (JSONException e) {
            Logger2.error("SurveyData", e, "Cannot read the recorded uninstalls");
        }
    }

    public static void saveUninstalledPackages(Context context) {
        prefs(context).edit().putString(KEY_UNINSTALLED, new JSONArray(uninstalledPackages).toString()).apply();
    }

    /**
     * The app's name from the survey packages, else from the package manager, else the package
     * name itself.
     */
    public static String getAppName(Context context, String packageName) {
        if (surveyPackages == null) {
            surveyPackages = new HashMap<>();
            loadSurveyPackages(context);
        }
        String name = surveyPackages.get(packageName);
        if (name != null) {
            return name;
        }
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
