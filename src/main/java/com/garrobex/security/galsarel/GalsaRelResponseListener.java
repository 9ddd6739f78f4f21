/*
 * Defines a single-call Binder interface for delivering a response code with an optional
 * validation result and certificate scope across processes. ListenerStub is the receiving side: it
 * unpacks transaction 1 and calls deliverResponse, while ListenerProxy is the calling side that
 * packs the same arguments in the same order. Each nullable object travels as a 1 or 0 presence
 * flag followed, when 1, by its own parcel data.
 */
package com.garrobex.security.galsarel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.ValidationResult;

public interface GalsaRelResponseListener extends IInterface {
   void deliverResponse(int response, ValidationResult result, CertificateScope scope);

   class ListenerParcels {
      /**
       * The leading int lets the reader tell a null value from an object; readTypedObject must
       * consume the same flag.
       */
      private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int flags) {
         if(value != null) {
            parcel.writeInt(1);
            value.writeToParcel(parcel, flags);
         } else {
            parcel.writeInt(0);
         }

      }

      private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
         return 0 != parcel.readInt()?creator.createFromParcel(parcel):null;
      }
   }

   public abstract static class ListenerStub extends Binder implements GalsaRelResponseListener {
      /**
       * Written as the interface token by the proxy, checked by enforceInterface, and used as the
       * key for the local-interface lookup.
       */
      private static final String DESCRIPTOR = "com.garrobex.security.galsarel.IGalsaRelResponseListener";
      static final int TRANSACTION_DELIVER_RESPONSE = 1;

      public ListenerStub() {
         // Registering this object under the descriptor lets queryLocalInterface find it when
         // caller and stub share a process.
         this.attachInterface(this, DESCRIPTOR);
      }

      public static GalsaRelResponseListener asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A same-process object is returned directly so calls skip parceling; anything else is
            // wrapped in a proxy that transacts over the binder.
            return null != local && local instanceof GalsaRelResponseListener? (GalsaRelResponseListener)local: new ListenerStub.ListenerProxy(binder);
         }
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
         try {
            // Every user-defined transaction code must carry this interface's token
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
               data.enforceInterface(DESCRIPTOR);
            }
            switch(code) {
            case 1:
               // Reads arguments in exactly the order the proxy writes them: response int, then
               // result, then scope.
               this.deliverResponse(data.readInt(), GalsaRelResponseListener.ListenerParcels.readTypedObject(data, ValidationResult.CREATOR), GalsaRelResponseListener.ListenerParcels.readTypedObject(data, CertificateScope.CREATOR));
               // Marks success so the proxy's readException returns without throwing.
               reply.writeNoException();
               return true;
            case IBinder.INTERFACE_TRANSACTION:
               reply.writeString(DESCRIPTOR);
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
            }
         } catch (Throwable thrown) {
            throw rethrow(thrown);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      // Rethrows any throwable, checked or not, without declaring it
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         // The cast to the erased T is unchecked, so the original throwable is thrown unchanged;
         // the RuntimeException return type only lets callers write throw.
         throw (T) thrown;
      }

      private static class ListenerProxy implements GalsaRelResponseListener {
         private IBinder remote;

         ListenerProxy(IBinder remote) {
            this.remote = remote;
         }

         public void deliverResponse(int response, ValidationResult result, CertificateScope scope) {
            try {
               Parcel data = Parcel.obtain();
               Parcel reply = Parcel.obtain();

               try {
                  data.writeInterfaceToken(ListenerStub.DESCRIPTOR);
                  data.writeInt(response);
                  GalsaRelResponseListener.ListenerParcels.writeTypedObject(data, result, 0);
                  GalsaRelResponseListener.ListenerParcels.writeTypedObject(data, scope, 0);
                  // Flags 0 make this a two-way call that waits for the reply, and readException
                  // rethrows any exception the remote side reported.
                  this.remote.transact(ListenerStub.TRANSACTION_DELIVER_RESPONSE, data, reply, 0);
                  reply.readException();
               } finally {
                  // Both parcels go back to the pool even when the transaction throws.
                  reply.recycle();
                  data.recycle();
               }
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         }

         public IBinder asBinder() {
            return this.remote;
         }
      }
   }
}
