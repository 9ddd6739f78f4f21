package eas.command;

import android.content.Context;

import com.garrobex.wbxml.WbxmlSerializer;

import eas.command2.SettingsRequest;

/**
 * Writes various EAS provisioning requests.
 */
public final class SettingsRequestBuilder {

    /**
     * Writes a provisioning request acknowledging a policy.
     *
     * @param policyKey  The policy key; empty when null.
     * @param policyType The policy type.
     * @param status     The status to report.
     * @return the serializer being used
     */
    public static WbxmlSerializer buildSettings(String policyKey,
                                                final String policyType, String status) {

        final WbxmlSerializer serializer = new WbxmlSerializer();
        serializer.startTag(901);
        serializer.startTag(902);
        serializer.startTag(903);
        serializer.writeStringElement(904, policyType);
        // A null key is written as an empty string. policyType and status are written exactly as
        // given.
        if (null == policyKey) {
            policyKey = "";
        }
        serializer.writeStringElement(905,
                policyKey);
        serializer.writeStringElement(907,
                status);
        serializer.endTag();
        serializer.endTag();
        serializer.endTag();
        serializer.finish();
        return serializer;
    }

    /**
     * Write a provisioning request, including device information when the protocol version allows it.
     *
     * @param daContext  the current application context.
     * @param daPv       the protocol version in use.
     * @param policyType the policy type requested.
     * @return A populated serializer.
     */
    public static WbxmlSerializer buildSettingsWithDeviceInfo(final Context daContext,
                                                              final int daPv, final String policyType) {
        final WbxmlSerializer s = new WbxmlSerializer();
        s.startTag(901);
        // Get device information and write it to our DeviceInformation tag.
        if (daContext != null && daPv >= 3585) {
            SettingsRequest.writeDeviceInfo(daContext, s);
        }
        s.startTag(902);
        s.startTag(903);
        s.writeStringElement(904, policyType);
        s.endTag();
        s.endTag();
        s.endTag();

        s.finish();
        return s;
    }

    /**
     * Write a provisioning request that reports a remote wipe status of "1".
     *
     * @param policyType The policy type.
     * @return the serializer being used.
     */
    public static WbxmlSerializer buildSettingsWithDeviceFlag(final String policyType) {
        final WbxmlSerializer s = new WbxmlSerializer();
        s.startTag(901);
        s.startTag(902);
        s.startTag(903);
        s.writeStringElement(904, policyType);
        // Unlike buildSettings, no policy key is sent, and the status "1" is nested inside element
        // 908 rather than next to the type.
        s.startTag(908);
        s.writeStringElement(907, "1");
        s.endTag();
        s.endTag();
        s.endTag();
        // The four end tags close 908, 903, 902 and 901, in that order.
        s.endTag();

        s.finish();
        return s;
    }
}
