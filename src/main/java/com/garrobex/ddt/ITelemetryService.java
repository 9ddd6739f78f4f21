package com.garrobex.ddt;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The telemetry service's binder interface: a client sends one event as a Bundle (see
 * TelemetryService) and gets back 1 when it was queued.
 */
public interface ITelemetryService extends IInterface {
    String DESCRIPTOR = "com.garrobex.ddt.ITelemetryService";

    long sendEvent(Bundle eventData) throws RemoteException;

    abstract class Stub extends Binder implements ITelemetryService {
        static final int TRANSACTION_sendEvent = IBinder.FIRST_CALL_TRANSACTION;

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_sendEvent) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Bundle event = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            long result = sendEvent(event);
            reply.writeNoException();
            reply.writeLong(result);
            return true;
        }
    }
}
