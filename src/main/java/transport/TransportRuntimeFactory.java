/*
 * Factory that builds a TransportRuntime from five providers. Each get asks every provider for a
 * value and passes the results to newInstance, which constructs a new runtime. Whether the clocks,
 * store, scheduler and uploader initializer are shared therefore depends on the providers. create
 * is a static alias of the constructor. The runtime's constructor calls initialize on the uploader
 * initializer, so every get does so too.
 */
package transport;

import factory.InstanceFactory;

import provider.InstanceProvider;

import scheduling.Scheduler;
import scheduling.UploaderInitializer;

import store.EventStore;

import time.Clock;

public final class TransportRuntimeFactory implements InstanceFactory<TransportRuntime> {
  private final InstanceProvider<Clock> wallClock;
  private final InstanceProvider<Clock> uptimeClock;
  private final InstanceProvider<EventStore> eventStoreFactory;
  private final InstanceProvider<Scheduler> scheduler;
  private final InstanceProvider<UploaderInitializer> configuration;

  public TransportRuntimeFactory(
      InstanceProvider<Clock> wallClock,
      InstanceProvider<Clock> uptimeClock,
      InstanceProvider<EventStore> eventStoreFactory,
      InstanceProvider<Scheduler> scheduler,
      InstanceProvider<UploaderInitializer> configuration) {
    this.wallClock = wallClock;
    this.uptimeClock = uptimeClock;
    this.eventStoreFactory = eventStoreFactory;
    this.scheduler = scheduler;
    this.configuration = configuration;
  }

  public static TransportRuntimeFactory create(
      InstanceProvider<Clock> wallClock,
      InstanceProvider<Clock> uptimeClock,
      InstanceProvider<EventStore> eventStoreFactory,
      InstanceProvider<Scheduler> scheduler,
      InstanceProvider<UploaderInitializer> configuration) {
    return new TransportRuntimeFactory(
        wallClock, uptimeClock, eventStoreFactory, scheduler, configuration);
  }

  public static TransportRuntime newInstance(
      Clock wallClock,
      Clock uptimeClock,
      EventStore eventStoreFactory,
      Scheduler scheduler,
      UploaderInitializer configuration) {
    // Both clocks have the same type, so argument order alone keeps wall time and uptime apart;
    // this order matches the TransportRuntime constructor.
    return new TransportRuntime(
        wallClock, uptimeClock, eventStoreFactory, scheduler, configuration);
  }

  @Override
  public TransportRuntime get() {
    return newInstance(
        wallClock.get(),
        uptimeClock.get(),
        eventStoreFactory.get(),
        scheduler.get(),
        configuration.get());
  }
}
