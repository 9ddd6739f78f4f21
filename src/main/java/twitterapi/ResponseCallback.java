package twitterapi;

/**
 * Receives the outcome of one asynchronous API request: exactly one of the two methods is called.
 */
public abstract class ResponseCallback<T> {
    public abstract void onSuccess(Response<T> response);

    public abstract void onError(ServiceException e);
}
