/*
 * Transport bound to one destination context, name, encoding and transformer. Each event is
 * wrapped in a SendRequest with those four values and passed to the dispatcher along with a
 * callback. The event is not transformed here, because the transformer travels in the request.
 * send supplies a callback that discards any exception, so callers who need to see failures use
 * scheduleSend.
 */
package transport;

import api.Encoding;
import api.Event;
import api.ScheduleCallback;
import api.Transformer;
import api.Transport;

final class EventTransport<T> implements Transport<T> {

  private final TransportContext context;
  private final String transportName;
  private final Transformer<T, byte[]> transformer;
  private final Encoding encoding;
  private final RequestDispatcher dispatcher;

  EventTransport(
      TransportContext context,
      String transportName,
      Encoding encoding,
      Transformer<T, byte[]> transformer,
      RequestDispatcher dispatcher) {
    this.context = context;
    this.transportName = transportName;
    this.encoding = encoding;
    this.transformer = transformer;
    this.dispatcher = dispatcher;
  }

  @Override
  public void send(Event<T> payload) {
    scheduleSend(payload, (e) -> EventTransport.ignoreError(e));
  }

  public void scheduleSend(Event<T> payload, ScheduleCallback callback) {
    dispatcher.dispatch(
        SendRequest.builder()
            .setTransportContext(context)
            .setPayload(payload)
            .setTransportName(transportName)
            .setTransformer(transformer)
            .setEncoding(encoding)
            .build(),
        callback);
  }

  private static void ignoreError(Exception ex) {}
}
