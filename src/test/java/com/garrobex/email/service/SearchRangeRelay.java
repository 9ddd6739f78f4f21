package com.garrobex.email.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A loopback relay in front of GreenMail's IMAP server. GreenMail refuses the sequence set
 * "1:*" in SEARCH (it takes numeric ranges only), so the relay writes it as "1:4294967295",
 * which names the same messages; everything else passes through unchanged. It counts the server's
 * BAD answers.
 */
final class SearchRangeRelay implements AutoCloseable {
    private final ServerSocket server;
    private final int targetPort;
    private final AtomicInteger badAnswers = new AtomicInteger();

    SearchRangeRelay(int targetPort) throws IOException {
        this.targetPort = targetPort;
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "relay-accept");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    int badAnswers() {
        return badAnswers.get();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Socket upstream = new Socket(InetAddress.getLoopbackAddress(), targetPort);
                pump(upstream.getInputStream(), client.getOutputStream(), false);
                pump(client.getInputStream(), upstream.getOutputStream(), true);
            } catch (IOException e) {
                return;
            }
        }
    }

    private void pump(InputStream in, OutputStream out, boolean rewrite) {
        Thread thread = new Thread(() -> {
            try {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    line.write(b);
                    if (b == '\n') {
                        String text = line.toString("ISO-8859-1");
                        if (rewrite && text.contains(" SEARCH ")) {
                            text = text.replace(" 1:* ", " 1:4294967295 ");
                        } else if (!rewrite && text.matches("\\S+ BAD .*\\s*")) {
                            badAnswers.incrementAndGet();
                        }
                        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                        line.reset();
                    }
                }
            } catch (IOException e) {
                // One side closed; the other ends with it.
            } finally {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }, "relay-pump");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
