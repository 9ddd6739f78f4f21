/*
 * Concatenates the first array with the distinct elements of the later arrays that it lacks,
 * keeping first-seen order, and skips null later arrays.
 */
package app.common;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ArrayUtils {
  @SafeVarargs
  public static <T> T[] merge(T[] small, T[]... moreLarger) {
    List<T> base = Arrays.asList(small);
    Set<T> sortedOut = new LinkedHashSet<>();
    Class<? extends Object[]> moreLargerClass = moreLarger.getClass();
    Class<?> itemClass = moreLargerClass.getComponentType().getComponentType();
    for (T[] bigArray : moreLarger) {
      if (bigArray != null) {
        sortedOut.addAll(Arrays.asList(bigArray));
      }
    }
    // Example: small [a, b] with [b, c] and [c, d] gives [a, b, c, d]; duplicates already inside
    // small are kept.
    sortedOut.removeAll(base);
    List<T> merged = new ArrayList<>();
    merged.addAll(base);
    merged.addAll(sortedOut);
    @SuppressWarnings("unchecked")
    T[] toReturn = merged.toArray((T[]) Array.newInstance(itemClass, merged.size()));
    return toReturn;
  }
}
