/*
 * Process-wide snapshot of device facts, built once from Build fields, DeviceIds and IrProfiles
 * and exposed as final fields. getInstance returns the same object every time, and the Context
 * passed on later calls is not used.
 */
package app.device2;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;

public class DeviceInfo {

    private static DeviceInfo instance = null;

    public final String platformVersion;
    public final String deviceId;
    public final String model;
    public final String modelName;
    public final String userAgent;
    public final String brand;
    public final IrProfiles.IrLedType irLedType;
    public final boolean hasIrEmitter;

    public static class DeviceInfoExtras {
        public String name;
        public String version;
        public String id;
    }

    private DeviceInfo(Context context) {
        String version = Build.VERSION.RELEASE;
        platformVersion = "Android " + version;

        deviceId = deviceIdOrFallback(context);
        brand = DeviceIds.isBlackBerryDevice() ? "BlackBerry" : "Android";

        String buildModel = Build.MODEL;
        if (!TextUtils.isEmpty(buildModel)) {
            model = buildModel;
            modelName = buildModel;
        } else {
            // A null or empty Build.MODEL sets both names to Unknown, and that value then flows
            // into userAgent.
            model = modelName = "Unknown";
        }

        // Example: model "My Phone's X" on release 13 gives Android-My_Phone-s_X/13. Spaces become
        // underscores and apostrophes become hyphens.
        userAgent = "Android-" +
            modelName.replace(" ", "_").replace("'", "-") + "/" + version;


        irLedType = IrProfiles.detectIrLedType();
        ConsumerIrManager irMgr = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
        // A missing IR service counts as no emitter rather than causing a failure.
        hasIrEmitter = (irMgr != null && irMgr.hasIrEmitter());
    }

    public static boolean isStorageEncrypted(final Context context) {
        return DeviceIds.isStorageEncrypted(context);
    }

    public DeviceInfoExtras getDeviceExtras(Context context) {
        return null;
    }

    /**
     * Never throws. An IOException from DeviceIds produces the id "0".
     */
    private String deviceIdOrFallback(Context context) {
        try {
            return DeviceIds.getDeviceId(context);
        } catch (IOException e) {
            // fall through to the default ID
        }

        return "0";
    }

    /**
     * Synchronized so that only one instance is constructed even if the first calls race.
     */
    synchronized private static DeviceInfo createInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }

        return instance;
    }

    public static DeviceInfo getInstance(Context context) {
        return createInstance(context);
    }
}
