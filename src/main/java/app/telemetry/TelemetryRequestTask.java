/*
 * Runs one telemetry send on a connected TelemetryServiceClient and completes the caller's task.
 */
package app.telemetry;

import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;

import gms.internal.RemoteTask;
import tasks.TaskCompletionSource;

/**
 * Remote call that hands telemetry data to the telemetry service.
 */
public final class TelemetryRequestTask implements RemoteTask {
    public final TelemetryData telemetryData;

    /**
     * Instantiates a new TelemetryRequestTask.
     */
    public TelemetryRequestTask(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(Object client, Object completionSource) {
        // Both arguments arrive as Object; a client or completion source of another type throws
        // ClassCastException before anything is logged.
        BaseGmsClient service = (TelemetryServiceClient) client;
        TaskCompletionSource telemetryTaskCompletionSource = (TaskCompletionSource) completionSource;
        int version = TelemetryClient.apiVersion;
        ((TelemetryService) service.A()).logTelemetry(telemetryData);
        // The result is set only after logTelemetry returns; if that call throws, this method
        // never completes the task.
        telemetryTaskCompletionSource.setResult(null);
    }
}
