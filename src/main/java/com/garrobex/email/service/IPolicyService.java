/*
 * Exposes a policy service over Android Binder IPC. A caller gets an IPolicyService from
 * Stub.asInterface. In the same process that is the implementation itself; across processes it is
 * a Proxy that writes each call's arguments into a Parcel and sends it through IBinder.transact.
 * On the receiving side, Stub.onTransact reads the same fields in the same order and calls the
 * concrete implementation. Both sides must agree on the transaction codes and the field order.
 * Policy values carry a presence marker through ParcelHelper so that null can be sent.
 */
package com.garrobex.email.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.email.provider.contract.Policy;

public interface IPolicyService extends IInterface {

    boolean isPolicySupported(Policy policy);

    void resetPolicies();

    void applyPolicy(long accountId, Policy policy, String adminPackage);

    class ParcelHelper {
        /**
         * Reads the presence int first. If it is 0, the result is null and nothing more is
         * consumed; otherwise the creator reads the Policy fields that follow. This must mirror
         * writeParcelable exactly, or every later field in the parcel is misread.
         */
        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        /**
         * Writes 1 followed by the object, or only 0 for null, which is the marker readParcelable
         * expects.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T value, int flags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    void setPolicyEnabled(long accountId, boolean enabled);

    abstract class Stub extends Binder implements IPolicyService {

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it directly instead of a proxy.
            this.attachInterface(this, "com.garrobex.email.service.IPolicyService");
        }

        /**
         * A null binder gives null. A binder local to this process returns the implementation, so
         * calls skip parceling. Any other binder is wrapped in a Proxy that marshals every call.
         */
        public static IPolicyService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface("com.garrobex.email.service.IPolicyService");
            if (iface == null || !(iface instanceof IPolicyService)) {
                return new Proxy(binder);
            }
            return (IPolicyService) iface;
        }

        public boolean onTransact(int code, Parcel request, Parcel reply, int flags) {
            try {
                boolean success = false;
                // Codes 1 to 16777215 are the user call range in Binder. For these,
                // enforceInterface checks the token the Proxy wrote with writeInterfaceToken
                // before any argument is read.
                if (code >= 1 && code <= 16777215) {
                    request.enforceInterface("com.garrobex.email.service.IPolicyService");
                }
                // This value is IBinder.INTERFACE_TRANSACTION, the request for the interface
                // descriptor, so it is answered without dispatching to any method.
                if (code == 1598968902) {
                    reply.writeString("com.garrobex.email.service.IPolicyService");
                    success = true;
                } else {
                    switch (code) {
                        case TRANSACTION_isPolicySupported: {
                            boolean supported = isPolicySupported(ParcelHelper.readParcelable(request, Policy.CREATOR));
                            reply.writeNoException();
                            reply.writeInt(supported ? 1 : 0);
                            success = true;
                            break;
                        }
                        case TRANSACTION_setPolicyEnabled:
                            // Java evaluates arguments left to right, so the long is read before
                            // the int, matching the write order in Proxy.setPolicyEnabled; a
                            // nonzero int means true.
                            setPolicyEnabled(request.readLong(), request.readInt() != 0);
                            reply.writeNoException();
                            success = true;
                            break;
                        case TRANSACTION_applyPolicy:
                            // Reads the account id, then the optional Policy, then the package
                            // string, in the same order Proxy.applyPolicy writes them.
                            applyPolicy(request.readLong(), ParcelHelper.readParcelable(request, Policy.CREATOR), request.readString());
                            reply.writeNoException();
                            success = true;
                            break;
                        case TRANSACTION_resetPolicies:
                            // No writeNoException here, because the Proxy sends this call one-way
                            // without a reply parcel.
                            resetPolicies();
                            success = true;
                            break;
                        default:
                            // Any other code falls back to Binder's default handling.
                            success = super.onTransact(code, request, reply, flags);
                            break;
                    }
                }
                return success;
            } catch (Throwable throwable) {
                // Rethrows the original throwable unwrapped, even checked ones, which onTransact
                // does not declare.
                throw sneakyThrow(throwable);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        // Rethrows any throwable, checked or not, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
            throw (T) e;
        }

        private static class Proxy implements IPolicyService {
            // Rethrows any throwable, checked or not, without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
                throw (T) e;
            }

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Blocking call with flag 0: readException rethrows an exception the service wrote
             * into the reply, and only then is the result int read, with nonzero meaning true.
             */
            public boolean isPolicySupported(Policy policy) {
                boolean supported = false;
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    try {
                        request.writeInterfaceToken("com.garrobex.email.service.IPolicyService");
                        ParcelHelper.writeParcelable(request, policy, 0);
                        remote.transact(TRANSACTION_isPolicySupported, request, reply, 0);
                        reply.readException();
                        supported = reply.readInt() != 0;
                    } catch (Throwable throwable) {
                        throw sneakyThrow(throwable);
                    }
                } finally {
                    // Parcels come from a shared pool, so they are recycled in finally even when
                    // transact or readException throws.
                    reply.recycle();
                    request.recycle();
                }
                return supported;
            }

            public void resetPolicies() {
                Parcel request = Parcel.obtain();
                try {
                    try {
                        request.writeInterfaceToken("com.garrobex.email.service.IPolicyService");
                        // Flag 1 is FLAG_ONEWAY, so transact returns without waiting, no reply
                        // parcel exists, and failures inside the service are not reported back to
                        // the caller.
                        remote.transact(TRANSACTION_resetPolicies, request, null, 1);
                    } catch (Throwable throwable) {
                        throw sneakyThrow(throwable);
                    }
                } finally {
                    request.recycle();
                }
            }

            public void applyPolicy(long accountId, Policy policy, String adminPackage) {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    try {
                        request.writeInterfaceToken("com.garrobex.email.service.IPolicyService");
                        request.writeLong(accountId);
                        ParcelHelper.writeParcelable(request, policy, 0);
                        request.writeString(adminPackage);
                        remote.transact(TRANSACTION_applyPolicy, request, reply, 0);
                        reply.readException();
                    } catch (Throwable throwable) {
                        throw sneakyThrow(throwable);
                    }
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }

            public void setPolicyEnabled(long accountId, boolean enabled) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    try {
                        data.writeInterfaceToken("com.garrobex.email.service.IPolicyService");
                        data.writeLong(accountId);
                        // The boolean travels as the int 1 or 0, decoded by the Stub as nonzero
                        // for true.
                        data.writeInt(enabled ? 1 : 0);
                        this.remote.transact(TRANSACTION_setPolicyEnabled, data, reply, 0);
                        reply.readException();
                    } catch (Throwable throwable) {
                        throw sneakyThrow(throwable);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IBinder asBinder() {
                // Returns the remote binder, so passing it to asInterface again yields a new
                // Proxy, not the implementation.
                return this.remote;
            }
        }
    }

    /**
     * These codes are the wire contract between Proxy and Stub; changing a value breaks calls from
     * any peer built with the old numbering.
     */
    static final int TRANSACTION_applyPolicy = 3;
    static final int TRANSACTION_isPolicySupported = 1;
    static final int TRANSACTION_resetPolicies = 4;
    static final int TRANSACTION_setPolicyEnabled = 2;
}
