/*
 * Requests certificate status over Binder IPC. asInterface hands back the in-process
 * implementation when the binder has registered the descriptor locally. Otherwise it wraps the
 * binder in a Proxy, which packs the arguments into a Parcel, sends transaction code 1, rethrows
 * any remote exception and reads back a map.
 */
package certstatus;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

public interface CertificateStatusService extends IInterface {
  
  public Map requestCertificateStatus(String host, String port, String username,
      List<String> certificates, PendingIntent pendingIntent) throws RemoteException;
  
  public static abstract class Stub extends Binder implements CertificateStatusService {
    
    public static CertificateStatusService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // queryLocalInterface returns non-null only for a same-process Binder registered under this
      // descriptor, so local callers skip marshalling.
      IInterface iin = obj.queryLocalInterface("com.garrobex.ema.besservice.ICertificateStatusService");
      if (iin != null && iin instanceof CertificateStatusService) {
        return (CertificateStatusService) iin;
      }
      
      return new Proxy(obj);
    }
    
    private static class Proxy implements CertificateStatusService {
      private IBinder remote;
      
      Proxy(IBinder remote) {
        this.remote = remote;
      }
      
      @Override
      public IBinder asBinder() {
        return this.remote;
      }
      
      @Override
      public Map requestCertificateStatus(String host, String username, String password,
          List<String> alias, PendingIntent pendingIntent)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          // The receiver reads positionally, so this order must hold: token, three strings, string
          // list, then the flagged parcelable.
          data.writeInterfaceToken("com.garrobex.ema.besservice.ICertificateStatusService");
          data.writeString(host);
          data.writeString(username);
          data.writeString(password);
          data.writeStringList(alias);
          ParcelUtils.writeParcelable(data, pendingIntent, 0);
          this.remote.transact(1, data, reply, 0);
          // Rethrows an exception written by the remote side before any result is read.
          reply.readException();
          return reply.readHashMap(getClass().getClassLoader());
        } finally {
          // Recycled in finally so both pooled parcels are returned even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
  
  // ---- Utilities ----
  
  public static class ParcelUtils {
    private static <T extends Parcelable> void writeParcelable(Parcel out, T value, int flags) {
      // Null writes only a 0 marker; otherwise a 1 marker precedes the object's fields, letting
      // the reader tell the cases apart.
      if (value == null) {
        out.writeInt(0);
      } else {
        out.writeInt(1);
        value.writeToParcel(out, flags);
      }
    }
  }
}
