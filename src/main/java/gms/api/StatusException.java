package gms.api;

import com.google.android.gms.common.api.Status;

/**
 * {@link ApiException} built from a {@link Status}.
 */
public class StatusException extends ApiException {
  /**
   * Adds no state; the message and status come from ApiException.
   */
  public StatusException(Status status) {
    super(status);
  }
}
