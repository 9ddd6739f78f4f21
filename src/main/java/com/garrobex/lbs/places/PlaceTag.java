package com.garrobex.lbs.places;

/**
 * Well-known tags a place can carry; getName() is the string stored in the place's tag list.
 */
public enum PlaceTag {
    MY_HOME("home"),
    MY_WORK("work"),
    ANY_WIFI_CONNECTION("anyWifiConnection");

    private final String name;

    PlaceTag(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
