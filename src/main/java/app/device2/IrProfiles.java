/*
 * Looks up a device's LED type in a fixed table keyed first by manufacturer and then by device
 * codename. detectIrLedType lowercases Build.MANUFACTURER and Build.DEVICE with Locale.US, the
 * same way every table key is lowercased. It returns UNKNOWN when either level has no entry. NONE
 * is never returned, because no table entry uses it.
 */
package app.device2;

import android.os.Build;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;

public final class IrProfiles {

    public enum IrLedType {
        UNKNOWN,
        NONE,
        MONOCHROMATIC,
        RGB,
        RYG
    }

    /**
     * Keys are lowercased here so that mixed-case manufacturer names still match the lowercased
     * Build values. The inner maps are raw-typed in this declaration, so they are read back
     * through an unchecked assignment. The same codename can appear under more than one
     * manufacturer, and only the manufacturer and codename together decide the result.
     */
    private static final ImmutableMap<String, ImmutableMap> PROFILES_BY_MANUFACTURER =
        // first-level map key = manufacturer, second-level key = device codename
        ImmutableMap.<String, ImmutableMap>builder()
        .put("blackberry".toLowerCase(Locale.US), ImmutableMap.<String, IrLedType>builder()
            .put("venice".toLowerCase(Locale.US), IrLedType.RGB)
            .put("hamburg".toLowerCase(Locale.US), IrLedType.MONOCHROMATIC)
            .put("argon".toLowerCase(Locale.US), IrLedType.MONOCHROMATIC)
            .put("bbc100".toLowerCase(Locale.US), IrLedType.RYG)
            .put("bbb100".toLowerCase(Locale.US), IrLedType.RGB)
            .put("bbd100".toLowerCase(Locale.US), IrLedType.RGB)
            .put("bbf100".toLowerCase(Locale.US), IrLedType.RGB)
            .build())
        .put("Nubia".toLowerCase(Locale.US), ImmutableMap.<String, IrLedType>builder()
            .put("bbc100".toLowerCase(Locale.US), IrLedType.RYG)
            .build())
        .put("Huawei".toLowerCase(Locale.US), ImmutableMap.<String, IrLedType>builder()
            .put("angler".toLowerCase(Locale.US), IrLedType.RGB)
            .build())
        .put("LGE".toLowerCase(Locale.US), ImmutableMap.<String, IrLedType>builder()
            .put("p1".toLowerCase(Locale.US), IrLedType.RGB)
            .put("bullhead".toLowerCase(Locale.US), IrLedType.RGB)
            .build())
        .put("motorola".toLowerCase(Locale.US), ImmutableMap.<String, IrLedType>builder()
            .put("shamu".toLowerCase(Locale.US), IrLedType.RGB)
            .build())
        .put("samsung".toLowerCase(Locale.US), ImmutableMap.<String, IrLedType>builder()
            .put("zeroflte".toLowerCase(Locale.US), IrLedType.RGB)
            .put("zerolte".toLowerCase(Locale.US), IrLedType.RGB)
            .put("tblte".toLowerCase(Locale.US), IrLedType.RGB)
            .build())
        .put("TCL Communication Ltd.".toLowerCase(Locale.US), ImmutableMap.<String, IrLedType>builder()
            .put("bbb100".toLowerCase(Locale.US), IrLedType.RGB)
            .build())
        .build();

    public static IrLedType detectIrLedType() {
        IrLedType irLedType = IrLedType.UNKNOWN;

        // Example: if the manufacturer is present but Build.DEVICE is not in its inner map, the
        // result stays UNKNOWN. If both are present, the mapped type is returned.
        if (PROFILES_BY_MANUFACTURER.containsKey(Build.MANUFACTURER.toLowerCase(Locale.US))) {
            ImmutableMap<String, IrLedType> profilesByDevice = PROFILES_BY_MANUFACTURER.get(Build.MANUFACTURER.toLowerCase(Locale.US));
            if (profilesByDevice.containsKey(Build.DEVICE.toLowerCase(Locale.US))) {
                irLedType = profilesByDevice.get(Build.DEVICE.toLowerCase(Locale.US));
            }
        }

        return irLedType;
    }
}
