/*
 * Static helpers for device questions: storage encryption, a stable device identifier, the app's
 * target SDK, the brand, and two runtime checks. The device identifier is read from a private file
 * named deviceName. If that file is missing or unusable, the id is built from the serial number or
 * Android ID, written to the file, and then cached in memory for the process. The target SDK,
 * isHijacked and hasGoogleServices each compute their answer once and keep it in a static field.
 * System properties are read by reflection on android.os.SystemProperties, either through
 * SystemPropertyReader or directly.
 */
package app.device2;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.common.AccountSettings;
import app.common.Logger2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;

public class DeviceIds {

    /**
     * Null until getDeviceId succeeds once, then returned on every later call. It is only accessed
     * inside the synchronized getDeviceId.
     */
    private static String cachedDeviceId;
    /**
     * -1 means not yet looked up. Any other value is the cached result.
     */
    private static int targetSdkVersion = -1;

    /**
     * Null means not yet computed. Once set to true or false, the value is reused.
     */
    private static Boolean googleServicesFlag;
    private static Boolean hijackedFlag;

    /**
     * Returns true for every status except ENCRYPTION_STATUS_UNSUPPORTED, ENCRYPTION_STATUS_INACTIVE
     * and ENCRYPTION_STATUS_ACTIVATING.
     */
    public static boolean isStorageEncrypted(final Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int encryptionState = devicePolicyManager.getStorageEncryptionStatus();
        return encryptionState != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED
            && encryptionState != DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE
            && encryptionState != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING;
    }

    /**
     * Prefers the ro.serialno property. An unavailable or empty serial falls back to
     * Settings.Secure.ANDROID_ID, and the method returns null only when that is null as well.
     * Whichever raw id is chosen passes through AccountSettings.encode before it is returned.
     */
    public static String getSerialOrAndroidId(final Context context) {
        String id = null;
        try {
            id = SystemPropertyReader.getProperty("ro.serialno");
        } catch (UnsupportedOperationException e) {
            // property unavailable; fall back to the Android ID
        }

        // Covers both cases: a failed reflection call that left id null, and a property that came
        // back empty.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
            if (id == null)
                return null;
        }

        return AccountSettings.encode(id);
    }

    /**
     * Synchronized so that two first calls running together cannot both read or create the file.
     * An IOException propagates and leaves the cache null, so the next call tries again.
     */
    public static synchronized String getDeviceId(final Context context) throws IOException {
        if (cachedDeviceId == null)
            cachedDeviceId = readOrCreateDeviceId(context);

        return cachedDeviceId;
    }

    private static String readOrCreateDeviceId(Context context) throws IOException {
        if (context == null)
            throw new IllegalStateException("getDeviceId requires a Context");

        // The file sits in the app's private files directory, and the id is its first line.
        File saveSettingFile = context.getFileStreamPath("deviceName");
        if (saveSettingFile.exists()) {
            if (saveSettingFile.canRead()) {
                BufferedReader reader = new BufferedReader(
                    new FileReader(saveSettingFile), 128);

                String deviceId = reader.readLine();
                reader.close();

                // An empty file makes readLine return null. The file is then deleted, or
                // overwritten below if the delete fails.
                if (deviceId != null) {
                    return deviceId;
                } else {
                    if (!saveSettingFile.delete()) {
                        Logger2.warn(BuildFlags.TAG, "Can't delete null deviceName file; try overwrite.");
                    }
                }
            } else {
                Logger2.debug(BuildFlags.TAG, saveSettingFile.getAbsolutePath() + ": File exists, but can't read?  Trying to remove.");
                if (!saveSettingFile.delete()) {
                    Logger2.debug(BuildFlags.TAG, "Remove failed. Tring to overwrite.");
                }
            }
        }

        // Opening a FileWriter truncates any existing file, so this also replaces a file that
        // could not be deleted.
        BufferedWriter writer = new BufferedWriter(
            new FileWriter(saveSettingFile),128);
        String serialOrAndroidId = getSerialOrAndroidId(context);

        // Example: an encoded id X gives androidcX. With no id at all, the name is android
        // followed by the current time in milliseconds, which makes it differ between installs.
        String deviceId = (serialOrAndroidId == null) ?
            "android" + System.currentTimeMillis() :
            "androidc" + serialOrAndroidId;

        writer.write(deviceId);
        writer.close();

        return deviceId;
    }

    public static int getTargetSdkVersion(Context context) {
        // If getApplicationInfo throws, the platform SDK_INT is cached instead. If appInfo comes
        // back null, the field stays -1 and the lookup repeats on the next call.
        if (targetSdkVersion == -1) {
            PackageManager pm = context.getPackageManager();

            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
                if (appInfo != null) {
                    targetSdkVersion = appInfo.targetSdkVersion;
                }
            } catch (Exception e) {
                Logger2.debug(BuildFlags.TAG, "Error getting targetSDK, using platform SDK instead.");
                targetSdkVersion = Build.VERSION.SDK_INT;
            }
        }

        return targetSdkVersion;
    }

    public static boolean isBlackBerryDevice() {
        // Exact, case-sensitive comparison of Build.BRAND against the lowercase literal.
        return "blackberry".equals(Build.BRAND);
    }

    public static boolean isHijacked() {
        // True when the class named below can be loaded in this process. The answer is cached
        // after the first call.
        if (hijackedFlag == null) {
            try {
                Class.forName("com.apperian.hijack.HijackApplication");
                hijackedFlag = true;
            } catch (ClassNotFoundException e) {
                hijackedFlag = false;
            }
        }

        return hijackedFlag;
    }

    public static boolean isPlainAndroid() {
        // Requires both that the isHijacked class is absent and that hasGoogleServices reports
        // true.
        return !isHijacked() && hasGoogleServices();
    }

    public static boolean hasGoogleServices() {
        if (googleServicesFlag == null) {
            try {
                Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method propertyGetter = systemPropertiesClass.getMethod("get", String.class);
                String value = (String)propertyGetter.invoke(null, "ro.product.google.services");
                // Only the exact value disabled gives false, so an unset property or any other
                // value counts as services present.
                googleServicesFlag = ! "disabled".equals(value);
            } catch (Exception e) {
                // Any reflection failure is treated as services present.
                googleServicesFlag = true;
            }
        }

        return googleServicesFlag;
    }
}
