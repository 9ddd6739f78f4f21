package com.garrobex.lbs.places;

/**
 * The kinds of typed content a place can hold; getType() is the type string stored in the content.
 */
public enum PlaceContentType {
    BLUETOOTH("bluetooth"),
    PROXIMITY("proximity");

    private final String type;

    PlaceContentType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
