/*
 * Stand-in for Microsoft ADAL (com.microsoft.aad.adal), which no registry serves. Only the members the mail
 * setup calls. Sign-in is not available through it: it never produces a token.
 */
package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * A context for one authority that can't sign in: every token request reports an error to its
 * callback.
 */
public class AuthenticationContext {
    private final String authority;

    public AuthenticationContext(final Context context, final String authority, final boolean validateAuthority) {
        this.authority = authority;
    }

    public String getAuthority() {
        return authority;
    }

    public void acquireToken(final Activity activity, final String resource, final String clientId,
            final String redirectUri, final String loginHint, final PromptBehavior prompt, final String extraQueryParameters,
            final AuthenticationCallback<AuthenticationResult> callback) {
        if (callback != null) {
            callback.onError(new UnsupportedOperationException("Azure AD sign-in is not available"));
        }
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }
}
