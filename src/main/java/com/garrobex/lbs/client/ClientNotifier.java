package com.garrobex.lbs.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayDeque;

import com.garrobex.lbs.places.PlaceError;
import com.garrobex.lbs.places.ProximityEvent;
import com.garrobex.lbs.places.VirtualPlaceType;

/**
 * Tells the LBS clients about proximity events and errors by broadcast; with a reply listener
 * the broadcast is ordered, and the listener hears back once every client receiver has had it.
 */
public class ClientNotifier {

    public static final String ACTION_PROXIMITY_EVENT = "com.garrobex.lbs.services.places.PROXIMITY_EVENT";
    public static final String ACTION_PROXIMITY_ERROR = "com.garrobex.lbs.services.places.PROXIMITY_ERROR";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_PLACE_TYPE = "placeType";
    public static final String EXTRA_ID = "id";

    private final Context context;
    /** The ordered broadcasts still to go, each an intent and its listener; the first is out. */
    private final ArrayDeque<Object[]> pending = new ArrayDeque<>();

    public ClientNotifier(Context context) {
        this.context = context;
    }

    /** A geofence transition for the geofence with the given request id. */
    public void notifyEvent(ProximityEvent event, String id, NotificationReplyListener listener) {
        notifyEvent(event, VirtualPlaceType.NONE, id, listener);
    }

    /** An event for the place of the given type (a connection's id, or a geofence's). */
    public void notifyEvent(ProximityEvent event, VirtualPlaceType type, String id, NotificationReplyListener listener) {
        send(new Intent(ACTION_PROXIMITY_EVENT).putExtra(EXTRA_EVENT, event.getId())
                .putExtra(EXTRA_PLACE_TYPE, type.getId()).putExtra(EXTRA_ID, id), listener);
    }

    /** An error for one place. */
    public void notifyError(PlaceError error, String id, NotificationReplyListener listener) {
        send(new Intent(ACTION_PROXIMITY_ERROR).putExtra(EXTRA_ERROR, error.getId()).putExtra(EXTRA_ID, id), listener);
    }

    /** An error for every place of the given type. */
    public void notifyError(PlaceError error, VirtualPlaceType type, NotificationReplyListener listener) {
        send(new Intent(ACTION_PROXIMITY_ERROR).putExtra(EXTRA_ERROR, error.getId())
                .putExtra(EXTRA_PLACE_TYPE, type.getId()), listener);
    }

    /** An error for all places. */
    public void broadcastError(PlaceError error, NotificationReplyListener listener) {
        send(new Intent(ACTION_PROXIMITY_ERROR).putExtra(EXTRA_ERROR, error.getId()), listener);
    }

    /**
     * Without a listener the broadcast simply goes out. With one, it is ordered, and this notifier
     * sends its ordered broadcasts one at a time: the next goes when the previous one has been
     * had by every client.
     */
    private void send(Intent intent, final NotificationReplyListener listener) {
        if (listener == null) {
            context.sendBroadcast(intent);
            return;
        }
        synchronized (pending) {
            pending.add(new Object[]{intent, listener});
            if (pending.size() > 1) {
                return;
            }
        }
        sendNext();
    }

    private void sendNext() {
        final Object[] next;
        synchronized (pending) {
            next = pending.peek();
        }
        if (next == null) {
            return;
        }
        context.sendOrderedBroadcast((Intent) next[0], null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                ((NotificationReplyListener) next[1]).onFinished(PlaceError.NONE);
                synchronized (pending) {
                    pending.poll();
                }
                sendNext();
            }
        }, null, 0, null, null);
    }
}
