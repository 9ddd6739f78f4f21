/*
 * Stand-in for the WebDAV client library's response of a multistatus body, which no registry
 * serves.
 */
package davmodel;

public interface DavResponse {
    String getHref();

    int getStatusCode();
}
