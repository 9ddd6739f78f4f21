package com.garrobex.security.trustmgr.internal;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A convenience class that stores encoded values.
 * The store assumes that each value has a unique identity denoted by
 * the corresponding cert (or null) and a logical key. A value that is decoded must
 * match the proposed type.
 *
 */
public abstract class EncodedValueStore implements ResultCodec.Encoder {
  protected EncodedValueStore() {

  }

  /**
   * Store asserts that each value has a unique identity based on what cert it is for (or null).
   * It also asserts that for the same cert the logical key (a string) is unique. The decoded
   * value must match the proposed type, otherwise it is not found (NoSuchElementException).
   */
  private final Map<Pair<Object, String>, Object> values = new HashMap<>();


  /**
   * Verifies if key is acceptable.
   */
  protected abstract void checkKey(String key);

  @Override
  public void encode(Object cert, String key, Object obj) {
    // The key is checked before the duplicate test, so a rejected key never reaches the map.
    checkKey(key);
    // The identity is cert and key together. A null cert marks generic data, so the same key can
    // be stored once per cert.
    Pair<Object, String> phrase = new Pair<>(cert, key);
    if (values.containsKey(phrase)) {
      throw new IllegalArgumentException("duplicate encode");
    }
    values.put(phrase, obj);
  }

  @Override
  public <V> V decode(Object cert, String key, Class<V> type) {
    Pair<Object, String> phrase = new Pair<>(cert, key);
    Object obj = values.get(phrase);
    // A stored null or a value of the wrong type is reported like a missing entry, with
    // NoSuchElementException.
    if (obj == null || !type.isInstance(obj)) {
      throw new NoSuchElementException();
    }
    return type.cast(obj);
  }

}
