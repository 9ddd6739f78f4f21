/*
 * Static helpers for native callers that normalize JSON text and post HTTP requests through the
 * shared HTTPTransport. setContext must run before postHttpRequest, or every post returns -1 with
 * "Context not set". Headers arrive as "Name:Value" strings and are split into a map before the
 * request is sent.
 */
package com.garrobex.ddt.telemetry.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.ddt.telemetry.transport.HTTPTransport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide methods to access JSON in native and manage the send request.
 */
public class JNIUtils {

    /**
     * Set by setContext and read only by postHttpRequest to obtain the transport.
     */
    private static Context context;

    private JNIUtils() {}

    public static void setContext(Context paramContext) {
        context = paramContext;
    }

    /**
     * Returns null for any text JSONObject cannot parse, including a top-level JSON array.
     */
    public static JSONObject buildJSONObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Make sure it is a valid JSON, otherwise return properly quoted string.
     */
    public static String sanitizeJSONString(String json) {
        JSONObject jsonObject = buildJSONObject(json);
        String result;
        if (jsonObject != null) {
            result = jsonObject.toString();
        } else {
            // quote turns the raw text into a JSON string literal, so the result is still valid
            // JSON; for example abc becomes "abc".
            result = JSONObject.quote(json);
            TelemetryLog.d("telemetry", "JSON is invalid: " + json);
        }
        return result;
    }

    public static HTTPTransport.HttpResponse postHttpRequest(String url, byte[] requestBytes, ArrayList<String> headersPassed) {
        if (TextUtils.isEmpty(url)) {
            TelemetryLog.error("telemetry", "postHttpRequest - url cannot be null");
            return new HTTPTransport.HttpResponse(-1, "url not set");
        }

        if (context == null) {
            TelemetryLog.error("telemetry", "Could not retrieve HTTPSTransport sCtx not set");
            return new HTTPTransport.HttpResponse(-1, "Context not set");
        }

        TelemetryLog.d("telemetry", "Sending request to url " + url);
        HTTPTransport transport = HTTPTransport.getInstance(context);

        Map<String, String> headers = new HashMap<String, String>();
        // headersPassed must not be null. An entry with no colon, or with the colon first as in
        // ":x", is rejected, and a repeated name keeps the later value.
        for (String header : headersPassed) {
            if (header.indexOf(':') > 0) {
                Pair<String, String> headerPair = splitHeader(header);
                headers.put(headerPair.first,headerPair.second);
            } else {
                TelemetryLog.error("telemetry", "Received an invalid header " + header);
            }
        }

        return transport.sendRequest(headers, url, requestBytes);
    }

    private static Pair<String, String> splitHeader(String header) {
        // Splits at the first colon only: "Content-Type: text/plain" gives key "Content-Type" and
        // value " text/plain", keeping the leading space.
        String key = header.substring(0, header.indexOf(':'));
        String value = header.substring(header.indexOf(':') + 1);
        return new Pair(key, value);
    }
}
