package com.garrobex.bbsis.activity;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import app.common.ContentValueStore;
import common.Logger;
import common.PendingIntentFlags;

import app.profile.PermissionRequester;

import com.garrobex.message.service.MessageValue;

import social.PendingIntentCache;
import social.SocialMessages;

import java.util.Random;

import resources.Ids;
import resources.Layouts;
import resources.Menus;

/**
 * <pre>
 * Activity to trigger the intent that was saved with a message.
 *
 * The message is loaded from the data uri of the launching intent, and its cached or persisted
 * pending intent is sent. If none is available, or sending fails, the default intent for the
 * mime type is used instead.
 * </pre>
 */
public class NotificationIntentTrigger extends AppCompatActivity {
    // Used in case we can't get the notification id from the message
    private static final Random random = new Random();

    /**
     * Every path ends in finish(). The activity only dispatches an intent and never stays on
     * screen, even after a successful send.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if the essential permissions are granted
        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            Logger.error("BBSocial", "BBCI essential permissions are not granted, finishing activity");
            finish();
            return;
        }

        setContentView(Layouts.notificationIntentTrigger);

        Intent intent = getIntent();
        if (intent == null) {
            Logger.warn("BBSocial", "Unable to get intent to launch " +
                            "(Bundle=%s)",
                    savedInstanceState);
            finish();
            return;
        }

        Logger.info("BBSocial", "Launch app for message uri:%s",
                intent.getDataString());

        Context context = getApplicationContext();
        handleIntent(context, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == Ids.menuAction) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Get a notification id to use for this notification.
     *
     * @param message will extract the notification id if possible, a random int is used if not.
     */
    protected static int getNotificationId(MessageValue message) {
        // sync5 must hold a valid store with a numeric bundle_id. "42" gives 42, while "abc" or
        // "9999999999" (beyond int range) throw and fall through to a random id.
        if (message != null && ContentValueStore.isValid(message.sync5)) {
            String bundleId = new ContentValueStore(message.sync5).getString("bundle_id");
            if (!TextUtils.isEmpty(bundleId)) {
                try {
                    return Integer.valueOf(bundleId);
                } catch (Exception e) {
                    Logger.warnWithException("BBSocial", e, "Unable to get notification id from message, use a randon int");
                }
            }
        }

        // Return a random number if we weren't successful
        return random.nextInt();
    }

    /**
     * Never throws. A missing default intent or a failed send is only logged.
     */
    private void sendDefaultIntent(Context context, String mimetype, MessageValue message) {
        // Check if we can get the default intent
        Intent defaultIntent = PendingIntentCache.buildDefaultIntent(context, mimetype);
        if (defaultIntent != null) {
            // Create the pending intent and send it
            try {
                // The request code comes from the same source as the persisted path, so a matching
                // PendingIntent has its extras replaced under FLAG_UPDATE_CURRENT.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, getNotificationId(message), defaultIntent, PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT));
                pendingIntent.send();
            } catch (Exception e) {
                Logger.errorWithException("BBSocial", e, "Failed to build and send the default pending intent for mimetype %s", mimetype);
            }
        } else {
            Logger.warn("BBSocial", "No default intent available for mimetype %s", mimetype);
        }
    }

    /**
     * Sources are tried in this order: the cache keyed by sync1, then the intent persisted in
     * sync2, then the default for the launching intent's mime type. A null message skips straight
     * to the default.
     */
    private void handleIntent(Context context, Intent intent) {
        // Load the message the intent points to
        MessageValue message = SocialMessages.loadMessage(intent.getData(), context);

        // Try to get the cached intent
        PendingIntent pendingIntent = null;
        if (message != null) {
            if (!TextUtils.isEmpty(message.sync1)) {
                pendingIntent = PendingIntentCache.getCachedPendingIntent(message.sync1);
            }

            // If we don't have the cached intent, rebuild it from the persisted one
            if (pendingIntent == null) {
                Logger.info("BBSocial", "Cached intent not available, use persisted");
                Intent persistedIntent = PendingIntentCache.deserializeIntent(message.sync2);
                if (persistedIntent != null) {
                    pendingIntent = PendingIntent.getActivity(context, getNotificationId(message), persistedIntent, PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
        }

        // Try the pending intent we got
        if (pendingIntent != null) {
            try {
                // From Android 14 the sender has to opt in explicitly before the target may start
                // an activity from the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    pendingIntent.send(ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle());
                } else {
                    pendingIntent.send();
                }
            } catch (Exception e) {
                // Fall back to the default intent
                Logger.info("BBSocial", "Intent failed, retry with default intent (%s)", e.getMessage());
                // Any failure while sending, including a cancelled PendingIntent, ends up here.
                sendDefaultIntent(context, intent.getType(), message);
            }
        } else {
            Logger.info("BBSocial", "Intent not available, build a default");
            sendDefaultIntent(context, intent.getType(), message);
        }
    }
}
