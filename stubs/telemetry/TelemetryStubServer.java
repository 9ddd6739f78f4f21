/*
 * Stand-in for the telemetry upload server, which cannot be had here: a small HTTP endpoint on
 * 127.0.0.1 that takes the uploads POSTed to it, keeps each body and its headers, and answers 200
 * with a short acknowledgement. Used by tests only.
 */
package telemetry;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TelemetryStubServer implements AutoCloseable {

    /** One received upload. */
    public static final class Upload {
        public final String path;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Upload(String path, Map<String, List<String>> headers, byte[] body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();

    public TelemetryStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            uploads.add(new Upload(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body.toByteArray()));
            byte[] answer = ("{\"accepted\":" + body.size() + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The address to upload to, e.g. http://127.0.0.1:PORT/telemetry. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public List<Upload> uploads() {
        return uploads;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
