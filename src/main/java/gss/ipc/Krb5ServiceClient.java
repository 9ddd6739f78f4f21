package gss.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.AndroidRuntimeException;
import android.util.Log;

import crypto.spi.CryptoProvider;

/**
 * Krb5ServiceClient handles binding to the {@value #SERVICE_INTENT} Android Service.
 * Binds to the service in {@link #Krb5ServiceClient(Context)} with some timeout protection, and unbinds in {@link #close()}.
 *
 * {@link #getSession()} returns a {@link CryptoProvider} backed by the bound {@link KerberosService}.
 */
public final class Krb5ServiceClient
{
  private static final String name           = Krb5ServiceClient.class.getSimpleName();
  private static final String loggingPrefix  = "LDAPKrb5Lib";
  private static final String SERVICE_INTENT = "com.garrobex.security.krb5.svc.Krb5Svc";
  private static final long TIMEOUT = 5000L; // bind timeout in milliseconds

  private final Context context;
  private KerberosService service;
  private ServiceConnection connection = new KerberosServiceConnection();
  private final ConditionVariable bindLatch = new ConditionVariable();
  private final String notBoundMessage = String.format( "This %s instance is not currently bound to %s service.", name, SERVICE_INTENT );

  /**
   * Constructor.
   * @param ctx such as the {@code Application} object reference, such as for passing to {@link Context#bindService(Intent, ServiceConnection, int)}
   * Returns once attached and bound to the mentioned Android Service using {@link Context#BIND_AUTO_CREATE} and an Explicit {@link Intent}.
   */
  public Krb5ServiceClient(final Context ctx)
  {
    if( ctx == null ) {
      throw new IllegalArgumentException( loggingPrefix + "::Ctor: Nonnull context must be provided when instantiating " + name );
    }

    this.context = ctx;

    final Intent intent = new Intent().setComponent( new ComponentName( "com.garrobex.infrastructure", SERVICE_INTENT ) );
    // Blocks until onServiceConnected opens bindLatch or TIMEOUT passes. That callback is
    // delivered on the main thread, so this constructor must run on another thread or it always
    // waits out the full timeout and throws.
    final boolean bound = context.bindService( intent, connection, Context.BIND_AUTO_CREATE );

    if( !bound ) {
      // The connection is released even though binding failed, as the bindService contract asks.
      context.unbindService( connection );
      throw new AndroidRuntimeException( "Couldn't bind to " + intent.getComponent() );
    } else if( !bindLatch.block( TIMEOUT ) ) {
      context.unbindService( connection );
      throw new AndroidRuntimeException( "Couldn't obtain binder to " + intent.getComponent() + " within " + TIMEOUT + " msec." );
    }

    Log.i( loggingPrefix + "::Ctor", "Successfully bound to " + intent.getComponent() + " and obtained binder " + service.toString() );
  }
  /**
   * Inner class to handle the AIDL interface to the Kerberos Service.
   *
   * Calls binder's method to obtain AIDL proxy object once connected.
   */
	private class KerberosServiceConnection implements ServiceConnection {

    /** Receives IBinder from Krb5 Service when it connects and lets us interact with it */
    public void onServiceConnected(ComponentName className, IBinder binder) {
      Log.i( loggingPrefix, "onServiceConnected() to KerberosService called" );
      // Set before the latch opens, so the constructor sees a non-null service once block returns.
      service = KerberosService.KerberosServiceStub.asInterface(binder);
      bindLatch.open();
    }

    /** For Disconnection through normal operation, or process hosting service has crashed/been killed, or service has been unloaded */
    public void onServiceDisconnected(ComponentName className) {
      // After a disconnect every public call throws IllegalStateException through checkBound,
      // until a reconnect sets service again.
      service = null;
      Log.i( loggingPrefix, "onServiceDisconnected() to KerberosService called" );
    }

	}

  /** Returns a provider wrapping the bound service. */
  public final CryptoProvider getSession() {
    checkBound();
    // Each call builds a new wrapper around the current service.
    return new GssManagerWrapper(service);
  }

  /**
   * Is the library in a Ready state following binding.
   * @return whether the library is completely configured and ready to use.
   */
  public final boolean isReady() throws RemoteException {
    checkBound();
    return service.isReady();
  }

  /** Reset the library instance. */
  public final void reset() {
    checkBound();
    service.reset();
  }

  /**
   * Sets the realm on the service.
   * @param realm name of the realm
   */
  public final void setRealm(String realm) {
    checkBound();
    service.setRealm(realm);
  }

  /** Resolve a host name within the given realm through the service. */
  public final String resolveName(String mxhostName, String emailRealm) throws RemoteException {
    checkBound();
    return service.resolveName(mxhostName, emailRealm);
  }

  /** Get the GSS error message. */
  public final String getMessage(int code, String stringMajor, String stringMinor) {
    checkBound();
    return service.getMessage(code, stringMajor, stringMinor);
  }

  // Throw IllegalStateException for convenience
  private void checkBound() {
    if( service == null ) {     throw new IllegalStateException( notBoundMessage ); }
  }

  public void close() {
    // When not bound, including after a disconnect, close logs and releases any remaining connection.
    if( service == null ) {
      Log.w( loggingPrefix, notBoundMessage );
      if( connection != null ) {
        context.unbindService( connection );
        connection = null;
      }
    } else {
      // Closing resets the latch. connection is nulled so that a second close cannot unbind it
      // twice.
      bindLatch.close();
      if( connection != null ) {
        context.unbindService( connection );
        connection = null;
      }
      service = null;
    }
  }
}
