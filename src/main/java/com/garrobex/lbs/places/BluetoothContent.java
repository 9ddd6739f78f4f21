package com.garrobex.lbs.places;

/**
 * Bluetooth content defining properties associated with a particular Place that requires a Bluetooth virtual place.
 * This is of type {@link PlaceContentType#BLUETOOTH}.
 *
 * <p/>deviceClass          A numerical {@link android.bluetooth.BluetoothClass.Device} value used to determine the device's minor class type.
 *
 * <p/>majorDeviceClass     A numerical {@link android.bluetooth.BluetoothClass.Device} value used to determine the device's major class type.
 */
public class BluetoothContent extends PlaceContent {

    /**
     * Key for the device class content
     */
    private static final String deviceClassKey = "deviceClass";

    /**
     * Key for the major device class content
     */
    private static final String majorDeviceClassKey = "majorDeviceClass";

    /**
     * Constructor for a Bluetooth place content information from the place content parameters
     */
    BluetoothContent(PlaceContent.Data builder) {
        super(builder);
        // Rejects builders holding any other content type, so a Bluetooth object always wraps
        // BLUETOOTH content.
        if (!PlaceContentType.BLUETOOTH.getType().equals(getType())) {
            throw new IllegalArgumentException("Unexpected type " + getType());
        }
    }

    /**
     * Constructor for a Bluetooth place content information for a new Place
     *
     * @param deviceClass      numerical {@link android.bluetooth.BluetoothClass.Device} value used to determine the device's minor class type.
     * @param majorDeviceClass numerical {@link android.bluetooth.BluetoothClass.Device} value used to determine the device's major class type.
     */
    BluetoothContent(final int deviceClass, final int majorDeviceClass) {
        super(PlaceContentType.BLUETOOTH);
        // Values are stored as given, with no range check, so passing -1 here is the same as
        // leaving the class unset.
        putInt(deviceClassKey, deviceClass);
        putInt(majorDeviceClassKey, majorDeviceClass);
    }

    /**
     * Checks if the device class has been set
     *
     * @return True if the device has a class set
     */
    public boolean hasDeviceClass() {
        // Both classes must be present, so a missing major or minor class makes this false.
        return (getDeviceClass() != -1) && (getMajorDeviceClass() != -1);
    }

    /**
     * Retrieves the minor {@link android.bluetooth.BluetoothClass.Device} device class
     *
     * @return The minor class or -1 if the device didn't define the class
     */
    public int getDeviceClass() {
        // -1 is the "not set" sentinel, so a stored -1 cannot be told apart from an absent value.
        return getInt(deviceClassKey, -1);
    }

    /**
     * Retrieves the major {@link android.bluetooth.BluetoothClass.Device} device class
     *
     * @return The major class or -1 if the device didn't define the class
     */
    public int getMajorDeviceClass() {
        return getInt(majorDeviceClassKey, -1);
    }
}
