package sync;

import android.content.Context;

import app.ssl.ProtocolUrls;

import com.garrobex.email.provider.contract.HostAuth;

import java.util.HashMap;
import java.util.Map;

/**
 * One connection manager per saved host setting, shared by the connections of that host.
 */
public final class ConnectionRegistry {
    private static final ConnectionRegistry instance = new ConnectionRegistry();
    private final Map<Long, ProtocolUrls> factories = new HashMap<>();

    private ConnectionRegistry() {
    }

    public static ConnectionRegistry getInstance() {
        return instance;
    }

    public synchronized ProtocolUrls getFactory(Context context, HostAuth hostAuth) {
        ProtocolUrls factory = factories.get(hostAuth.id);
        if (factory == null) {
            factory = new ProtocolUrls();
            factories.put(hostAuth.id, factory);
        }
        return factory;
    }

    public synchronized void invalidate(HostAuth hostAuth) {
        ProtocolUrls factory = factories.remove(hostAuth.id);
        if (factory != null) {
            factory.shutdown();
        }
    }
}
