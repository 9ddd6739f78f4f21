/*
 * Defines a Binder contract of 22 calls, with a Stub that unpacks incoming transactions for a
 * subclass and a Proxy that packs calls for a remote binder. asInterface chooses between the local
 * Stub and a new Proxy. Each forwarded call writes the interface token and then its arguments in
 * declaration order, and transacts under a fixed code. It then reads any exception and the result
 * from the reply, while the Stub reads the same fields in the same order. The Proxy forwards nine
 * calls, registerCallback without waiting; the other thirteen throw UnsupportedOperationException
 * locally. Nullable HostAuth, Account, SearchParams and Bundle values travel through
 * ParcelHelper's presence flag.
 */
package com.garrobex.email.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;

/***********************************************************************
 *
 * Binder interface for com.garrobex.email.service.IEmailService
 *
 **********************************************************************/
@SuppressWarnings("all")
public interface EmailService extends IInterface {
  /**
   * Each method declares RemoteException. The Proxy overrides declare none, yet a RemoteException
   * from transact still reaches the caller unchanged through rethrow.
   */
  Bundle checkSettings(HostAuth hostauth) throws android.os.RemoteException;
  void updateFlags(long mailboxId, boolean showPopup, int deletionPolicy) throws android.os.RemoteException;
  void syncMailbox(long mailboxId) throws android.os.RemoteException;
  void deleteMessage(long messageId) throws android.os.RemoteException;
  void registerCallback(EmailServiceCallback cb, long mailboxId, boolean quickRefresh, int accountSpecificSyncPolicy) throws android.os.RemoteException;
  void refreshFolders(long accountId) throws android.os.RemoteException;
  boolean hasMailbox(long accountId, String name) throws android.os.RemoteException;
  boolean hasPendingSync(long mailboxId, String server) throws android.os.RemoteException;
  boolean checkRecipient(long accountId, String type, String recipient) throws android.os.RemoteException;
  void setLogging(int flags) throws android.os.RemoteException;
  void fetchMailbox(long messageId) throws android.os.RemoteException;
  Bundle getAccountSettings(String email, String password) throws android.os.RemoteException;
  void setMailboxType(long mailboxId, int type) throws android.os.RemoteException;
  void renameMailbox(long mailboxId, String newName, boolean refreshFolderList) throws android.os.RemoteException;
  int getApiVersion() throws android.os.RemoteException;
  int searchMessages(long accountId, SearchParams searchParams, long destMailboxId) throws android.os.RemoteException;
  void moveMessage(long messageId, long newMailboxId) throws android.os.RemoteException;
  void emptyTrash(long accountId) throws android.os.RemoteException;
  int createAccount(Account account) throws android.os.RemoteException;
  void deleteAccount(String email) throws android.os.RemoteException;
  String getAccountHash(String email) throws android.os.RemoteException;
  Bundle validateSettings(HostAuth hostauth, Account account) throws android.os.RemoteException;

    /**
     * Server side: a subclass implements the 22 methods, and onTransact maps each incoming code to
     * one of them. The constructor's attachInterface lets asInterface return this object directly
     * to callers in the same process.
     */
    static abstract class EmailServiceStub extends Binder implements EmailService {
      private static class EmailServiceProxy implements EmailService {

        /**
         * Set once; every forwarded call transacts on this binder, and asBinder returns it.
         */
        EmailServiceProxy(IBinder remote) {
          mRemote = remote;
        }

        @Override
        public int searchMessages(long accountId, SearchParams params, long destMailboxId) {
          try {
            // Both parcels come from the pool and are recycled in finally, so they go back even
            // when transact or a read throws.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            int _result;
            try {
              _data.writeInterfaceToken(Descriptor);
              // The Stub's TRANSACTION_searchMessages case reads a long, a flagged SearchParams
              // and a long, in exactly this order. Swapping two writes would shift every later
              // field.
              _data.writeLong(accountId);
              // A null params is sent as a single int 0, and the Stub then passes null to
              // searchMessages.
              ParcelHelper.writeParcelable(_data, params, 0);
              _data.writeLong(destMailboxId);
              mRemote.transact(EmailServiceStub.TRANSACTION_searchMessages, _data, _reply, 0);
              // Throws any exception recorded on the Stub's side. Only after the no-exception
              // header is consumed can the int result be read.
              _reply.readException();
              _result = _reply.readInt();
            } finally {
              _reply.recycle();
              _data.recycle();
            }
            return _result;
          } catch (Throwable e$) {
            throw rethrow(e$);
          }
        }

        @Override
        public Bundle validateSettings(HostAuth hostauth, Account checkCaller) {
          try {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            Bundle _result;
            try {
              _data.writeInterfaceToken(Descriptor);
              // The two parcelables go back to back, each with its own flag. For example, a null
              // hostauth with a non-null checkCaller writes 0, then 1 and the Account's fields.
              // The Stub reads HostAuth, then Account, in that order.
              ParcelHelper.writeParcelable(_data, hostauth, 0);
              ParcelHelper.writeParcelable(_data, checkCaller, 0);
              mRemote.transact(EmailServiceStub.TRANSACTION_validateSettings, _data, _reply, 0);
              _reply.readException();
              // A null Bundle reply arrives as flag 0 and becomes a null return value.
              _result = ParcelHelper.readParcelable(_reply, Bundle.CREATOR);
            } finally {
              _reply.recycle();
              _data.recycle();
            }
            return _result;
          } catch (Throwable e$) {
            throw rethrow(e$);
          }
        }

        @Override
        public Bundle getAccountSettings(String email, String password) {
          try {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            Bundle _result;
            try {
              _data.writeInterfaceToken(Descriptor);
              // Parcel.writeString accepts null, and the Stub's readString gives null back, so a
              // null email or password reaches getAccountSettings as null.
              _data.writeString(email);
              _data.writeString(password);
              mRemote.transact(EmailServiceStub.TRANSACTION_getAccountSettings, _data, _reply, 0);
              _reply.readException();
              _result = ParcelHelper.readParcelable(_reply, Bundle.CREATOR);
            } finally {
              _reply.recycle();
              _data.recycle();
            }
            return _result;
          } catch (Throwable e$) {
            throw rethrow(e$);
          }
        }

        @Override
        public IBinder asBinder() {
          return mRemote;
        }

        @Override
        public String getAccountHash(String email) {
          try {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            String _result;
            try {
              _data.writeInterfaceToken(Descriptor);
              _data.writeString(email);
              mRemote.transact(EmailServiceStub.TRANSACTION_getAccountHash, _data, _reply, 0);
              _reply.readException();
              // This can be null when the Stub's getAccountHash returned null, because writeString
              // and readString carry null through.
              _result = _reply.readString();
            } finally {
              _reply.recycle();
              _data.recycle();
            }
            return _result;
          } catch (Throwable e$) {
            throw rethrow(e$);
          }
        }

        @Override
        public void renameMailbox(long mailboxId, String newName, boolean refreshFolderList) {
          try {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
              _data.writeInterfaceToken(Descriptor);
              _data.writeLong(mailboxId);
              _data.writeString(newName);
              // Booleans travel as an int, 1 or 0; the Stub treats any nonzero int as true.
              _data.writeInt((refreshFolderList ? (1) : (0)));
              mRemote.transact(EmailServiceStub.TRANSACTION_renameMailbox, _data, _reply, 0);
              // renameMailbox returns nothing, yet this call still waits and can rethrow a remote
              // exception. The Stub's case writes writeNoException after the call, which this
              // reads.
              _reply.readException();
            } finally {
              _reply.recycle();
              _data.recycle();
            }
          } catch (Throwable e$) {
            throw rethrow(e$);
          }
        }

        @Override
        public void moveMessage(long messageId, long newMailboxId) {
          try {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
              _data.writeInterfaceToken(Descriptor);
              _data.writeLong(messageId);
              _data.writeLong(newMailboxId);
              mRemote.transact(EmailServiceStub.TRANSACTION_moveMessage, _data, _reply, 0);
              _reply.readException();
            } finally {
              _reply.recycle();
              _data.recycle();
            }
          } catch (Throwable e$) {
            throw rethrow(e$);
          }
        }

        @Override
        public Bundle checkSettings(HostAuth hostauth) {
          try {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            Bundle _result;
            try {
              _data.writeInterfaceToken(Descriptor);
              // Arguments are written with flag 0; only the Stub's replies use 1.
              ParcelHelper.writeParcelable(_data, hostauth, 0);
              mRemote.transact(EmailServiceStub.TRANSACTION_checkSettings, _data, _reply, 0);
              _reply.readException();
              _result = ParcelHelper.readParcelable(_reply, Bundle.CREATOR);
            } finally {
              _reply.recycle();
              _data.recycle();
            }
            return _result;
          } catch (Throwable e$) {
            throw rethrow(e$);
          }
        }

        @Override
        public void emptyTrash(long accountId) {
          try {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
              _data.writeInterfaceToken(Descriptor);
              _data.writeLong(accountId);
              mRemote.transact(EmailServiceStub.TRANSACTION_emptyTrash, _data, _reply, 0);
              _reply.readException();
            } finally {
              _reply.recycle();
              _data.recycle();
            }
          } catch (Throwable e$) {
            throw rethrow(e$);
          }
        }

        @Override
        public void registerCallback(EmailServiceCallback cb, long accountId, boolean quickRefresh, int accountSpecificSyncPolicy) {
          try {
            Parcel _data = Parcel.obtain();
            try {
              _data.writeInterfaceToken(Descriptor);
              // Sends cb's binder, or null when cb is null. The Stub turns it back into a callback
              // with EmailServiceCallbackStub.asInterface.
              _data.writeStrongInterface(cb);
              _data.writeLong(accountId);
              _data.writeInt((quickRefresh ? (1) : (0)));
              _data.writeInt(accountSpecificSyncPolicy);
              // With FLAG_ONEWAY and a null reply, transact returns without waiting for the Stub.
              // That is why no reply parcel is obtained or recycled and no result is read.
              mRemote.transact(EmailServiceStub.TRANSACTION_registerCallback, _data, null, IBinder.FLAG_ONEWAY);
            } finally {
              _data.recycle();
            }
          } catch (Throwable e$) {
            throw rethrow(e$);
          }
        }

        // Calls this proxy does not forward.
        @Override
        public void updateFlags(long mailboxId, boolean showPopup, int deletionPolicy) {
          // Throws on the calling side, so none of these thirteen calls reaches the remote binder
          // through this Proxy. The Stub still dispatches their codes when another sender uses
          // them.
          throw new UnsupportedOperationException();
        }

        @Override
        public void syncMailbox(long mailboxId) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void deleteMessage(long messageId) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void refreshFolders(long accountId) {
          throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasMailbox(long accountId, String name) {
          throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasPendingSync(long mailboxId, String server) {
          throw new UnsupportedOperationException();
        }

        @Override
        public boolean checkRecipient(long accountId, String type, String recipient) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void setLogging(int flags) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void fetchMailbox(long messageId) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void setMailboxType(long mailboxId, int type) {
          throw new UnsupportedOperationException();
        }

        @Override
        public int getApiVersion() {
          throw new UnsupportedOperationException();
        }

        @Override
        public int createAccount(Account account) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void deleteAccount(String email) {
          throw new UnsupportedOperationException();
        }

        private IBinder mRemote;
      }

      public EmailServiceStub() {
        attachInterface(this, Descriptor);
      }

      /**
       * A null binder gives null. For a binder in this process, queryLocalInterface returns the
       * Stub that attachInterface registered, and calls then run directly without parceling. Any
       * other binder is wrapped in a new Proxy, one per asInterface call.
       */
      public static EmailService asInterface(IBinder binder) {
        if ((binder == null)) {
          return null;
        }
        IInterface iin = binder.queryLocalInterface(Descriptor);
        if (((iin != null) && (iin instanceof EmailService))) {
          return (EmailService)iin;
        }
        return new EmailServiceProxy(binder);
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
          // Call-range codes must start with the token the Proxy's writeInterfaceToken wrote;
          // enforceInterface throws SecurityException when it is not Descriptor.
          // INTERFACE_TRANSACTION lies outside the range and carries no token.
          if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(Descriptor);
          }
          switch (code) {
            case IBinder.INTERFACE_TRANSACTION: {
              reply.writeString(Descriptor);
              return true;
            }
            case TRANSACTION_checkSettings: {
              HostAuth _arg0;
              // A flag of 0 yields a null HostAuth, which is passed to checkSettings as is.
              _arg0 = ParcelHelper.readParcelable(data, HostAuth.CREATOR);
              Bundle _result = this.checkSettings(_arg0);
              reply.writeNoException();
              // Return values are written with flag 1, Parcelable.PARCELABLE_WRITE_RETURN_VALUE,
              // after the no-exception header, and the Proxy reads both in that order.
              ParcelHelper.writeParcelable(reply, _result, 1);
              return true;
            }
            case TRANSACTION_updateFlags: {
              long _arg0;
              boolean _arg1;
              int _arg2;
              _arg0 = data.readLong();
              // 0 != readInt turns the Proxy's 1 or 0 back into true or false, and any other
              // nonzero int also counts as true.
              _arg1 = 0 != data.readInt();
              _arg2 = data.readInt();
              this.updateFlags(_arg0, _arg1, _arg2);
              return true;
            }
            case TRANSACTION_syncMailbox: {
              long _arg0;
              _arg0 = data.readLong();
              this.syncMailbox(_arg0);
              return true;
            }
            case TRANSACTION_deleteMessage: {
              long _arg0;
              _arg0 = data.readLong();
              this.deleteMessage(_arg0);
              return true;
            }
            case TRANSACTION_registerCallback: {
              EmailServiceCallback _arg0;
              // readStrongBinder returns the caller's callback binder. asInterface then gives null
              // for null, the callback itself when it is in this process, and otherwise a Proxy
              // whose onSyncComplete calls cross back to the caller.
              _arg0 = EmailServiceCallback.EmailServiceCallbackStub.asInterface(data.readStrongBinder());
              long _arg1;
              _arg1 = data.readLong();
              boolean _arg2;
              _arg2 = 0 != data.readInt();
              int _arg3;
              _arg3 = data.readInt();
              this.registerCallback(_arg0, _arg1, _arg2, _arg3);
              return true;
            }
            case TRANSACTION_refreshFolders: {
              long _arg0;
              _arg0 = data.readLong();
              this.refreshFolders(_arg0);
              return true;
            }
            case TRANSACTION_hasMailbox: {
              long _arg0;
              String _arg1;
              _arg0 = data.readLong();
              _arg1 = data.readString();
              boolean _result = this.hasMailbox(_arg0, _arg1);
              reply.writeNoException();
              // Boolean results go back as 1 or 0 after the no-exception header, and the Proxy
              // side reads them as an int.
              reply.writeInt(((_result) ? (1) : (0)));
              return true;
            }
            case TRANSACTION_hasPendingSync: {
              long _arg0;
              String _arg1;
              _arg0 = data.readLong();
              _arg1 = data.readString();
              boolean _result = this.hasPendingSync(_arg0, _arg1);
              reply.writeNoException();
              reply.writeInt(((_result) ? (1) : (0)));
              return true;
            }
            case TRANSACTION_checkRecipient: {
              long _arg0;
              String _arg1;
              String _arg2;
              _arg0 = data.readLong();
              _arg1 = data.readString();
              _arg2 = data.readString();
              boolean _result = this.checkRecipient(_arg0, _arg1, _arg2);
              reply.writeNoException();
              reply.writeInt(((_result) ? (1) : (0)));
              return true;
            }
            case TRANSACTION_setLogging: {
              int _arg0;
              _arg0 = data.readInt();
              this.setLogging(_arg0);
              return true;
            }
            case TRANSACTION_fetchMailbox: {
              long _arg0;
              _arg0 = data.readLong();
              this.fetchMailbox(_arg0);
              return true;
            }
            case TRANSACTION_getAccountSettings: {
              String _arg0;
              String _arg1;
              _arg0 = data.readString();
              _arg1 = data.readString();
              Bundle _result = this.getAccountSettings(_arg0, _arg1);
              reply.writeNoException();
              ParcelHelper.writeParcelable(reply, _result, 1);
              return true;
            }
            case TRANSACTION_setMailboxType: {
              long _arg0;
              int _arg1;
              _arg0 = data.readLong();
              _arg1 = data.readInt();
              this.setMailboxType(_arg0, _arg1);
              return true;
            }
            case TRANSACTION_renameMailbox: {
              long _arg0;
              String _arg1;
              boolean _arg2;
              _arg0 = data.readLong();
              _arg1 = data.readString();
              _arg2 = 0 != data.readInt();
              this.renameMailbox(_arg0, _arg1, _arg2);
              // Written only after renameMailbox returns, matching the Proxy's readException
              // before it returns.
              reply.writeNoException();
              return true;
            }
            case TRANSACTION_getApiVersion: {
              int _result = this.getApiVersion();
              reply.writeNoException();
              reply.writeInt(_result);
              return true;
            }
            case TRANSACTION_searchMessages: {
              long _arg0;
              SearchParams _arg1;
              long _arg2;
              _arg0 = data.readLong();
              _arg1 = ParcelHelper.readParcelable(data, SearchParams.CREATOR);
              _arg2 = data.readLong();
              int _result = this.searchMessages(_arg0, _arg1, _arg2);
              reply.writeNoException();
              reply.writeInt(_result);
              return true;
            }
            case TRANSACTION_moveMessage: {
              long _arg0;
              long _arg1;
              _arg0 = data.readLong();
              _arg1 = data.readLong();
              this.moveMessage(_arg0, _arg1);
              reply.writeNoException();
              return true;
            }
            case TRANSACTION_emptyTrash: {
              long _arg0;
              _arg0 = data.readLong();
              this.emptyTrash(_arg0);
              reply.writeNoException();
              return true;
            }
            case TRANSACTION_createAccount: {
              Account _arg0;
              _arg0 = ParcelHelper.readParcelable(data, Account.CREATOR);
              int _result = this.createAccount(_arg0);
              reply.writeNoException();
              reply.writeInt(_result);
              return true;
            }
            case TRANSACTION_deleteAccount: {
              String _arg0;
              _arg0 = data.readString();
              this.deleteAccount(_arg0);
              reply.writeNoException();
              return true;
            }
            case TRANSACTION_getAccountHash: {
              String _arg0;
              _arg0 = data.readString();
              String _result = this.getAccountHash(_arg0);
              reply.writeNoException();
              reply.writeString(_result);
              return true;
            }
            case TRANSACTION_validateSettings: {
              HostAuth _arg0;
              Account _arg1;
              _arg0 = ParcelHelper.readParcelable(data, HostAuth.CREATOR);
              _arg1 = ParcelHelper.readParcelable(data, Account.CREATOR);
              Bundle _result = this.validateSettings(_arg0, _arg1);
              reply.writeNoException();
              ParcelHelper.writeParcelable(reply, _result, 1);
              return true;
            }
          }
          // Unmatched codes fall to Binder's own handling, which covers system transactions and
          // returns false for unknown codes.
          return super.onTransact(code, data, reply, flags);
        } catch (Throwable e$) {
          // An exception from a subclass method or from reading the data leaves onTransact
          // unwrapped. writeNoException is never reached in that case.
          throw rethrow(e$);
        }
      }

      @Override
      public IBinder asBinder() {
        return this;
      }

      // Rethrows any throwable, checked or not, without wrapping it.
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original object is thrown unchanged. T is inferred as
        // RuntimeException at each call site, and the return type only lets callers write throw
        // rethrow(e$) to end the branch.
        throw (T) thrown;
      }

      private static final String Descriptor = "com.garrobex.email.service.IEmailService";
      /**
       * Codes run in declaration order, from FIRST_CALL_TRANSACTION + 0 for checkSettings to + 21
       * for validateSettings. With FIRST_CALL_TRANSACTION equal to 1, validateSettings is sent as
       * code 22. Proxy and Stub share these constants, so a remote peer must number the calls
       * identically.
       */
      public static final int TRANSACTION_checkSettings = (IBinder.FIRST_CALL_TRANSACTION + 0);
      public static final int TRANSACTION_updateFlags = (IBinder.FIRST_CALL_TRANSACTION + 1);
      public static final int TRANSACTION_syncMailbox = (IBinder.FIRST_CALL_TRANSACTION + 2);
      public static final int TRANSACTION_deleteMessage = (IBinder.FIRST_CALL_TRANSACTION + 3);
      public static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 4);
      public static final int TRANSACTION_refreshFolders = (IBinder.FIRST_CALL_TRANSACTION + 5);
      public static final int TRANSACTION_hasMailbox = (IBinder.FIRST_CALL_TRANSACTION + 6);
      public static final int TRANSACTION_hasPendingSync = (IBinder.FIRST_CALL_TRANSACTION + 7);
      public static final int TRANSACTION_checkRecipient = (IBinder.FIRST_CALL_TRANSACTION + 8);
      public static final int TRANSACTION_setLogging = (IBinder.FIRST_CALL_TRANSACTION + 9);
      public static final int TRANSACTION_fetchMailbox = (IBinder.FIRST_CALL_TRANSACTION + 10);
      public static final int TRANSACTION_getAccountSettings = (IBinder.FIRST_CALL_TRANSACTION + 11);
      public static final int TRANSACTION_setMailboxType = (IBinder.FIRST_CALL_TRANSACTION + 12);
      public static final int TRANSACTION_renameMailbox = (IBinder.FIRST_CALL_TRANSACTION + 13);
      public static final int TRANSACTION_getApiVersion = (IBinder.FIRST_CALL_TRANSACTION + 14);
      public static final int TRANSACTION_searchMessages = (IBinder.FIRST_CALL_TRANSACTION + 15);
      public static final int TRANSACTION_moveMessage = (IBinder.FIRST_CALL_TRANSACTION + 16);
      public static final int TRANSACTION_emptyTrash = (IBinder.FIRST_CALL_TRANSACTION + 17);
      public static final int TRANSACTION_createAccount = (IBinder.FIRST_CALL_TRANSACTION + 18);
      public static final int TRANSACTION_deleteAccount = (IBinder.FIRST_CALL_TRANSACTION + 19);
      public static final int TRANSACTION_getAccountHash = (IBinder.FIRST_CALL_TRANSACTION + 20);
      public static final int TRANSACTION_validateSettings = (IBinder.FIRST_CALL_TRANSACTION + 21);
    }

    /**
     * Encodes a nullable Parcelable as int 1 followed by the object's fields, or a lone int 0 for
     * null. Proxy and Stub both rely on this pairing.
     */
    static class ParcelHelper {

        private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
            T res = null;
            int hasParcelable = in.readInt();
            // Any nonzero flag means an object follows. For 0 nothing more is read, so the next
            // field starts right after the flag.
            if (hasParcelable != 0) {
                res = creator.createFromParcel(in);
            }
            return res;
        }

        private static <T extends Parcelable> void writeParcelable(Parcel out, T val, int flags) {
            // For null, writeToParcel is not called and a single int 0 is written.
            if (val != null) {
                out.writeInt(1);
                val.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }
    }
}
