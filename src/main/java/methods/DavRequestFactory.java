package methods;

import dav.method.QueryRequest;

/**
 * Makes the WebDAV and CalDAV requests of a DAV source.
 */
public class DavRequestFactory {
    public PropFindMethod createPropFind() {
        return new PropFindMethod();
    }

    public PutMethod createPut() {
        return new PutMethod();
    }

    public QueryRequest createReport() {
        return new QueryRequest();
    }
}
