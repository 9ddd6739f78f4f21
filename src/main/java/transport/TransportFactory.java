/*
 * Creates transports for one destination, all sharing its context and dispatcher. Each call
 * returns a new EventTransport, provided the requested encoding is in the set given at
 * construction.
 */
package transport;

import api.Encoding;
import api.Transformer;
import api.Transport;
import api.TransportProvider;

import java.util.Set;

final class TransportFactory implements TransportProvider {

  private final TransportContext context;
  private final RequestDispatcher dispatcher;
  private final Set<Encoding> encodings;

  TransportFactory(
      Set<Encoding> encodings, TransportContext context, RequestDispatcher dispatcher) {
    this.encodings = encodings;
    this.context = context;
    this.dispatcher = dispatcher;
  }

  @Override
  public <T> Transport<T> newFactory(
      String name, Class<T> type, Encoding encoding, Transformer<T, byte[]> transformer) {
    // If the set holds only proto, asking for any encoding it does not contain throws
    // IllegalArgumentException, whose message names that encoding and lists the supported set.
    if (encodings.contains(encoding)) {
      return new EventTransport<>(
          context, name, encoding, transformer, dispatcher);
    }
    throw new IllegalArgumentException(
        String.format(
            "%s is not supported byt this factory. Supported encodings are: %s.",
            encoding, encodings));
  }
}
