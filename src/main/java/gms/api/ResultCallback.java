package gms.api;

/**
 * Callback used for the result of asynchronous calls to the API.
 */
public interface ResultCallback<R extends Result> {
  /**
   * Called with the result of the call.
   *
   * @param result The result of the API call.
   */
  void onResult(R result);
}
