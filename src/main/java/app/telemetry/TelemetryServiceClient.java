/*
 * Binds to the client telemetry service, turns its binder into a TelemetryService and sends the
 * stored options as a Bundle. ClientTelemetryFactory builds it, and TelemetryRequestTask casts to
 * it to reach the bound interface.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.GmsClient;

import gms.client.ClientConfig;
import gms.client.TelemetryOptions;
import gms.features.TelemetryFeatures;
import gms.internal.ConnectionFailureListener;
import gms.internal.ConnectionListener;

public final class TelemetryServiceClient extends GmsClient {

    private final TelemetryOptions clientTelemetryConfiguration;

    public TelemetryServiceClient(Context context, Looper looper, ClientConfig clientConfig, TelemetryOptions clientTelemetryConfiguration, ConnectionListener connectionListener, ConnectionFailureListener failureListener) {
        super(context, looper, 270, clientConfig, connectionListener, failureListener);
        this.clientTelemetryConfiguration = clientTelemetryConfiguration;
    }

    @Override
    protected final IInterface p(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        // When the service runs in the same process, queryLocalInterface returns its local object,
        // which is used directly; otherwise the binder is wrapped in a new TelemetryService.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return queryLocalInterface instanceof TelemetryService ? (TelemetryService) queryLocalInterface : new TelemetryService(iBinder);
    }

    /**
     * Specifies the Features available to this client.
     */
    @Override
    public final Feature[] s() {
        return TelemetryFeatures.ALL;
    }

    @Override
    protected final Bundle x() {
        // The options passed to the constructor must be non-null, or this throws
        // NullPointerException when the bundle is requested.
        return this.clientTelemetryConfiguration.toBundle();
    }

    /**
     * @see GmsClient#B()
     */
    @Override
    protected final String B() {
        // This must match the descriptor string queried in p, so the local-interface lookup and
        // this name agree.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    /**
     * @see GmsClient#C()
     */
    @Override
    protected final String C() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean F() {
        return true;
    }

    /**
     * @see GmsClient#j()
     */
    @Override
    public final int j() {
        return 203400000;
    }
}
