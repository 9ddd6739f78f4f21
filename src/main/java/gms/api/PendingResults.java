/*
 * Groups two deprecated callback interfaces with a static set whose entries drop out once their
 * elements are garbage-collected, since WeakHashMap backs it.
 */
package gms.api;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

@Deprecated
public abstract class PendingResults {

  @Deprecated
  public interface ResultCallbacks extends id.h_2 {
  }

  @Deprecated
  public interface StatusCallbacks extends id.c_2 {
  }

  private static final Set activeResults = Collections.newSetFromMap(new WeakHashMap());
}
