/*
 * Unchecked exception holding a missing Feature and building its message from that feature on
 * demand.
 */
package gms.api;

import com.google.android.gms.common.Feature;

/**
 * Exception thrown when a feature is missing.
 */
public final class UnsupportedFeatureException extends UnsupportedOperationException {

  private final Feature feature;

  public UnsupportedFeatureException(Feature feature) {
    this.feature = feature;
  }

  @Override
  public String getMessage() {
    // String.valueOf turns a null feature into "null" instead of throwing.
    return "Missing ".concat(String.valueOf(feature));
  }
}
