/*
 * Immutable AutoValue description of a destination: transport name, optional extra payload bytes
 * and a priority. builder presets the priority to SchedulerKey.DEFAULT, so callers need not set
 * it. withPriority rebuilds a copy that differs only in priority, which TransportRuntime uses to
 * apply each event's own priority.
 */
package transport;

import android.util.Base64;

import androidx.annotation.Nullable;

import api.SchedulerKey;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class TransportContext {

  public static Builder builder() {
    return new AutoValue_TransportContext.Builder().setPriority(SchedulerKey.DEFAULT);
  }

  public abstract String getTransportName();

  @Nullable
  public abstract byte[] getPayload();

  public abstract SchedulerKey getPriority();

  public boolean hasPayload() {
    return getPayload() != null;
  }

  public TransportContext withPriority(SchedulerKey priority) {
    return TransportContext.builder()
        .setTransportName(getTransportName())
        .setPriority(priority)
        .setPayload(getPayload())
        .build();
  }

  @AutoValue.Builder
  public abstract static class Builder {
    public abstract Builder setTransportName(String transportName);

    public abstract Builder setPayload(@Nullable byte[] payload);

    public abstract Builder setPriority(SchedulerKey priority);

    public abstract TransportContext build();
  }

  @Override
  public final String toString() {
    return String.format(
        "TransportContext(%s, %s, %s)",
        getTransportName(),
        getPriority(),
        getPayload() == null ? "" : Base64.encodeToString(getPayload(), Base64.NO_WRAP));
  }
}
