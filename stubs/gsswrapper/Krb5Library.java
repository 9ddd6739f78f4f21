/*
 * Stand-in for the Kerberos half of the native library "gsswrapper" (MIT krb5 behind JNI) that
 * Krb5Svc loads: KerberosUtil's native calls done in Java on Apache Kerby's client (see below).
 */
package gsswrapper;

import android.util.Log;

import com.garrobex.security.krb5.svc.KerberosUtil;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.ccache.Credential;
import org.apache.kerby.kerberos.kerb.ccache.CredentialCache;
import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.type.ticket.TgtTicket;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The library's environment is its own (a JVM cannot set its process environment): KRB5_CONFIG
 * names the krb5.conf that kinit reads (and is handed to the JDK's Kerberos as
 * java.security.krb5.conf), KRB5CCNAME a "DIR:" credential-cache collection with one file a
 * principal. kinit asks the KDC for a ticket-granting ticket and stores it there, kfind reads a
 * principal's unexpired ticket back, kdestroy deletes caches. Tests bind the native methods of
 * KerberosUtil to these by a shadow; edu.mit.jgss.swig reads the same caches.
 */
public final class Krb5Library {
    private static final String TAG = "gsswrapper";
    private static final Map<String, String> ENV = new ConcurrentHashMap<>();

    private Krb5Library() {
    }

    public static void setenv(String name, String value) {
        ENV.put(name, value);
        if ("KRB5_CONFIG".equals(name)) {
            System.setProperty("java.security.krb5.conf", value);
        }
    }

    /** kinit: on failure the cache is left as it was and the reason logged, as the kinit tool does. */
    public static void kinit(String principal, String password) {
        try {
            KrbClient client = new KrbClient(new File(ENV.get("KRB5_CONFIG")).getParentFile());
            client.init();
            TgtTicket tgt = client.requestTgt(qualify(principal), password);
            client.storeTicket(tgt, cacheFile(tgt.getClientPrincipal().getName()));
        } catch (KrbException | RuntimeException e) {
            Log.w(TAG, "kinit for " + principal + " failed: " + e.getMessage());
        }
    }

    /** The principal's unexpired ticket for a service of the given kind ("krbtgt"), or null. */
    public static KerberosUtil.TicketInfo kfind(String principal, String service) {
        File file = cacheFile(qualify(principal));
        if (!file.isFile()) {
            return null;
        }
        CredentialCache cache = new CredentialCache();
        try {
            cache.load(file);
        } catch (IOException e) {
            Log.w(TAG, "unreadable credential cache " + file, e);
            return null;
        }
        long now = System.currentTimeMillis();
        for (Credential credential : cache.getCredentials()) {
            if (credential.getServerName().getName().startsWith(service + "/")
                    && credential.getEndTime().getTime() > now) {
                return new KerberosUtil.TicketInfo(credential.getClientName().getName(),
                        (int) (credential.getEndTime().getTime() / 1000));
            }
        }
        return null;
    }

    public static void kdestroy(String principal) {
        cacheFile(qualify(principal)).delete();
    }

    public static void kdestroy() {
        File[] files = cacheDir().listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
    }

    /** The cache file of a principal (name@REALM) in the KRB5CCNAME collection. */
    public static File cacheFile(String principal) {
        return new File(cacheDir(), "tkt_" + principal.replace('/', '_'));
    }

    private static File cacheDir() {
        String name = ENV.get("KRB5CCNAME");
        return new File(name.startsWith("DIR:") ? name.substring(4) : name);
    }

    /** A name without a realm gets the configuration's default realm. */
    private static String qualify(String principal) {
        if (principal.contains("@")) {
            return principal;
        }
        try {
            KrbClient client = new KrbClient(new File(ENV.get("KRB5_CONFIG")).getParentFile());
            return principal + "@" + client.getKrbConfig().getDefaultRealm();
        } catch (KrbException e) {
            return principal;
        }
    }
}
