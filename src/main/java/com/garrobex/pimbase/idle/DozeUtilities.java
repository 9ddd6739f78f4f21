/*
 * Static helpers that report whether Android doze, deep or light idle, is in force, whether the
 * app is exempt from it, and when an account last synced. isExemptFromIdle and isDozeInEffect are
 * the public checks; each combines the private probes through PowerManager, ActivityManager and
 * Build. getLastSyncTime reaches the hidden ContentResolver.getSyncStatus API through reflection
 * and turns every listed failure into 0. No state is shared apart from TAG, and on a failed lookup
 * most checks return false or 0 rather than throwing.
 */
package com.garrobex.pimbase.idle;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import app.common.Logger2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The annotation only silences lint for API 23 calls such as isDeviceIdleMode and
 * isIgnoringBatteryOptimizations; it adds no runtime version check.
 */
@TargetApi(23)
public final class DozeUtilities {
    private static final String TAG = "DozeUtilities";

    /**
     * Returns false when the reflective lookup fails or yields anything other than a Boolean; from
     * API 33 on, the public method is called directly.
     */
    private static boolean isLightDeviceIdleMode(PowerManager powerManager) {

        /*
        * Up to Android 12 the hidden isLightDeviceIdleMode is reached by reflection;
        * Android 13 and above provide isDeviceLightIdleMode.
        * */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { //33
            try {
                Method isLightDeviceIdleModeMethod =
                        powerManager.getClass()
                                .getMethod("isLightDeviceIdleMode");

                Object isLightIdleModeReturn =
                        isLightDeviceIdleModeMethod.invoke(powerManager);

                // A null or non-Boolean result fails this test and falls through to the final
                // return false.
                if (isLightIdleModeReturn instanceof Boolean) {
                    return ((Boolean) isLightIdleModeReturn).booleanValue();
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // The exception is logged and swallowed, so a missing hidden method reads as not
                // in light idle.
                Logger2.error(TAG, e, "Can't access isLightIdleMode");
            }
        } else {
            return powerManager.isDeviceLightIdleMode();
        }
        return false;
    }

    /**
     * @param context : the activity context.
     * @return: true when exempt from idle restrictions.
     * Check to see if its ok to run idle stuff. Revert to pre-marshmallow if:
     * - on a blackberry device
     * - are already in whitelist
     * - foreground
     */
    public static boolean isExemptFromIdle(final Context context) {
        // Short-circuit order: once the brand check is true, neither isWhitelisted nor
        // isRunningAsForeground runs or logs.
        return isBlackBerryDevice() || isWhitelisted(context) || isRunningAsForeground(context);
    }

    /**
     * Calls the static getSyncStatus reflectively and reads the public lastSuccessTime field of
     * the returned object; returns 0 when there is no status, and throws when the object is of
     * another class.
     */
    static long getLastSuccessTime(Account account, String authority) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, NullPointerException, NoSuchFieldException {
        Method getSyncStatusMethod = ContentResolver.class.getMethod("getSyncStatus", Account.class, String.class);

        // The receiver is null because getSyncStatus is static.
        Object syncStatusInfoObject = getSyncStatusMethod.invoke(null, account, authority);
        if (syncStatusInfoObject == null) {
            Logger2.info(Logger2.TAG, "No account sync status found for %s on %s", Logger2.maskValue(account.name), authority);
            return 0;
        } else {
            // check if the returned API object is of the expected class
            Class<?> clazzSyncStatusInfo = Class.forName("android.content.SyncStatusInfo");
            // Guards the getField call below; any other return type is reported as
            // NoSuchMethodException so that callers handle it like a missing API.
            if (clazzSyncStatusInfo.isInstance(syncStatusInfoObject)) {
                Field lastSuccessTimeField = clazzSyncStatusInfo.getField("lastSuccessTime");
                return lastSuccessTimeField.getLong(syncStatusInfoObject);
            } else {
                throw new NoSuchMethodException("The API ContentResolver.getSyncStatus(Account, String)"
                        + "doesn't return a SyncStatusInfo object as expected.");
            }
        }
    }

    /**
     * A null argument and every caught exception both give 0, so callers cannot tell them from a
     * stored lastSuccessTime of 0.
     */
    public static long getLastSyncTime(Account account, String authority) {
        if (account == null || authority == null) {
            return 0;
        }

        try {
            long lastSuccessTime = getLastSuccessTime(account, authority);
            Logger2.info(Logger2.TAG, "The last sync time is %d for %s on %s", lastSuccessTime, Logger2.maskValue(account.name), authority);
            return lastSuccessTime;

        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassNotFoundException | NullPointerException | NoSuchFieldException e) {
            Logger2.error(Logger2.TAG, e, "Failed to call ContentResolver.getSyncStatus(Account, String) for %s on %s!", Logger2.maskValue(account.name), authority);
        }
        return 0;
    }

    private static boolean isBlackBerryDevice() {
        // Exact, case-sensitive match on the lowercase literal; calling equals on the literal
        // keeps a null BRAND from throwing.
        final boolean bbDevice = "blackberry".equals(Build.BRAND);
        Logger2.info(TAG, "isBBDevice %b", bbDevice);
        return bbDevice;
    }

    /**
     * @return true if device in light or deep doze.
     */
    static boolean isInDozeMode(PowerManager powerManager) {
        // True if either mode is active, for example deep idle false and light idle true gives
        // true.
        return isDeviceIdleMode(powerManager) || isLightDeviceIdleMode(powerManager);
    }

    /**
     * @return true if the device is in light or deep doze and the infrastructure package is not white listed.
     */
    public static boolean isDozeInEffect(final Context context) {
        // Without a PowerManager the method reports false.
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean inEffect = false;
        if (pm != null) {
            // Checks the fixed infrastructure package, not this app's own package as isWhitelisted
            // does.
            final boolean appIsWhiteListed = pm.isIgnoringBatteryOptimizations("com.garrobex.infrastructure");
            final boolean isInDozeMode = isInDozeMode(pm);
            Logger2.info(TAG, "isDozeInEffect: isWhitelisted:%b isIdle:%b", appIsWhiteListed, isInDozeMode);
            // Example: not whitelisted and in light idle gives true; whitelisted gives false
            // whatever the idle state.
            inEffect = !appIsWhiteListed && isInDozeMode;
        }
        return inEffect;
    }

    /**
     * @param context : activity context.
     * @return true if the device is in deep doze.
     */
    public static boolean isDeviceInIdleMode(Context context) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return isDeviceIdleMode(powerManager);
    }

    static boolean isDeviceIdleMode(PowerManager powerManager) {
        // A null PowerManager counts as not idle.
        return powerManager != null && powerManager.isDeviceIdleMode();
    }

    private static boolean isRunningAsForeground(Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean foreground = false;
        if (manager != null) {
            final List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null && processes.size() > 0) {
                final int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                    Logger2.debug(TAG, "name %s importance %d reason %s", processInfo.processName, processInfo.importance, processInfo.importanceReasonComponent);
                    // Only this process's own pid at IMPORTANCE_FOREGROUND counts; the loop stops
                    // at the first match.
                    if (pid == processInfo.pid && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Logger2.debug(TAG, "pid match found name=%s ", processInfo.processName);
                        foreground = true;
                        break;
                    }
                }
            }
        }
        Logger2.info(TAG, "isRunningAsForeground %b", foreground);
        return foreground;
    }


    /**
     * @param context: Activity context.
     * @return true if this app is white listed for light doze.
     */
    public static boolean isWhitelisted(final Context context) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean whitelisted = false;
        if (pm != null) {
            // Uses this app's own package name.
            whitelisted = pm.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        Logger2.info(TAG, "isWhiteListed %b", whitelisted);
        return whitelisted;
    }
}
