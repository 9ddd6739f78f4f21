package com.garrobex.common.connectionpicker;

import com.garrobex.lbs.places.UnifiedPlace;

/**
 * One row of the connection picker: a section header, a "more" button or a connection.
 */
public class ConnectionItem {

    public enum ConnectionItemType {
        HEADER,
        MORE_BUTTON,
        CONNECTION
    }

    public final ConnectionItemType type;
    public final String title;
    /** 402 for a Wi-Fi connection, 401 for a Bluetooth one. */
    public final int iconId;
    public final boolean selected;
    public final UnifiedPlace place;
    public final int deviceClass;

    private ConnectionItem(ConnectionItemBuilder builder) {
        type = builder.type;
        title = builder.title;
        iconId = builder.iconId;
        selected = builder.selected;
        place = builder.place;
        deviceClass = builder.deviceClass;
    }

    public static class ConnectionItemBuilder {
        private ConnectionItemType type = ConnectionItemType.CONNECTION;
        private String title;
        private int iconId;
        private boolean selected;
        private UnifiedPlace place;
        private int deviceClass = -1;

        public ConnectionItemBuilder setType(ConnectionItemType type) {
            this.type = type;
            return this;
        }

        public ConnectionItemBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ConnectionItemBuilder setIconId(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public ConnectionItemBuilder setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public ConnectionItemBuilder setPlace(UnifiedPlace place) {
            this.place = place;
            return this;
        }

        public ConnectionItemBuilder setDeviceClass(int deviceClass) {
            this.deviceClass = deviceClass;
            return this;
        }

        public ConnectionItem build() {
            return new ConnectionItem(this);
        }
    }
}
