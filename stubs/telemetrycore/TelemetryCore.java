/*
 * Stand-in for the native telemetry engine (libtelemetrycore), which cannot be had: the calls that
 * NativeScheduler and NativeDevMode make into it, done in Java. It keeps the events in memory and
 * uploads them as one JSON batch through JNIUtils.postHttpRequest, as the engine does, to the
 * address that server_url names in telemetry.properties of the folder it is started with, together
 * with the device attributes that JNIDeviceInfo hands over. The
 * app has no native library; the tests bind the native calls to this class through a shadow.
 */
package telemetrycore;

import com.garrobex.ddt.telemetry.transport.HTTPTransport;
import com.garrobex.ddt.telemetry.util.JNIUtils;
import com.garrobex.ddt.telemetry.util.TelemetryLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public final class TelemetryCore {
    /** Period of the engine's upload timer. */
    public static final long UPLOAD_PERIOD_MS = TimeUnit.HOURS.toMillis(24);

    private static String settingsDir;
    private static final List<JSONObject> events = new ArrayList<>();
    private static final Map<String, Object> device = new HashMap<>();
    private static boolean packetDump;
    private static long stalenessMs;

    private TelemetryCore() {
    }

    public static synchronized boolean init(String appName, String appVersion, String path) {
        settingsDir = path;
        events.clear();
        device.clear();
        return true;
    }

    /** Records one event; every value is kept as text. */
    public static synchronized void event(String appName, String appVersion, Map<String, String> values) {
        try {
            JSONObject event = new JSONObject();
            event.put("app", appName);
            event.put("version", appVersion);
            event.put("time", System.currentTimeMillis());
            event.put("data", new JSONObject(values));
            events.add(event);
        } catch (JSONException e) {
            TelemetryLog.e("telemetry", "event dropped", e);
        }
    }

    /** One attribute of the device, sent with every upload. */
    public static synchronized void deviceInfo(String name, Object value) {
        device.put(name, value);
    }

    public static synchronized void setPacketDump(boolean enabled) {
        packetDump = enabled;
    }

    /** Events older than this are dropped at the next upload; 0 keeps them all. */
    public static synchronized void setStalenessInterval(int seconds) {
        stalenessMs = TimeUnit.SECONDS.toMillis(Math.max(seconds, 0));
    }

    /**
     * Uploads the pending events; they are dropped once the server answers 200. Returns the
     * status, 0 when there was nothing to send.
     */
    public static synchronized long upload() {
        if (stalenessMs > 0) {
            long oldest = System.currentTimeMillis() - stalenessMs;
            for (Iterator<JSONObject> it = events.iterator(); it.hasNext(); ) {
                if (it.next().optLong("time") < oldest) {
                    it.remove();
                }
            }
        }
        if (events.isEmpty()) {
            return 0;
        }
        String body = "{\"device\":" + new JSONObject(device) + ",\"events\":" + new JSONArray(events) + "}";
        if (packetDump) {
            TelemetryLog.d("telemetry", "upload: " + body);
        }
        ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type:application/json");
        HTTPTransport.HttpResponse response = JNIUtils.postHttpRequest(serverUrl(), body.getBytes(StandardCharsets.UTF_8), headers);
        if (response.getResponseCode() == 200) {
            events.clear();
        }
        return response.getResponseCode();
    }

    public static synchronized void shutdown() {
        settingsDir = null;
    }

    private static String serverUrl() {
        if (settingsDir == null) {
            return null;
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(settingsDir, "telemetry.properties"))) {
            settings.load(in);
        } catch (IOException e) {
            TelemetryLog.warn("telemetry", "no telemetry.properties in " + settingsDir);
        }
        return settings.getProperty("server_url");
    }
}
