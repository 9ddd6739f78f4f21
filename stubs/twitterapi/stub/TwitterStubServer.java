/*
 * Stand-in for the Twitter REST API (v1.1), which cannot be had here: a small HTTP endpoint on the
 * loopback address that keeps, for each access token it is given, that user's received direct
 * messages and the tweets mentioning the user, and answers GET /1.1/direct_messages.json and
 * GET /1.1/activity/about_me.json (one "mention" item a tweet) with them as JSON, newest first, at
 * most "count" items.
 * A request without a known token in its OAuth header gets 401 Unauthorized. Used by tests only.
 */
package twitterapi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TwitterStubServer implements AutoCloseable {

    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private final HttpServer server;
    private final Map<String, List<JSONObject>> directMessages = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> activities = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    public TwitterStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/1.1/direct_messages.json", exchange -> answer(exchange, directMessages));
        server.createContext("/1.1/activity/about_me.json", exchange -> answer(exchange, activities));
        server.start();
    }

    /** Accepts the access token of a user who has, so far, no messages. */
    public void addUser(String token) {
        directMessages.putIfAbsent(token, new ArrayList<>());
        activities.putIfAbsent(token, new ArrayList<>());
    }

    /** A direct message that the token's user received. */
    public void addDirectMessage(String token, String id, String senderId, String senderScreenName,
            String text, long createdAt) throws JSONException {
        addUser(token);
        JSONObject dm = new JSONObject().put("id_str", id).put("text", text).put("created_at", date(createdAt))
                .put("sender_id_str", senderId).put("sender_screen_name", senderScreenName)
                .put("sender", new JSONObject().put("id_str", senderId).put("screen_name", senderScreenName));
        synchronized (this) {
            directMessages.get(token).add(dm);
        }
    }

    /** A tweet by screenName that mentions the token's user. */
    public void addMention(String token, String id, String screenName, String text, long createdAt)
            throws JSONException {
        addUser(token);
        JSONObject user = new JSONObject().put("screen_name", screenName);
        JSONObject tweet = new JSONObject().put("id_str", id).put("text", text).put("created_at", date(createdAt))
                .put("user", user);
        JSONObject item = new JSONObject().put("action", "mention").put("created_at", date(createdAt))
                .put("sources", new JSONArray().put(user)).put("targets", new JSONArray().put(tweet));
        synchronized (this) {
            activities.get(token).add(item);
        }
    }

    /** How many API requests were made. */
    public int requestCount() {
        return requests.get();
    }

    /** The server's base address, e.g. http://127.0.0.1:port. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, Map<String, List<JSONObject>> store) throws IOException {
        requests.incrementAndGet();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = TOKEN.matcher(auth == null ? "" : auth);
        List<JSONObject> items = matcher.find()
                ? store.get(URLDecoder.decode(matcher.group(1), "UTF-8")) : null;
        if (!"GET".equals(exchange.getRequestMethod()) || items == null) {
            exchange.sendResponseHeaders(items == null ? 401 : 405, -1);
            exchange.close();
            return;
        }
        int count = 20;
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("count=")) {
                    count = Integer.parseInt(param.substring("count=".length()));
                }
            }
        }
        JSONArray reply = new JSONArray();
        synchronized (this) {
            // The newest first: items are kept in the order given, which is taken as their age.
            for (int i = items.size() - 1; i >= 0 && reply.length() < count; i--) {
                reply.put(items.get(i));
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
