/*
 * Re-sends selected system broadcasts under app-specific action names to a fixed set of packages.
 * onReceive looks up the incoming action in actionMap, rewrites the received intent's action in
 * place and hands it to RebroadcastTask. That task sends one copy per whitelisted package from a
 * thread-pool thread. Actions absent from the map are ignored.
 */
package pim.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;

import app.common.Logger2;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PimIntentRebroadcaster extends BroadcastReceiver {
    /**
     * Maps old system broadcast intents to new ones which will go to all PIM apps
     */
    private static final Map<String, String> actionMap;

    static {
        Map<String, String> amap = new HashMap<>(5);
        Set<String> pmap = new HashSet<>(6);
        amap.put(Intent.ACTION_PACKAGE_ADDED, "com.garrobex.intent.action.PACKAGE_ADDED");
        amap.put(Intent.ACTION_PACKAGE_REPLACED, "com.garrobex.intent.action.PACKAGE_REPLACED");
        amap.put(Intent.ACTION_PACKAGE_REMOVED, "com.garrobex.intent.action.PACKAGE_REMOVED");
        amap.put(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.garrobex.intent.action.PACKAGE_FULLY_REMOVED");
        amap.put(Intent.ACTION_PACKAGE_CHANGED, "com.garrobex.intent.action.PACKAGE_CHANGED");
        amap.put(Intent.ACTION_PROVIDER_CHANGED, "com.garrobex.intent.action.PROVIDER_CHANGED");
        amap.put(AudioManager.RINGER_MODE_CHANGED_ACTION, "com.garrobex.media.RINGER_MODE_CHANGED");
        amap.put(Intent.ACTION_DATE_CHANGED, "com.garrobex.intent.action.DATE_CHANGED");

        // Both lookup tables are wrapped read-only once at class loading and are shared by the
        // receiver and every background task.
        actionMap = Collections.unmodifiableMap(amap);

        pmap.add("com.garrobex.infrastructure");
        pmap.add("com.garrobex.hub");
        pmap.add("com.garrobex.calendar");
        pmap.add("com.garrobex.contacts");
        pmap.add("com.garrobex.notes");
        pmap.add("com.garrobex.tasks");

        packageWhitelist = Collections.unmodifiableSet(pmap);
    }

    /**
     * List of package names for PIM apps which we'll re-broadcast to.
     */
    private static final Set<String> packageWhitelist;

    private static final class RebroadcastTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef;
        private Intent intent;

        RebroadcastTask(final Context context, final Intent intent) {
            // Holds only a weak reference to the application context, so if that context has been
            // collected the task sends nothing.
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            this.intent = intent;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Context context = contextRef.get();

            if (context != null) {
                // The same intent is reused. Each pass replaces its target package, so every
                // broadcast reaches only that one package, and only receivers holding the internal
                // permission get it.
                for (String pkg : packageWhitelist) {
                    intent.setPackage(pkg);
                    context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
                }
            }
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context != null) && (intent != null)) {

            final String oldAction = intent.getAction();

            if (oldAction != null) {

                // A null or unmapped action ends here without any broadcast.
                final String newAction = actionMap.get(oldAction);
                if (newAction != null) {
                    Logger2.info("PimIntent", "Rebroadcasting '%s' as '%s'", oldAction, newAction);

                    // The received intent itself is changed and passed on, so its extras and data
                    // travel with the new action; sending then happens off the main thread on the
                    // shared thread pool.
                    intent.setAction(newAction);
                    new RebroadcastTask(context, intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }
}
