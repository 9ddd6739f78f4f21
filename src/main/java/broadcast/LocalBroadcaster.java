package broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends broadcasts that only this application's own receivers get: the intent is limited to the
 * application's package before it is sent.
 */
public final class LocalBroadcaster {

    private static LocalBroadcaster instance;

    private final Context context;

    private LocalBroadcaster(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcaster(context.getApplicationContext());
        }
        return instance;
    }

    public void sendBroadcast(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
