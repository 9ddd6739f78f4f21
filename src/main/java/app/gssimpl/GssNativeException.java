package app.gssimpl;

import app.gss.GssException;

/**
 * A failed call into the native GSS library: its major and minor status.
 */
public class GssNativeException extends GssException {

    public GssNativeException(int major, int minor) {
        super(major, minor, "GSS library minor status " + minor);
    }
}
