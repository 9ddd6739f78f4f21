/*
 * Defines a one-method Binder callback, onSyncComplete, with a Stub that receives it and a Proxy
 * that sends it. The receiving side subclasses the Stub and hands out its binder, as
 * EmailService.registerCallback does. The sending side turns that binder back into an
 * EmailServiceCallback with asInterface and calls onSyncComplete. The Proxy packs the arguments as
 * two longs and three ints and waits for the reply. The Stub unpacks them in the same order, runs
 * the subclass method and writes an empty success reply.
 */
package com.garrobex.email.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/***********************************************************************
 *
 * Binder interface for com.garrobex.email.service.IEmailServiceCallback
 *
 **********************************************************************/
@SuppressWarnings("all")
public interface EmailServiceCallback extends IInterface {
  void onSyncComplete(long mailboxId, long accountId, int result, int progress, int errorCode) throws RemoteException;

    static abstract class EmailServiceCallbackStub extends Binder implements EmailServiceCallback {
      private static class EmailServiceCallbackProxy implements EmailServiceCallback {

        EmailServiceCallbackProxy(IBinder remote) {
          mRemote = remote;
        }

        @Override
        public IBinder asBinder() {
          return mRemote;
        }

        @Override
        public void onSyncComplete(long mailboxId, long accountId, int result, int progress, int errorCode) {
          try {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
              _data.writeInterfaceToken(Descriptor);
              _data.writeLong(mailboxId);
              _data.writeLong(accountId);
              _data.writeInt(result);
              _data.writeInt(progress);
              _data.writeInt(errorCode);
              // Flags 0 makes this call blocking: the sender waits until the receiver's
              // onSyncComplete has returned and the reply is filled.
              mRemote.transact(EmailServiceCallbackStub.TRANSACTION_onSyncComplete, _data, _reply, 0);
              // Throws any exception recorded by the receiving side; otherwise it only consumes
              // the no-exception header, since there is no return value.
              _reply.readException();
            } finally {
              _reply.recycle();
              _data.recycle();
            }
          } catch (Throwable e$) {
            throw rethrow(e$);
          }
        }

        private IBinder mRemote;
      }

      public EmailServiceCallbackStub() {
        attachInterface(this, Descriptor);
      }

      /**
       * A null binder gives null. A callback in this process comes back as itself; any other
       * binder is wrapped in a new Proxy.
       */
      public static EmailServiceCallback asInterface(IBinder binder) {
        if ((binder == null)) {
          return null;
        }
        IInterface iin = binder.queryLocalInterface(Descriptor);
        if (((iin != null) && (iin instanceof EmailServiceCallback))) {
          return (EmailServiceCallback)iin;
        }
        return new EmailServiceCallbackProxy(binder);
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
          if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(Descriptor);
          }
          switch (code) {
            case IBinder.INTERFACE_TRANSACTION: {
              reply.writeString(Descriptor);
              return true;
            }
            case TRANSACTION_onSyncComplete: {
              long _arg0;
              long _arg1;
              int _arg2;
              int _arg3;
              int _arg4;
              // Reads mailboxId, accountId, result, progress and errorCode in the order the Proxy
              // wrote them: long, long, int, int, int.
              _arg0 = data.readLong();
              _arg1 = data.readLong();
              _arg2 = data.readInt();
              _arg3 = data.readInt();
              _arg4 = data.readInt();
              this.onSyncComplete(_arg0, _arg1, _arg2, _arg3, _arg4);
              // Written only after onSyncComplete returns, so a normal reply tells the sender that
              // the callback has run.
              reply.writeNoException();
              return true;
            }
          }
          return super.onTransact(code, data, reply, flags);
        } catch (Throwable e$) {
          throw rethrow(e$);
        }
      }

      @Override
      public IBinder asBinder() {
        return this;
      }

      // Rethrows any throwable, checked or not, without wrapping it.
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
      }

      private static final String Descriptor = "com.garrobex.email.service.IEmailServiceCallback";
      /**
       * With FIRST_CALL_TRANSACTION equal to 1, onSyncComplete travels as code 1, and both Proxy
       * and Stub use this constant.
       */
      public static final int TRANSACTION_onSyncComplete = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
