/*
 * Read-only string-keyed map whose lookups ignore case. The builder stores every key lower-cased
 * with Locale.ROOT, and containsKey, get and getOrDefault lower-case the query the same way before
 * consulting the underlying HashMap. Every mutating method throws IllegalStateException and the
 * key, value and entry views are wrapped unmodifiable, so contents are fixed once build() returns.
 */
package app.common;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class CaseInsensitiveMap<V> extends HashMap<String, V> {
  public static <V> CaseInsensitiveMapBuilder<V> builder() {
    return new CaseInsensitiveMapBuilder<>();
  }

  /**
   * Like the other mutators below, this rejects every change; entries can only be added through
   * the builder before build().
   */
  @Override
  public V put(String key, V value) {
    throw new IllegalStateException("Map is Immutable");
  }

  @Override
  public V putIfAbsent(String key, V value) {
    throw new IllegalStateException("Map is Immutable");
  }

  @Override
  public void clear() {
    throw new IllegalStateException("Map is Immutable");
  }

  @Override
  public boolean containsKey(Object key) {
    // Every stored key is a String, so other key types can never match; this and the checks in get
    // and getOrDefault also keep the cast below from failing.
    if (!(key instanceof String)) return false;

    // Locale.ROOT keeps lower-casing independent of the device locale, so a query such as "TITLE"
    // matches the stored "title" under any default locale.
    return super.containsKey(((String) key).toLowerCase(Locale.ROOT));
  }

  @Override
  public V get(Object key) {
    if (!(key instanceof String)) return null;

    return super.get(((String) key).toLowerCase(Locale.ROOT));
  }

  @Override
  public V getOrDefault(Object key, V defaultValue) {
    if (!(key instanceof String)) return defaultValue;

    return super.getOrDefault(((String) key).toLowerCase(Locale.ROOT), defaultValue);
  }

  @Override
  public V replace(String key, V value) {
    throw new IllegalStateException("Map is Immutable");
  }

  @Override
  public boolean replace(String key, V oldValue, V value) {
    throw new IllegalStateException("Map is Immutable");
  }

  @Override
  public void putAll(Map<? extends String, ? extends V> m) {
    throw new IllegalStateException("Map is Immutable");
  }

  @Override
  public V remove(Object key) {
    throw new IllegalStateException("Map is Immutable");
  }

  @Override
  public void replaceAll(BiFunction<? super String, ? super V, ? extends V> function) {
    throw new IllegalStateException("Map is Immutable");
  }

  /**
   * Private so instances come only from the builder, whose keys are already lower-cased; HashMap's
   * copy constructor takes its own copy of the entries.
   */
  private CaseInsensitiveMap(Map<String, ? extends V> map) {
    super(map);
  }

  @Override
  public boolean remove(Object key, Object value) {
    throw new IllegalStateException("Map is Immutable");
  }

  @Override
  public V computeIfAbsent(String key, Function<? super String, ? extends V> mappingFunction) {
    throw new IllegalStateException("Map is Immutable");
  }

  @Override
  public V computeIfPresent(
      String key, BiFunction<? super String, ? super V, ? extends V> remappingFunction) {
    throw new IllegalStateException("Map is Immutable");
  }

  @Override
  public V compute(
      String key, BiFunction<? super String, ? super V, ? extends V> remappingFunction) {
    throw new IllegalStateException("Map is Immutable");
  }

  @Override
  public V merge(
      String key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
    throw new IllegalStateException("Map is Immutable");
  }

  /**
   * Read-only views also block removal through iterators or the views' own remove methods.
   */
  @Override
  public Set<String> keySet() {
    return Collections.unmodifiableSet(super.keySet());
  }

  @Override
  public Collection<V> values() {
    return Collections.unmodifiableCollection(super.values());
  }

  @Override
  public Set<Map.Entry<String, V>> entrySet() {
    return Collections.unmodifiableSet(super.entrySet());
  }

  public static class CaseInsensitiveMapBuilder<V> {
    private final HashMap<String, V> map = new HashMap<>();

    public CaseInsensitiveMap<V> build() {
      return new CaseInsensitiveMap<>(map);
    }

    /**
     * Keys differing only in case collapse to one entry and the last value put wins; a null key
     * throws NullPointerException.
     */
    public CaseInsensitiveMapBuilder<V> put(String key, V value) {
      map.put(key.toLowerCase(Locale.ROOT), value);
      return this;
    }
  }
}
