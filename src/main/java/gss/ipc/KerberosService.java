/*
 * Defines a binder interface for a remote Kerberos and GSS service. A stub unpacks incoming
 * transactions and calls the abstract methods, and a proxy packs each call into a parcel and sends
 * it over an IBinder. The proxy's write order must match the stub's read order field by field, for
 * both arguments and replies. Optional parcelables travel behind an int flag written by
 * ParcelUtil. Names, credentials and contexts travel as binders and are turned back into
 * interfaces through their own stubs' asInterface. The three GSS calls return a binder plus an
 * error object that the stub creates and the proxy copies into the caller's excOut.
 */
package gss.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.security.krb5.GSSExceptionImpl;
import com.garrobex.security.krb5.OidImpl;

public interface KerberosService extends android.os.IInterface
{
    /**
     * Server side: a service subclasses this and supplies the abstract methods, and
     * attachInterface registers it under the descriptor so that lookups in the same process find
     * it.
     */
    public static abstract class KerberosServiceStub extends android.os.Binder implements gss.ipc.KerberosService
    {
        public KerberosServiceStub()
        {
          this.attachInterface(this, "com.garrobex.security.krb5.IKerberosService");
        }

        /**
         * Returns the object itself when the binder lives in this process and already implements
         * the interface, so local calls skip parceling; otherwise it wraps the binder in a proxy.
         */
        public static gss.ipc.KerberosService asInterface(android.os.IBinder obj)
        {
          if ((obj == null)) {
            return null;
          }
          android.os.IInterface iin = obj.queryLocalInterface("com.garrobex.security.krb5.IKerberosService");
          if ((iin != null) && ((iin instanceof gss.ipc.KerberosService))) {
            return (gss.ipc.KerberosService)iin;
          }
          return new gss.ipc.KerberosService.KerberosServiceStub.KerberosServiceProxy(obj);
        }

        public android.os.IBinder asBinder()
        {
          return this;
        }

      	@Override
      	public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            // Only ordinary call codes carry an interface token, and system codes such as
            // INTERFACE_TRANSACTION are sent without one, so checking them too would fail.
            // enforceInterface throws when the token written by the proxy names a different
            // descriptor.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
              data.enforceInterface("com.garrobex.security.krb5.IKerberosService");
            }
            switch (code)
            {
            case INTERFACE_TRANSACTION:
            {
              reply.writeString("com.garrobex.security.krb5.IKerberosService");
              return true;
            }
            // FIRST_CALL_TRANSACTION is 1, so these cases map to the literal codes 1 through 8
            // that the proxy passes to transact. Renumbering one side without the other sends
            // calls to the wrong method.
            case FIRST_CALL_TRANSACTION:
            {
              String _arg0 = data.readString();
              String _arg1 = data.readString();
              String _result = this.resolveName(_arg0, _arg1);
              // writeNoException must come before the result, because the proxy's readException
              // consumes this header before it reads any value.
              reply.writeNoException();
              reply.writeString(_result);
              return true;
            }
            case FIRST_CALL_TRANSACTION + 1:
            {
              int _arg0 = data.readInt();
              String _arg1 = data.readString();
              String _arg2 = data.readString();
              String _result = this.getMessage(_arg0, _arg1, _arg2);
              reply.writeNoException();
              reply.writeString(_result);
              return true;
            }
            case FIRST_CALL_TRANSACTION + 2:
            {
              boolean _result = this.isReady();
              reply.writeNoException();
              // Booleans travel as an int, and the proxy reads any nonzero value as true.
              reply.writeInt(((_result) ? (1) : (0)));
              return true;
            }
            case FIRST_CALL_TRANSACTION + 3:
            {
              String _arg0 = data.readString();
              this.setRealm(_arg0);
              reply.writeNoException();
              return true;
            }
            case FIRST_CALL_TRANSACTION + 4:
            {
              this.reset();
              reply.writeNoException();
              return true;
            }
            case FIRST_CALL_TRANSACTION + 5:
            {
              // createByteArray reads the length prefix written by writeByteArray and gives null
              // when the proxy sent a null array.
              byte[] _arg0 = data.createByteArray();
              OidImpl _arg1 = ParcelUtil.readNullableParcelable(data, OidImpl.CREATOR);
              OidImpl _arg2 = ParcelUtil.readNullableParcelable(data, OidImpl.CREATOR);
              // A fresh error object is handed to the implementation to fill. Because it is never
              // null, the reply always carries the flag 1 followed by its contents.
              GSSExceptionImpl excOut = new GSSExceptionImpl();
              gss.ipc.GssName _result = this.importName(_arg0, _arg1, _arg2, excOut);
              reply.writeNoException();
              // The result binder goes first and the error object second, which is the order the
              // proxy reads them in. A null result is sent as a null binder.
              reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
              ParcelUtil.writeNullableParcelable(reply, excOut, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
              return true;
            }
            case FIRST_CALL_TRANSACTION + 6:
            {
              // The name arrives as a binder. asInterface yields the local object if the name
              // lives in this process, a proxy otherwise, or null if the caller sent none.
              gss.ipc.GssName _arg0 = gss.ipc.GssName.GssNameStub.asInterface(data.readStrongBinder());
              int _arg1 = data.readInt();
              OidImpl _arg2 = ParcelUtil.readNullableParcelable(data, OidImpl.CREATOR);
              int _arg3 = data.readInt();
              GSSExceptionImpl excOut = new GSSExceptionImpl();
              gss.ipc.GssCredential _result = this.acquireCred(_arg0, _arg1, _arg2, _arg3, excOut);
              reply.writeNoException();
              reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
              ParcelUtil.writeNullableParcelable(reply, excOut, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
              return true;
            }
            case FIRST_CALL_TRANSACTION + 7:
            {
              gss.ipc.GssName _arg0 = gss.ipc.GssName.GssNameStub.asInterface(data.readStrongBinder());
              OidImpl _arg1 = ParcelUtil.readNullableParcelable(data, OidImpl.CREATOR);
              gss.ipc.GssCredential _arg2 = gss.ipc.GssCredential.GssCredentialStub.asInterface(data.readStrongBinder());
              int _arg3 = data.readInt();
              GSSExceptionImpl excOut = new GSSExceptionImpl();
              gss.ipc.GssContext _result = this.initSecContext(_arg0, _arg1, _arg2, _arg3, excOut);
              reply.writeNoException();
              reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
              ParcelUtil.writeNullableParcelable(reply, excOut, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
              return true;
            }
            }

          // Codes not listed above fall back to Binder's default handling.
          return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side: each method obtains two parcels, writes the descriptor token and the
         * arguments, calls transact synchronously with flags 0, then reads the reply in the stub's
         * order.
         */
        private static class KerberosServiceProxy implements gss.ipc.KerberosService
        {
          private android.os.IBinder binder;

          KerberosServiceProxy(android.os.IBinder remote)
          {
            this.binder = remote;
          }

          public android.os.IBinder asBinder()
          {
            return this.binder;
          }

          public String resolveName(String spn, String domain) 
          {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            String _result;
            try {
              _data.writeInterfaceToken("com.garrobex.security.krb5.IKerberosService");
              _data.writeString(spn);
              _data.writeString(domain);
              // Code 1 is FIRST_CALL_TRANSACTION, the resolveName case in the stub.
              this.binder.transact(1, _data, _reply, 0);
              // readException rethrows an exception the service reported in the reply header;
              // otherwise it leaves the parcel positioned at the result.
              _reply.readException();
              _result = _reply.readString();
            }
            catch (android.os.RemoteException e)
            {
              // RemoteException is checked, yet several of these methods do not declare it;
              // rethrow lets it reach the caller unchanged.
              throw rethrow(e);
            }
            finally
            {
              // Both parcels go back to the pool on every path, success or failure, so each value
              // must be read out of the reply before this point.
              _reply.recycle();
              _data.recycle();
            }
            return _result;
          }

          public String getMessage(int code, String stringMajor, String stringMinor) 
          {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            String _result;
            try {
              _data.writeInterfaceToken("com.garrobex.security.krb5.IKerberosService");
              _data.writeInt(code);
              _data.writeString(stringMajor);
              _data.writeString(stringMinor);
              this.binder.transact(2, _data, _reply, 0);
              _reply.readException();
              _result = _reply.readString();
            }
            catch (android.os.RemoteException e)
            {
              throw rethrow(e);
            }
            finally
            {
              _reply.recycle();
              _data.recycle();
            }
            return _result;
          }

          public boolean isReady() 
          {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            boolean _result;
            try {
              _data.writeInterfaceToken("com.garrobex.security.krb5.IKerberosService");
              this.binder.transact(3, _data, _reply, 0);
              _reply.readException();
              _result = (0 != _reply.readInt());
            }
            catch (android.os.RemoteException e)
            {
              throw rethrow(e);
            }
            finally
            {
              _reply.recycle();
              _data.recycle();
            }
            return _result;
          }

          public void setRealm(String realm) 
          {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            try {
              _data.writeInterfaceToken("com.garrobex.security.krb5.IKerberosService");
              _data.writeString(realm);
              this.binder.transact(4, _data, _reply, 0);
              // A void call still reads the reply header, so an exception raised in the service
              // reaches the caller here.
              _reply.readException();
            }
            catch (android.os.RemoteException e)
            {
              throw rethrow(e);
            }
            finally
            {
              _reply.recycle();
              _data.recycle();
            }
          }

          public void reset() 
          {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            try {
              _data.writeInterfaceToken("com.garrobex.security.krb5.IKerberosService");
              this.binder.transact(5, _data, _reply, 0);
              _reply.readException();
            }
            catch (android.os.RemoteException e)
            {
              throw rethrow(e);
            }
            finally
            {
              _reply.recycle();
              _data.recycle();
            }
          }

          public gss.ipc.GssName importName(byte[] name, OidImpl nameType, OidImpl mechType, GSSExceptionImpl excOut)
          {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            gss.ipc.GssName _result;
            try {
              _data.writeInterfaceToken("com.garrobex.security.krb5.IKerberosService");
              _data.writeByteArray(name);
              // Each optional OID is preceded by a 1 or 0 flag, matching readNullableParcelable on
              // the stub side.
              ParcelUtil.writeNullableParcelable(_data, nameType, 0);
              ParcelUtil.writeNullableParcelable(_data, mechType, 0);
              this.binder.transact(6, _data, _reply, 0);
              _reply.readException();
              _result = gss.ipc.GssName.GssNameStub.asInterface(_reply.readStrongBinder());
              // The flag written by the stub says whether error data follows. When it is set, that
              // data is read into the caller's excOut in place, so excOut must then be non-null.
              if (0 != _reply.readInt()) {
                excOut.readFromParcel(_reply);
              }
            }
            catch (android.os.RemoteException e)
            {
              throw rethrow(e);
            }
            finally
            {
              _reply.recycle();
              _data.recycle();
            }
            return _result;
          }

          public gss.ipc.GssCredential acquireCred(gss.ipc.GssName name, int usage, OidImpl mechType, int lifetime, GSSExceptionImpl excOut)
          {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            gss.ipc.GssCredential _result;
            try {
              _data.writeInterfaceToken("com.garrobex.security.krb5.IKerberosService");
              // A null name is sent as a null binder rather than left out, which keeps the later
              // fields at the positions the stub reads them from.
              _data.writeStrongBinder((((name != null)) ? (name.asBinder()) : (null)));
              _data.writeInt((usage));
              ParcelUtil.writeNullableParcelable(_data, mechType, 0);
              _data.writeInt(lifetime);
              this.binder.transact(7, _data, _reply, 0);
              _reply.readException();
              _result = gss.ipc.GssCredential.GssCredentialStub.asInterface(_reply.readStrongBinder());
              if (0 != _reply.readInt()) {
                excOut.readFromParcel(_reply);
              }
            }
            catch (android.os.RemoteException e)
            {
              throw rethrow(e);
            }
            finally
            {
              _reply.recycle();
              _data.recycle();
            }
            return _result;
          }

          public gss.ipc.GssContext initSecContext(gss.ipc.GssName name, OidImpl mech, gss.ipc.GssCredential credentials, int flags, GSSExceptionImpl excOut)
          {
            android.os.Parcel _data = android.os.Parcel.obtain();
            android.os.Parcel _reply = android.os.Parcel.obtain();
            gss.ipc.GssContext _result;
            try {
              _data.writeInterfaceToken("com.garrobex.security.krb5.IKerberosService");
              _data.writeStrongBinder((((name != null)) ? (name.asBinder()) : (null)));
              ParcelUtil.writeNullableParcelable(_data, mech, 0);
              _data.writeStrongBinder((((credentials != null)) ? (credentials.asBinder()) : (null)));
              _data.writeInt((flags));
              // Code 8 is FIRST_CALL_TRANSACTION plus 7, the initSecContext case in the stub,
              // which reads name, mech, credentials and flags in this same order.
              this.binder.transact(8, _data, _reply, 0);
              _reply.readException();
              _result = gss.ipc.GssContext.GssContextStub.asInterface(_reply.readStrongBinder());
              if (0 != _reply.readInt()) {
                excOut.readFromParcel(_reply);
              }
            }
            catch (android.os.RemoteException e)
            {
              throw rethrow(e);
            }
            finally
            {
              _reply.recycle();
              _data.recycle();
            }
            return _result;
          }

          // Rethrows a checked exception without declaring it.
          @SuppressWarnings("unchecked")
          private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // T is inferred as an unchecked type at each call site, so the compiler accepts
            // throwing a checked exception here. The RuntimeException return type only lets
            // callers write throw rethrow(e) so that the branch is seen to end; the method never
            // returns.
            throw (T) thrown;
          }
      	}

      	/**
      	 * Encodes an optional parcelable as an int flag, 1 when present and 0 for null, followed
      	 * by the object's own fields only when present.
      	 */
      	private static class ParcelUtil {
      		static <T extends Parcelable> void writeNullableParcelable(Parcel parcel, T p, int flags) {
      			if (null != p) {
      				parcel.writeInt(1);
      				p.writeToParcel(parcel, flags);
      			} else {
      				parcel.writeInt(0);
      			}
      		}

      		static <T> T readNullableParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
      			// Reads the flag first and calls the creator only when it is nonzero, so reader
      			// and writer must agree on this framing.
      			return 0 != parcel.readInt() ? creator.createFromParcel(parcel) : null;
      		}
      	}
    }

    /** Resolve a name within a domain */
    public abstract String resolveName(String spn, String domain) throws android.os.RemoteException;

    /** Get GSS error message */
    public abstract String getMessage(int code, String stringMajor, String stringMinor);

    /** Is the service ready? */
    public abstract boolean isReady() throws android.os.RemoteException;

    /** Set the realm */
    public abstract void setRealm(String realm);

    /** Reset the session */
    public abstract void reset();

    /** Import a name */
    public abstract gss.ipc.GssName importName(byte[] name, OidImpl nameType, OidImpl mechType, GSSExceptionImpl excOut) throws android.os.RemoteException;

    /** Acquire credentials/identity */
    public abstract gss.ipc.GssCredential acquireCred(gss.ipc.GssName name, int usage, OidImpl mechType, int lifetime, GSSExceptionImpl excOut) throws android.os.RemoteException;

    /** Initialize a Gss Context */
    public abstract gss.ipc.GssContext initSecContext(gss.ipc.GssName name, OidImpl mech, gss.ipc.GssCredential credentials, int flags, GSSExceptionImpl excOut) throws android.os.RemoteException;

}
