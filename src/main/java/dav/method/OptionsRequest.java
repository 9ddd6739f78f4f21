package dav.method;

import org.apache.commons.httpclient.methods.OptionsMethod;

/**
 * OPTIONS of a collection, whose DAV header lists the server's compliance classes.
 */
public class OptionsRequest extends OptionsMethod {
    public void setRequestPath(String path) {
        setPath(path);
    }
}
