/*
 * Defines a Binder IPC contract for a remote security context: callers wrap, unwrap and sign byte
 * ranges, set context options, drive establishment and query size limits and status. On the
 * service side, the stub receives a transaction, reads the arguments in a fixed order, calls the
 * matching abstract method, and writes back the result followed by an error object. On the client
 * side, the proxy writes the arguments in exactly that order and reads the reply back in exactly
 * that order, so the two halves must change together. Errors from the service travel in a
 * GSSExceptionImpl out-parameter, while RemoteException signals a failed transport. ParcelHelper
 * supplies the presence-flag encoding used for optional parcelables on both sides.
 */
package gss.ipc;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

import com.garrobex.security.krb5.GSSExceptionImpl;
import com.garrobex.security.krb5.MessagePropImpl;

/**
 * Every method that takes a GSSExceptionImpl reports service-side failures by filling that object
 * rather than throwing, so callers must inspect it after each call; isEstablished is the only
 * method without one.
 */
public interface GssContext extends IInterface {

    /**
     * Only the range of length bytes starting at startOffset is meant to be processed, but the
     * proxy still sends the whole array across the process boundary; prop may be null and then
     * arrives on the service side as null.
     */
    public abstract byte [] wrap(final byte [] buffer, final int startOffset, final int length, final MessagePropImpl prop, final GSSExceptionImpl exception) throws RemoteException;

    public abstract byte [] unwrap(final byte [] buffer, final int startOffset, final int length, final MessagePropImpl prop, final GSSExceptionImpl exception) throws RemoteException;

    public abstract void setDelegation(boolean delegationState, final GSSExceptionImpl exception) throws RemoteException;

    /**
     * Returns an int computed by the service from a header size, a confidentiality flag and a
     * token size limit; the boolean crosses the wire as 1 or 0.
     */
    public abstract int getWrapSizeLimit(int gssHeaderSize, boolean confReq, int maxTokenSize, final GSSExceptionImpl exception) throws RemoteException;

    public abstract void setIntegrity(boolean integState, final GSSExceptionImpl exception) throws RemoteException;

    public abstract void setMutualAuth(boolean mutualState, final GSSExceptionImpl exception) throws RemoteException;

    public abstract void initSecContext(final GSSExceptionImpl exception) throws RemoteException;

    public abstract boolean isEstablished() throws RemoteException;

    public abstract byte [] getMic(final byte [] buffer, final int startOffset, final int length, final GSSExceptionImpl exception) throws RemoteException;

    public abstract void setConfidential(boolean confidentialState, final GSSExceptionImpl exception) throws RemoteException;

    /**
     * Service-side base: a subclass implements the abstract methods, and this class turns incoming
     * transactions into calls on them.
     */
    public static abstract class GssContextStub extends Binder implements GssContext {

        public GssContextStub() {
            // Registering the descriptor lets queryLocalInterface on this binder return this
            // object, so callers in the same process skip marshalling altogether.
            this.attachInterface(this, "com.garrobex.security.krb5.IGSSContext");
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a proxy that forwards every call through transact.
         */
        public static GssContext asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            final android.os.IInterface iin = obj.queryLocalInterface("com.garrobex.security.krb5.IGSSContext");
            // The instanceof test guards against a local object registered under the same
            // descriptor that does not implement this interface; in that case a proxy is built
            // instead.
            if (((iin != null) && (iin instanceof GssContext))) {
                return ((GssContext)iin);
            }
            return new GssContextProxy(obj);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            // Every call code in the user range must carry this interface's token
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Proxies write this token first with writeInterfaceToken, so reading it here
                // consumes it before the arguments, and a mismatch throws SecurityException.
                // INTERFACE_TRANSACTION lies outside the user range and skips the check.
                data.enforceInterface("com.garrobex.security.krb5.IGSSContext");
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers descriptor queries with the same string that the constructor
                    // registers and that proxies send as their token.
                    reply.writeString("com.garrobex.security.krb5.IGSSContext");
                    return true;
                case TRANSACTION_getMic:
                    // Reads the array, the offset and the length in the same order the getMic
                    // proxy writes them; changing either side alone shifts every later read.
                    final byte [] _arg0 = data.createByteArray();
                    final int _arg1 = data.readInt();
                    final int _arg2 = data.readInt();
                    // The caller's exception object is never sent; a fresh one is created here,
                    // and whatever the implementation sets on it is returned in the reply.
                    final GSSExceptionImpl _arg3 = new GSSExceptionImpl();
                    final byte [] _result = this.getMic(_arg0, _arg1, _arg2, _arg3);
                    // Writing the no-exception marker first is required because the proxy's
                    // readException consumes it before it reads the result.
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    // The exception is written after the result with a leading flag of 1; the
                    // proxy reads the result first and then this flag.
                    ParcelHelper.writeNullable(reply, _arg3, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_isEstablished:
                    final boolean _result1 = isEstablished();
                    reply.writeNoException();
                    // The boolean is encoded as 1 or 0; this reply carries no exception object,
                    // matching the isEstablished proxy, which reads only the result.
                    reply.writeInt(((_result1) ? 1 : 0));
                    return true;
                case TRANSACTION_initSecContext:
                    final GSSExceptionImpl _arg0_1 = new GSSExceptionImpl();
                    this.initSecContext(_arg0_1);
                    reply.writeNoException();
                    ParcelHelper.writeNullable(reply, _arg0_1, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_getWrapSizeLimit:
                    final int _arg0_2 = data.readInt();
                    // Any nonzero int decodes as true, so a peer that sends 2 or -1 still means
                    // true.
                    final boolean _arg1_1 = (0 != data.readInt());
                    final int _arg2_1 = data.readInt();
                    final GSSExceptionImpl _arg3_1 = new GSSExceptionImpl();
                    final int _result2 = this.getWrapSizeLimit(_arg0_2, _arg1_1, _arg2_1, _arg3_1);
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    ParcelHelper.writeNullable(reply, _arg3_1, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_unwrap:
                    final byte [] _arg0_3 = data.createByteArray();
                    final int _arg1_2 = data.readInt();
                    final int _arg2_2 = data.readInt();
                    // A leading 0 decodes prop as null, which is passed through to unwrap
                    // unchanged.
                    final MessagePropImpl _arg3_2 = ParcelHelper.readNullable(data, MessagePropImpl.CREATOR);
                    final GSSExceptionImpl _arg4 = new GSSExceptionImpl();
                    final byte [] _result3 = this.unwrap(_arg0_3, _arg1_2, _arg2_2, _arg3_2, _arg4);
                    reply.writeNoException();
                    reply.writeByteArray(_result3);
                    ParcelHelper.writeNullable(reply, _arg4, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_wrap:
                    final byte [] _arg0_4 = data.createByteArray();
                    final int _arg1_3 = data.readInt();
                    final int _arg2_3 = data.readInt();
                    // wrap uses the same argument layout as unwrap: array, offset, length, then
                    // the optional prop.
                    final MessagePropImpl _arg3_3 = ParcelHelper.readNullable(data, MessagePropImpl.CREATOR);
                    final GSSExceptionImpl _arg4_1 = new GSSExceptionImpl();
                    final byte [] _result4 = this.wrap(_arg0_4, _arg1_3, _arg2_3, _arg3_3, _arg4_1);
                    reply.writeNoException();
                    reply.writeByteArray(_result4);
                    ParcelHelper.writeNullable(reply, _arg4_1, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_setConfidential:
                    // Each of the four setters shares one layout: a single boolean as an int, with
                    // only the exception written back.
                    final boolean _arg0_5 = (0 != data.readInt());
                    final GSSExceptionImpl _arg1_4 = new GSSExceptionImpl();
                    this.setConfidential(_arg0_5, _arg1_4);
                    reply.writeNoException();
                    ParcelHelper.writeNullable(reply, _arg1_4, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_setIntegrity:
                    final boolean _arg0_6 = (0 != data.readInt());
                    final GSSExceptionImpl _arg1_5 = new GSSExceptionImpl();
                    this.setIntegrity(_arg0_6, _arg1_5);
                    reply.writeNoException();
                    ParcelHelper.writeNullable(reply, _arg1_5, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_setMutualAuth:
                    final boolean _arg0_7 = (0 != data.readInt());
                    final GSSExceptionImpl _arg1_6 = new GSSExceptionImpl();
                    this.setMutualAuth(_arg0_7, _arg1_6);
                    reply.writeNoException();
                    ParcelHelper.writeNullable(reply, _arg1_6, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_setDelegation:
                    final boolean _arg0_8 = (0 != data.readInt());
                    final GSSExceptionImpl _arg1_7 = new GSSExceptionImpl();
                    this.setDelegation(_arg0_8, _arg1_7);
                    reply.writeNoException();
                    ParcelHelper.writeNullable(reply, _arg1_7, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
            }
            // Codes that no case handles fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        private static class GssContextProxy implements GssContext {

            GssContextProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public byte [] wrap(final byte [] buffer, final int startOffset, final int length, final MessagePropImpl prop, final GSSExceptionImpl exception) throws RemoteException {
                // Parcels come from a shared pool and are returned in the finally block, so they
                // are recycled even when transact or readException throws.
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                final byte [] _result;
                try {
                    _data.writeInterfaceToken("com.garrobex.security.krb5.IGSSContext");
                    _data.writeByteArray(buffer);
                    _data.writeInt(startOffset);
                    _data.writeInt(length);
                    // Writes a flag of 1 followed by the object when prop is present, or just 0
                    // when it is null, which is what the stub's readNullable expects.
                    ParcelHelper.writeNullable(_data, prop, 0);
                    // Flags of 0 make this a blocking call that waits for the stub to fill in the
                    // reply.
                    mRemote.transact(TRANSACTION_wrap, _data, _reply, 0);
                    // Rethrows, in this process, any exception the service side wrote instead of
                    // the no-exception marker; in that case nothing further is read.
                    _reply.readException();
                    _result = _reply.createByteArray();
                    // If the flag is 0, the caller's exception object is left untouched; otherwise
                    // it is overwritten from the reply. The stub shown always sends 1.
                    if ((0 != _reply.readInt())) {
                        exception.readFromParcel(_reply);
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte [] unwrap(final byte [] buffer, final int startOffset, final int length, final MessagePropImpl prop, final GSSExceptionImpl exception) throws RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                final byte [] _result;
                try {
                    _data.writeInterfaceToken("com.garrobex.security.krb5.IGSSContext");
                    _data.writeByteArray(buffer);
                    _data.writeInt(startOffset);
                    _data.writeInt(length);
                    ParcelHelper.writeNullable(_data, prop, 0);
                    mRemote.transact(TRANSACTION_unwrap, _data, _reply, 0);
                    _reply.readException();
                    // The result must be read before the exception flag because the stub writes
                    // the byte array first.
                    _result = _reply.createByteArray();
                    if ((0 != _reply.readInt())) {
                        exception.readFromParcel(_reply);
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setDelegation(boolean delegationState, final GSSExceptionImpl exception) throws RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.security.krb5.IGSSContext");
                    // The boolean is sent as 1 or 0 so that the stub's nonzero test restores it.
                    _data.writeInt(((delegationState) ? 1 : 0));
                    mRemote.transact(TRANSACTION_setDelegation, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        exception.readFromParcel(_reply);
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getWrapSizeLimit(int gssHeaderSize, boolean confReq, int maxTokenSize, final GSSExceptionImpl exception) throws RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                final int _result;
                try {
                    _data.writeInterfaceToken("com.garrobex.security.krb5.IGSSContext");
                    _data.writeInt(gssHeaderSize);
                    _data.writeInt(((confReq) ? 1 : 0));
                    _data.writeInt(maxTokenSize);
                    mRemote.transact(TRANSACTION_getWrapSizeLimit, _data, _reply, 0);
                    _reply.readException();
                    // The int result precedes the exception flag in the reply, just as the
                    // byte-array results do in the other calls.
                    _result = _reply.readInt();
                    if ((0 != _reply.readInt())) {
                        exception.readFromParcel(_reply);
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setIntegrity(boolean integState, final GSSExceptionImpl exception) throws RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.security.krb5.IGSSContext");
                    _data.writeInt(((integState) ? 1 : 0));
                    mRemote.transact(TRANSACTION_setIntegrity, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        exception.readFromParcel(_reply);
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setMutualAuth(boolean mutualState, final GSSExceptionImpl exception) throws RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.security.krb5.IGSSContext");
                    _data.writeInt(((mutualState) ? 1 : 0));
                    mRemote.transact(TRANSACTION_setMutualAuth, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        exception.readFromParcel(_reply);
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void initSecContext(final GSSExceptionImpl exception) throws RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.security.krb5.IGSSContext");
                    // No arguments follow the token; establishment state lives entirely on the
                    // service side.
                    mRemote.transact(TRANSACTION_initSecContext, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        exception.readFromParcel(_reply);
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isEstablished() throws RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                final boolean _result;
                try {
                    _data.writeInterfaceToken("com.garrobex.security.krb5.IGSSContext");
                    mRemote.transact(TRANSACTION_isEstablished, _data, _reply, 0);
                    _reply.readException();
                    // The reply holds only the result int, with no exception flag after it, so
                    // nothing else is read.
                    _result = (0 != _reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public byte [] getMic(final byte [] buffer, final int startOffset, final int length, final GSSExceptionImpl exception) throws RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                final byte [] _result;
                try {
                    _data.writeInterfaceToken("com.garrobex.security.krb5.IGSSContext");
                    // Unlike wrap and unwrap, getMic sends no message properties, only the byte
                    // range.
                    _data.writeByteArray(buffer);
                    _data.writeInt(startOffset);
                    _data.writeInt(length);
                    mRemote.transact(TRANSACTION_getMic, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                    if ((0 != _reply.readInt())) {
                        exception.readFromParcel(_reply);
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setConfidential(boolean confidentialState, final GSSExceptionImpl exception) throws RemoteException {
                final android.os.Parcel _data = android.os.Parcel.obtain();
                final android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.garrobex.security.krb5.IGSSContext");
                    _data.writeInt(((confidentialState) ? 1 : 0));
                    mRemote.transact(TRANSACTION_setConfidential, _data, _reply, 0);
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        exception.readFromParcel(_reply);
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The remote binder that asBinder returns and that every call goes through.
             */
            private android.os.IBinder mRemote;
        }

        /**
         * Transaction codes are distinct offsets 0 to 9 from FIRST_CALL_TRANSACTION, shared by
         * stub and proxy; both ends of a connection must use the same numbering or calls reach the
         * wrong method.
         */
        static final int TRANSACTION_unwrap = (FIRST_CALL_TRANSACTION + 4);

        static final int TRANSACTION_setConfidential = (FIRST_CALL_TRANSACTION + 6);

        static final int TRANSACTION_setIntegrity = (FIRST_CALL_TRANSACTION + 7);

        static final int TRANSACTION_getMic = (FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_wrap = (FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_setMutualAuth = (FIRST_CALL_TRANSACTION + 9);

        static final int TRANSACTION_isEstablished = (FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_initSecContext = (FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_getWrapSizeLimit = (FIRST_CALL_TRANSACTION + 3);

        static final int TRANSACTION_setDelegation = (FIRST_CALL_TRANSACTION + 8);
    }

    /**
     * Encodes an optional parcelable as an int presence flag followed by the object's fields; the
     * reader and writer here must stay symmetric.
     */
    public static class ParcelHelper {

        /*package*/ static <T extends android.os.Parcelable>T readNullable(final android.os.Parcel in, final android.os.Parcelable.Creator<T> creator) {
            final T value;
            // Any nonzero flag counts as present, so a flag of 0 yields null without consuming any
            // further bytes.
            if ((0 != in.readInt())) {
                value = creator.createFromParcel(in);
            }
            else {
                value = null;
            }
            return value;
        }

        /*package*/ static <T extends android.os.Parcelable>void writeNullable(final android.os.Parcel out, final T value, final int flags) {
            // For a null value only the 0 flag is written, so the reader must not try to read a
            // body.
            if ((null != value)) {
                out.writeInt(1);
                value.writeToParcel(out, flags);
            }
            else {
                out.writeInt(0);
            }
        }
    }
}
