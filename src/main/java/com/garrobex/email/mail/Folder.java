package com.garrobex.email.mail;

import android.content.Context;

import com.garrobex.email.service.SearchParams;
import com.garrobex.message.service.MessageValue;

/**
 * A mailbox on the server of a store.
 */
public abstract class Folder {
    public enum OpenMode {
        READ_WRITE, READ_ONLY
    }

    public enum FolderType {
        HOLDS_FOLDERS, HOLDS_MESSAGES
    }

    /** Told of each message a fetch or search returns, and of the progress of a part's download. */
    public interface MessageCallback {
        void onMessage(Message message);

        void onProgress(int percent);
    }

    /** Told of the new UID a copied message has in the destination folder. */
    public interface CopyListener {
        void onMessageCopied(Message message, String newUid);
    }

    public abstract void open(OpenMode mode) throws MessagingException;

    public abstract void close(boolean expunge);

    public abstract boolean isOpen();

    public abstract OpenMode getMode();

    public abstract String getName();

    public abstract boolean exists() throws MessagingException;

    public abstract boolean existsOn(Folder folder) throws MessagingException;

    public abstract boolean create(FolderType type) throws MessagingException;

    public abstract boolean delete() throws MessagingException;

    public abstract boolean rename(String oldName, String newName) throws MessagingException;

    public abstract Message newMessage(String uid);

    public abstract Message createMessage(String uid);

    public abstract Message findMessage(String uid) throws MessagingException;

    public abstract Message[] getMessagesInRange(long oldest, long newest, MessageCallback callback)
            throws MessagingException;

    public abstract Message[] searchMessages(SearchParams params, MessageCallback callback)
            throws MessagingException;

    public abstract void fetch(Message[] messages, FetchProfile profile, MessageCallback callback)
            throws MessagingException;

    public abstract String appendMessage(Context context, MessageValue message) throws MessagingException;

    public abstract void copyMessages(Message[] messages, Folder folder, CopyListener listener)
            throws MessagingException;

    public abstract void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException;

    public abstract Message[] expunge() throws MessagingException;

    public abstract boolean hasNewMessages();

    public abstract void scheduleIdleRefresh();
}
