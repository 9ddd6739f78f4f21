package com.garrobex.universalsearch.util.data.extras;

import org.json.JSONObject;

import java.util.Map;

/**
 * Encodes the extras of a search row into the text of its data column: a JSON object with one
 * string member per extra.
 */
public final class ExtrasEncoder {

    private ExtrasEncoder() {
    }

    public static String encode(Map<String, String> extras) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                json.put(extra.getKey(), extra.getValue());
            }
        } catch (org.json.JSONException e) {
            // Only a null key fails, and a map of extras holds none.
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }
}
