package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sketch:
 *
 * public interface IFoo extends android.os.IInterface, IXXA,..., IXXZ {
 *   public static final String DESCRIPTOR = IFoo.class.getName();
 *   public static final class Stub extends BinderStubBase implements IFoo {
 *     public Stub() {
 *       super(DESCRIPTOR);
 *     }
 *     @Override
 *     protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) {
 *      ...
 *       return super.onCustomTransact(code, data, reply, flags);
 *     }
 *     @Override
 *     public ... IXXY methods ...
 *   }
 *   public static final class Proxy extends BinderProxyBase implements IFoo {
 *     protected Proxy(IBinder remote) {
 *       super(remote, DESCRIPTOR);
 *     }
 *     @Override
 *     public ... IXXZ methods ...
 *   }
 * }
 *
 * */
public class BinderProxyBase implements IInterface {
  private final String descriptor;
  private final IBinder remote;

  /**
   * Always recycles data, so callers must not reuse it. The caller owns the returned reply and
   * must recycle it.
   */
  protected final Parcel transactRemote(int code, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      // Flags 0 make this a synchronous call that waits for the reply.
      remote.transact(code, data, reply, 0);
      // Rethrows, on this side, any exception the remote stub wrote into the reply.
      reply.readException();
    } catch (RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      data.recycle();
    }
    return reply;
  }

  /**
   * The interface token is written first so the stub's enforceInterface accepts the request.
   */
  protected final Parcel newRequestParcel() {
    final Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(descriptor);
    return parcel;
  }

  @Override
  public final IBinder asBinder() {
    return remote;
  }

  protected BinderProxyBase(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

}
