package gms.api;

import com.google.android.gms.common.api.Status;

/**
 * The result of an API call, carrying its {@link Status}.
 */
public interface Result {

 /**
  * Gets the {@link Status} from an operation.
  */
 Status getStatus();
}
