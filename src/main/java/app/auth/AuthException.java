/*
 * Adds nothing to DualStringCallback beyond a fixed serialization version number.
 */
package app.auth;

import app.callback.DualStringCallback;

public class AuthException extends DualStringCallback {
    private static final long serialVersionUID = -4342673378785456908L;
}
