/*
 * Factory that the telemetry API uses to build its service client, passing the looper, config and
 * listeners straight through.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import gms.api.ServiceApi;
import gms.client.ClientConfig;
import gms.client.TelemetryOptions;
import gms.internal.ConnectionFailureListener;
import gms.internal.ConnectionListener;

final class ClientTelemetryFactory extends ServiceApi.ClientFactory {

    @Override
    public final ServiceApi.Client buildClient(Context context, Looper looper, ClientConfig clientConfig, Object obj, ConnectionListener connectionListener, ConnectionFailureListener failureListener) {
        // The options object must be a TelemetryOptions; any other type throws ClassCastException
        // here.
        TelemetryOptions clientTelemetryClientSettings = (TelemetryOptions) obj;
        return new TelemetryServiceClient(context, looper, clientConfig, clientTelemetryClientSettings, connectionListener, failureListener);
    }
}
