/*
 * Defines the Binder protocol between the manager and the service: five operations, each returning
 * a CertificateExemptionServiceReturnValue, with OK and ERROR as its codes. Stub is the receiving
 * side. Its onTransact checks the interface token, unpacks the arguments, calls the abstract
 * method a subclass implements and writes the result into the reply. Proxy is the sending side;
 * each of its methods writes the token and arguments in the order onTransact reads them, makes a
 * synchronous transact call and reads the result back. ParcelHelper frames every object with a
 * presence marker so that null values survive the trip.
 */
package com.garrobex.security.dalroro.svc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.ValidationResult;

/**
 * The interface for interaction with the service from the app.
 */
public interface CertificateExemptionServiceInterface extends IInterface {
    
    /**
     * Codes carried in the return value; the manager treats ERROR as failure, and for exists it
     * also requires OK.
     */
    public final static int OK = 0;
    public final static int ERROR = -1;

    CertificateExemptionServiceReturnValue getCount(CertificateScope forScope) throws RemoteException;
    CertificateExemptionServiceReturnValue add(CertificateScope inScope, ValidationResult certPath) throws RemoteException;
    CertificateExemptionServiceReturnValue exists(CertificateScope ofScope, ValidationResult certPath) throws RemoteException;
    CertificateExemptionServiceReturnValue remove(CertificateScope fromScope, ValidationResult certPath) throws RemoteException;
    CertificateExemptionServiceReturnValue removeAll(CertificateScope fromScope) throws RemoteException;

    public static abstract class Stub extends Binder implements CertificateExemptionServiceInterface {

        /**
         * Interface token written by every Proxy call and checked by onTransact; both sides must
         * use the same string, and asInterface also uses it as the key to find a local object.
         */
        private static final String DESCRIPTOR = "com.garrobex.security.dalroro.svc.ICertificateExemptionService";

        /**
         * These codes are the wire protocol: renumbering one side without the other would route a
         * call to the wrong operation.
         */
        private static final int TRANSACTION_exists = IBinder.FIRST_CALL_TRANSACTION + 0;
        private static final int TRANSACTION_add = IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_remove = IBinder.FIRST_CALL_TRANSACTION + 2;
        private static final int TRANSACTION_removeAll = IBinder.FIRST_CALL_TRANSACTION + 3;
        private static final int TRANSACTION_getCount = IBinder.FIRST_CALL_TRANSACTION + 4;

        /**
         * Convert an IBinder to a Service Interface, suitable for calling the service from an app.
         */
        public static CertificateExemptionServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface finds the object attached in the Stub constructor when the
            // binder is in this process, so calls then skip parceling entirely.
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if ((iface != null) && (iface instanceof CertificateExemptionServiceInterface)) {
                return (CertificateExemptionServiceInterface)iface;
            }
            // A binder from another process gets a Proxy that marshals each call.
            return new Proxy(binder);
        }

        /**
         * Registering this object under DESCRIPTOR is what lets asInterface return it directly
         * in-process.
         */
        public Stub() {
            // Make the binder ourself.
            this.attachInterface(this, DESCRIPTOR);
        }

        // Implementation of an abstract method from IBinder.

        @Override
        public IBinder asBinder() {
            return this;
        }
        
        // Implementation of a method from Binder.

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every call transaction must carry this interface's token.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // enforceInterface throws SecurityException if the token does not match
                // DESCRIPTOR, before any argument is read.
                data.enforceInterface(DESCRIPTOR);
            }
            switch(code) {
            case INTERFACE_TRANSACTION: {
                // Answers the system's interface query with the descriptor; this code lies outside
                // the call range, so no token is checked for it.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_exists: {
                // Arguments are read in the order the Proxy wrote them, scope then certificate
                // path; a 0 marker gives null.
                CertificateScope arg1 = ParcelHelper.readParcelable(data, CertificateScope.CREATOR);
                ValidationResult arg2 = ParcelHelper.readParcelable(data, ValidationResult.CREATOR);
                CertificateExemptionServiceReturnValue result = this.exists(arg1, arg2);
                // writeNoException goes first, so Proxy's readException finds a clean header
                // before the result.
                reply.writeNoException();
                // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value; the return
                // value's writeToParcel ignores its flags.
                ParcelHelper.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case TRANSACTION_add: {
                CertificateScope arg1 = ParcelHelper.readParcelable(data, CertificateScope.CREATOR);
                ValidationResult arg2 = ParcelHelper.readParcelable(data, ValidationResult.CREATOR);
                CertificateExemptionServiceReturnValue result = this.add(arg1, arg2);
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case TRANSACTION_remove: {
                CertificateScope arg1 = ParcelHelper.readParcelable(data, CertificateScope.CREATOR);
                ValidationResult arg2 = ParcelHelper.readParcelable(data, ValidationResult.CREATOR);
                CertificateExemptionServiceReturnValue result = this.remove(arg1, arg2);
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case TRANSACTION_removeAll: {
                CertificateScope arg1 = ParcelHelper.readParcelable(data, CertificateScope.CREATOR);
                CertificateExemptionServiceReturnValue result = this.removeAll(arg1);
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            // getCount's result carries the row count in value.
            case TRANSACTION_getCount: {
                CertificateScope arg1 = ParcelHelper.readParcelable(data, CertificateScope.CREATOR);
                CertificateExemptionServiceReturnValue result = this.getCount(arg1);
                reply.writeNoException();
                ParcelHelper.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            default:
                // Other codes go to Binder's default handling, which returns false for codes it
                // does not know.
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements CertificateExemptionServiceInterface {

            private IBinder remote;

            /**
             * Holds the binder of the other process, used by every call.
             */
            Proxy(IBinder remote) {
                this.remote = remote;
            }

            // Implementation of an abstract method from IBinder.
            
            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not this Proxy.
                return this.remote;
            }

            // Implementations of abstract methods from CertificateExemptionServiceInterface.

            @Override
            public CertificateExemptionServiceReturnValue add(CertificateScope inScope, ValidationResult certPath) throws RemoteException {
                // Parcels come from the shared pool and go back in finally, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(data, inScope, 0);
                    ParcelHelper.writeParcelable(data, certPath, 0);
                    // Flags 0 makes this a two-way call that blocks until the service replies.
                    this.remote.transact(TRANSACTION_add, data, reply, 0);
                    // Rethrows an exception the service side wrote into the reply; the Stub always
                    // writes no exception before a result.
                    reply.readException();
                    // Returns null only if the service wrote a 0 marker, which the binder methods
                    // shown never cause because each returns a new object.
                    return ParcelHelper.readParcelable(reply, CertificateExemptionServiceReturnValue.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public CertificateExemptionServiceReturnValue exists(CertificateScope ofScope, ValidationResult certPath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(data, ofScope, 0);
                    ParcelHelper.writeParcelable(data, certPath, 0);
                    this.remote.transact(TRANSACTION_exists, data, reply, 0);
                    reply.readException();
                    return ParcelHelper.readParcelable(reply, CertificateExemptionServiceReturnValue.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public CertificateExemptionServiceReturnValue remove(CertificateScope fromScope, ValidationResult certPath) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(data, fromScope, 0);
                    ParcelHelper.writeParcelable(data, certPath, 0);
                    this.remote.transact(TRANSACTION_remove, data, reply, 0);
                    reply.readException();
                    return ParcelHelper.readParcelable(reply, CertificateExemptionServiceReturnValue.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public CertificateExemptionServiceReturnValue removeAll(CertificateScope fromScope) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // removeAll sends only the scope, matching the single read in onTransact.
                    ParcelHelper.writeParcelable(data, fromScope, 0);
                    this.remote.transact(TRANSACTION_removeAll, data, reply, 0);
                    reply.readException();
                    return ParcelHelper.readParcelable(reply, CertificateExemptionServiceReturnValue.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public CertificateExemptionServiceReturnValue getCount(CertificateScope forScope) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(data, forScope, 0);
                    this.remote.transact(TRANSACTION_getCount, data, reply, 0);
                    reply.readException();
                    return ParcelHelper.readParcelable(reply, CertificateExemptionServiceReturnValue.CREATOR);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
        
    }

    /**
     * Helper class for reading/writing from Parcels.
     */
    public static class ParcelHelper {
        
        /**
         * Frames each object as an int marker, 1 followed by the body or 0 alone; for example, a
         * null scope adds just the int 0 and reads back as null.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            }
            else {
                parcel.writeInt(0);
            }
        }

        /**
         * Private, but reachable from Stub and Proxy because all three are nested in the same
         * interface; any nonzero marker counts as present.
         */
        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            boolean hasValue = parcel.readInt() != 0;
            if (hasValue) {
                return creator.createFromParcel(parcel);
            }
            else {
                return null;
            }
        }
        
    }
    
}
