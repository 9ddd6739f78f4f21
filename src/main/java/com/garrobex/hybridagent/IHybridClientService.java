package com.garrobex.hybridagent;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract for the hybrid client service. The order of these declarations has no effect on
 * the wire. Each call's transaction code and argument order are fixed by the Stub's onTransact and
 * the Proxy, and those two must agree.
 */
public abstract interface IHybridClientService
  extends IInterface
{
  public abstract IBinder openSession(Intent paramIntent, int paramInt1, IBinder paramIBinder, int paramInt2) throws RemoteException;
  
  public abstract IntentSender createPendingIntent(int paramInt1, Intent paramIntent, int paramInt2, Bundle paramBundle, int paramInt3, int paramInt4) throws RemoteException;
  
  public abstract ComponentName resolveComponent(Intent paramIntent, int paramInt1, int paramInt2) throws RemoteException;
  
  public abstract void startClient(Intent paramIntent, int paramInt1, int paramInt2) throws RemoteException;
  
  public abstract ParcelFileDescriptor openDescriptor(Intent paramIntent, int paramInt1, int paramInt2) throws RemoteException;
  
  public abstract void stopClient(Intent paramIntent, int paramInt1, int paramInt2) throws RemoteException;
  
  public abstract ResolveInfo queryIntentActivities(Intent paramIntent, int paramInt1, int paramInt2, int paramInt3) throws RemoteException;
  
  public abstract IntentSender getPendingIntent(int paramInt1, Intent paramIntent, int paramInt2, int paramInt3, int paramInt4) throws RemoteException;
  
  public abstract boolean isConnected(int paramInt1, int paramInt2) throws RemoteException;
  
  public abstract ComponentName findComponent(Intent paramIntent, int paramInt1, int paramInt2) throws RemoteException;
  
  public abstract void sendMessage(Intent paramIntent, int paramInt1, int paramInt2, String paramString) throws RemoteException;
  
  public abstract void linkBinders(IBinder paramIBinder1, IBinder paramIBinder2, int paramInt) throws RemoteException;
  
  public abstract boolean isActive(int paramInt1, int paramInt2) throws RemoteException;
  
  public abstract ResolveInfo resolveIntentService(Intent paramIntent, int paramInt1, int paramInt2, int paramInt3) throws RemoteException;
  
  public abstract void dispatchCommand(Intent paramIntent, Bundle paramBundle, int paramInt1, int paramInt2) throws RemoteException;
  
  public abstract void unbindClient(Intent paramIntent, int paramInt1, int paramInt2) throws RemoteException;
  
  public abstract boolean isRunning(Intent paramIntent, int paramInt1, int paramInt2) throws RemoteException;
  
  public static abstract class HybridClientStub
    extends Binder
    implements IHybridClientService
  {
    public HybridClientStub()
    {
      // Registers this object under the descriptor so queryLocalInterface returns this instance,
      // which lets callers in the same process skip parceling.
      attachInterface(this, "com.garrobex.hybridagent.IHybridClientService");
    }
    
    /**
     * Wraps a binder for callers. A null binder gives null. A binder in this process that
     * implements the interface is returned as itself. Any other binder gets a proxy that marshals
     * every call.
     */
    public static IHybridClientService asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface localIInterface = obj.queryLocalInterface("com.garrobex.hybridagent.IHybridClientService");
      // The instanceof check sends a local object of another type, registered under the same
      // descriptor, to the proxy path instead.
      if ((localIInterface != null) && ((localIInterface instanceof IHybridClientService))) {
        return (IHybridClientService)localIInterface;
      }
      return new HybridClientProxy(obj);
    }
    
    /**
     * Unpacks one incoming call. Each case must read arguments in exactly the order and types the
     * matching Proxy method wrote them, because the parcel is read positionally.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    {
      try
      {
        // Calls in the user transaction range carry the interface token
        if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
          // enforceInterface throws SecurityException when the caller's leading token differs from
          // this descriptor. The catch below lets that exception out unchanged.
          data.enforceInterface("com.garrobex.hybridagent.IHybridClientService");
        }
        switch (code)
        {
        // This is IBinder.INTERFACE_TRANSACTION. It answers descriptor queries and carries no
        // token, which is why it lies outside the checked range.
        case IBinder.INTERFACE_TRANSACTION: 
          reply.writeString("com.garrobex.hybridagent.IHybridClientService");
          return true;
        case 1: 
          // Java evaluates arguments left to right, so the reads happen in parameter order: the
          // Intent, then the two ints.
          startClient(IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          // writeNoException must come before any result, because the Proxy calls readException
          // before it reads the value.
          reply.writeNoException();
          return true;
        case 2: 
          ResolveInfo result = resolveIntentService(IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt(), data.readInt());
          reply.writeNoException();
          // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE and marks the object as a return
          // value. A null result goes out as a single 0.
          IHybridClientService.ParcelHelper.writeParcelable(reply, result, 1);
          return true;
        case 3: 
          IBinder result2 = openSession(IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), data.readStrongBinder(), data.readInt());
          reply.writeNoException();
          reply.writeStrongBinder(result2);
          return true;
        case 4: 
          linkBinders(data.readStrongBinder(), data.readStrongBinder(), data.readInt());
          reply.writeNoException();
          return true;
        case 5: 
          ResolveInfo result3 = queryIntentActivities(IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt(), data.readInt());
          reply.writeNoException();
          IHybridClientService.ParcelHelper.writeParcelable(reply, result3, 1);
          return true;
        case 6: 
          ComponentName result4 = resolveComponent(IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          IHybridClientService.ParcelHelper.writeParcelable(reply, result4, 1);
          return true;
        case 7: 
          boolean result5 = isRunning(IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          // Booleans cross as an int, 1 for true and 0 for false.
          reply.writeInt(result5 ? 1 : 0);
          return true;
        case 8: 
          boolean result6 = isConnected(data.readInt(), data.readInt());
          reply.writeNoException();
          reply.writeInt(result6 ? 1 : 0);
          return true;
        case 9: 
          boolean result7 = isActive(data.readInt(), data.readInt());
          reply.writeNoException();
          reply.writeInt(result7 ? 1 : 0);
          return true;
        case 10: 
          unbindClient(IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          return true;
        case 11: 
          stopClient(IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          return true;
        case 12: 
          sendMessage(IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt(), data.readString());
          reply.writeNoException();
          return true;
        case 13: 
          // Two optional objects come in a row, each with its own presence int. A null Intent
          // consumes only its 0 before the Bundle is read.
          dispatchCommand(IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), IHybridClientService.ParcelHelper.readParcelable(data, Bundle.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          return true;
        case 14: 
          ComponentName result8 = findComponent(IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          IHybridClientService.ParcelHelper.writeParcelable(reply, result8, 1);
          return true;
        case 15: 
          ParcelFileDescriptor result9 = openDescriptor(IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          // With the return-value flag, ParcelFileDescriptor closes its descriptor after writing
          // it. The descriptor returned by the implementation is therefore handed off here.
          IHybridClientService.ParcelHelper.writeParcelable(reply, result9, 1);
          return true;
        case 16: 
          // Unlike most calls, the leading int comes before the Intent. The Proxy's
          // createPendingIntent writes them in the same order.
          IntentSender result10 = createPendingIntent(data.readInt(), IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), IHybridClientService.ParcelHelper.readParcelable(data, Bundle.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          IHybridClientService.ParcelHelper.writeParcelable(reply, result10, 1);
          return true;
        case 17: 
          IntentSender result11 = getPendingIntent(data.readInt(), IHybridClientService.ParcelHelper.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt(), data.readInt());
          reply.writeNoException();
          IHybridClientService.ParcelHelper.writeParcelable(reply, result11, 1);
          return true;
        }
        // Codes with no case here go to Binder, which handles the other system transactions and
        // returns false for codes it does not know.
        return super.onTransact(code, data, reply, flags);
      }
      catch (Throwable undeclared)
      {
        // Any throwable leaves unchanged rather than wrapped, checked ones included.
        throw rethrow(undeclared);
      }
    }
    
    @Override
    public IBinder asBinder()
    {
      // The stub is itself the binder handed to other processes.
      return this;
    }
    
    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
      throws T
    {
      // T is erased, so the cast is unchecked and never fails. The RuntimeException return type
      // only lets callers write "throw rethrow(x)". No value is ever returned.
      throw (T)thrown;
    }
    
    /**
     * Client side of the contract. It marshals each call into a parcel, sends it to remote and
     * unmarshals the reply. Every method must use the same code and argument order as the matching
     * case in onTransact.
     */
    private static class HybridClientProxy
      implements IHybridClientService
    {
      private IBinder remote;
      
      HybridClientProxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      @Override
      public void startClient(Intent service, int user, int subId)
      {
        try
        {
          // Parcels come from a shared pool. They must go back through recycle in the finally
          // block, even when transact or readException throws.
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            // The token is written first because the Stub's enforceInterface checks it before
            // reading anything else.
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            // Flag 0 marks an argument rather than a return value. A null service is sent as a
            // single 0.
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            data.writeInt(user);
            data.writeInt(subId);
            // Flags 0 makes this a blocking two-way call, so the reply is filled before transact
            // returns.
            this.remote.transact(1, data, reply, 0);
            // Throws here any exception the remote side wrote into the reply. A void call still
            // checks, so remote failures reach the caller.
            reply.readException();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public IBinder asBinder()
      {
        // Returns the remote binder, not this wrapper, so the proxy can be passed on or wrapped
        // again with asInterface.
        return this.remote;
      }
      
      @Override
      public void stopClient(Intent service, int user, int subId)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            data.writeInt(user);
            data.writeInt(subId);
            // Code 11, not 2. Codes follow the Stub's switch, not the order the interface declares
            // its methods.
            this.remote.transact(11, data, reply, 0);
            reply.readException();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public IntentSender createPendingIntent(int user, Intent service, int flags, Bundle opts, int type, int clientType)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            // user is written before the Intent to match the Stub's read order for code 16.
            data.writeInt(user);
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            data.writeInt(flags);
            IHybridClientService.ParcelHelper.writeParcelable(data, opts, 0);
            data.writeInt(type);
            data.writeInt(clientType);
            this.remote.transact(16, data, reply, 0);
            reply.readException();
            // The result is read before the finally block recycles the reply.
            return IHybridClientService.ParcelHelper.readParcelable(reply, IntentSender.CREATOR);
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public ComponentName resolveComponent(Intent service, int user, int subId)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            data.writeInt(user);
            data.writeInt(subId);
            this.remote.transact(6, data, reply, 0);
            reply.readException();
            return IHybridClientService.ParcelHelper.readParcelable(reply, ComponentName.CREATOR);
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public void linkBinders(IBinder service, IBinder subAgent, int user)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            data.writeStrongBinder(service);
            data.writeStrongBinder(subAgent);
            data.writeInt(user);
            this.remote.transact(4, data, reply, 0);
            reply.readException();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public boolean isConnected(int version, int user)
      {
        try
        {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          try
          {
            _data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            _data.writeInt(version);
            _data.writeInt(user);
            boolean _result = false;
            this.remote.transact(8, _data, _reply, 0);
            _reply.readException();
            // Any non-zero int counts as true, matching the Stub's 1/0 encoding.
            if (_reply.readInt() != 0) {
              _result = true;
            }
            return _result;
          }
          finally
          {
            _reply.recycle();
            _data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public boolean isRunning(Intent service, int user, int subId)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            data.writeInt(user);
            data.writeInt(subId);
            this.remote.transact(7, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public ParcelFileDescriptor openDescriptor(Intent service, int user, int subId)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            data.writeInt(user);
            data.writeInt(subId);
            this.remote.transact(15, data, reply, 0);
            reply.readException();
            return IHybridClientService.ParcelHelper.readParcelable(reply, ParcelFileDescriptor.CREATOR);
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public ResolveInfo resolveIntentService(Intent service, int user, int flag, int subId)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            data.writeInt(user);
            data.writeInt(flag);
            data.writeInt(subId);
            this.remote.transact(2, data, reply, 0);
            reply.readException();
            return IHybridClientService.ParcelHelper.readParcelable(reply, ResolveInfo.CREATOR);
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public ComponentName findComponent(Intent service, int user, int subId)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            data.writeInt(user);
            data.writeInt(subId);
            this.remote.transact(14, data, reply, 0);
            reply.readException();
            return IHybridClientService.ParcelHelper.readParcelable(reply, ComponentName.CREATOR);
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public IntentSender getPendingIntent(int user, Intent service, int id, int version, int clientType)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            data.writeInt(user);
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            data.writeInt(id);
            data.writeInt(version);
            data.writeInt(clientType);
            this.remote.transact(17, data, reply, 0);
            reply.readException();
            return IHybridClientService.ParcelHelper.readParcelable(reply, IntentSender.CREATOR);
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public IBinder openSession(Intent service, int user, IBinder session, int subId)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            data.writeInt(user);
            data.writeStrongBinder(session);
            data.writeInt(subId);
            this.remote.transact(3, data, reply, 0);
            reply.readException();
            // This may be null when the remote side returned no binder.
            return reply.readStrongBinder();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public boolean isActive(int version, int user)
      {
        try
        {
          Parcel _data = Parcel.obtain();
          Parcel _reply = Parcel.obtain();
          try
          {
            _data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            _data.writeInt(version);
            _data.writeInt(user);
            boolean _result = false;
            this.remote.transact(9, _data, _reply, 0);
            _reply.readException();
            if (_reply.readInt() != 0) {
              _result = true;
            }
            return _result;
          }
          finally
          {
            _reply.recycle();
            _data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public void unbindClient(Intent service, int user, int subId)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            data.writeInt(user);
            data.writeInt(subId);
            this.remote.transact(10, data, reply, 0);
            reply.readException();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public void sendMessage(Intent service, int user, int subId, String action)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            data.writeInt(user);
            data.writeInt(subId);
            data.writeString(action);
            this.remote.transact(12, data, reply, 0);
            reply.readException();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public ResolveInfo queryIntentActivities(Intent service, int subId, int flag, int user)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            // Values go out positionally. The Stub passes them to its implementation in this same
            // order, whatever the parameter names say.
            data.writeInt(subId);
            data.writeInt(flag);
            data.writeInt(user);
            this.remote.transact(5, data, reply, 0);
            reply.readException();
            return IHybridClientService.ParcelHelper.readParcelable(reply, ResolveInfo.CREATOR);
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      @Override
      public void dispatchCommand(Intent service, Bundle extras, int len, int src)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.garrobex.hybridagent.IHybridClientService");
            IHybridClientService.ParcelHelper.writeParcelable(data, service, 0);
            IHybridClientService.ParcelHelper.writeParcelable(data, extras, 0);
            data.writeInt(len);
            data.writeInt(src);
            this.remote.transact(13, data, reply, 0);
            reply.readException();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable undeclared)
        {
          throw rethrow(undeclared);
        }
      }
      
      // Rethrows any throwable, checked ones included, without declaring it
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T
      {
        // This is the same erasure trick as the Stub's helper. The cast never fails and nothing is
        // returned.
        throw (T)thrown;
      }
    }
  }
  
  /**
   * Encoding for optional objects, shared by both sides. An object is sent as the int 1 followed
   * by its own fields. A null is sent as 0 alone.
   */
  public static class ParcelHelper
  {
    private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator)
    {
      // Any non-zero marker means an object follows. On 0, nothing more is consumed.
      if (in.readInt() != 0) {
        return creator.createFromParcel(in);
      }
      return null;
    }
    
    private static <T extends Parcelable> void writeParcelable(Parcel out, T t, int parcelableFlags)
    {
      if (t != null)
      {
        // The marker must be written before the body, because readParcelable checks it first.
        out.writeInt(1);
        t.writeToParcel(out, parcelableFlags);
      }
      else
      {
        out.writeInt(0);
      }
    }
  }
}
