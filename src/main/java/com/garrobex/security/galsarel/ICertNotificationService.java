/*
 * Defines the Binder interface for a certificate notification service with four calls:
 * notifyCertificate (transaction 1), showNotification (2), hasNotification (3) and
 * clearNotification (4). NotificationProxy packs arguments under the interface token and
 * transacts; NotificationStub checks the token, unpacks them in the same order and calls the
 * matching method on its subclass. Optional result and scope objects are sent as a presence flag
 * followed by their data, and notifyCertificate also carries a GalsaRelResponseListener as a
 * binder. Transaction numbers and argument orders on both sides must stay in step, or the stub
 * reads the wrong fields.
 */
package com.garrobex.security.galsarel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.ValidationResult;

public interface ICertNotificationService extends IInterface {
   void showNotification(int id, String key, ValidationResult result, CertificateScope scope);

   void notifyCertificate(String key, ValidationResult result, CertificateScope scope, GalsaRelResponseListener listener);

   void clearNotification(String key);

   boolean hasNotification(String key);

   class NotificationParcels {
      /**
       * Writes 1 plus the object, or 0 for null, so the reader can restore a null argument.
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
         // A zero flag yields null without reading any further parcel data.
         return 0 != parcel.readInt()?creator.createFromParcel(parcel):null;
      }
   }

   public abstract static class NotificationStub extends Binder implements ICertNotificationService {
      /**
       * Shared by the proxy's writeInterfaceToken, the stub's enforceInterface and the
       * same-process lookup, so both sides must use this exact string.
       */
      private static final String DESCRIPTOR = "com.garrobex.security.galsarel.ICertNotificationService";

      public NotificationStub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static ICertNotificationService asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Returns the local object when stub and caller share a process, avoiding parceling;
            // otherwise wraps the binder in a proxy. A null binder gives null.
            return local != null && local instanceof ICertNotificationService ? (ICertNotificationService)local : new NotificationStub.NotificationProxy(binder);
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
            // Placing default first does not change dispatch; codes other than 1 to 4 and the
            // interface query fall through to Binder's own handling.
            default:
               return super.onTransact(code, data, reply, flags);
            case 1:
               // The listener binder is turned back into a GalsaRelResponseListener, which is a
               // proxy unless it lives in this process; a null binder arrives as a null listener.
               this.notifyCertificate(data.readString(), ICertNotificationService.NotificationParcels.readTypedObject(data, ValidationResult.CREATOR), ICertNotificationService.NotificationParcels.readTypedObject(data, CertificateScope.CREATOR), GalsaRelResponseListener.ListenerStub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               return true;
            case 2:
               // Unlike notifyCertificate, this call starts with the int id before the key.
               this.showNotification(data.readInt(), data.readString(), ICertNotificationService.NotificationParcels.readTypedObject(data, ValidationResult.CREATOR), ICertNotificationService.NotificationParcels.readTypedObject(data, CertificateScope.CREATOR));
               reply.writeNoException();
               return true;
            case 3:
               boolean present = this.hasNotification(data.readString());
               reply.writeNoException();
               // The boolean goes after the no-exception header because the proxy reads that
               // header first, then the int.
               reply.writeInt(present?1:0);
               return true;
            case 4:
               this.clearNotification(data.readString());
               reply.writeNoException();
               return true;
            case IBinder.INTERFACE_TRANSACTION:
               reply.writeString(DESCRIPTOR);
               return true;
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
         // The erased cast is unchecked, so the throwable leaves unchanged, checked exceptions
         // included.
         throw (T) thrown;
      }

      private static class NotificationProxy implements ICertNotificationService {
         private IBinder remote;

         NotificationProxy(IBinder remote) {
            this.remote = remote;
         }

         public void showNotification(int id, String key, ValidationResult result, CertificateScope scope) {
            try {
               Parcel data = Parcel.obtain();
               Parcel reply = Parcel.obtain();

               try {
                  data.writeInterfaceToken(NotificationStub.DESCRIPTOR);
                  data.writeInt(id);
                  data.writeString(key);
                  ICertNotificationService.NotificationParcels.writeTypedObject(data, result, 0);
                  ICertNotificationService.NotificationParcels.writeTypedObject(data, scope, 0);
                  // Code 2 must match the stub's showNotification case, and the int id is written
                  // before the key to match its read order.
                  this.remote.transact(2, data, reply, 0);
                  reply.readException();
               } finally {
                  reply.recycle();
                  data.recycle();
               }
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         }

         public void notifyCertificate(String key, ValidationResult result, CertificateScope scope, GalsaRelResponseListener listener) {
            try {
               Parcel data = Parcel.obtain();
               Parcel reply = Parcel.obtain();

               try {
                  data.writeInterfaceToken(NotificationStub.DESCRIPTOR);
                  data.writeString(key);
                  ICertNotificationService.NotificationParcels.writeTypedObject(data, result, 0);
                  ICertNotificationService.NotificationParcels.writeTypedObject(data, scope, 0);
                  // Sends the listener as a strong binder so the service side can rebuild it with
                  // asInterface.
                  data.writeStrongInterface(listener);
                  this.remote.transact(1, data, reply, 0);
                  reply.readException();
               } finally {
                  reply.recycle();
                  data.recycle();
               }
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         }

         public void clearNotification(String key) {
            try {
               Parcel data = Parcel.obtain();
               Parcel reply = Parcel.obtain();

               try {
                  data.writeInterfaceToken(NotificationStub.DESCRIPTOR);
                  data.writeString(key);
                  // Code 4 is the stub's clearNotification case.
                  this.remote.transact(4, data, reply, 0);
                  reply.readException();
               } finally {
                  reply.recycle();
                  data.recycle();
               }
            } catch (Throwable thrown) {
               throw rethrow(thrown);
            }
         }

         public boolean hasNotification(String key) {
            try {
               Parcel data = Parcel.obtain();
               Parcel reply = Parcel.obtain();

               boolean present;
               try {
                  data.writeInterfaceToken(NotificationStub.DESCRIPTOR);
                  data.writeString(key);
                  this.remote.transact(3, data, reply, 0);
                  reply.readException();
                  // Any nonzero int means true, mirroring the 1 or 0 the stub writes.
                  present = 0 != reply.readInt();
               } finally {
                  reply.recycle();
                  data.recycle();
               }

               // The result is copied out before the finally block recycles the reply parcel.
               return present;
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
