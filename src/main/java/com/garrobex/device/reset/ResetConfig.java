package com.garrobex.device.reset;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.garrobex.common.logging.Logger;

import org.xmlpull.v1.XmlPullParser;

/**
 * What a device reset clears, read from an xml resource whose root element carries the boolean
 * attributes clearUserData and clearDefaultPreferences (both false when absent).
 */
public final class ResetConfig {
    public final boolean clearUserData;
    public final boolean clearDefaultPreferences;

    private ResetConfig(boolean clearUserData, boolean clearDefaultPreferences) {
        this.clearUserData = clearUserData;
        this.clearDefaultPreferences = clearDefaultPreferences;
    }

    public static final class Builder {
        private final Context context;
        private final int xmlResId;

        public Builder(Context context, int xmlResId) {
            this.context = context;
            this.xmlResId = xmlResId;
        }

        public ResetConfig build() {
            boolean userData = false;
            boolean preferences = false;
            try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
                int event = parser.next();
                while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                    event = parser.next();
                }
                if (event == XmlPullParser.START_TAG) {
                    userData = parser.getAttributeBooleanValue(null, "clearUserData", false);
                    preferences = parser.getAttributeBooleanValue(null, "clearDefaultPreferences", false);
                }
            } catch (Exception e) {
                Logger.error(DeviceReset.TAG, e, "Cannot read the device reset configuration");
            }
            return new ResetConfig(userData, preferences);
        }
    }
}
