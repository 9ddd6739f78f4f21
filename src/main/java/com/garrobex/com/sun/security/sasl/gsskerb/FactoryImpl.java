/*
 * Returns a SASL client only when one of the offered mechanism names equals "GSSAPI" and
 * PolicyChecker.checkPolicy accepts that mechanism's policy flag with the given properties; in
 * every other case it returns null.
 */
package com.garrobex.com.sun.security.sasl.gsskerb;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

import app.auth.SaslClient;
import app.auth.SaslClientFactory;
import app.auth.SaslException;
import policy.PolicyChecker;

/**
 * Implementation of the factory for Gssapi Sasl.
 */
public final class FactoryImpl implements SaslClientFactory {

  /**
   * Entry i pairs with policyFlags entry i, but createSaslClient reads only index 0 of each array.
   */
  private static final String[] mechanisms = { "GSSAPI" };

  // These will need to be aligned with the mechanisms above
  private static final int[] policyFlags = {
    19, // GSSAPI
  };

  @Override
  public SaslClient createSaslClient(String[] offeredMechanisms,
                                     String authorizationID,
                                     String protocol,
                                     String serverName,
                                     Map<String, ?> props,
                                     CallbackHandler handler)
          throws SaslException {

    // Scans the offered names in the caller's order and returns at the first accepted match; an
    // empty array goes straight to null.
    for (int i = 0; i < offeredMechanisms.length; i++) {
      if (offeredMechanisms[i].equals(mechanisms[0]) &&
              PolicyChecker.checkPolicy(FactoryImpl.policyFlags[0], props)) {
        return new GssapiSaslClient(authorizationID, protocol, serverName, props, handler);
      }
    }
    return null;
  }
}
