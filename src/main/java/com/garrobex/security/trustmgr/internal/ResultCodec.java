package com.garrobex.security.trustmgr.internal;

import com.garrobex.security.trustmgr.ValidationResult;

/**
 * serialize and deserialize form a pair, so a ValidationResult can be stored as a string and
 * rebuilt.
 */
public interface ResultCodec {
  /**
   * Serializes a ValidationResult into a string.
   *
   * @param t the validation result
   * @return the serialized string
   */
  public String serialize(ValidationResult t) throws CodecException;

  /**
   * Creates a new ValidationResult from its serialized string.
   *
   * @param jsonString the serialized string
   * @return a ValidationResult object.
   */
  public ValidationResult deserialize(String jsonString) throws CodecException;

  /**
   * Stores arbitrary custom values, each identified by a certificate and a key.
   */
  public interface Encoder {
    /**
     * Stores arbitrary data along with its lookup key and corresponding cert.
     * The key together with the cert identifies the value for later retrieval.
     * @param cert            a certificate. May be <code>null</code> for generic data.
     * @param key             an identifier. Not <code>null</code>.
     * @param data            arbitrary data stored into the codec
     * @throws IllegalArgumentException   a value was already stored for this cert and key
     */
    public void encode(Object cert, String key, Object data);
    /**
     * Picks up a value stored for this certificate and this key and checks its type.
     * If there is no matching value, a NoSuchElementException is thrown.
     * @param cert            a certificate used to lookup the data
     * @param key             an identifier used to lookup the data
     * @param type            the class of the return value
     */
    public <V> V decode(Object cert, String key, Class<V> type);

  }

  /**
   * Returns the store for custom per-cert values; the Encoder rules on duplicate keys and failed
   * lookups apply to it.
   */
  public Encoder getEncoder();
}
