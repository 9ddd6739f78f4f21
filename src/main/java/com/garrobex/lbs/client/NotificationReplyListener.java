package com.garrobex.lbs.client;

import com.garrobex.lbs.places.PlaceError;

/**
 * Told once the clients have had a notification; NONE when it went out.
 */
public interface NotificationReplyListener {
    void onFinished(PlaceError error);
}
