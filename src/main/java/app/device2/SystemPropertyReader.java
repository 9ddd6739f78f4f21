/*
 * Reads an Android system property by reflection on android.os.SystemProperties.get. Any
 * reflection failure is rethrown as UnsupportedOperationException with the cause attached, and
 * DeviceIds.getSerialOrAndroidId catches it to fall back to the Android ID.
 */
package app.device2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemPropertyReader {

    public static String getProperty(final String propertyName) {
        try {
            Class<?> systemPropertiesClass = loadSystemPropertiesClass();
            Method propertyGetter = systemPropertiesClass.getMethod("get", String.class);

            return (String)propertyGetter.invoke(null, propertyName);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    private static Class<?> loadSystemPropertiesClass() throws ClassNotFoundException {
        return Class.forName("android.os.SystemProperties");
    }
}
