/*
 * Declares native setters that pass device, network, locale, carrier, license and profile facts
 * one value at a time across JNI into native telemetry code. The class holds no Java state of its
 * own. Every call needs the library behind these methods to be loaded first, or it throws
 * UnsatisfiedLinkError.
 */
package com.garrobex.ddt.telemetry.deviceinfo;

/**
 * Package-private, so only classes in the deviceinfo package can reach these setters.
 */
class JNIDeviceInfo
{
    native void setDeviceName(String deviceName);

    native void setManufacturer(String manufacturer);

    native void setDeviceID(String deviceID);

    native void setOsVersion(String osVersion);

    native void setIncremental(String incremental);

    native void setTimezone(String time);

    native void setLocaleCountryCode(String locale);

    native void setLocaleLanguageCode(String locale);

    native void setAnonymizedPin(String pin);

    native void setCarrierFriendlyName(String carrierFriendlyName);

    native void setConnected(boolean connected);

    native void setDeviceOS(String deviceOS);

    /**
     * The connection type and carrier id cross as plain ints, with no range checks on this side.
     */
    native void setConnectionType(int connectionType);

    native void setCellularNetworkType(String cellularNetworkType);

    native void setRoaming(boolean isRoaming);

    native void setIsProductionDevice(boolean isProductionDevice);

    native void setLicenseState(String licenseState);

    native void setCarrierId(int carrierId);

    native void setNetworkOperatorMnc(String mnc);

    native void setNetworkOperatorMcc(String mcc);

    native void setManagedProfile(boolean managedProfile);

    native void setUserId(int userId);
}
