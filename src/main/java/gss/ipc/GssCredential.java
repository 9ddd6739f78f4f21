/*
 * Defines a Binder contract for a credential handle that declares no calls of its own, so only its
 * identity crosses processes. The stub answers descriptor queries and otherwise defers to Binder,
 * and the proxy just holds the remote binder so it can be passed back to the service.
 */
package gss.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface GssCredential extends IInterface
{
    public static abstract class GssCredentialStub extends Binder implements GssCredential
    {
        public GssCredentialStub ()
        {
            // Registering the descriptor lets asInterface return this object directly within the
            // same process.
            this.attachInterface (this, "com.garrobex.security.krb5.IGSSCredential");
        }

        public static GssCredential asInterface (IBinder obj)
        {
            if ((obj == null))
                return null;

            IInterface iin = obj.queryLocalInterface ("com.garrobex.security.krb5.IGSSCredential");

            if (((iin != null) && (iin instanceof GssCredential)))
                return ((GssCredential)iin);

            // A binder from another process gets a proxy that can do nothing except return that
            // binder.
            return new GssCredentialProxy (obj);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException
        {
            // Only INTERFACE_TRANSACTION is handled here, because the interface defines no call
            // codes.
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString ("com.garrobex.security.krb5.IGSSCredential");
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }


        private static class GssCredentialProxy implements GssCredential
        {
            GssCredentialProxy(IBinder binder)
            {
                mRemote = binder;
            }

            @Override
            public IBinder asBinder ()
            {
                return mRemote;
            }

            /**
             * Kept only so that asBinder can hand the handle back when it is sent to the service
             * again.
             */
            private IBinder mRemote;
        }
    }
}
