/*
 * Stand-in for the Twitter kit (not served) under the obfuscated name that the newer login screen
 * calls: the kit's entry point (x() the instance, y() the TLS socket factory, z() the session
 * store, whose f keeps a session as the active one).
 */
package lc;

import com.twitter.sdk.android.core.TwitterCore;

import javax.net.ssl.SSLSocketFactory;

public class v_2 extends TwitterCore {
    private static v_2 instance;

    public static synchronized v_2 x() {
        if (instance == null) {
            instance = new v_2();
        }
        return instance;
    }

    public SSLSocketFactory y() {
        return getSSLSocketFactory();
    }

    public a_2 z() {
        return new a_2();
    }

    public class a_2 {
        public void f(z_2 session) {
            getSessionManager().setActiveSession(session);
        }
    }
}
