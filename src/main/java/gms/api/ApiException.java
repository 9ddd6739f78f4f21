package gms.api;

import com.google.android.gms.common.api.Status;

/**
 * Exception carrying a {@link Status}; its message is built from that status.
 */
public class ApiException extends Exception {

  @Deprecated
  protected final Status status;

  /**
   * The message joins status.d() and status.e() with ": "; a null e() leaves nothing after the
   * colon.
   */
  public ApiException(Status status) {
    super(status.d() + ": " + (status.e() != null
        ? status.e()
        : ""));
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }
}
