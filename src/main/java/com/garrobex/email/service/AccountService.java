/*
 * Defines a Binder contract of five calls, with a Stub that receives transactions and a Proxy that
 * sends them. A caller turns an IBinder into an AccountService through asInterface, which returns
 * the Stub itself when it is in the same process and otherwise wraps the binder in a Proxy. The
 * Proxy writes the interface token and arguments into a pooled Parcel and transacts under a fixed
 * code. The Stub's onTransact checks the token, reads the arguments in the same order and
 * dispatches to its subclass. Through the Proxy only getAccountInfo reaches the remote side; its
 * other four calls throw UnsupportedOperationException.
 */
package com.garrobex.email.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/***********************************************************************
 *
 * Binder interface for com.garrobex.email.service.IAccountService
 *
 **********************************************************************/
@SuppressWarnings("all")
public interface AccountService extends IInterface {
  String getVersion();
  Bundle getAccountInfo(String accountUuid);
  void startSync(long accountId);
  int getSyncState(long syncPolicyId);
  void stopSync(long accountId);

    /**
     * Server side: a subclass supplies the five methods. The constructor registers this object
     * under Descriptor so that queryLocalInterface can find it in the same process.
     */
    static abstract class AccountServiceStub extends Binder implements AccountService {
      private static class AccountServiceProxy implements AccountService {

        AccountServiceProxy(IBinder remote) {
          mRemote = remote;
        }

        @Override
        public Bundle getAccountInfo(String accountUuid) {
          try {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            Bundle _result;
            try {
              // The token must come first, because the Stub's enforceInterface reads it before any
              // argument and throws SecurityException when it is not Descriptor.
              _data.writeInterfaceToken(Descriptor);
              _data.writeString(accountUuid);
              mRemote.transact(AccountServiceStub.TRANSACTION_getAccountInfo, _data, _reply, 0);
              // If the remote side recorded an exception, it is thrown here. Otherwise this
              // consumes the no-exception header, so the Bundle is read from the right position.
              _reply.readException();
              // A leading int of 0 means the remote returned null, so _result is null; a nonzero
              // int means a Bundle follows.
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

        // Calls this proxy does not forward.
        @Override
        public String getVersion() {
          throw new UnsupportedOperationException();
        }

        @Override
        public void startSync(long accountId) {
          throw new UnsupportedOperationException();
        }

        @Override
        public int getSyncState(long syncPolicyId) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void stopSync(long accountId) {
          throw new UnsupportedOperationException();
        }

        @Override
        public IBinder asBinder() {
          return mRemote;
        }

        private IBinder mRemote;
      }

      public AccountServiceStub() {
        attachInterface(this, Descriptor);
      }

      /**
       * A null binder gives null. A binder in this process returns the attached Stub, so calls
       * skip parceling; any other binder gets a new Proxy.
       */
      public static AccountService asInterface(IBinder binder) {
        if ((binder == null)) {
          return null;
        }
        IInterface iin = binder.queryLocalInterface(Descriptor);
        if (((iin != null) && (iin instanceof AccountService))) {
          return (AccountService)iin;
        }
        return new AccountServiceProxy(binder);
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
          // Only codes in the user call range carry an interface token. System codes such as
          // INTERFACE_TRANSACTION arrive without one and skip the check.
          if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(Descriptor);
          }
          switch (code) {
            case IBinder.INTERFACE_TRANSACTION: {
              reply.writeString(Descriptor);
              return true;
            }
            case TRANSACTION_getVersion: {
              String _result = this.getVersion();
              reply.writeNoException();
              reply.writeString(_result);
              return true;
            }
            case TRANSACTION_getAccountInfo: {
              String _arg0;
              _arg0 = data.readString();
              Bundle _result = this.getAccountInfo(_arg0);
              reply.writeNoException();
              ParcelHelper.writeParcelable(reply, _result, 1);
              return true;
            }
            case TRANSACTION_startSync: {
              long _arg0;
              _arg0 = data.readLong();
              this.startSync(_arg0);
              return true;
            }
            case TRANSACTION_getSyncState: {
              long _arg0;
              _arg0 = data.readLong();
              int _result = this.getSyncState(_arg0);
              reply.writeNoException();
              reply.writeInt(_result);
              return true;
            }
            case TRANSACTION_stopSync: {
              long _arg0;
              _arg0 = data.readLong();
              this.stopSync(_arg0);
              return true;
            }
          }
          // Codes not matched above go to Binder's own handling, which serves system transactions
          // and returns false for unknown codes.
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
        // The cast to T is erased at run time, so the original object is thrown unchanged. At each
        // call site T is inferred as RuntimeException, and the return type lets callers write
        // throw rethrow(e$).
        throw (T) thrown;
      }

      private static final String Descriptor = "com.garrobex.email.service.IAccountService";
      /**
       * Codes do not follow declaration order: stopSync is FIRST_CALL_TRANSACTION + 0 and
       * getVersion is + 4. With FIRST_CALL_TRANSACTION equal to 1, getAccountInfo travels as code
       * 4, and a remote peer must use the same numbers.
       */
      public static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION + 4);
      public static final int TRANSACTION_getAccountInfo = (IBinder.FIRST_CALL_TRANSACTION + 3);
      public static final int TRANSACTION_startSync = (IBinder.FIRST_CALL_TRANSACTION + 1);
      public static final int TRANSACTION_getSyncState = (IBinder.FIRST_CALL_TRANSACTION + 2);
      public static final int TRANSACTION_stopSync = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * Encodes a nullable Parcelable as an int presence flag, followed by the object's fields only
     * when the flag is set. The reader and writer must be used as a pair.
     */
    static class ParcelHelper {

        private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
            T res = null;
            int hasParcelable = in.readInt();
            // For flag 0 the creator is never called and nothing more is read.
            if (hasParcelable != 0) {
                res = creator.createFromParcel(in);
            }
            return res;
        }

        /**
         * flags goes to writeToParcel unchanged. The Stub passes 1 for return values, which is
         * Parcelable.PARCELABLE_WRITE_RETURN_VALUE, and a Proxy passes 0 for arguments.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel out, T val, int flags) {
            if (val != null) {
                out.writeInt(1);
                val.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }
    }
}
