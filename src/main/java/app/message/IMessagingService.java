/*
 * Defines a Binder IPC contract for message, folder and sync operations. A caller-side Proxy packs
 * each call into a Parcel, and a service-side Stub unpacks it and runs a subclass's
 * implementation. A call flows from the Proxy, which writes the descriptor token and the arguments
 * and calls IBinder.transact, to Stub.onTransact, which checks the token, reads the arguments in
 * the same order, calls the method and writes the reply. The reply holds an exception header, then
 * any return value, then, for every method but getVersion, an int flag and a ServiceResult, which
 * the Proxy reads back in that order into the caller's object. Both sides share the transaction
 * code table and the descriptor string, so any change to either, or to the order of a write or
 * read, must be made on both sides together.
 */
package app.message;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.garrobex.message.service.MessageFilter;
import com.garrobex.message.service.MessageValue;
import com.garrobex.message.service.ServiceResult;

/**
 * Every method except getVersion takes a ServiceResult that is used only as an output. The Proxy
 * never sends its contents, and the Stub hands the implementation a new one. The Proxy then fills
 * the caller's object from the reply, and the Stub always sends it, so callers must pass a
 * non-null ServiceResult.
 */
public interface IMessagingService extends IInterface {
    /**
     * The boolean crosses the wire as an int, 1 for true and 0 for false; the Stub treats any
     * non-zero int as true.
     */
    void setSyncEnabled(String accountName, boolean isEnabled, ServiceResult result) throws RemoteException;

    /**
     * Wire layout is sourceId as a long, then uid as a String, read back in that order by the Stub
     * under code 17.
     */
    void deleteMessage(long sourceId, String uid, ServiceResult result) throws RemoteException;

    void archiveMessage(long sourceId, String uid, ServiceResult result) throws RemoteException;

    /**
     * isFlagged travels as an int after sourceId and uid, and the Stub reads it back as a boolean.
     */
    void setMessageFlag(long sourceId, String uid, boolean isFlagged, ServiceResult result) throws RemoteException;

    /**
     * The MessageValue may be null and travels behind an int flag. The returned String, which may
     * be null, is read from the reply before the ServiceResult.
     */
    String createMessage(long sourceId, MessageValue message, ServiceResult result) throws RemoteException;

    /**
     * folderType is passed as a raw int with no range check on either side of the wire.
     */
    void moveMessage(long sourceId, String uid, int folderType, ServiceResult result) throws RemoteException;

    /**
     * Wire layout is long, String, then the flag-prefixed MessageValue; the returned String is
     * whatever the implementation returned, not the uid that was sent.
     */
    String updateMessage(long sourceId, String uid, MessageValue message, ServiceResult result) throws RemoteException;

    void removeFolder(long sourceId, String uid, ServiceResult result) throws RemoteException;

    /**
     * The flag-prefixed filter is written before delay, and the Stub reads them in that order.
     */
    void applyFilter(long sourceId, MessageFilter filter, int delay, ServiceResult result) throws RemoteException;

    /**
     * This is the only method whose result is a long; it travels as a raw long ahead of the
     * ServiceResult flag.
     */
    long insertFromUri(Uri sourceUri, ServiceResult result) throws RemoteException;

    void setRead(long sourceId, String uid, boolean isRead, ServiceResult result) throws RemoteException;

    void restoreMessage(long sourceId, String uid, ServiceResult result) throws RemoteException;

    /**
     * This is the one method with no ServiceResult: its reply holds just the exception header and
     * a single int.
     */
    int getVersion() throws RemoteException;

    /**
     * messageId sits between sourceId and the message flag on the wire; the String that comes back
     * replaces nothing on the caller's side and is simply returned.
     */
    String insertMessage(long sourceId, String messageId, MessageValue message, ServiceResult result) throws RemoteException;

    void cancelSend(long sourceId, String uid, ServiceResult result) throws RemoteException;

    /**
     * Both the argument and the returned Bundle may be null. Each travels behind its own int flag:
     * 1 followed by the Bundle's contents, or just 0.
     */
    Bundle callExtension(Bundle extras, ServiceResult result) throws RemoteException;

    /**
     * Arguments go on the wire as long, String, String, long, then the flag-prefixed MessageValue.
     * The Stub reads the same five in the same order, so reordering parameters here means changing
     * both sides.
     */
    String sendMessage(long sourceId, String messageId, String text, long value, MessageValue messageValue, ServiceResult result) throws RemoteException;

    /**
     * The Uri may be null and travels behind an int flag after sourceId and uid; the returned
     * String comes from the implementation.
     */
    String addAttachment(long sourceId, String uid, Uri attachment, ServiceResult result) throws RemoteException;

    void setPriority(long sourceId, String uid, int priority, ServiceResult result) throws RemoteException;

    void setMessageState(long sourceId, String uid, int folderType, ServiceResult result) throws RemoteException;

    /**
     * This has the same argument layout as startSync (a String, then three longs) but a different
     * code, 22 against 6. Only the code tells the Stub which method to run.
     */
    void syncAccount(String accountName, long folderId, long windowSize, long windowOffset, ServiceResult result) throws RemoteException;

    void flagMessage(long sourceId, String uid, ServiceResult result) throws RemoteException;

    /**
     * The returned String is read before the ServiceResult flag, mirroring the Stub's write order
     * for code 16.
     */
    String queryMessages(long sourceId, MessageFilter filter, ServiceResult result) throws RemoteException;

    String saveMessage(long sourceId, MessageValue message, ServiceResult result) throws RemoteException;

    /**
     * Four arguments travel as long, String, long, then isExchangeId as 1 or 0.
     */
    void setMessageFolder(long sourceId, String uid, long folderId, boolean isExchangeId, ServiceResult result) throws RemoteException;

    void startSync(String accountName, long folderId, long windowSize, long windowOffset, ServiceResult result) throws RemoteException;

    /**
     * This takes no sourceId. The returned MessageValue may be null and comes back behind an int
     * flag, followed by the usual ServiceResult flag.
     */
    MessageValue getMessageByUid(String uid, ServiceResult result) throws RemoteException;

    void moveToFolder(long sourceId, String uid, long folderId, ServiceResult result) throws RemoteException;

    /**
     * The boolean result travels as an int read before the ServiceResult flag.
     */
    boolean isMessageValid(long sourceId, ServiceResult result) throws RemoteException;

    /**
     * Service-side base class: a subclass supplies the method bodies, and the Binder it extends
     * delivers each incoming transaction to onTransact, which decodes it and calls them.
     */
    abstract class Stub extends Binder implements IMessagingService {
        /**
         * Transaction codes, one per method, cover 1 through 29 with no gaps or repeats. The Proxy
         * and onTransact both switch on them, so renumbering one breaks calls between builds that
         * disagree on the table.
         */
        static final int TRANSACTION_addAttachment = 14;
        static final int TRANSACTION_applyFilter = 15;
        static final int TRANSACTION_archiveMessage = 20;
        static final int TRANSACTION_callExtension = 28;
        static final int TRANSACTION_cancelSend = 24;
        static final int TRANSACTION_createMessage = 3;
        static final int TRANSACTION_deleteMessage = 17;
        static final int TRANSACTION_flagMessage = 19;
        static final int TRANSACTION_getMessageByUid = 26;
        static final int TRANSACTION_getVersion = 1;
        static final int TRANSACTION_insertFromUri = 27;
        static final int TRANSACTION_insertMessage = 5;
        static final int TRANSACTION_isMessageValid = 29;
        static final int TRANSACTION_moveMessage = 13;
        static final int TRANSACTION_moveToFolder = 11;
        static final int TRANSACTION_queryMessages = 16;
        static final int TRANSACTION_removeFolder = 21;
        static final int TRANSACTION_restoreMessage = 9;
        static final int TRANSACTION_saveMessage = 2;
        static final int TRANSACTION_sendMessage = 25;
        static final int TRANSACTION_setMessageFlag = 8;
        static final int TRANSACTION_setMessageFolder = 10;
        static final int TRANSACTION_setMessageState = 7;
        static final int TRANSACTION_setPriority = 12;
        static final int TRANSACTION_setRead = 18;
        static final int TRANSACTION_setSyncEnabled = 23;
        static final int TRANSACTION_startSync = 6;
        static final int TRANSACTION_syncAccount = 22;
        static final int TRANSACTION_updateMessage = 4;

        private static class Proxy implements IMessagingService {
            /**
             * Binder of the remote service; every call goes through it, and asBinder hands it
             * back.
             */
            private IBinder remote;

            /**
             * Keeps the binder as given; asInterface only constructs a Proxy after it has ruled
             * out a null binder.
             */
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void setSyncEnabled(String accountName, boolean isEnabled, ServiceResult result) throws RemoteException {
                // Both Parcels come from the shared pool and return to it in the finally block, so
                // they are recycled even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The descriptor token must come first, because onTransact checks it with
                    // enforceInterface before reading any argument.
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeString(accountName);
                    data.writeInt(isEnabled ? 1 : 0);
                    // Flags 0 makes this a two-way call: the thread blocks until the service has
                    // filled in reply.
                    this.remote.transact(TRANSACTION_setSyncEnabled, data, reply, 0);
                    // Rethrows any exception the service side recorded in place of the
                    // no-exception header, so nothing after this point is read when the call
                    // failed.
                    reply.readException();
                    // A non-zero flag means a ServiceResult follows. The Stub always writes 1, so
                    // with that Stub the caller's result is always filled from the reply.
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deleteMessage(long sourceId, String uid, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    // sourceId goes before uid, matching the Stub's readLong then readString for
                    // code 17.
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    this.remote.transact(TRANSACTION_deleteMessage, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void archiveMessage(long sourceId, String uid, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    // This uses the same layout as deleteMessage; only the code, 20 instead of 17,
                    // makes the Stub call archiveMessage.
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    this.remote.transact(TRANSACTION_archiveMessage, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMessageFlag(long sourceId, String uid, boolean isFlagged, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    // isFlagged follows the uid as an int, 1 or 0.
                    data.writeInt(isFlagged ? 1 : 0);
                    this.remote.transact(TRANSACTION_setMessageFlag, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String createMessage(long sourceId, MessageValue message, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    // A null message is sent as a lone 0. Otherwise 1 is written and then the
                    // MessageValue's own fields, which the Stub rebuilds with
                    // MessageValue.CREATOR.
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_createMessage, data, reply, 0);
                    reply.readException();
                    // The return String must be read before the ServiceResult flag because the
                    // Stub writes it first; swapping the two reads would misparse the rest of the
                    // reply.
                    String returned = reply.readString();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return returned;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void moveMessage(long sourceId, String uid, int folderType, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    // folderType is written as given; nothing here checks its range.
                    data.writeInt(folderType);
                    this.remote.transact(TRANSACTION_moveMessage, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String updateMessage(long sourceId, String uid, MessageValue message, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    // uid is written between sourceId and the message flag, which is the only
                    // difference from createMessage's layout.
                    data.writeString(uid);
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_updateMessage, data, reply, 0);
                    reply.readException();
                    String returned = reply.readString();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return returned;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeFolder(long sourceId, String uid, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    // This uses the same long-then-String layout as deleteMessage, sent under code
                    // 21.
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    this.remote.transact(TRANSACTION_removeFolder, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void applyFilter(long sourceId, MessageFilter filter, int delay, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    if (filter != null) {
                        data.writeInt(1);
                        filter.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // delay is written after the whole filter payload, so the Stub can read it
                    // only after fully parsing the filter.
                    data.writeInt(delay);
                    this.remote.transact(TRANSACTION_applyFilter, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long insertFromUri(Uri sourceUri, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    // A null Uri becomes a single 0 int. Otherwise 1 is written, followed by the
                    // Uri's own parcel form, which the Stub rebuilds with Uri.CREATOR.
                    if (sourceUri != null) {
                        data.writeInt(1);
                        sourceUri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_insertFromUri, data, reply, 0);
                    reply.readException();
                    // This is read as a long before the flag, since the Stub writes writeLong and
                    // then writeInt(1).
                    long returned = reply.readLong();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return returned;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setRead(long sourceId, String uid, boolean isRead, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    // isRead follows the uid as an int, 1 or 0.
                    data.writeInt(isRead ? 1 : 0);
                    this.remote.transact(TRANSACTION_setRead, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void restoreMessage(long sourceId, String uid, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    // This uses the same long-then-String layout as deleteMessage, sent under code
                    // 9.
                    data.writeString(uid);
                    this.remote.transact(TRANSACTION_restoreMessage, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    // No arguments follow the token; the Stub reads nothing from data for code 1.
                    this.remote.transact(TRANSACTION_getVersion, data, reply, 0);
                    reply.readException();
                    // The reply has no ServiceResult flag, so this int is the last value read.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String insertMessage(long sourceId, String messageId, MessageValue message, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    // messageId sits between sourceId and the message flag; case 5 reads it back
                    // and passes it to insertMessage.
                    data.writeString(messageId);
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_insertMessage, data, reply, 0);
                    reply.readException();
                    String returned = reply.readString();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return returned;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle callExtension(Bundle extras, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    if (extras != null) {
                        data.writeInt(1);
                        // The Bundle's own writeToParcel follows the 1 flag, and the Stub rebuilds
                        // it with Bundle.CREATOR.
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_callExtension, data, reply, 0);
                    reply.readException();
                    // This reads the Bundle's presence flag first. For a null Bundle the Stub
                    // writes 0, then 1, then the ServiceResult, so this returns null while still
                    // filling result.
                    Bundle returned = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return returned;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String sendMessage(long sourceId, String messageId, String text, long value, MessageValue messageValue, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    // sourceId, messageId, text and value go on in this order, matching the four
                    // reads in case 25 that precede the MessageValue flag.
                    data.writeLong(sourceId);
                    data.writeString(messageId);
                    data.writeString(text);
                    data.writeLong(value);
                    if (messageValue != null) {
                        data.writeInt(1);
                        messageValue.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                    String returned = reply.readString();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return returned;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String addAttachment(long sourceId, String uid, Uri attachment, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    // A null attachment is sent as a lone 0; otherwise 1 is written, then the Uri.
                    if (attachment != null) {
                        data.writeInt(1);
                        attachment.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_addAttachment, data, reply, 0);
                    reply.readException();
                    // The String that comes back is the implementation's return value; case 14
                    // reuses its uid variable to hold it.
                    String returned = reply.readString();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return returned;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPriority(long sourceId, String uid, int priority, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    // priority travels as a raw int after uid.
                    data.writeInt(priority);
                    this.remote.transact(TRANSACTION_setPriority, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMessageState(long sourceId, String uid, int folderType, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    // This uses the same layout as moveMessage (long, String, int) under code 7
                    // instead of 13.
                    data.writeInt(folderType);
                    this.remote.transact(TRANSACTION_setMessageState, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void syncAccount(String accountName, long folderId, long windowSize, long windowOffset, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    // The account name goes first, then folderId, windowSize and windowOffset as
                    // longs, in the order case 22 reads them.
                    data.writeString(accountName);
                    data.writeLong(folderId);
                    data.writeLong(windowSize);
                    data.writeLong(windowOffset);
                    this.remote.transact(TRANSACTION_syncAccount, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void flagMessage(long sourceId, String uid, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    this.remote.transact(TRANSACTION_flagMessage, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String queryMessages(long sourceId, MessageFilter filter, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    // The filter may be null and is sent behind the same 1-or-0 flag as in
                    // applyFilter.
                    if (filter != null) {
                        data.writeInt(1);
                        filter.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_queryMessages, data, reply, 0);
                    reply.readException();
                    // The returned String is read before the flag, as case 16 writes it first.
                    String returned = reply.readString();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return returned;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMessageFolder(long sourceId, String uid, long folderId, boolean isExchangeId, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    // Four values follow the token: long, String, long, then isExchangeId as 1 or
                    // 0, which case 10 reads back in the same order.
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    data.writeLong(folderId);
                    data.writeInt(isExchangeId ? 1 : 0);
                    this.remote.transact(TRANSACTION_setMessageFolder, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startSync(String accountName, long folderId, long windowSize, long windowOffset, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    // This uses the same layout as syncAccount, but under code 6.
                    data.writeString(accountName);
                    data.writeLong(folderId);
                    data.writeLong(windowSize);
                    data.writeLong(windowOffset);
                    this.remote.transact(TRANSACTION_startSync, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public MessageValue getMessageByUid(String uid, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    // Only the uid follows the token.
                    data.writeString(uid);
                    this.remote.transact(TRANSACTION_getMessageByUid, data, reply, 0);
                    reply.readException();
                    // This reads the presence flag written by ParcelHelper.writeTypedObject: 0
                    // gives null, while 1 makes MessageValue.CREATOR read the fields that follow.
                    MessageValue returned = reply.readInt() != 0 ? MessageValue.CREATOR.createFromParcel(reply) : null;
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return returned;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void moveToFolder(long sourceId, String uid, long folderId, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    // folderId goes after uid as a long, and case 11 reads long, String, long.
                    data.writeLong(folderId);
                    this.remote.transact(TRANSACTION_moveToFolder, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isMessageValid(long sourceId, ServiceResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    this.remote.transact(TRANSACTION_isMessageValid, data, reply, 0);
                    reply.readException();
                    // Any non-zero int counts as true; the Stub writes 1 or 0.
                    boolean valid = reply.readInt() != 0;
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                    return valid;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelSend(long sourceId, String uid, ServiceResult result) throws RemoteException {

                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    data.writeString(uid);
                    // The literal 24 is the value of TRANSACTION_cancelSend, so onTransact
                    // dispatches it to case 24; the two must be kept equal.
                    this.remote.transact(24, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String saveMessage(long sourceId, MessageValue message, ServiceResult result) throws RemoteException {
                // This is declared outside the try so it can be returned after the finally block.
                // If transact or readException throws, the method exits by exception instead.
                String response;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(sourceId);
                    if (message != null) {
                        data.writeInt(1);
                        message.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The literal 2 is the value of TRANSACTION_saveMessage, which case 2 in
                    // onTransact handles.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    response = reply.readString();
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return response;
            }

        }
        /**
         * attachInterface registers this object under the descriptor, so queryLocalInterface on it
         * returns the object itself, which lets asInterface skip the Proxy in the same process.
         */
        public Stub()
        {
            attachInterface(this, "com.garrobex.message.service.IMessagingService");
        }

        /**
         * A null binder yields null rather than a Proxy.
         */
        public static IMessagingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder whose Stub was attached in this process returns itself here; a remote
            // binder returns null.
            IInterface localInterface = binder.queryLocalInterface("com.garrobex.message.service.IMessagingService");
            // When the local object implements IMessagingService, calls go straight to it with no
            // parceling. Otherwise each call to asInterface wraps the binder in a new Proxy.
            return (localInterface == null || !(localInterface instanceof IMessagingService)) ? new Proxy(binder) : (IMessagingService) localInterface;
        }

        /**
         * Runs each incoming call: it reads arguments in the exact order the Proxy wrote them,
         * calls the method, then writes the no-exception header, any return value, the flag 1 and
         * the ServiceResult. It returns true for every code it handles and defers the rest to
         * Binder.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token check applies only from FIRST_CALL_TRANSACTION up to
            // LAST_CALL_TRANSACTION, which covers all 29 method codes. A code outside that range,
            // such as the descriptor query below, skips it.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.garrobex.message.service.IMessagingService");
            }
            switch (code) {
                // getVersion writes only the header and the version int, with no ServiceResult.
                case TRANSACTION_getVersion /*1*/: {
                    int version = getVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
                }
                case TRANSACTION_saveMessage /*2*/: {
                    long sourceId;
                    MessageValue messageValue;
                    ServiceResult serviceResult;
                    sourceId = data.readLong();
                    // The presence flag comes first; 0 means the caller sent a null MessageValue.
                    if (data.readInt() != 0) {
                        messageValue = MessageValue.CREATOR.createFromParcel(data);
                    } else {
                        messageValue = null;
                    }
                    // A new ServiceResult is made for each call, so whatever the caller held in
                    // its own object never reaches the implementation.
                    serviceResult = new ServiceResult();
                    String saveMessage = saveMessage(sourceId, messageValue, serviceResult);
                    reply.writeNoException();
                    reply.writeString(saveMessage);
                    // This writes 1 unconditionally: the ServiceResult here is never null, so the
                    // Proxy always reads it.
                    reply.writeInt(1);
                    // The flags argument is TRANSACTION_getVersion, whose value 1 is handed to
                    // ServiceResult.writeToParcel unchanged; every case below does the same.
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_createMessage /*3*/: {
                    long sourceId;
                    MessageValue messageValue;
                    ServiceResult serviceResult;
                    sourceId = data.readLong();
                    if (data.readInt() != 0) {
                        messageValue = MessageValue.CREATOR.createFromParcel(data);
                    } else {
                        messageValue = null;
                    }
                    serviceResult = new ServiceResult();
                    String createMessage = createMessage(sourceId, messageValue, serviceResult);
                    reply.writeNoException();
                    reply.writeString(createMessage);
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_updateMessage /*4*/: {
                    MessageValue messageValue;
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    if (data.readInt() != 0) {
                        messageValue = MessageValue.CREATOR.createFromParcel(data);
                    } else {
                        messageValue = null;
                    }
                    serviceResult = new ServiceResult();
                    // uid is reused to carry updateMessage's returned String, so the reply holds
                    // that return value, not the uid the caller sent.
                    uid = updateMessage(sourceId, uid, messageValue, serviceResult);
                    reply.writeNoException();
                    reply.writeString(uid);
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_insertMessage /*5*/: {
                    MessageValue messageValue;
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String messageId = data.readString();
                    if (data.readInt() != 0) {
                        messageValue = MessageValue.CREATOR.createFromParcel(data);
                    } else {
                        messageValue = null;
                    }
                    serviceResult = new ServiceResult();
                    // messageId is reused in the same way and now holds insertMessage's return
                    // value.
                    messageId = insertMessage(sourceId, messageId, messageValue, serviceResult);
                    reply.writeNoException();
                    reply.writeString(messageId);
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_startSync /*6*/: {
                    ServiceResult serviceResult;
                    String accountName = data.readString();
                    long folderId = data.readLong();
                    long windowSize = data.readLong();
                    long windowOffset = data.readLong();
                    serviceResult = new ServiceResult();
                    startSync(accountName, folderId, windowSize, windowOffset, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_setMessageState /*7*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    int folderType = data.readInt();
                    serviceResult = new ServiceResult();
                    setMessageState(sourceId, uid, folderType, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_setMessageFlag /*8*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    // Any non-zero int is read as true.
                    boolean isFlagged = data.readInt() != 0;
                    serviceResult = new ServiceResult();
                    setMessageFlag(sourceId, uid, isFlagged, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_restoreMessage /*9*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    serviceResult = new ServiceResult();
                    restoreMessage(sourceId, uid, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_setMessageFolder /*10*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    long folderId = data.readLong();
                    boolean isExchangeId = data.readInt() != 0;
                    serviceResult = new ServiceResult();
                    setMessageFolder(sourceId, uid, folderId, isExchangeId, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_moveToFolder /*11*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    long folderId = data.readLong();
                    serviceResult = new ServiceResult();
                    moveToFolder(sourceId, uid, folderId, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_setPriority /*12*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    int priority = data.readInt();
                    serviceResult = new ServiceResult();
                    setPriority(sourceId, uid, priority, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_moveMessage /*13*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    int folderType = data.readInt();
                    serviceResult = new ServiceResult();
                    moveMessage(sourceId, uid, folderType, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_addAttachment /*14*/: {
                    Uri uri;
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    if (data.readInt() != 0) {
                        uri = Uri.CREATOR.createFromParcel(data);
                    } else {
                        uri = null;
                    }
                    serviceResult = new ServiceResult();
                    // uid now holds addAttachment's return value, which is what goes into the
                    // reply.
                    uid = addAttachment(sourceId, uid, uri, serviceResult);
                    reply.writeNoException();
                    reply.writeString(uid);
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_applyFilter /*15*/: {
                    MessageFilter messageFilter;
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    if (data.readInt() != 0) {
                        messageFilter = MessageFilter.CREATOR.createFromParcel(data);
                    } else {
                        messageFilter = null;
                    }
                    // delay can only be read after the filter flag and, if present, the full
                    // filter.
                    int delay = data.readInt();
                    serviceResult = new ServiceResult();
                    applyFilter(sourceId, messageFilter, delay, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_queryMessages /*16*/: {
                    MessageFilter messageFilter;
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    if (data.readInt() != 0) {
                        messageFilter = MessageFilter.CREATOR.createFromParcel(data);
                    } else {
                        messageFilter = null;
                    }
                    serviceResult = new ServiceResult();
                    String queryMessages = queryMessages(sourceId, messageFilter, serviceResult);
                    reply.writeNoException();
                    reply.writeString(queryMessages);
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_deleteMessage /*17*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    serviceResult = new ServiceResult();
                    deleteMessage(sourceId, uid, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_setRead /*18*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    boolean isRead = data.readInt() != 0;
                    serviceResult = new ServiceResult();
                    setRead(sourceId, uid, isRead, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_flagMessage /*19*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    serviceResult = new ServiceResult();
                    flagMessage(sourceId, uid, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_archiveMessage /*20*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    serviceResult = new ServiceResult();
                    archiveMessage(sourceId, uid, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_removeFolder /*21*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    serviceResult = new ServiceResult();
                    removeFolder(sourceId, uid, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                // This reads a String and three longs, the same layout as case 6, and calls
                // syncAccount instead of startSync.
                case TRANSACTION_syncAccount /*22*/: {
                    ServiceResult serviceResult;
                    String accountName = data.readString();
                    long folderId = data.readLong();
                    long windowSize = data.readLong();
                    long windowOffset = data.readLong();
                    serviceResult = new ServiceResult();
                    syncAccount(accountName, folderId, windowSize, windowOffset, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                // The boolean is rebuilt from the int the Proxy wrote after the account name.
                case TRANSACTION_setSyncEnabled /*23*/: {
                    ServiceResult serviceResult;
                    String accountName = data.readString();
                    boolean isEnabled = data.readInt() != 0;
                    serviceResult = new ServiceResult();
                    setSyncEnabled(accountName, isEnabled, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                case TRANSACTION_cancelSend /*24*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String uid = data.readString();
                    serviceResult = new ServiceResult();
                    cancelSend(sourceId, uid, serviceResult);
                    reply.writeNoException();
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                // The reads run long, String, String, long, then the MessageValue flag, matching
                // sendMessage's write order in the Proxy.
                case TRANSACTION_sendMessage /*25*/: {
                    MessageValue messageValue;
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    String messageId = data.readString();
                    String text = data.readString();
                    long value = data.readLong();
                    if (data.readInt() != 0) {
                        messageValue = MessageValue.CREATOR.createFromParcel(data);
                    } else {
                        messageValue = null;
                    }
                    serviceResult = new ServiceResult();
                    String sendMessage = sendMessage(sourceId, messageId, text, value, messageValue, serviceResult);
                    reply.writeNoException();
                    reply.writeString(sendMessage);
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                // Only the uid is read; the reply carries a nullable MessageValue before the
                // ServiceResult.
                case TRANSACTION_getMessageByUid /*26*/: {
                    ServiceResult serviceResult;
                    String uid = data.readString();
                    serviceResult = new ServiceResult();
                    MessageValue messageByUid = getMessageByUid(uid, serviceResult);
                    reply.writeNoException();
                    // writeTypedObject writes 0 for a null result, or 1 followed by the
                    // MessageValue, matching the Proxy's flag read. The int 1 after it is the
                    // separate ServiceResult flag.
                    ParcelHelper.writeTypedObject(reply, messageByUid, TRANSACTION_getVersion);
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                // The Uri arrives behind its presence flag and may be null when handed to
                // insertFromUri.
                case TRANSACTION_insertFromUri /*27*/: {
                    Uri uri;
                    ServiceResult serviceResult;
                    if (data.readInt() != 0) {
                        uri = Uri.CREATOR.createFromParcel(data);
                    } else {
                        uri = null;
                    }
                    serviceResult = new ServiceResult();
                    long insertFromUri = insertFromUri(uri, serviceResult);
                    reply.writeNoException();
                    reply.writeLong(insertFromUri);
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                // The incoming Bundle is read behind its own flag, and the returned one is written
                // behind another.
                case TRANSACTION_callExtension /*28*/: {
                    Bundle bundle;
                    ServiceResult serviceResult;
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    serviceResult = new ServiceResult();
                    Bundle callExtension = callExtension(bundle, serviceResult);
                    reply.writeNoException();
                    // The same pattern applies for Bundle: a null return gives the reply sequence
                    // header, 0, 1, then the ServiceResult.
                    ParcelHelper.writeTypedObject(reply, callExtension, TRANSACTION_getVersion);
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                // Only sourceId is read; the boolean result goes back as an int ahead of the
                // ServiceResult.
                case TRANSACTION_isMessageValid /*29*/: {
                    ServiceResult serviceResult;
                    long sourceId = data.readLong();
                    serviceResult = new ServiceResult();
                    boolean isMessageValid = isMessageValid(sourceId, serviceResult);
                    reply.writeNoException();
                    // TRANSACTION_getVersion is 1 here too, so true is written as 1 and false as
                    // 0.
                    reply.writeInt(isMessageValid ? TRANSACTION_getVersion : 0);
                    reply.writeInt(1);
                    serviceResult.writeToParcel(reply, TRANSACTION_getVersion);
                    return true;
                }
                // This code is above LAST_CALL_TRANSACTION, so no token was checked. The reply is
                // just the descriptor string, with no no-exception header.
                case 1598968902:
                    reply.writeString("com.garrobex.message.service.IMessagingService");
                    return true;
                default:
                    // Codes not listed above go to Binder's default handling, which decides the
                    // return value.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // Nullable Parcelables travel behind an int flag that tells whether a value follows.
        static class ParcelHelper {
            ParcelHelper() {
            }

            private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
                return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
            }

            /**
             * A null value writes only 0. Otherwise 1 is written, then the object's fields with
             * the given flags, which is the layout the Proxy's flag reads expect.
             */
            private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int flags) {
                if (value != null) {
                    parcel.writeInt(1);
                    value.writeToParcel(parcel, flags);
                    return;
                }
                parcel.writeInt(0);
            }
        }
    }

}
