/*
 * Builds TLS client sockets that are set up and handshaken before they are returned to the caller.
 * Each createSocket variant obtains a raw SSLSocket from a lazily built delegate factory, then
 * passes it through one shared sequence: a handshake timeout set by reflection, SNI for the
 * configured server name, a subclass hook, and finally the handshake itself. Subclasses supply the
 * trust managers and the per-socket hook. CompatSslSocketFactory is the only concrete subclass
 * shown; it trusts through a per-host trust manager and may enable one extra cipher suite.
 */
package app.ssl;

import android.content.Context;
import android.util.Log;

import app.common.Logger2;

import com.garrobex.email.provider.contract.HostAuth;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
* SSLSocketFactory for client <-> server connections.
*
* Applies the specified key manager and server name (if any) to the sockets it creates (in addition to default handling.)
*
* To get an instance of this existing factory for use, use create / createWithKeyManagers
*/
public abstract class BaseSslSocketFactory extends SSLSocketFactory {
    /**
     * Log tag shared by this class and the nested factory.
     */
    private static final String TAG = "Email.Ssl";

    /**
    * The handshake timeout (in milliseconds).
    */
    private static final int SOCKET_OPERATION_TIMEOUT = 60000;

    /**
     * Built on the first getDelegate call and reused for every later socket and cipher-suite
     * query.
     */
    private SSLSocketFactory delegate = null;

    /**
     * Passed to SSLContext.init; null when the factory comes from create.
     */
    private KeyManager[] keyManagers;
    /**
     * Host name sent as SNI; when null, no SNI is set.
     */
    private String serverName;

    /**
     * Runs on every socket after the timeout and SNI steps and before the handshake, so changes
     * made here shape the ClientHello.
     */
    protected abstract void configureSocket(SSLSocket socket);

    /**
     * Read once, when the delegate is first built; later changes to the returned array are not
     * picked up.
     */
    protected abstract TrustManager[] getTrustManagers();

    /**
     * Only stores its arguments; no SSLContext is created until a socket or cipher list is first
     * requested.
     */
    protected BaseSslSocketFactory(KeyManager[] keyManagers, String serverName) {
        super();
        this.keyManagers = keyManagers;
        this.serverName = serverName;
    }

    /**
     * Called only when debug logging is on, after the handshake, so the values shown are the ones
     * the socket actually used.
     */
    private static void logParameters(SSLParameters params) {
        Logger2.verbose(TAG, "SSLParameters: protocols: %s", Arrays.toString(params.getProtocols()));
        Logger2.verbose(TAG, "SSLParameters: ciphers: %s", Arrays.toString(params.getCipherSuites()));
        Logger2.verbose(TAG, "SSLParameters: needClientAuth: %s wantClientAuth: %s", params.getNeedClientAuth(), params.getWantClientAuth());
        Logger2.verbose(TAG, "SSLParameters+: serverNames: %s", params.getServerNames());
        Logger2.verbose(TAG, "SSLParameters+: algConstraints: %s, idAlgorithm: %s useCipherSuitesOrder: %s", params.getAlgorithmConstraints(),
                params.getEndpointIdentificationAlgorithm(), params.getUseCipherSuitesOrder());
    }

    /**
     * Creates a TLS SSLContext from the key managers and the subclass's trust managers, with a
     * null SecureRandom so the default source is used. The result is cached in delegate, so a
     * second call returns the same factory. A GeneralSecurityException is logged and rethrown as
     * SSLException, which is an IOException that socket callers can handle.
     */
    private SSLSocketFactory getDelegate() throws SSLException {
        if (delegate != null) {
            return delegate;
        }

        try {
            SSLContext context = SSLContext.getInstance("TLS");

            context.init(keyManagers, getTrustManagers(), null);

            delegate = context.getSocketFactory();

            return delegate;
        } catch (GeneralSecurityException e) {
            Logger2.errorThrowable(TAG, e, "Couldn't set up an SSLContext");

            throw new SSLException("Couldn't set up an SSLContext", e);
        }
    }

    /**
    * Creates a new factory for the given host auth.
    *
    * @return a new {@code BaseSslSocketFactory} for the given host auth
    */
    public static synchronized BaseSslSocketFactory create(final Context context, final HostAuth hostAuth) {
        // Passes null key managers, leaving key selection to the SSLContext.init default.
        return createWithKeyManagers(context, hostAuth, null);
    }

    /**
     * Every factory returned is a CompatSslSocketFactory; its SNI name comes from
     * hostAuth.address.
     */
    public static synchronized BaseSslSocketFactory createWithKeyManagers(final Context context, final HostAuth hostAuth,
            final KeyManager[] keyManagers) {
        return new CompatSslSocketFactory(context, hostAuth, keyManagers);
    }

    /**
     * The order matters because every setting must be in place before startHandshake sends the
     * ClientHello. On any IOException or RuntimeException, the socket is closed so no
     * half-configured connection leaks. A failure during close is attached to the original error
     * as a suppressed exception, and the original error is rethrown.
     */
    private SSLSocket configureAndHandshake(SSLSocket originalSocket) throws IOException {
        try {
            applyHandshakeTimeout(originalSocket);

            setServerNameIndication(originalSocket, serverName);

            configureSocket(originalSocket);

            originalSocket.startHandshake();

            if (Logger2.isLoggable(TAG, Log.DEBUG)) {
                SSLSession session = originalSocket.getSession();
                String protocol = session.getProtocol();
                String cipher = session.getCipherSuite();

                logParameters(originalSocket.getSSLParameters());

                Logger2.debug(TAG, "Using protocol/cipher: %s/%s", protocol, cipher);
            }

            return originalSocket;
        } catch (IOException | RuntimeException e) {
            try {
                originalSocket.close();
            } catch (IOException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    // Sets a handshake timeout through reflection, where the socket class supports it.
    private void applyHandshakeTimeout(SSLSocket socket) {
        try {
            Class<?> sslSocketClass = socket.getClass();
            // getMethod finds only public methods. If the socket class has no such method,
            // NoSuchMethodException falls into the catch below and the handshake runs without this
            // timeout.
            Method setHandshakeTimeoutMethod = sslSocketClass.getMethod("setHandshakeTimeout", new Class[] { Integer.TYPE });

            setHandshakeTimeoutMethod.setAccessible(true);
            // SOCKET_OPERATION_TIMEOUT is 60000 ms, so a stalled handshake gives up after 60
            // seconds.
            setHandshakeTimeoutMethod.invoke(socket, SOCKET_OPERATION_TIMEOUT);
        } catch (Exception e) {
            Logger2.warn(TAG, "Couldn't set timeout on sock of type %s (%s)", socket.getClass(), e.getMessage());
        }
    }

    private void setServerNameIndication(SSLSocket innerSocket, String serverName) {
        if (serverName == null) {
            return;
        }

        // getSSLParameters returns a separate copy, so the change only applies once it is written
        // back with setSSLParameters.
        SSLParameters params = innerSocket.getSSLParameters();

        try {
            // SNIHostName throws IllegalArgumentException for a name it does not accept. That
            // exception is logged below, and the socket proceeds without SNI.
            List<SNIServerName> serverNames = Collections.<SNIServerName> singletonList(new SNIHostName(serverName));

            params.setServerNames(serverNames);
            innerSocket.setSSLParameters(params);
        } catch (Exception e) {
            Logger2.warnThrowable(TAG, e, "Couldn't set SNI via params");
        }
    }

    /**
     * Creates an unconnected socket so the connect can use a timeout, unlike the
     * createSocket(host, port) variants, which connect with no timeout.
     */
    public Socket createConnectedSocket(InetSocketAddress endpoint, int timeoutMS) throws IOException {
        Logger2.verbose(TAG, "createSocket(%s, timeout=%s)", endpoint, timeoutMS);

        SSLSocket toReplace = (SSLSocket) getDelegate().createSocket();

        try {
            toReplace.connect(endpoint, timeoutMS);
        } catch (IOException e) {
            // Closed here because configureAndHandshake never sees this socket, and it would
            // otherwise stay open.
            toReplace.close();
            throw e;
        }

        return configureAndHandshake(toReplace);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        Logger2.verbose(TAG, "createSocket(socket, %s, %s)", host, port);

        // Layers TLS over an already connected socket. If autoClose is true, the close in
        // configureAndHandshake after a failed handshake also closes s.
        SSLSocket toReplace = (SSLSocket) getDelegate().createSocket(s, host, port, autoClose);

        return configureAndHandshake(toReplace);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        try {
            return getDelegate().getDefaultCipherSuites();
        } catch (SSLException e) {
            // Returns an empty array when the SSLContext cannot be built, because this override
            // cannot throw.
            return new String[0];
        }
    }

    @Override
    public String[] getSupportedCipherSuites() {
        try {
            return getDelegate().getSupportedCipherSuites();
        } catch (SSLException e) {
            return new String[0];
        }
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Logger2.verbose(TAG, "createSocket(%s, %s)", host, port);

        SSLSocket toReplace = (SSLSocket) getDelegate().createSocket(host, port);

        return configureAndHandshake(toReplace);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Logger2.verbose(TAG, "createSocket(%s, %s, %s, %s)", host, port, localHost, localPort);

        SSLSocket toReplace = (SSLSocket) getDelegate().createSocket(host, port, localHost, localPort);

        return configureAndHandshake(toReplace);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Logger2.verbose(TAG, "createSocket(%s, %s)", host, port);

        SSLSocket toReplace = (SSLSocket) getDelegate().createSocket(host, port);

        return configureAndHandshake(toReplace);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Logger2.verbose(TAG, "createSocket(%s, %s, %s, %s)", address, port, localAddress, localPort);

        SSLSocket toReplace = (SSLSocket) getDelegate().createSocket(address, port, localAddress, localPort);

        return configureAndHandshake(toReplace);
    }

    /**
     * Each instance owns one ExtendedTrustManager created for its HostAuth, so trust decisions are
     * tied to that host.
     */
    public static final class CompatSslSocketFactory extends BaseSslSocketFactory {
        private TrustManager[] trustManagers;

        private CompatSslSocketFactory(Context appContext, HostAuth hostAuth, KeyManager[] keyManagers) {
            super(keyManagers, hostAuth.address);

            this.trustManagers = new TrustManager[] { new ExtendedTrustManager(appContext, hostAuth) };
        }

        // Adds the legacy cipher suite to the enabled ones if the socket supports it.
        private void addLegacyCipherSuite(SSLSocket sslSocket) {
            // Enabled cipher suites
            String[] enabledCipherSuites = sslSocket.getEnabledCipherSuites();
            // Supported cipher suites
            String[] supportedCipherSuites = sslSocket.getSupportedCipherSuites();

            // Scans the supported suites rather than the enabled ones, so the suite is added only
            // when the socket can use it. Example: with 10 enabled suites, the new array holds 11,
            // and this suite is last. Only the first match is used because of the break.
            for (String supportedCipherSuite : supportedCipherSuites) {
                if (supportedCipherSuite.equals("SSL_RSA_WITH_3DES_EDE_CBC_SHA")) {
                    Logger2.debug(TAG, "Add cipher %s", supportedCipherSuite);
                    // add legacy cipher
                    String[] newEnabledCipherSuites = Arrays.copyOf(enabledCipherSuites, enabledCipherSuites.length + 1);
                    newEnabledCipherSuites[newEnabledCipherSuites.length - 1] = supportedCipherSuite;
                    try {
                        // If this throws, the socket keeps its earlier enabled list and the
                        // connection goes on.
                        sslSocket.setEnabledCipherSuites(newEnabledCipherSuites);
                    } catch (IllegalArgumentException e) {
                        Logger2.warnThrowable(TAG, e, "Unable to enable supported cipher suites");
                    }
                    break;
                }
            }
        }

        @Override
        protected void configureSocket(SSLSocket sslSocket) {
            // Runs before startHandshake, so the added suite can be offered in the ClientHello.
            addLegacyCipherSuite(sslSocket);
        }

        @Override
        protected TrustManager[] getTrustManagers() {
            return trustManagers;
        }
    }
}
