/*
 * Declares a single factory method that builds a SaslClient from candidate mechanisms, identities,
 * properties and a callback handler, or throws SaslException.
 */
package app.auth;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

/**
 * Создаёт экземпляры SaslClient.
 */
public interface SaslClientFactory {
    SaslClient createSaslClient(String[] mechanisms, String authorizationId,
                                String protocol, String serverName, Map<String, ?> props,
                                CallbackHandler cbh) throws SaslException;
}
