package com.garrobex.email.mail.store;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.common.Logger2;

import com.garrobex.email.mail.Folder;
import com.garrobex.email.mail.MailStore;
import com.garrobex.email.mail.Message;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;

import imap.ImapList;
import imap.ImapResponse;
import imap.settings.SettingsStore;

import mail.message.MimePart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The IMAP store of an account: a pool of logged-in connections to the server the account's
 * receive settings name, the server's folders, and push (IDLE) on the inbox.
 */
public class ImapStore extends MailStore {
    private final HostAuth hostAuth;
    private final ArrayDeque<ImapConnection> pool = new ArrayDeque<>();
    private ImapConnection lastConnection;
    private String pathDelimiter;
    private IdleThread idleThread;

    /** A command that the server answered with NO or BAD. */
    public static class ImapException extends MessagingException {
        ImapException(ImapResponse response) {
            super(response.getStatusText().getString());
        }
    }

    /** A message of an IMAP folder, filled by fetches. */
    public static class ImapMessage extends MimePart {
        private final ImapFolder folder;

        ImapMessage(String uid, ImapFolder folder) {
            this.folder = folder;
            setServerId(uid);
        }

        public Folder getFolder() {
            return folder;
        }

        /** Reads the fetched RFC 822 text (headers, or the whole message) into this message. */
        void setRawBody(InputStream in) {
            parse(in, true);
        }
    }

    private ImapStore(Account account, Context context) {
        this.account = account;
        this.context = context;
        this.hostAuth = account.getHostAuthRecv(context);
    }

    public static MailStore newInstance(Account account, Context context) {
        return new ImapStore(account, context);
    }

    synchronized ImapConnection acquireConnection() throws MessagingException {
        while (!pool.isEmpty()) {
            ImapConnection connection = pool.poll();
            if (connection.isOpen()) {
                return connection;
            }
        }
        ImapConnection connection = new ImapConnection(context, account.displayName, hostAuth);
        try {
            connection.open();
        } catch (IOException e) {
            connection.shutdown();
            throw new MessagingException(1, "Unable to connect", e);
        } catch (MessagingException e) {
            connection.shutdown();
            throw e;
        }
        lastConnection = connection;
        return connection;
    }

    synchronized void releaseConnection(ImapConnection connection) {
        if (connection != null && connection.isOpen() && !pool.contains(connection)) {
            connection.close();
            pool.add(connection);
        }
    }

    private boolean hasCapability(String capability) {
        ImapConnection connection = lastConnection;
        return connection != null && connection.hasCapability(capability);
    }

    boolean supportsAppendDate() {
        return true;
    }

    boolean supportsGmailExtensions() {
        return hasCapability("X-GM-EXT-1");
    }

    public boolean isIdleSupported() {
        if (lastConnection == null) {
            try {
                releaseConnection(acquireConnection());
            } catch (MessagingException e) {
                return false;
            }
        }
        return hasCapability("IDLE");
    }

    @Override
    public boolean supportsPush() {
        return true;
    }

    @Override
    public Folder getFolder(String name) {
        return new ImapFolder(this, name);
    }

    /** The server's folders, from LIST. */
    @Override
    public Folder[] getFolders() {
        List<Folder> folders = new ArrayList<>();
        ImapConnection connection = null;
        try {
            connection = acquireConnection();
            for (ImapResponse response : connection.executeCommand("LIST \"\" \"*\"")) {
                if (!response.isTypeAt(0, "LIST")) {
                    continue;
                }
                ImapList attributes = response.getList(1);
                if (!response.getString(2).isNil()) {
                    pathDelimiter = response.getString(2).getString();
                }
                boolean selectable = true;
                for (int i = 0; i < attributes.size(); i++) {
                    selectable &= !attributes.getString(i).matchesAtom("\\Noselect");
                }
                if (selectable) {
                    folders.add(getFolder(response.getString(3).getString()));
                }
            }
        } catch (IOException | MessagingException e) {
            Logger2.warn("BBImapPop", "LIST failed: %s", e.getMessage());
            if (connection != null) {
                connection.shutdown();
            }
        } finally {
            releaseConnection(connection);
        }
        return folders.toArray(new Folder[0]);
    }

    public String getPathDelimiter() {
        if (pathDelimiter == null) {
            getFolders();
        }
        return pathDelimiter;
    }

    /** The server path of a folder named name under the folder at path (at the top when null). */
    public String buildServerPath(String path, String name) {
        String encoded = encodeFolderName(name);
        if (path == null || path.isEmpty()) {
            return encoded;
        }
        String delimiter = getPathDelimiter();
        return path + (delimiter == null ? "/" : delimiter) + encoded;
    }

    public String buildRemoteFolderName(String parentRemoteId, String name) {
        return buildServerPath(parentRemoteId, name);
    }

    /** The last segment of a server path. */
    public String toRemoteFolderName(String remoteId) {
        String delimiter = getPathDelimiter();
        if (remoteId == null || delimiter == null || delimiter.isEmpty()) {
            return remoteId;
        }
        return remoteId.substring(remoteId.lastIndexOf(delimiter) + 1);
    }

    /** Decodes IMAP's modified UTF-7 (RFC 3501 5.1.3) to the name a user sees. */
    public static String toDisplayName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < name.length()) {
            char c = name.charAt(i);
            int end = c == '&' ? name.indexOf('-', i) : -1;
            if (end < 0) {
                sb.append(c);
                i++;
            } else if (end == i + 1) {
                sb.append('&');
                i = end + 1;
            } else {
                String b64 = name.substring(i + 1, end).replace(',', '/');
                while (b64.length() % 4 != 0) {
                    b64 += "=";
                }
                byte[] utf16 = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
                sb.append(new String(utf16, 0, utf16.length & ~1, StandardCharsets.UTF_16BE));
                i = end + 1;
            }
        }
        return sb.toString();
    }

    /** Encodes a name in IMAP's modified UTF-7. */
    static String encodeFolderName(String name) {
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        for (int i = 0; i <= name.length(); i++) {
            char c = i < name.length() ? name.charAt(i) : 0;
            boolean direct = i < name.length() && c >= 0x20 && c <= 0x7e;
            if (!direct && i < name.length()) {
                pending.write(c >> 8);
                pending.write(c & 0xff);
                continue;
            }
            if (pending.size() > 0) {
                String b64 = android.util.Base64.encodeToString(pending.toByteArray(), android.util.Base64.NO_WRAP);
                sb.append('&').append(b64.replace('/', ',').replace("=", "")).append('-');
                pending.reset();
            }
            if (direct) {
                sb.append(c == '&' ? "&-" : String.valueOf(c));
            }
        }
        return sb.toString();
    }

    /** "1,2,3" for the UIDs of the messages. */
    static String formatUidSet(Message[] messages) {
        StringBuilder sb = new StringBuilder();
        for (Message message : messages) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(message.getServerId());
        }
        return sb.toString();
    }

    void saveUidNext(String folderName, int uidNext) {
        SettingsStore.putInt(context, account.id, "uidnext:" + folderName, uidNext);
    }

    int getPersistedUidNext(String folderName) {
        return SettingsStore.getInt(context, account.id, "uidnext:" + folderName);
    }

    /** Schedules the job that restarts IDLE once the folder's idle period is over. */
    void scheduleIdle(ImapFolder folder) {
        PersistableBundle extras = new PersistableBundle();
        extras.putLong("account_id", account.id);
        JobInfo job = new JobInfo.Builder((int) (0x1d1e0000 + account.id),
                new ComponentName(context, ImapRestartIdleJob.class))
                .setMinimumLatency(folder.idleTimeout)
                .setExtras(extras)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    /** The push thread of the store, made when create and there is none. */
    public synchronized IdleThread getIdleThread(boolean create) {
        if (idleThread == null && create) {
            idleThread = new IdleThread(context, account);
        }
        return idleThread;
    }

    public synchronized void stopIdle() {
        if (idleThread != null) {
            idleThread.cancel();
            idleThread = null;
        }
    }

    /** Logs in to the server; a refusal comes back as the exception under "validate_exception". */
    @Override
    public Bundle checkSettings(Context context, String action, String account) {
        Bundle result = new Bundle();
        try {
            releaseConnection(acquireConnection());
        } catch (MessagingException e) {
            result.putSerializable("validate_exception", e);
        }
        return result;
    }

    @Override
    public Bundle getDiagnostics() {
        Bundle bundle = new Bundle();
        bundle.putString("protocol", "imap");
        bundle.putInt("pooled_connections", pool.size());
        bundle.putBoolean("idle", idleThread != null && idleThread.isIdling());
        return bundle;
    }

    /**
     * Logs out the pooled connections. The push thread and the connection it holds stay: the sync
     * adapter closes the store after starting push, and the extra handlers stop IDLE themselves.
     */
    @Override
    public void onClose() {
        synchronized (this) {
            for (ImapConnection connection : pool) {
                connection.logout();
            }
            pool.clear();
        }
    }
}
