package methods;

/**
 * DELETE of one resource.
 */
public class DeleteMethod extends org.apache.commons.httpclient.methods.DeleteMethod {
    public DeleteMethod(String uri) {
        super(uri);
    }
}
