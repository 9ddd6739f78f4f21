/*
 * setOf puts three elements into a set from createSet and returns a read-only view; duplicates
 * collapse, so the set may hold fewer than three.
 */
package util;

import collection.CompactSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Sets2 {
  @Deprecated
  public static <T extends Object> Set<T> setOf(T first, T second, T third) {
    Set<T> set = createSet(3, false);
    set.add(first);
    set.add(second);
    set.add(third);
    return Collections.unmodifiableSet(set);
  }

  private static <T> Set<T> createSet(int expectedSize, boolean checkArray) {
    Set<T> set;
    // Up to 128 elements, or 256 when checkArray is false, a CompactSet is used; larger sizes get
    // a HashSet with load factor .75 or 1.0 respectively.
    if (expectedSize <= (checkArray ? 128 : 256)) {
      set = new CompactSet<>(expectedSize);
    } else {
      set = new HashSet<>(expectedSize, checkArray ? .75F : 1.0F);
    }
    return set;
  }
}
