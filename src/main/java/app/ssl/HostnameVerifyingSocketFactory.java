package app.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
* Used to capture Sockets via the SSL library. Layered on top of SSLSocketFactory, but with
* added hostname verification.
*/
public class HostnameVerifyingSocketFactory implements LayeredSocketFactory {

    /**
    * Instance to use for setHostnameVerifier, etc.
    */
    public static final X509HostnameVerifier ALLOW_ALL_HOSTNAME_VERIFIER = new AllowAllHostnameVerifier();

    /**
    * Instance to use for setHostnameVerifier, etc. This is the default verifier.
    */
    public static final X509HostnameVerifier BROWSER_COMPATIBLE_HOSTNAME_VERIFIER = new BrowserCompatHostnameVerifier();

    /**
    * Instance to use for setHostnameVerifier, etc.
    */
    public static final X509HostnameVerifier STRICT_HOSTNAME_VERIFIER = new StrictHostnameVerifier();

    /**
    * The singleton instance of this class.
    *
    * <p>
    * Note that this instance is created using the constructor that uses the default
    * HTTPS socket factory.</p>
    */
    private final static HostnameVerifyingSocketFactory INSTANCE = new HostnameVerifyingSocketFactory();

    private X509HostnameVerifier hostnameVerifier = BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

    private final HostNameResolver resolver;
    private final SSLContext sslcontext;
    private final SSLSocketFactory socketfactory;

    /**
    * Constructor for HostnameVerifyingSocketFactory that wraps the given socket factory.
    */
    public HostnameVerifyingSocketFactory(final SSLSocketFactory socketfactory) {
        super();
        this.sslcontext = null;
        this.socketfactory = socketfactory;
        this.resolver = null;
    }

    /**
    * Sets the <code>HostnameVerifier</code>.
    *
    * @param hostnameVerifier
    *            the hostname verifier
    * @throws IllegalArgumentException
    *             if the arg is null
    */
    public void setHostnameVerifier(final X509HostnameVerifier hostnameVerifier) {
        if (hostnameVerifier == null) {
            throw new IllegalArgumentException("Hostname verifier may not be null");
        }
        this.hostnameVerifier = hostnameVerifier;
    }

    @Override
    public Socket connectSocket(final Socket socket, final String host, final int port, final InetAddress localAddress,
            final int localPort, final HttpParams params) throws IOException {
        if (host == null) {
            throw new IllegalArgumentException("Target host may not be null.");
        }
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null.");
        }

        SSLSocket sslsock = (SSLSocket) ((socket == null) ? createSocket() : socket);

        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            int localPort_ = localPort;
            if (localPort_ < 0) {
                localPort_ = 0; // indicates "any"
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort_);
            sslsock.bind(isa);
        }

        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress;
        if (resolver != null) {
            remoteAddress = new InetSocketAddress(resolver.resolve(host), port);
        } else {
            remoteAddress = new InetSocketAddress(host, port);
        }

        try {
            sslsock.connect(remoteAddress, connTimeout);
        } catch (IOException iox) {
            if (socket == null) {
                try {
                    sslsock.close();
                } catch (Exception x) { /* ignore */
                }
            }
            throw iox;
        }
        sslsock.setSoTimeout(soTimeout);

        try {
            hostnameVerifier.verify(host, sslsock);
            // hostname verification passed
        } catch (IOException iox) {
            // close the socket before re-throwing the exception
            try {
                sslsock.close();
            } catch (Exception x) { /* ignore */
            }
            throw iox;
        }
        return sslsock;
    }

    /**
    * Creates an unconnected socket via the wrapped socket factory.
    */
    @Override
    public Socket createSocket() throws IOException {
        return socketfactory.createSocket();
    }

    @Override
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        if (socket == null) {
            throw new IllegalArgumentException("Socket may not be null.");
        }
        if (!(socket instanceof SSLSocket)) {
            throw new IllegalArgumentException("Socket not created by this factory.");
        }
        if (socket.isClosed()) {
            throw new IllegalArgumentException("Socket is closed.");
        }
        return true;
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        SSLSocket sock = (SSLSocket) socketfactory.createSocket(socket, host, port, autoClose);
        hostnameVerifier.verify(host, sock);
        return sock;
    }

    /**
    * Default constructor for HostnameVerifyingSocketFactory. Uses the default
    * HTTPS socket factory.
    */
    private HostnameVerifyingSocketFactory() {
        super();
        sslcontext = null;
        socketfactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        resolver = null;
    }
}
