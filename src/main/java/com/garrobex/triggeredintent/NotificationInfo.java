/*
 * Holds one proximity notification: the event, the delivery kind, the target intent, a place id
 * and entity URIs. notify builds a ProximityTriggeredIntent from the target intent's action, type
 * and data, plus an event code, the place id and the URIs. It attaches that result and a converted
 * PlaceError as extras on the same intent. It then starts an activity, sends a broadcast or starts
 * a service according to the intent type. Because the extras are written into mIntent, each notify
 * call overwrites those from earlier calls.
 */
package com.garrobex.triggeredintent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.common.logging.Logger;
import com.garrobex.lbs.places.IntentType;
import com.garrobex.lbs.places.PlaceError;
import com.garrobex.lbs.places.PlaceErrorConverter;
import com.garrobex.lbs.places.ProximityEvent;

import java.util.ArrayList;
import java.util.List;

public class NotificationInfo {
    public final ProximityEvent mEvent;
    public final IntentType mIntentType;
    public final Intent mIntent;
    public final List<Uri> mEntityIds;
    public final long mPlaceId;

    public NotificationInfo(ProximityEvent event, IntentType intentType, Intent intent, List<String> entityIds, long placeId) {
        mEvent = event;
        mIntentType = intentType;
        mIntent = intent;
        // The list starts empty and is filled from the parsed strings. addEntityIds can append
        // more later, so the list's contents are not fixed even though the field is final.
        mEntityIds = new ArrayList<>();
        mPlaceId = placeId;
        addEntityIds(entityIds);
    }

    /**
     * entityIds must not be null. Each string is parsed without validation, and duplicates are
     * kept in order.
     */
    public void addEntityIds(List <String> entityIds) {
        for (String id : entityIds) {
            mEntityIds.add(Uri.parse(id));
            Logger.info("NotificationInfo", "[SNOOZE] - addEntityIds() added: "+Uri.parse(id));
        }
    }

    public void notify(Context context, PlaceError error) {

        Logger.info("NotificationInfo", "[SNOOZE] - notify() is called with number of entity ids: "+(mEntityIds != null? mEntityIds.size() : 0));

        SimpleIntent.Builder builder = new SimpleIntent.Builder();

        if(mIntent.getAction()!= null)
            builder.setAction(mIntent.getAction());

        if(mIntent.getType()!= null)
            builder.setType(mIntent.getType());

        // Uri.EMPTY is treated like a missing URI, so it is not copied into the SimpleIntent.
        if(mIntent.getData()!= null && !mIntent.getData().equals(Uri.EMPTY))
            builder.setData(mIntent.getData());

        SimpleIntent simpleIntent = builder.build();

        // Event codes are ENTER 1, EXIT 2, DWELL 3 and NONE -1; for example, an EXIT event yields
        // eventType 2.
        final int eventType;
        switch (mEvent) {
            case DWELL:
                eventType = 3;
                break;

            case ENTER:
                eventType = 1;
                break;

            case EXIT:
                eventType = 2;
                break;

            case NONE:
                eventType = -1;
                break;

            default:
                throw new IllegalArgumentException("Invalid proximity event " + mEvent);
        }
        // The place id is passed as text, so a place id of 42 becomes "42".
        ProximityTriggeredIntent proximityTriggeredIntent = new ProximityTriggeredIntent.Builder(simpleIntent,String.valueOf(mPlaceId))
                                                            .eventType(eventType)
                                                            .addEntityUriList(mEntityIds)
                                                            .build();
        mIntent.putExtra("com.garrobex.triggeredintent.result_error", PlaceErrorConverter.convert(error));
        mIntent.putExtra("com.garrobex.triggeredintent.result_intent", proximityTriggeredIntent);

        switch (mIntentType) {
            case ACTIVITY:
                // setFlags replaces any flags already on the intent. NEW_TASK is required when the
                // context is not an activity.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
                break;

            case BROADCAST_RECEIVER:
                context.sendBroadcast(mIntent);
                break;

            case SERVICE:
                context.startService(mIntent);
                break;

            default:
                throw new IllegalArgumentException("Invalid intent type " + mIntentType);
        }
    }
}
