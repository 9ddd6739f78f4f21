/*
 * Stand-in for the Gravatar avatar server, which cannot be had here: a small HTTP endpoint on
 * 127.0.0.1 that answers GET /avatar/<md5 of the lower-cased email> with the image kept for that
 * email, or 404 when it has none (as asked for by d=404). Used by tests only.
 */
package gravatar.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GravatarStubServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> avatars = new ConcurrentHashMap<>();

    public GravatarStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/avatar/", exchange -> {
            String hash = exchange.getRequestURI().getPath().substring("/avatar/".length());
            byte[] image = "GET".equals(exchange.getRequestMethod()) ? avatars.get(hash) : null;
            if (image == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, image.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(image);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Keeps an avatar for the email. */
    public void putAvatar(String email, byte[] image) {
        avatars.put(hash(email), image);
    }

    /** The avatar address that a hash is appended to. */
    public String avatarUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar/";
    }

    private static String hash(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
