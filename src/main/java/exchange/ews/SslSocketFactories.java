package exchange.ews;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The socket factory used for https when the caller gives none: the platform's, with host name
 * checks.
 */
public class SslSocketFactories {
    public static SocketFactory getSslSocketFactory() {
        return SSLSocketFactory.getSocketFactory();
    }
}
