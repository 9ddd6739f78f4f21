/*
 * Process-wide entry point for sending events. initialize builds one TransportComponent, and
 * getInstance returns that component's runtime, throwing IllegalStateException until initialize
 * has run. newFactory gives a TransportProvider for a destination, whose transports route requests
 * back into dispatch. dispatch turns each request into an EventRecord and schedules it in the
 * event store. Constructing the runtime also initializes the uploader.
 */
package transport;

import android.content.Context;

import api.Encoding;
import api.ScheduleCallback;
import api.TransportProvider;

import scheduling.Scheduler;
import scheduling.UploaderInitializer;

import store.EventStore;

import time.Clock;

import java.util.Collections;
import java.util.Set;

public class TransportRuntime implements RequestDispatcher {

  private static volatile TransportComponent INSTANCE = null;
  private final Scheduler scheduler;
  private final Clock uptimeClock;
  private final Clock wallClock;
  private final EventStore eventStore;

  TransportRuntime(
      Clock wallClock,
      Clock uptimeClock,
      EventStore eventStore,
      Scheduler scheduler,
      UploaderInitializer uploader) {
    this.wallClock = wallClock;
    this.uptimeClock = uptimeClock;
    this.eventStore = eventStore;
    this.scheduler = scheduler;
    uploader.initialize();
  }

  private EventRecord createJob(SendRequest request) {
    // Both clocks are read when the record is built. encode runs the transformer here inside
    // dispatch, so a failing transformer throws from dispatch before the store is called.
    return EventRecord.builder()
        .setEventMillis(wallClock.getTime())
        .setUptimeMillis(uptimeClock.getTime())
        .setTransportName(request.getTransportName())
        .setEncodedPayload(
            new EncodedPayload(
                request.getEncoding(),
                request.encode()))
        .setCode(request.getPayload().getCode())
        .build();
  }

  public static TransportRuntime getInstance() {
    TransportComponent component = INSTANCE;
    if (component == null) {
      throw new IllegalStateException("Not initialized!");
    }
    return component.getTransportRuntime();
  }

  private static Set<Encoding> getSupportedEncodings(Destination input) {
    if (input instanceof EncodedDestination) {
      return Collections.unmodifiableSet(((EncodedDestination) input).getEncodings());
    }

    // A destination that is not an EncodedDestination supports only the encoding named proto.
    return Collections.singleton(Encoding.of("proto"));
  }

  public static void initialize(Context applicationContext) {
    // Double-checked locking: the outer check skips the lock once INSTANCE is set, and the inner
    // check keeps two racing threads from both building a component. volatile publishes the
    // finished component. Calls after the first ignore the context they pass.
    if (INSTANCE == null) {
      synchronized (TransportRuntime.class) {
        if (INSTANCE == null) {
          INSTANCE =
              DaggerTransportComponent.builder()
                  .setApplicationContext(applicationContext)
                  .build();
        }
      }
    }
  }

  @Override
  public void dispatch(SendRequest request, ScheduleCallback callback) {
    // The event's own priority replaces the priority of the destination context.
    eventStore.schedule(
        request.getTransportContext().withPriority(request.getPayload().getPriority()),
        createJob(request),
        callback);
  }

  public Scheduler getScheduler() {
    return scheduler;
  }

  public TransportProvider newFactory(Destination input) {
    // The destination's name and extras become the context's transport name and payload.
    return new TransportFactory(
        getSupportedEncodings(input),
        TransportContext.builder()
            .setTransportName(input.getName())
            .setPayload(input.getExtras())
            .build(),
        this);
  }
}
