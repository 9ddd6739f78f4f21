/*
 * Immutable AutoValue record of one send: destination context, transport name, event, transformer
 * and encoding. It is built through the generated builder, whose build fails if any of these was
 * left unset. encode applies the stored transformer to the event's inner payload. The cast there
 * is unchecked, and EventTransport keeps the two consistent by building both from the same type T.
 */
package transport;

import api.Encoding;
import api.Event;
import api.Transformer;

import com.google.auto.value.AutoValue;

@AutoValue
abstract class SendRequest {

  public static Builder builder() {
    return new AutoValue_SendRequest.Builder();
  }

  public abstract TransportContext getTransportContext();

  public abstract String getTransportName();

  abstract Event<?> getPayload();

  abstract Transformer<?, byte[]> getTransformer();

  public abstract Encoding getEncoding();

  public byte[] encode() {
    return ((Transformer<Object, byte[]>) getTransformer()).apply(getPayload().getPayload());
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder setTransportContext(TransportContext context);

    public abstract Builder setTransportName(String transportName);

    abstract Builder setPayload(Event<?> payload);

    abstract Builder setTransformer(Transformer<?, byte[]> transformer);

    abstract Builder setEncoding(Encoding encoding);

    public abstract SendRequest build();
  }
}
