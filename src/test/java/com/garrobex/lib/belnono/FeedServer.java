package com.garrobex.lib.belnono;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Test helper: a calendar feed on this machine, behind HTTP Basic (ann/secret). It closes what is
 * not plain HTTP, so an https attempt on its port fails at once.
 */
public final class FeedServer implements AutoCloseable {
    public static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nEND:VCALENDAR\r\n";

    private final ServerSocket server;

    public FeedServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(this::serve).start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    private void serve() {
        String expected = "Authorization: Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.UTF_8));
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line = in.readLine();
                if (line == null || !line.startsWith("GET ")) {
                    continue;
                }
                boolean signedIn = false;
                while (line != null && !line.isEmpty()) {
                    signedIn |= line.equals(expected);
                    line = in.readLine();
                }
                byte[] body = signedIn ? ICS.getBytes(StandardCharsets.UTF_8) : new byte[0];
                OutputStream out = socket.getOutputStream();
                out.write(((signedIn ? "HTTP/1.1 200 OK\r\nContent-Type: text/calendar\r\n"
                        : "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"feed\"\r\n")
                        + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } catch (IOException e) {
                // closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
