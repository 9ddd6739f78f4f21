package com.garrobex.email.mail;

import android.content.Context;
import android.util.Base64;

import app.common.Logger2;
import app.ssl.CertNotificationHelper;

import com.garrobex.email.mail.transport.ImapPopConnection;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import mail.message.MessageWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the messages of an account over SMTP (RFC 5321) to the server its send settings name.
 * A reply of the server that refuses a command becomes a MessagingException of code 24 whose
 * text begins with the reply code.
 */
public class Transport {
    private final Context context;
    private final Account account;
    private final HostAuth hostAuth;
    private ImapPopConnection connection;
    private CertNotificationHelper certHelper;

    private Transport(Context context, Account account, HostAuth hostAuth) {
        this.context = context;
        this.account = account;
        this.hostAuth = hostAuth;
    }

    public static Transport getInstance(Context context, Account account) throws MessagingException {
        HostAuth send = account.hostAuthSend != null ? account.hostAuthSend
                : HostAuth.restoreHostAuthWithId(context, account.hostAuthKeySend);
        if (send == null) {
            throw new MessagingException("No send settings for " + Logger2.toSafeString(account.displayName));
        }
        return new Transport(context, account, send);
    }

    public void open() throws MessagingException {
        connection = new ImapPopConnection(context, account.displayName, hostAuth);
        try {
            connection.open();
            expect(reply(), 220);
            String domain = "localhost";
            List<String> ehlo = command("EHLO " + domain, 250);
            if (connection.isTlsEnabled() && !connection.isSslEnabled()) {
                command("STARTTLS", 220);
                connection.startTls();
                ehlo = command("EHLO " + domain, 250);
            }
            String login = hostAuth.login;
            if (login != null && !login.isEmpty()) {
                String password = hostAuth.getPassword() == null ? "" : hostAuth.getPassword();
                String plain = Base64.encodeToString(("\0" + login + "\0" + password).getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP);
                try {
                    command("AUTH PLAIN " + plain, 235);
                } catch (MessagingException e) {
                    throw new AuthenticationException(e.getMessage());
                }
            }
            Logger2.d("BBImapPop", "SMTP ready, %d extensions", ehlo.size());
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /** Reads one reply, all of its lines; the last line starts with the code and a space. */
    private List<String> reply() {
        List<String> lines = new ArrayList<>();
        String line;
        do {
            line = connection.readLineStrict();
            lines.add(line);
        } while (line.length() > 3 && line.charAt(3) == '-');
        return lines;
    }

    private static List<String> expect(List<String> reply, int code) throws MessagingException {
        String last = reply.get(reply.size() - 1);
        if (!last.startsWith(Integer.toString(code))) {
            throw new MessagingException(24, last);
        }
        return reply;
    }

    private List<String> command(String command, int code) throws MessagingException {
        connection.writeLine(command);
        return expect(reply(), code);
    }

    /** Sends the stored message to each of its To, Cc and Bcc recipients. */
    public void sendMessage(long messageId) throws MessagingException {
        MessageValue message = MessageValue.loadWithBody(context, messageId, true);
        if (message == null) {
            throw new MessagingException("Message " + messageId + " not found");
        }
        if (connection == null) {
            open();
        }
        try {
            command("MAIL FROM:<" + account.getEmailAddress() + ">", 250);
            for (int type = 0; type <= 3; type++) {
                if (type == 1) {
                    continue;
                }
                for (MessageContactValue contact : message.getContactsByType(type)) {
                    command("RCPT TO:<" + contact.address + ">", 250);
                }
            }
            command("DATA", 354);
        } catch (MessagingException e) {
            try {
                command("RSET", 250);
            } catch (MessagingException reset) {
                close();
            }
            throw e;
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            MessageWriter.writeMessage(context, message, text, false, false, message.getAttachments(), false);
            OutputStream out = connection.getOutputStream();
            for (String line : text.toString("UTF-8").split("\r?\n", -1)) {
                out.write(((line.startsWith(".") ? "." : "") + line + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            out.flush();
        } catch (IOException e) {
            throw new MessagingException(1, e.toString());
        }
        command(".", 250);
    }

    /** Tells the user of the certificate the server gave, so that it can be trusted. */
    public void certValidationFailed(MessagingException e) {
        certHelper().handleUntrustedCertError(e);
    }

    public void sendTrustedConnectionSucceeded() {
        certHelper().onConnectionSuccess();
    }

    private CertNotificationHelper certHelper() {
        if (certHelper == null) {
            certHelper = new CertNotificationHelper(context, hostAuth);
        }
        return certHelper;
    }

    public void close() {
        if (connection != null) {
            try {
                connection.writeLine("QUIT");
            } catch (RuntimeException e) {
                Logger2.debug("BBImapPop", "QUIT failed: %s", e.getMessage());
            }
            connection.closeStreams();
            connection = null;
        }
    }
}
