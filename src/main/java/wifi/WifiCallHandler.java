package wifi;

import app.calls.CallNotificationHandler;

/**
 * The calls of the dialer that places Wi-Fi calls as its own package; it reads them as the dialer's
 * calls (CallNotificationHandler classifies Wi-Fi calls as well).
 */
public class WifiCallHandler extends CallNotificationHandler {

    private static final String PACKAGE_NAME = "com.android.phone";

    public static boolean isWifiCall(String packageName) {
        return PACKAGE_NAME.equalsIgnoreCase(packageName);
    }

    public static WifiCallHandler create() {
        return new WifiCallHandler();
    }

    @Override
    protected String getPackageName() {
        return PACKAGE_NAME;
    }
}
