package com.garrobex.email.mail.store;

import android.content.Context;
import android.util.Base64;

import app.common.Logger2;

import com.garrobex.email.mail.AuthenticationException;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.transport.ImapPopConnection;
import com.garrobex.email.provider.contract.HostAuth;

import imap.ImapList;
import imap.ImapResponse;
import imap.ImapResponseParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One logged-in connection to an IMAP server, on the socket of an {@link ImapPopConnection}.
 * Untagged EXISTS and EXPUNGE responses are handed to the folder the connection is attached to.
 */
class ImapConnection {
    final ImapPopConnection transport;
    private final HostAuth hostAuth;
    private final Context context;
    private final Set<String> capabilities = new HashSet<>();
    private ImapResponseParser parser;
    private ImapFolder folder;
    private int nextTag = 1;
    private boolean open;

    ImapConnection(Context context, String accountName, HostAuth hostAuth) {
        this.context = context;
        this.hostAuth = hostAuth;
        this.transport = new ImapPopConnection(context, accountName, hostAuth);
    }

    boolean isOpen() {
        return open;
    }

    boolean hasCapability(String capability) {
        return capabilities.contains(capability.toUpperCase(Locale.US));
    }

    /** Connects, reads the greeting, turns on TLS when the account asks for it, and logs in. */
    void open() throws IOException, MessagingException {
        transport.open();
        parser = new ImapResponseParser(transport.getInputStream());
        ImapResponse greeting = parser.readResponse();
        if (greeting.isAtomAt(0, "BYE")) {
            throw new MessagingException(1, "Server refused the connection: " + greeting.getStatusText());
        }
        open = true;
        readCapabilities(executeCommand("CAPABILITY"));
        if (transport.isTlsEnabled() && !transport.isSslEnabled()) {
            executeCommand("STARTTLS");
            transport.startTls();
            parser = new ImapResponseParser(transport.getInputStream());
            readCapabilities(executeCommand("CAPABILITY"));
        }
        if (!greeting.isAtomAt(0, "PREAUTH")) {
            login();
        }
    }

    private void login() throws IOException, MessagingException {
        String login = hostAuth.login == null ? "" : hostAuth.login;
        List<ImapResponse> responses;
        try {
            if ((hostAuth.flags & HostAuth.FLAG_OAUTH) != 0) {
                String token = hostAuth.getCredential(context) == null ? ""
                        : hostAuth.getCredential(context).getAccessToken();
                String sasl = "user=" + login + "\u0001auth=Bearer " + token + "\u0001\u0001";
                responses = executeCommand("AUTHENTICATE XOAUTH2 " + Base64.encodeToString(
                        sasl.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), true);
            } else {
                responses = executeCommand("LOGIN " + quote(login) + " "
                        + quote(hostAuth.getPassword() == null ? "" : hostAuth.getPassword()), true);
            }
        } catch (ImapStore.ImapException e) {
            throw new AuthenticationException(e.getMessage());
        }
        readCapabilities(responses);
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void readCapabilities(List<ImapResponse> responses) {
        for (ImapResponse response : responses) {
            ImapList list = response.isTypeAt(0, "CAPABILITY") ? response
                    : response.getResponseCode().matchesAtom("CAPABILITY") ? response.getList(1) : null;
            if (list != null) {
                capabilities.clear();
                for (int i = 1; i < list.size(); i++) {
                    capabilities.add(list.getString(i).getString().toUpperCase(Locale.US));
                }
            }
        }
    }

    void attach(ImapFolder folder) {
        this.folder = folder;
    }

    /** Sends a tagged command and returns its tag; a sensitive command is kept out of the log. */
    String sendCommand(String command, boolean sensitive) throws IOException {
        String tag = Integer.toString(nextTag++);
        Logger2.d("BBImapPop", ">>> %s %s", tag, sensitive ? "[sensitive]" : command);
        OutputStream out = transport.getOutputStream();
        out.write((tag + " " + command + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        return tag;
    }

    /** Writes a line with no tag, such as the DONE that ends IDLE. */
    void sendRaw(String line) throws IOException {
        OutputStream out = transport.getOutputStream();
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    ImapResponse readResponse() throws IOException {
        if (parser == null) {
            throw new IOException("Connection is not open");
        }
        ImapResponse response = parser.readResponse();
        Logger2.d("BBImapPop", "<<< %s", response.getRaw());
        if (response.isUntagged() && folder != null) {
            folder.handleExistsOrExpunge(response);
        }
        return response;
    }

    /** Waits at most the timeout for the next response. */
    ImapResponse waitForResponse(int timeout) throws IOException {
        transport.setTimeout(timeout);
        return readResponse();
    }

    List<ImapResponse> executeCommand(String command) throws IOException, MessagingException {
        return executeCommand(command, false);
    }

    private List<ImapResponse> executeCommand(String command, boolean sensitive)
            throws IOException, MessagingException {
        sendCommand(command, sensitive);
        return readUntilTagged();
    }

    /**
     * Sends a command whose lines each end in a literal count: every next line is sent when the
     * server asks for the literal.
     */
    List<ImapResponse> executeSearchCommand(List<String> lines, boolean sensitive)
            throws IOException, MessagingException {
        sendCommand(lines.get(0), sensitive);
        for (int i = 1; i < lines.size(); i++) {
            ImapResponse response;
            do {
                response = readResponse();
                if (response.isTagged()) {
                    throw new ImapStore.ImapException(response);
                }
            } while (!response.isContinuation());
            sendRaw(lines.get(i));
        }
        return readUntilTagged();
    }

    private List<ImapResponse> readUntilTagged() throws IOException, MessagingException {
        List<ImapResponse> responses = new ArrayList<>();
        ImapResponse response;
        do {
            response = readResponse();
            responses.add(response);
        } while (!response.isTagged());
        if (!response.isOk()) {
            throw new ImapStore.ImapException(response);
        }
        return responses;
    }

    /** Sends a NOOP so that an idle server keeps the connection. */
    void ping() {
        try {
            executeCommand("NOOP");
        } catch (IOException | MessagingException e) {
            Logger2.warn("BBImapPop", "NOOP failed: %s", e.getMessage());
        }
    }

    /** Done with the current command: the socket goes back to its default timeout. */
    void release() {
        if (open) {
            transport.setDefaultTimeout();
        }
    }

    /** Detaches the folder; the connection stays logged in for the store to use again. */
    void close() {
        folder = null;
    }

    /** Drops the socket, as after an I/O error. */
    void shutdown() {
        open = false;
        folder = null;
        transport.closeStreams();
    }

    void reset() {
        shutdown();
    }

    /** Logs out and closes the socket. */
    void logout() {
        if (open) {
            try {
                sendCommand("LOGOUT", false);
            } catch (IOException e) {
                Logger2.debug("BBImapPop", "LOGOUT failed: %s", e.getMessage());
            }
        }
        shutdown();
    }
}
