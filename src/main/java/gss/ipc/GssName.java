package gss.ipc;

/**
 * Interface exposing binder methods to be invoked remotely via generated GssName.GssNameProxy class.
 */
public interface GssName extends android.os.IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class GssNameStub extends android.os.Binder implements gss.ipc.GssName
	{
		// Construct the stub at attach it to the interface.
		public GssNameStub()
		{
			// Registering the descriptor makes queryLocalInterface on this binder return the stub
			// itself, so in-process callers get it directly instead of through a proxy.
			this.attachInterface(this, "com.garrobex.security.krb5.IGSSName");
		}

		/**
		 * Cast an IBinder object into an com.garrobex.security.krb5.IGSSName interface,
		 * generating a proxy if needed.
		 */
		public static gss.ipc.GssName asInterface(android.os.IBinder obj)
		{
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface("com.garrobex.security.krb5.IGSSName");
			if (((iin != null) && (iin instanceof gss.ipc.GssName))) {
				return ((gss.ipc.GssName)iin);
			}
			// A remote binder, or a local one registered under another descriptor, is wrapped. The
			// proxy only carries the binder and exposes no calls.
			return new gss.ipc.GssName.GssNameStub.GssNameProxy(obj);
		}
		
		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				// Only descriptor queries are answered here; every other code goes to Binder's
				// default handling.
				reply.writeString("com.garrobex.security.krb5.IGSSName");
				return true;
			}
			default:
			{
				return super.onTransact(code, data, reply, flags);
			}
			}
		}

		/** Proxy wrapping a remote binder. */
		private static class GssNameProxy implements gss.ipc.GssName
		{
			private android.os.IBinder binder;
			
			GssNameProxy(android.os.IBinder remote)
			{
				binder = remote;
			}

			@Override
			public android.os.IBinder asBinder()
			{
				return binder;
			}
		}
	}
}
