package adalauth;

import android.content.Context;

import com.microsoft.aad.adal.AuthenticationContext;

/**
 * Creates the ADAL authentication context of the OAuth sign-in screens for one authority.
 */
public final class AuthContextFactory {

    private AuthContextFactory() {
    }

    /**
     * The authority is validated against the known ones; the redirect URI is given again with
     * each token request.
     */
    public static AuthenticationContext create(Context context, String authority, String redirectUri) {
        return new AuthenticationContext(context, authority, true);
    }
}
