/*
 * Public entry point for sending telemetry. It registers a service API whose factory builds a
 * TelemetryServiceClient, and each send wraps the data in a TelemetryRequestTask that runs against
 * that client and returns a Task.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;

import gms.api.BaseApiClient;
import gms.api.ServiceApi;
import gms.client.TelemetryOptions;
import gms.client.TelemetrySender;
import gms.features.TelemetryFeatures;
import tasks.Task;

public final class TelemetryClient extends BaseApiClient implements TelemetrySender {

    public static final int apiVersion = 0;
    private static final ServiceApi.Key CLIENT_KEY = new ServiceApi.Key<>();
    private static final ServiceApi.ClientFactory CLIENT_FACTORY = new ClientTelemetryFactory();
    /**
     * CLIENT_FACTORY and CLIENT_KEY are already set when this runs, because static fields are
     * initialised in textual order.
     */
    private static final ServiceApi API = new ServiceApi<>("ClientTelemetry.API", CLIENT_FACTORY, CLIENT_KEY);

    /**
     * Constructs a new instance using the provided context and settings.
     */
    public TelemetryClient(Context context, TelemetryOptions settings) {
        super(context, API, settings, BaseApiClient.Settings.DEFAULT);
    }

    @Override
    public final Task<Void> sendTelemetry(TelemetryData telemetryData) {
        TaskApiCall.Builder builder = TaskApiCall.a();
        builder.d(TelemetryFeatures.TELEMETRY);
        builder.c(false);
        // The request task completes the returned Task once the data has been handed to the
        // service.
        builder.b(new TelemetryRequestTask(telemetryData));
        return execute(builder.a());
    }
}
