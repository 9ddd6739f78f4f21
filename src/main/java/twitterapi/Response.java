package twitterapi;

/**
 * A successful API reply: the items read from its body.
 */
public class Response<T> {
    public final T data;

    public Response(T data) {
        this.data = data;
    }
}
