package common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Another name of app.common.ServiceStarter: each member hands on to it.
 */
public final class ServiceStarter {
    private ServiceStarter() {}

    public static ComponentName start(Context context, Intent intent) { return app.common.ServiceStarter.start(context, intent); }
    public static ComponentName startForegroundService(Context context, Intent intent) { return app.common.ServiceStarter.startForegroundService(context, intent); }
    public static ComponentName startForegroundServiceSafely(Context context, Intent intent) { return app.common.ServiceStarter.startForegroundServiceSafely(context, intent); }
}
