/*
 * Receives geofencing events forwarded as a bundle extra, rebuilds a GeofencingEvent and relays
 * each triggering geofence to clients through ClientNotifier, either as an error or as a proximity
 * event. For each start id, two tables count the client replies still outstanding, one for errors
 * and one for transitions; each reply listener decrements its count while holding a lock on that
 * table. Error events stop with their own start id once their count reaches zero, while transition
 * events stop with the most recent start id only when no start id has transitions pending. An
 * exception while dispatching is logged and stops the service with that start id.
 */
package com.garrobex.lbs.proximityservice.geofence;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.garrobex.common.utils.Logger2;
import com.garrobex.common.utils.ServiceHelper;
import com.garrobex.lbs.client.ClientNotifier;
import com.garrobex.lbs.client.NotificationReplyListener;
import com.garrobex.lbs.places.PlaceError;
import com.garrobex.lbs.places.ProximityEvent;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class NotifierService extends Service {
    /**
     * Start id to number of error notifications still awaiting a reply.
     */
    private final Hashtable<Integer, Integer> pendingErrorCounts = new Hashtable<>();
    /**
     * Start id to number of transition notifications still awaiting a reply; entries are removed
     * when they reach zero.
     */
    private final Hashtable<Integer, Integer> pendingTransitionCounts = new Hashtable<>();
    /**
     * Written in onStartCommand and read from reply callbacks, so it is volatile to keep the
     * newest value visible to them.
     */
    private volatile int latestStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceHelper.ensureForeground(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        ServiceHelper.ensureForeground(this);
        latestStartId = startId;

        // Deserialize GeofencingEvent.
        Bundle geofencingEventContent = intent.getBundleExtra("GEOFENCINGEVENT_CONTENTS");
        // The bundle is wrapped in a fresh Intent because fromIntent reads the event from an
        // intent's extras.
        GeofencingEvent event =
            GeofencingEvent.fromIntent(new Intent().putExtras(geofencingEventContent));

        if (event.hasError()) {
            handleErrors(event, startId);
        } else {
            handleTransitions(event, startId);
        }

        // NOT_STICKY: if we are killed while handling a notify event, we don't need
        // to try to restart
        return (START_NOT_STICKY);
    }

    /**
     * handle react to errors reported from dispatch
     */
    private void handleErrors(final GeofencingEvent geofenceEvent, final int startId) {
        Logger2.error("BBLbsApi", "geofenceAPI receive error=" + geofenceEvent.getErrorCode());

        try {
            // tally the errors
            ClientNotifier clientNotifier = new ClientNotifier(this);
            // An error event from the location service names no geofence; its error then goes out
            // once, with no place id.
            List<Geofence> geofences = geofenceEvent.getTriggeringGeofences();
            if (geofences == null) {
                geofences = Collections.singletonList(null);
            }
            // The count is set before any notification goes out. Example: 3 geofences give 3, and
            // the third reply brings it to 0 and stops the service.
            pendingErrorCounts.put(startId, geofences.size());
            for (final Geofence geofence : geofences) {

                PlaceError error;
                // Both too-many cases map to one client error; any unlisted code becomes an
                // internal error.
                switch (geofenceEvent.getErrorCode()) {
                    case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                        error = PlaceError.GEOFENCE_LOCATION_SERVICES_DISABLED;
                        break;
                    case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:   // fall thru
                    case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                        error = PlaceError.GEOFENCE_TOO_MANY_GEOFENCES;
                        break;
                    default:
                        error = PlaceError.GEOFENCE_INTERNAL_ERROR;
                }
                // For the placeholder null geofence, the error is sent with a null place id.
                clientNotifier.notifyError(error, geofence != null ? geofence.getRequestId() : null, new NotificationReplyListener() {
                    @Override
                    public void onFinished(PlaceError error) {
                        if (error != PlaceError.NONE) {
                            Logger2.error("BBLbsApi", "NotifierService.ClientNotificationReply.onFinished():Error in sending messages upstream: %s", error);
                        }
                        synchronized (pendingErrorCounts) {
                            Integer pendingCount = pendingErrorCounts.get(startId);
                            pendingCount = pendingCount - 1;
                            // stopSelfResult stops the service only if startId is still the most
                            // recent start id, so a newer command keeps it running.
                            if (pendingCount == 0) {
                                stopSelfResult(startId);
                            } else {
                                pendingErrorCounts.put(startId, pendingCount);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger2.error("BBLbsApi", e, "Error in processing errors: ");
            // On failure the id is stopped at once, without waiting for any replies already
            // requested.
            stopSelfResult(startId);
        }

    }

    /**
     * handle react to transitions reported from dispatch
     */
    private void handleTransitions(final GeofencingEvent event, final int startId) {

        final int geofenceTransition = event.getGeofenceTransition();    // enter, exit or dwell.
        final List<Geofence> triggeringGeofences = event.getTriggeringGeofences();    // may be multiple transitions

        try {
            ClientNotifier clientNotifier = new ClientNotifier(this);
            // One reply is expected per triggering geofence, all with the same transition type.
            pendingTransitionCounts.put(startId, triggeringGeofences.size());
            Logger2.info("BBLbsApi", "%d geofence entities to be notified for transition type: %d",
                triggeringGeofences.size(), geofenceTransition);
            for (Geofence geofence : triggeringGeofences) {
                ProximityEvent EventId;
                // Every geofence in the event gets the same mapped event; an unknown transition
                // sends NONE.
                switch (geofenceTransition) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        EventId = ProximityEvent.ENTER;
                        break;

                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        EventId = ProximityEvent.EXIT;
                        break;

                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                        EventId = ProximityEvent.DWELL;
                        break;

                    default:
                        // mapping didn't work
                        Logger2.error("BBLbsApi", "Error in mapping transition to ProximityEvent");
                        EventId = ProximityEvent.NONE;     // not found so that we don't get a null
                }

                clientNotifier.notifyEvent(EventId, geofence.getRequestId(), new NotificationReplyListener() {
                    @Override
                    public void onFinished(PlaceError error) {
                        if (error != PlaceError.NONE) {
                            Logger2.error("BBLbsApi", "NotifierService.ClientNotificationReply.onFinished():Error in sending messages upstream: %s", error);
                        }
                        synchronized (pendingTransitionCounts) {
                            Integer pendingCount = pendingTransitionCounts.get(startId);
                            pendingCount = pendingCount - 1;
                            // The entry is removed at zero. The service asks to stop only when no
                            // start id has transitions pending, using the latest start id.
                            if (pendingCount <= 0) {
                                pendingTransitionCounts.remove(startId);
                                // Example: start ids 5 and 6 pending; when 5 finishes, 6 remains
                                // and nothing stops; when 6 finishes, the table is empty and
                                // stopSelfResult(6) runs.
                                if (pendingTransitionCounts.size() == 0) {
                                    // last one has finished.
                                    stopSelfResult(latestStartId);
                                }
                            } else {
                                pendingTransitionCounts.put(startId, pendingCount);
                            }
                        }
                    }
                });
            }
        } catch (Throwable e) {
            Logger2.error("BBLbsApi", e, "Error in processing transitions: ");
            // Any throwable here stops with this start id, leaving partial counts in the table.
            stopSelfResult(startId);
        }
    }

    /**
     * Returning null makes the service start-only; nothing can bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // not bind-able
        return (null); 
    }
}
