package com.garrobex.ddt.telemetry.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import app.device2.DeviceIds;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * What the telemetry knows about this device, kept in the telemetry preferences: the salt of the
 * hashed event values and the device PIN, kept only salted and hashed.
 */
public final class DeviceInfoManager {
    private static DeviceInfoManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final JNIDeviceInfo engine = new JNIDeviceInfo();

    private DeviceInfoManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.garrobex.ddt.telemetry", Context.MODE_PRIVATE);
    }

    public static synchronized DeviceInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Makes this device's salt on first use and hands what is known of the device to the engine.
     */
    public void init() {
        if (getSalt() == null) {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            prefs.edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP)).apply();
        }
        engine.setDeviceOS("Android");
        engine.setDeviceName(Build.MODEL);
        engine.setManufacturer(Build.MANUFACTURER);
        engine.setOsVersion(Build.VERSION.RELEASE);
        engine.setIsProductionDevice(prefs.getBoolean("production_device", true));
        if (prefs.contains("pin")) {
            engine.setAnonymizedPin(prefs.getString("pin", null));
        }
    }

    public void release() {
        // Nothing is held between init and release.
    }

    public String getSalt() {
        return prefs.getString("salt", null);
    }

    /**
     * Records whether this is a production device (false for an internal one).
     */
    public void setIsProductionDevice(boolean production) {
        prefs.edit().putBoolean("production_device", production).apply();
        try {
            engine.setIsProductionDevice(production);
        } catch (UnsatisfiedLinkError e) {
            // The engine is not loaded yet; init hands it the stored flag when it starts.
        }
    }

    public boolean isNonBlackBerryDevice() {
        return !DeviceIds.isBlackBerryDevice();
    }

    /**
     * Without the permissions the device's PIN is not kept.
     */
    public void onPermissionDenied() {
        prefs.edit().remove("pin").apply();
    }

    /**
     * A device without a PIN of its own is known by its Android id.
     */
    public void requestPin() {
        if (!prefs.contains("pin")) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null) {
                setPin(id);
            }
        }
    }

    public void setPin(String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(String.valueOf(getSalt()).getBytes());
            md.update(pin.getBytes());
            String anonymized = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            prefs.edit().putString("pin", anonymized).apply();
            engine.setAnonymizedPin(anonymized);
        } catch (NoSuchAlgorithmException e) {
            prefs.edit().remove("pin").apply();
        }
    }
}
