package com.garrobex.email.mail.store;

import android.content.Context;
import android.os.Bundle;

import com.garrobex.email.mail.AuthenticationException;
import com.garrobex.email.mail.Folder;
import com.garrobex.email.mail.MailStore;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.mail.transport.ImapPopConnection;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;

import mail.message.MimePart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

/**
 * The POP3 store (RFC 1939) of an account: one mailbox, read through sessions with the server
 * the account's receive settings name.
 */
public class Pop3Store extends MailStore {
    private final HostAuth hostAuth;

    /** One logged-in POP3 session. */
    public class Session {
        private final ImapPopConnection connection;

        Session() throws MessagingException {
            connection = new ImapPopConnection(context, account.displayName, hostAuth);
            try {
                connection.open();
                ok(connection.readLineStrict());
                if (connection.isTlsEnabled() && !connection.isSslEnabled()) {
                    command("STLS");
                    connection.startTls();
                }
            } catch (Exception e) {
                connection.closeStreams();
                throw e;
            }
            try {
                command("USER " + (hostAuth.login == null ? "" : hostAuth.login));
                command("PASS " + (hostAuth.getPassword() == null ? "" : hostAuth.getPassword()));
            } catch (MessagingException e) {
                connection.closeStreams();
                throw new AuthenticationException(e.getMessage());
            }
        }

        private String ok(String line) throws MessagingException {
            if (!line.startsWith("+OK")) {
                throw new MessagingException(line);
            }
            return line;
        }

        private String command(String command) throws MessagingException {
            connection.writeLine(command);
            return ok(connection.readLineStrict());
        }

        /** Reads a multi-line answer up to its lone dot, undoing the dot-stuffing. */
        private byte[] readMultiLine() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            String line;
            while (!(line = connection.readLineStrict()).equals(".")) {
                if (line.startsWith("..")) {
                    line = line.substring(1);
                }
                byte[] bytes = line.getBytes(StandardCharsets.ISO_8859_1);
                out.write(bytes, 0, bytes.length);
                out.write('\r');
                out.write('\n');
            }
            return out.toByteArray();
        }

        /** The unique id of each message, keyed to its number in this session. */
        public LinkedHashMap<String, Integer> listUids() throws MessagingException {
            command("UIDL");
            LinkedHashMap<String, Integer> uids = new LinkedHashMap<>();
            for (String line : new String(readMultiLine(), StandardCharsets.ISO_8859_1).split("\r\n")) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 2) {
                    uids.put(fields[1], Integer.parseInt(fields[0]));
                }
            }
            return uids;
        }

        /** The whole message of the number, with the unique id as its server id. */
        public MimePart retrieve(int number, String uid) throws MessagingException {
            command("RETR " + number);
            byte[] data = readMultiLine();
            MimePart message = new MimePart(new ByteArrayInputStream(data));
            message.setServerId(uid);
            message.setSize(data.length);
            message.setInternalDate(message.getSentDate());
            return message;
        }

        public void close() {
            try {
                command("QUIT");
            } catch (MessagingException | RuntimeException e) {
                // The server may already be gone; the socket is closed either way.
            }
            connection.closeStreams();
        }
    }

    private Pop3Store(Account account, Context context) {
        this.account = account;
        this.context = context;
        this.hostAuth = account.getHostAuthRecv(context);
    }

    public static MailStore newInstance(Account account, Context context) {
        return new Pop3Store(account, context);
    }

    public Session openSession() throws MessagingException {
        return new Session();
    }

    /** POP3 has no folders on the server. */
    @Override
    public Folder[] getFolders() {
        return new Folder[0];
    }

    /** Logs in to the server; a refusal comes back as the exception under "validate_exception". */
    @Override
    public Bundle checkSettings(Context context, String action, String account) {
        Bundle result = new Bundle();
        try {
            openSession().close();
        } catch (MessagingException e) {
            result.putSerializable("validate_exception", e);
        }
        return result;
    }

    @Override
    public Bundle getDiagnostics() {
        Bundle bundle = new Bundle();
        bundle.putString("protocol", "pop3");
        return bundle;
    }
}
