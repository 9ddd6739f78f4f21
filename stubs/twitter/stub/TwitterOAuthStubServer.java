/*
 * Stand-in for Twitter's OAuth 1.0a sign-in server, which cannot be had: a small HTTP endpoint on
 * the loopback address. POST /oauth/request_token issues a request token for the registered
 * consumer; GET /oauth/authorize is the sign-in page, where the user set by signIn signs in and is
 * sent on to the request's callback with a verifier; POST /oauth/access_token trades the request
 * token and verifier for that user's access token. Each POST's HMAC-SHA1 signature is checked.
 * Used by the tests.
 */
package twitter.stub;

import static httpstub.HttpReplies.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TwitterOAuthStubServer implements AutoCloseable {
    private static final Pattern PARAM = Pattern.compile("([\\w%.~-]+)=\"([^\"]*)\"");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final String consumerKey;
    private final String consumerSecret;
    /** Request token: its secret, callback, and once signed in, verifier and user. */
    private final Map<String, Map<String, String>> requests = new ConcurrentHashMap<>();
    /** Access token issued: its secret. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private volatile String userName;
    private volatile long userId;

    public TwitterOAuthStubServer(String consumerKey, String consumerSecret) throws IOException {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth/request_token", this::requestToken);
        server.createContext("/oauth/authorize", this::authorize);
        server.createContext("/oauth/access_token", this::accessToken);
        server.start();
    }

    /** The user who signs in on the sign-in page from now on. */
    public void signIn(String screenName, long id) {
        userName = screenName;
        userId = id;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Whether the access token was issued by this server. */
    public boolean issued(String accessToken, String secret) {
        return secret != null && secret.equals(accessTokens.get(accessToken));
    }

    private void requestToken(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = verified(exchange, null);
        if (oauth == null || !oauth.containsKey("oauth_callback")) {
            send(exchange, 401, null, "");
            return;
        }
        String token = random();
        Map<String, String> request = new HashMap<>();
        request.put("secret", random());
        request.put("callback", oauth.get("oauth_callback"));
        requests.put(token, request);
        send(exchange, 200, null, "oauth_token=" + token + "&oauth_token_secret=" + request.get("secret")
                + "&oauth_callback_confirmed=true");
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> request = requests.get(String.valueOf(query.get("oauth_token")));
        if (request == null || userName == null) {
            send(exchange, 401, null, "");
            return;
        }
        request.put("verifier", random());
        request.put("user", userName);
        request.put("user_id", Long.toString(userId));
        exchange.getResponseHeaders().set("Location", request.get("callback") + "?oauth_token="
                + query.get("oauth_token") + "&oauth_verifier=" + request.get("verifier"));
        send(exchange, 302, null, "");
    }

    private void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> request = null;
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher token = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(header == null ? "" : header);
        if (token.find()) {
            request = requests.get(decode(token.group(1)));
        }
        Map<String, String> oauth = request == null ? null : verified(exchange, request.get("secret"));
        if (oauth == null || request.get("verifier") == null
                || !request.get("verifier").equals(oauth.get("oauth_verifier"))) {
            send(exchange, 401, null, "");
            return;
        }
        requests.remove(oauth.get("oauth_token"));
        String access = request.get("user_id") + "-" + random();
        String secret = random();
        accessTokens.put(access, secret);
        send(exchange, 200, null, "oauth_token=" + access + "&oauth_token_secret=" + secret + "&user_id="
                + request.get("user_id") + "&screen_name=" + request.get("user"));
    }

    /** The request's OAuth parameters when its consumer and signature are right, else null. */
    private Map<String, String> verified(HttpExchange exchange, String tokenSecret) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod()) || header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        TreeMap<String, String> params = new TreeMap<>();
        Matcher m = PARAM.matcher(header);
        while (m.find()) {
            params.put(decode(m.group(1)), decode(m.group(2)));
        }
        String signature = params.remove("oauth_signature");
        if (!consumerKey.equals(params.get("oauth_consumer_key")) || signature == null) {
            return null;
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(encode(p.getKey())).append('=')
                    .append(encode(p.getValue()));
        }
        String base = "POST&" + encode(url() + exchange.getRequestURI().getPath()) + "&"
                + encode(normalized.toString());
        String key = encode(consumerSecret) + "&" + (tokenSecret == null ? "" : encode(tokenSecret));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(signature) ? params : null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static Map<String, String> form(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return values;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
                .replace("%7E", "~");
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String random() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
