/*
 * Handles a device-reset broadcast by wiping either all application user data or only the default
 * shared preferences, as chosen by a reset configuration. The nested receiver checks the intent
 * action, a system feature and the device brand, then builds the configuration from an XML
 * resource and applies at most one of the two resets. applyResetConfig applies the same choice for
 * callers that already hold a configuration. Exceptions in the receiver are logged, not rethrown.
 */
package com.garrobex.device.reset;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.garrobex.common.logging.Logger;
import com.google.common.base.Preconditions;

/**
 * Class that handles a broadcast for device reset.
 */
public class DeviceReset {
    /**
     * System feature the device must report; without it the broadcast falls to the
     * unhandled-action warning.
     */
    private static final String DEVICE_RESET_FEATURE = "tcl.software.device_reset";

    static final String TAG = "DeviceReset";

    /**
     * Device reset broadcast receiver.
     */
    public static final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
            // The catch-all keeps any failure, including a failed precondition, from escaping
            // onReceive; it is only logged as an error.
            try {
                Preconditions.checkNotNull(context, "Received broadcast context is null");
                Preconditions.checkNotNull(intent, "Received broadcast intent is null");

                String action = intent.getAction();
                // A null action throws NullPointerException here, which is logged by the catch
                // below rather than as an unhandled action.
                Preconditions.checkNotNull(action, "Received broadcast intent action is null");

                PackageManager pm = context.getPackageManager();
                // Both conditions must hold; if only the feature is missing, the warning still
                // reports the action as unhandled.
                if ("tcl.intent.action.LAUNCH_DEVICE_RESET".equals(action) &&
                        pm.hasSystemFeature(DEVICE_RESET_FEATURE)) {
                    Logger.info(TAG, "Device reset broadcast received for %s", context.getPackageName());
                    // The brand is compared exactly and case-sensitively; any other brand is
                    // warned about and ignored.
                    if ("blackberry".equals(Build.BRAND)) {
                        ResetConfig config = new ResetConfig.Builder(context, R.xml.device_reset_configuration).build();
                        // The flags are exclusive in effect: preferences are cleared only when
                        // clearUserData is false.
                        if (config.clearUserData) {
                            // Clear user data and stop
                            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                            // If the service lookup returns null, nothing is cleared and nothing
                            // is logged.
                            if (am != null) {
                                Logger.info(TAG, "Clearing application user data");
                                am.clearApplicationUserData();
                            }
                        } else if (config.clearDefaultPreferences) {
                            // Clear the default shared preferences
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            Logger.info(TAG, "Clearing default shared preference data");
                            // clear() removes every key in the default preferences file, and
                            // apply() writes the change asynchronously.
                            prefs.edit().clear().apply();
                        }
                    } else {
                        Logger.warning(TAG, "Invalid platform, ignoring the device reset");
                    }
                } else {
                    Logger.warning(TAG, "Unhandled intent action: %s", action);
                }
            } catch (Exception e) {
                Logger.error(TAG, e, "Unhandled exception in onReceive");
            }
        }
    }

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private DeviceReset() {
        // Do nothing
    }

    private static void clearDefaultPreferences(@NonNull Context context) {
        // Clear the default shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Logger.info(TAG, "Clearing default shared preference data");
        prefs.edit().clear().apply();
    }

    private static void clearUserData(@NonNull Context context) {
        // Clear user data and stop
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            Logger.info(TAG, "Clearing application user data");
            am.clearApplicationUserData();
        }
    }

    /**
     * Applies the specified reset configuration.
     *
     * @param context Context.
     * @param config  Reset configuration.
     */
    public static void applyResetConfig(@NonNull Context context, @NonNull ResetConfig config) {
        // Uses the receiver's precedence: with both flags set, only clearUserData runs.
        if (config.clearUserData) {
            clearUserData(context);
        } else if (config.clearDefaultPreferences) {
            clearDefaultPreferences(context);
        }
    }
}
