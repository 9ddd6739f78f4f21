/*
 * Stand-in for Microsoft MSAL (com.microsoft.identity.client), which no registry serves. Only the members the
 * mail setup calls. Sign-in is not available through it: it never produces a token.
 */
package com.microsoft.identity.client;

import android.app.Activity;

import java.util.List;

public class AcquireTokenParameters {
    final AuthenticationCallback callback;

    AcquireTokenParameters(final Builder builder) {
        this.callback = builder.callback;
    }

    public static class Builder {
        private AuthenticationCallback callback;

        public Builder startAuthorizationFromActivity(final Activity activity) {
            return this;
        }

        public Builder withScopes(final List<String> scopes) {
            return this;
        }

        public Builder withCallback(final AuthenticationCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder withLoginHint(final String loginHint) {
            return this;
        }

        public Builder withPrompt(final Prompt prompt) {
            return this;
        }

        public AcquireTokenParameters build() {
            return new AcquireTokenParameters(this);
        }
    }
}
