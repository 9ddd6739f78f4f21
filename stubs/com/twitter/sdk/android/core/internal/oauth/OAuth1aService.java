/*
 * Stand-in for the Twitter kit (not served): the OAuth 1.0a sign-in exchange. It asks the API
 * (TwitterApi's address) for a request token, builds the authorize page's address, and trades the
 * request token and the verifier that page hands back for an access token, each request signed
 * with HMAC-SHA1 over the consumer secret and token secret. Requests run off the main thread and
 * their callbacks run on it, as the kit's do.
 */
package com.twitter.sdk.android.core.internal.oauth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.internal.TwitterApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class OAuth1aService {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final TwitterCore core;
    private final SSLSocketFactory sslSocketFactory;
    private final TwitterApi api;

    public OAuth1aService(TwitterCore core, SSLSocketFactory sslSocketFactory, TwitterApi api) {
        this.core = core;
        this.sslSocketFactory = sslSocketFactory;
        this.api = api;
    }

    /** Where the authorize page sends the browser with the verifier. */
    protected String getCallbackUrl() {
        return "twittersdk://callback";
    }

    public void requestTempToken(Callback<OAuthResponse> callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("oauth_callback", getCallbackUrl());
        post("/oauth/request_token", params, null, callback);
    }

    public String getAuthorizeUrl(TwitterAuthToken requestToken) {
        return Uri.parse(api.getBaseHostUrl() + "/oauth/authorize").buildUpon()
                .appendQueryParameter("oauth_token", requestToken.token).build().toString();
    }

    public void requestAccessToken(Callback<OAuthResponse> callback, TwitterAuthToken requestToken,
            String verifier) {
        Map<String, String> params = new TreeMap<>();
        params.put("oauth_token", requestToken.token);
        params.put("oauth_verifier", verifier);
        post("/oauth/access_token", params, requestToken.secret, callback);
    }

    private void post(String path, Map<String, String> params, String tokenSecret,
            Callback<OAuthResponse> callback) {
        String url = api.getBaseHostUrl() + path;
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                OAuthResponse response = parse(send(url, params, tokenSecret));
                if (response == null) {
                    throw new TwitterAuthException("Failed to parse auth response");
                }
                main.post(() -> callback.success(response, null));
            } catch (IOException | TwitterException e) {
                TwitterException error = e instanceof TwitterException ? (TwitterException) e
                        : new TwitterException(e.getMessage(), e);
                main.post(() -> callback.failure(error));
            }
        });
    }

    private String send(String url, Map<String, String> params, String tokenSecret)
            throws IOException {
        params.put("oauth_consumer_key", core.getConsumerKey());
        params.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        params.put("oauth_version", "1.0");
        params.put("oauth_signature", sign("POST", url, params, core.getConsumerSecret(), tokenSecret));
        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (header.length() > 6) {
                header.append(", ");
            }
            header.append(encode(p.getKey())).append("=\"").append(encode(p.getValue())).append('"');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", header.toString());
            connection.setDoOutput(true);
            connection.getOutputStream().close();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new TwitterAuthException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The signature of OAuth 1.0a (RFC 5849, 3.4): HMAC-SHA1 of the request's base string. */
    static String sign(String method, String url, Map<String, String> sortedParams,
            String consumerSecret, String tokenSecret) {
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> p : sortedParams.entrySet()) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(encode(p.getKey())).append('=').append(encode(p.getValue()));
        }
        String base = method + "&" + encode(url) + "&" + encode(normalized.toString());
        String key = encode(consumerSecret) + "&" + (tokenSecret == null ? "" : encode(tokenSecret));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A form-encoded token answer; null without a token and secret. */
    static OAuthResponse parse(String body) {
        Uri fields = Uri.parse("?" + body);
        String token = fields.getQueryParameter("oauth_token");
        String secret = fields.getQueryParameter("oauth_token_secret");
        if (token == null || secret == null) {
            return null;
        }
        String userId = fields.getQueryParameter("user_id");
        return new OAuthResponse(new TwitterAuthToken(token, secret),
                fields.getQueryParameter("screen_name"), userId == null ? 0 : Long.parseLong(userId));
    }
}
