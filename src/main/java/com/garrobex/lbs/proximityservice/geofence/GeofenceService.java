/*
 * Runs as a foreground service that acts on start intents by their action: restoring saved
 * geofences, posting or clearing a location-disabled notice, or applying place-content changes to
 * geofences. Place-content changes are turned into GeofencingRequest objects through
 * GeofenceManager. When location is off, only the GeofenceStore is updated; otherwise a
 * PlaceContentChangeTask does the work using the same store and start id. Commands release their
 * start id through stopCommand(id), either directly or by handing the id to a task or reply
 * listener that finishes the work. The store and restore handler are created once in onCreate and
 * shared by every command.
 */
package com.garrobex.lbs.proximityservice.geofence;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.garrobex.alert.AlertMessage;
import com.garrobex.common.FeatureSupport;
import com.garrobex.common.utils.Logger2;
import com.garrobex.common.utils.ServiceHelper;
import com.garrobex.lbs.client.ClientNotifier;
import com.garrobex.lbs.client.NotificationReplyListener;
import com.garrobex.lbs.places.PlaceContent;
import com.garrobex.lbs.places.PlaceContentChangeEvent;
import com.garrobex.lbs.places.PlaceContentType;
import com.garrobex.lbs.places.PlaceError;
import com.garrobex.lbs.places.ProximityContent;
import com.garrobex.lbs.proximityservice.R;
import com.garrobex.notification.NotificationChannels;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GeofenceService extends GeofenceServiceBase {

    // member variables.
    GeofenceStore store;
    /**
     * Built in onCreate; handleRestoreIntent passes it restore intents only.
     */
    private RestoreHandler restorer;
    /**
     * When set, restoreGeofences reuses this task instead of building a new one for the call.
     */
    private RestoreTask restoreTask;

    @Override
    public void onCreate() {
        super.onCreate();
        // On unsupported devices the service stops before store and restorer are created, so both
        // stay null on such an instance.
        if (!FeatureSupport.isSupported()) {
            stopSelf();
            return;
        }
        Logger2.info("BBLbsApi", "GeofenceService.onCreate()");
        ServiceHelper.ensureForeground(this);
        store = new GeofenceStore(this);
        restorer = new RestoreHandler();
    }

    @Override
    int handleStartCommand(Intent intent, int flags, int id) {
        Logger2.debug("BBLbsApi", "GeoFenceService::onStartCommand() called with id=%d", id);
        ServiceHelper.ensureForeground(this);
        // A null intent means the system restarted the service without redelivering anything, so
        // the id is released and NOT_STICKY keeps the system from recreating it again.
        if (intent == null) {

            // restarted by the system without an intent
            stopCommand(id);

            return (START_NOT_STICKY);
        }

        final String action = intent.getAction();
        if (action == null) {
            Logger2.error("BBLbsApi", "action was null, flags=%d, bits=%s",
                flags, Integer.toBinaryString(flags));

            stopCommand(id);
            return (START_NOT_STICKY);
        } else {
            // Two actions share mode 1, restore maps to 0 and place-content change to 3; any other
            // action leaves -1 and falls through to the default branch.
            int mode = -1;  // invalid mode

            switch (action) {
                case "com.garrobex.lbs.proximity.GEOFENCE_SERVICE_ACTION_NOTIFICATION":
                case "com.garrobex.lbs.proximity.CHECK_LOCATIONSERVICE":
                    mode = 1;
                    break;
                case "com.garrobex.lbs.proximity.GEOFENCE_SERVICE_ACTION_RESTORE":
                    mode = 0;
                    break;
                case "com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE":
                    mode = 3;
                    break;
            }

            switch (mode) {
                case 0:
                    // restore the saved geofences
                    restoreGeofences(id);
                    // REDELIVER_INTENT makes the system redeliver this intent if the process dies
                    // before the id is released, so the restore is retried.
                    return (START_REDELIVER_INTENT);
                case 1:    // notification posting
                    notifyLocationServicesDisabled(id);
                    return (START_REDELIVER_INTENT);
                case 3: {
                    PlaceContentChangeEvent changeEvent = intent.getParcelableExtra("PLACE_CONTENT_CHANGE_GEOFENCING_TYPE");
                    ArrayList<PlaceContent> placeContentList = intent.getParcelableArrayListExtra(
                        "PLACE_CONTENT_CHANGE_GEOFENCING_REQUESTS");
                    ArrayList<ProximityContent> pproxList = new ArrayList<>();
                    if (placeContentList != null) {
                        for (PlaceContent pc : placeContentList) {

                            // Entries without proximity content are skipped, so pproxList can be
                            // shorter than placeContentList, or empty.
                            ProximityContent proximityContent = (ProximityContent) pc.getContent(PlaceContentType.PROXIMITY);

                            if(proximityContent == null) {
                                continue;
                            }
                            pproxList.add(proximityContent);
                        }
                    }

                    // The check looks at placeContentList, not pproxList, so a non-empty list
                    // whose entries all lack proximity content still passes with an empty
                    // pproxList.
                    if ((changeEvent == null) || (placeContentList == null) || (placeContentList.size() <= 0)) {
                        Logger2.error("BBLbsApi", "Failed to get valid geofencing request from broadcast intent");
                    } else {

                        HashMap<GeofencingRequest, ProximityContent> requestMap =
                            GeofenceManager.buildGeofencingRequests(pproxList);

                        // Location counts as off if either the service or the location mode is
                        // disabled.
                        boolean cepOrLbsOff = LocationServiceUtils.isLocationServiceDisabled(this)
                            || LocationServiceUtils.isLocationModeDisabled(this);
                        if (cepOrLbsOff) {    // location service is off, only the persisted data is updated
                            Logger2.error("BBLbsApi", "GeofenceService.onPlaceContentChangeAction():location service off, just updating persist data");
                            Iterator<GeofencingRequest> geofencingRequestIterator = requestMap.keySet().iterator();
                            while (geofencingRequestIterator.hasNext()) {
                                GeofencingRequest geofencingRequest = geofencingRequestIterator.next();
                                // UPDATE and ADD both overwrite the saved request, and DELETE
                                // drops it, so the store matches the latest content once location
                                // comes back.
                                switch (changeEvent) {

                                    case DELETE:
                                        store.remove(geofencingRequest);
                                        break;

                                    case UPDATE:        // falll thru
                                    case ADD:
                                        store.save(geofencingRequest, false);
                                        break;

                                    default:
                                        Logger2.error("BBLbsApi", "GeofenceService.onPlaceContentChangeAction(): internal error of unknown event type:%d", changeEvent.getId());
                                        break;

                                } // end of switch
                            }   // end of while
                        } else {
                            // The start id is handed to the task, and this branch returns without
                            // calling stopCommand.
                            new PlaceContentChangeTask(this,
                                store, id,
                                changeEvent, requestMap).execute();
                            return (START_REDELIVER_INTENT);
                        }
                    }

                    // Reached both for invalid input and after the offline store update; either
                    // way this command's work is done.
                    stopCommand(id);
                    return (START_REDELIVER_INTENT);
                }
                default:
                    // Unknown actions are logged with their raw flags and not restarted.
                    Logger2.error("BBLbsApi", "invalid action=%s, flags=%d, bits=%s",
                        action, flags, Integer.toBinaryString(flags));
                    stopCommand(id);
                    return (START_NOT_STICKY);
            }
        }
    }

    @Override
    boolean handleRestoreIntent(Intent intent, int id) {
        // Only intents carrying the restore action reach the restorer; anything else reports
        // false.
        if (intent == null) {
            return (false);
        }

        String action = intent.getAction();
        if (!"com.garrobex.lbs.proximity.GEOFENCE_SERVICE_ACTION_RESTORE".equals(action)) {
            return false;
        }

        return restorer.handleRestore(this, intent);
    }


    /**
     * Posts the location-disabled notification and alert while geofences are registered and
     * location service is off; otherwise cancels them.
     */
    public void notifyLocationServicesDisabled(int id) {
        // Example: with 3 saved requests and location mode disabled this is false and the notice
        // is posted; with 0 saved requests it is true even if location is off.
        boolean isShuttingDown;   // whether the notification is cleared instead of posted
        if ((store.getNumberOfGeofenceRequest() > 0) &&
            (LocationServiceUtils.isLocationServiceDisabled(this) || LocationServiceUtils.isLocationModeDisabled(this))) {
            isShuttingDown = false;
        } else {        // location service is back on
            isShuttingDown = true;
        }

        if (isShuttingDown) {
            // cancel the existing alert and notification
            new AlertMessage.Builder()
                .setMode(AlertMessage.AlertMode.CANCEL)
                .setSource(AlertMessage.AlertSource.SNOOZE_CONNECTIVITY_REQUIRED).build()
                .show(this);
            // The alert is cancelled and the notification removed before the id is released, so no
            // stale notice outlives the command.
            showLocationNotification(false);
            stopCommand(id);
        } else {
            // draw the user's attention with a notification that we have been disabled
            showLocationNotification(true);

            // use the correct summary based on the cause(s)
            String errorMessage = getResources().getString(LocationServiceUtils.isLocationModeDisabled(this) ?
                R.string.proximityservice_location_service_error_message2 :
                R.string.proximityservice_location_service_error_message1);

            LocationServiceUtils.showAlert(this,
                AlertMessage.AlertMode.HIGH_PRIORITY, errorMessage);

            // Notify all clients about the failure
            class DebounceAllCachedClientLocListener implements NotificationReplyListener {
                private final int id;

                DebounceAllCachedClientLocListener(int id) {
                    this.id = id;
                }

                @Override
                public void onFinished(PlaceError error) {

                    // notify that this part is complete
                    stopCommand(this.id);
                }
            }

            ClientNotifier notifier = new ClientNotifier(this);
            notifier.broadcastError(PlaceError.GEOFENCE_LOCATION_SERVICES_DISABLED,
                new DebounceAllCachedClientLocListener(id));
        }
    }

    /**
     * Shows notification when the setting in Lbs is turned off causing geofencing service down.
     * If visible is false, the notification until then is cancelled
     *
     * @param visible whether we should cancel or show the notification
     */
    void showLocationNotification(boolean visible) {

        // Without a NotificationManager nothing is posted or cancelled; only an error is logged.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {

            if (visible) {
                // Channels are ensured before the builder uses the general channel id.
                NotificationChannels.ensureChannels(this);
                String channelId = this.getString(R.string.common_general_channel_id);
                // Use the LbsApi notification channel id
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId)
                    .setSmallIcon(R.drawable.proximityservice_ic_location_off_grey600_24dp)
                    .setContentTitle(getResources().getString(R.string.proximityservice_disabled_lbs_notification_title))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getResources().getString(R.string.proximityservice_disabled_lbs_notification_text)))
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_UPDATE_CURRENT));


                // The fixed id 453 makes repeated posts replace one another and lets the cancel
                // branch remove the same notification.
                notificationManager.notify(453, builder.build());
            } else {
                notificationManager.cancel(453);
            }
        } else {
            Logger2.error("BBLbsApi", "GeoFenceService unable to get NotificationManger");
        }
    }

    /**
     * prepareRestore runs on the store before the task starts, and the task receives the same
     * store and this command's start id.
     */
    void restoreGeofences(int id) {


        store.prepareRestore();

        RestoreTask task = restoreTask;
        if (task == null) {
            task = new RestoreTask(this, store, id);
        }
        task.startRestore();
    }
}
