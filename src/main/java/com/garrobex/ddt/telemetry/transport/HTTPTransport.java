/*
 * Posts a byte payload to a URL with caller-supplied headers and returns the status code and body
 * as an HttpResponse. One shared instance is created lazily, and sendRequest is synchronized, so
 * only one request runs on it at a time. createConnection sets up a fixed-length POST sized to the
 * payload. sendRequest then writes the bytes, reads the status and reads the body only on HTTP
 * 200. Connection and I/O failures are logged rather than thrown and give status -1 with an empty
 * body.
 */
package com.garrobex.ddt.telemetry.transport;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.ddt.telemetry.TelemetryManager;
import com.garrobex.ddt.telemetry.util.StreamUtils;
import com.garrobex.ddt.telemetry.util.TelemetryLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

/**
 * This class is responsible for uploading recorded events to the server.
 */
public class HTTPTransport {

    /**
     * Created on the first getInstance call; the lock on getInstance keeps two threads from each
     * building one.
     */
    private static HTTPTransport instance = null;
    private TelemetryManager telemetryManager;

    private HTTPTransport(Context sCtx) {
        this.telemetryManager = TelemetryManager.getInstance(sCtx);
    }

    /**
     * Only the context from the first call is used; later calls return the existing instance and
     * ignore their argument.
     */
    synchronized public static HTTPTransport getInstance(Context sCtx) {
        if (instance == null) {
            instance = new HTTPTransport(sCtx);
        }

        return instance;
    }

    synchronized public HTTPTransport.HttpResponse sendRequest(Map<String, String> headers, String url, byte[] requestBytes) {
        // This default is returned for an empty URL, a connection that could not be created, any
        // status other than 200 and a caught IOException.
        HTTPTransport.HttpResponse response = new HTTPTransport.HttpResponse(-1, ""); // Assume failure for now
        if (TextUtils.isEmpty(url)) {
            TelemetryLog.error("telemetry", "Server Url is empty, cannot send request");
            return response;
        }

        HttpURLConnection httpConn = null;

        try {
            // The payload length fixes the streaming size, so the bytes written below must match
            // it exactly; requestBytes must not be null.
            httpConn = HTTPTransport.createConnection(headers, url, requestBytes.length);
            if (httpConn == null) {
                TelemetryLog.error("telemetry", "Attempting to create a new Http Connection failed.");
            }

            if (httpConn != null) {
                // Opening the output stream connects to the server; an IOException here skips to
                // the outer catch.
                OutputStream os = httpConn.getOutputStream();

                DataOutputStream dos = null;
                // A failed write is only logged, and the status is still read below.
                try {
                    dos = new DataOutputStream(os);
                    dos.write(requestBytes);
                    dos.flush();
                } catch (IOException e) {
                    TelemetryLog.error("telemetry", "Could not write bytes to stream: " + e.getMessage());
                } finally {
                    // Closing the stream finishes the request body before getResponseCode waits
                    // for the reply.
                    StreamUtils.closeQuietly(dos);
                }

                TelemetryLog.d("telemetry", "Sent a request with payload length=" + requestBytes.length);

                // Blocks until the server answers, bounded by the 40-second read timeout set in
                // createConnection.
                int responseCode = httpConn.getResponseCode();
                TelemetryLog.d("telemetry", "Got a responseCode of HTTP " + responseCode);

                // Only 200 replaces the default, so a 204 or 500 still returns -1 with an empty
                // body; the real code appears only in the log above.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String responseStr = StreamUtils.readString(httpConn.getInputStream());
                    response = new HTTPTransport.HttpResponse(responseCode, responseStr);
                }
            }
        } catch (IOException e) {
            TelemetryLog.error("telemetry", "IOException - error connecting or sending a request to the server " + url + " Err Msg=" + e.getMessage()
                    + " Host=" + httpConn.getURL().getHost());
        } finally {
            if (httpConn != null) {
                // Releases the connection on every path, including after a caught IOException.
                httpConn.disconnect();
            }
        }

        return response;
    }

    //===============================================================================================================================
    //                                                    CLASSES
    //===============================================================================================================================
    static public class HttpResponse {

        /**
         * Kept as a long even though the constructor takes an int.
         */
        final long statusCode;
        final String response;

        public HttpResponse(int statusCode, String response) {
            this.statusCode = statusCode;
            this.response = response;
        }

        public long getResponseCode() {
            return statusCode;
        }

        public String getResponse() {
            return response;
        }
    }

    //===============================================================================================================================
    //                                                    UTILITIES
    //===============================================================================================================================
    private static HttpURLConnection createConnection(Map<String, String> headers, String serverUrl, int streamingLength) {
        // Returns null if the URL is malformed or cannot be opened; an exception after
        // openConnection returns the connection as set up so far.
        HttpURLConnection httpConn = null;

        try {
            URL url = new URL(serverUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setInstanceFollowRedirects(true);
            // Timeouts are in milliseconds: 80 seconds to connect and 40 seconds for each read.
            httpConn.setConnectTimeout(80000);
            httpConn.setReadTimeout(40000);
            // Sends Content-Length up front and streams the body without buffering it, so writing
            // a different number of bytes fails.
            httpConn.setFixedLengthStreamingMode(streamingLength);

            // Add headers
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // setRequestProperty replaces any earlier value for the same key.
                httpConn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        } catch (ProtocolException e) {
            TelemetryLog.error("telemetry", "ProtocolException - creating the HttpConnection " + e.getMessage());
        } catch (MalformedURLException e) {
            TelemetryLog.error("telemetry", "MalformedURLException - creating the HttpConnection " + e.getMessage());
        } catch (IOException e) {
            TelemetryLog.error("telemetry", "IOException - creating the HttpConnection " + e.getMessage());
        }

        return httpConn;
    }
}
