/*
 * Encodes payload objects with one ObjectEncoder, built once from PayloadCodecConfig.CONFIG when
 * the class loads and shared by every call.
 */
package transport;

import encoders.ObjectEncoder;

import schema.PayloadSchema;

public abstract class PayloadCodec {

  private static final ObjectEncoder CODEC =
      ObjectEncoder.builder().configureWith(PayloadCodecConfig.CONFIG).build();

  private PayloadCodec() {}

  public static byte[] encode(Object payload) {
    return CODEC.encode(payload);
  }

  public abstract PayloadSchema getPayloadSchema();
}
