package gms.api;

import com.google.android.gms.common.api.Status;

/**
 * An asynchronous task producing a {@link Result}.
 */
public abstract class PendingResult<R extends Result> {
  /**
   * A callback that receives the status of a call.
   */
  public interface StatusListener {
    /**
     * @param status The status of the call.
     */
    void onStatus(Status status);
  }
}
