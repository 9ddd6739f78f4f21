/*
 * Defines a Binder IPC interface for reading int, boolean, String and long values by key, each
 * with a default passed along to the implementation. Stub runs on the serving side: it decodes
 * each incoming Parcel by transaction code and calls the implementer's matching getter. Proxy runs
 * on the calling side: it writes the token and arguments, transacts, and reads back the result.
 * asInterface picks between the two, and both sides depend on the same transaction codes and the
 * same order of writes and reads.
 */
package security.restriction;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RestrictionInterface extends IInterface {
    int getInt(String key, int deflt) throws RemoteException;

    boolean getBoolean(String key, boolean deflt) throws RemoteException;

    String getString(String key, String deflt) throws RemoteException;

    long getLong(String key, long deflt) throws RemoteException;

    abstract class Stub extends Binder implements RestrictionInterface {

        /**
         * Registering this object under the descriptor lets queryLocalInterface in the same
         * process return it directly, with no parceling.
         */
        public Stub() {
            attachInterface(this, "com.garrobex.security.restriction.IRestrictionInterface");
        }

        public static RestrictionInterface asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy.
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface("com.garrobex.security.restriction.IRestrictionInterface");

            // A local implementation is used as is; otherwise calls cross the process boundary
            // through a Proxy.
            if (iin != null && iin instanceof RestrictionInterface) {
                return (RestrictionInterface) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range must carry the interface token; system codes such
            // as INTERFACE_TRANSACTION skip the check. enforceInterface throws SecurityException
            // when the token does not match.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.garrobex.security.restriction.IRestrictionInterface");
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a descriptor query with the interface name.
                    reply.writeString("com.garrobex.security.restriction.IRestrictionInterface");
                    return true;
                }

                case TRANSACTION_getBoolean: {
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _arg1;
                    // Booleans travel as ints: any nonzero value reads as true, matching the 1 or
                    // 0 the Proxy writes.
                    _arg1 = (0 != data.readInt());
                    boolean _result = this.getBoolean(_arg0, _arg1);
                    // The no-exception marker must come before the result, because the Proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }

                case TRANSACTION_getInt: {
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _result = this.getInt(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_getString: {
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _result = this.getString(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_getLong: {
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    long _arg1;
                    _arg1 = data.readLong();
                    long _result = this.getLong(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
            }

            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements RestrictionInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean getBoolean(String key, boolean deflt) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    // The token comes first, then the arguments in the order Stub reads them;
                    // changing the order on one side only would misread the data.
                    _data.writeInterfaceToken("com.garrobex.security.restriction.IRestrictionInterface");
                    _data.writeString(key);
                    _data.writeInt(deflt ? 1 : 0);
                    // Flag 0 makes a synchronous call that blocks until the reply arrives.
                    remote.transact(Stub.TRANSACTION_getBoolean, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote in place of a result.
                    _reply.readException();
                    // Decodes the int back into a boolean by the same nonzero rule Stub uses.
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getInt(String key, int deflt) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.garrobex.security.restriction.IRestrictionInterface");
                    _data.writeString(key);
                    _data.writeInt(deflt);
                    remote.transact(Stub.TRANSACTION_getInt, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getString(String key, String deflt) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken("com.garrobex.security.restriction.IRestrictionInterface");
                    _data.writeString(key);
                    _data.writeString(deflt);
                    remote.transact(Stub.TRANSACTION_getString, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long getLong(String key, long deflt) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken("com.garrobex.security.restriction.IRestrictionInterface");
                    _data.writeString(key);
                    _data.writeLong(deflt);
                    remote.transact(Stub.TRANSACTION_getLong, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. getString uses +3 and getLong uses +2, so
         * the numbering does not follow declaration order, and both Stub and Proxy must use these
         * constants.
         */
        static final int TRANSACTION_getBoolean = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getInt = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getString = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getLong = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
