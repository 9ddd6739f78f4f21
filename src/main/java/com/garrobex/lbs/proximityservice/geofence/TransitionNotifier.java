package com.garrobex.lbs.proximityservice.geofence;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.common.utils.Logger2;
import com.garrobex.common.utils.ServiceHelper;
import com.google.android.gms.location.GeofencingEvent;

/**
 * This receiver is responsible for processing the GEOFENCE_TRANSITION
 * intent action and handing the event to NotifierService
 */
public class TransitionNotifier extends BroadcastReceiver {

    /**
     * Notifier function. process the geofence transition event
     * and pass it on to NotifierService
     */
    @Override
    public void onReceive(Context context, Intent messageIntent) {
        // extract the relevant information and pass it to NotifierService
        // so that it can be broadcasted to the listeners
        if (messageIntent == null) {
            Logger2.error("BBLbsApi", "TransitionNotifier::OnHandleIntent(): null intent.");
            return;
        }

        String action = messageIntent.getAction();
        if ("com.garrobex.lbs.services.places.GEOFENCE_TRANSITION".equals(action)) {
            // Rebuilds the event from the broadcast extras supplied by the location service.
            GeofencingEvent geofenceingEvent = GeofencingEvent.fromIntent(messageIntent);

            int transitionMetaInformation = geofenceingEvent.getGeofenceTransition();
            // -1 means the intent holds no transition. Only events with a transition or an error
            // are forwarded.
            if (transitionMetaInformation != -1 || geofenceingEvent.hasError()) {
                Logger2.info("BBLbsApi", "geofence event triggered -> invoking NotifierService.");

                // invoke the service to have the event processed
                Intent processTransitionIntent = new Intent(context, NotifierService.class);
                // All extras are passed on unchanged, so NotifierService can rebuild the same
                // GeofencingEvent.
                processTransitionIntent.putExtra("GEOFENCINGEVENT_CONTENTS", messageIntent.getExtras());
                ServiceHelper.startService(context, processTransitionIntent);
                /**
                 * Send the test notification
                 */
                if (ActivityManager.isRunningInTestHarness()) {
                    Logger2.error("BBLbsApi", "TransitionNotifier sending out test notify intent");

                    // The copy keeps the original extras. Clearing the component makes the
                    // broadcast implicit, and it is sent only under a test harness.
                    Intent testIntent = new Intent(messageIntent);
                    testIntent.setComponent(null);     // clear component so that we let it go out to whoever is testing
                    testIntent.setAction("com.garrobex.lbs.services.places.GEOFENCE_TRANSITION_NOTIFY_TEST"); // change action
                    context.sendBroadcast(testIntent);
                }
            } else {    // transitionMetaInformation came as -1
                Logger2.error("BBLbsApi", "TransitionNotifier::onHandleIntent(): wrong transition %d", transitionMetaInformation);
            }
        } else {
            Logger2.error("BBLbsApi", "TransitionNotifier::onHandleIntent(): wrong action: %s", action);
        }
    }
}
