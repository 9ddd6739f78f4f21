/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client), which no registry serves. Only the members the
 * mail setup calls. Sign-in is not available through it: it never produces a token.
 */
package com.microsoft.identity.client;

import java.util.List;

public class AcquireTokenSilentParameters {
    public static class Builder {
        public Builder forAccount(final IAccount account) {
            return this;
        }

        public Builder fromAuthority(final String authority) {
            return this;
        }

        public Builder withScopes(final List<String> scopes) {
            return this;
        }

        public AcquireTokenSilentParameters build() {
            return new AcquireTokenSilentParameters();
        }
    }
}
