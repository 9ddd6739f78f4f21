/*
 * Posts, tracks and cancels certificate validation notifications, each keyed by an application
 * scope that serves as the notification tag with id 0, so a new post for a scope replaces the
 * earlier one. doSendNotification validates its arguments and caches the result in a static map
 * before building and posting, and sendNotificationForResponse also stores a listener for the
 * scope. When the user responds, doUserResponse hands the cached result to that listener or
 * otherwise sends a local broadcast. Cancelling, or a dismissal seen by
 * NotificationDismissedReceiver, removes the scope from both maps, which are shared by all
 * instances and each locked on itself.
 */
package com.garrobex.security.galsarel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import broadcast.LocalBroadcaster;

import app.common.Logger2;
import common.PendingIntentFlags;

import com.garrobex.infrastructure.R;
import com.garrobex.message.service.AccountValue;
import com.garrobex.notification.NotificationChannels;
import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.ValidationStatus;

import app.galsarel.ui.DrawableRes;
import app.galsarel.ui.StringRes;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Certificate Notification Service Implementation
 *
 */
public class CertNotificationServiceImpl
{
    /** Map from application scope to validation results */
    private static Map<String, ValidationResult> resultsByScope = new HashMap<String, ValidationResult>();
    /**
     * Listeners stored by sendNotificationForResponse, keyed by the same application scope as
     * resultsByScope.
     */
    private static Map<String, GalsaRelResponseListener> listenersByScope = new HashMap<String, GalsaRelResponseListener>();

    private static Integer notificationId = 0;

    /** Notification manager to send or cancel notifications */
    private NotificationManager notificationManager = null;

    /** Context of our service */
    private Context context = null;

    /**
     * The notification manager is fetched once here, and a null context leaves both fields null.
     */
    CertNotificationServiceImpl(Context context)
    {
        if (context != null) {
            this.context = context;
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Builds a notification to display the validation results and navigate to
     * certificate details
     *
     * @param message
     *            - Message to display in notification
     * @param result
     *            - Validation results
     * @param scope
     *            - Certificate or connection scope
     */
    private Notification buildNotification(int action, String message, long account, ValidationResult result,
            CertificateScope scope)
            {
        int iconId = DrawableRes.trustedIcon;

        // WARNING and CRITICAL results get the warning icon, and every other status keeps the
        // trusted icon.
        if ( ValidationStatus.WARNING == result.getStatus() || ValidationStatus.CRITICAL == result
                .getStatus() )
        {
            iconId = DrawableRes.warningIcon;
        }

        // The account id was resolved from the message by the caller and is formatted as text into
        // the title resource.
        String notTitle = this.context.getString(StringRes.notificationTitle, Long.toString(account));
        // A notification is shown only on a channel that exists.
        NotificationChannels.ensureChannels(context);
        // Tapping opens CertificateActivity with the action, result and scope. Deleting the
        // notification fires NotificationDismissedReceiver, which drops the cached state for this
        // scope.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.common_general_channel_id))
                .setContentTitle(notTitle)
                .setSmallIcon(iconId)
                .setContentIntent(createContentIntent(action, result, scope))
                .setDeleteIntent(createDismissIntent(scope.getApplicationScope()));
        final String tickerText = buildContentText(message, result);

        builder.setTicker(tickerText);

        // Actions: 10 prompt, 20 allowed, 30 rejected, 40 rejected sticky
        if ( 10 == action )
        {
            // Only actions 10 and 40 mark the notification ongoing. Action 50 never reaches this
            // method, and doSendNotification rejects any other value, so every built notification
            // gets one of these content texts.
            builder.setOngoing(true);
            builder.setContentText(context.getResources().getText(StringRes.promptText));
        } else if ( 20 == action )
        {
            builder.setContentText(context.getResources().getText(StringRes.allowedText));
        } else if ( 30 == action )
        {
            builder.setContentText(context.getResources().getText(StringRes.rejectedText));
        } else if ( 40 == action )
        {
            builder.setOngoing(true);
            builder.setContentText(context.getResources().getText(StringRes.rejectedText));
        }

        // Notifications that share an application scope are grouped together.
        builder.setGroup(scope.getApplicationScope());

        return builder.build();
            }

    private void cancelNotification(String appScope)
    {
        synchronized (resultsByScope)
        {
            if ( resultsByScope.containsKey(appScope) )
            {
                // Tag and id must match the ones used in doSendNotification (scope tag, id 0), or
                // the posted notification stays visible. Only a scope with a cached result is
                // cancelled here, while its listener is removed either way.
                notificationManager.cancel(appScope, 0);
                resultsByScope.remove(appScope);

                //@formatter:off
                Logger2.info(
                        "CertNotificationService",
                        "Cancel cert notification, tag=%s, notificationId=%d",
                        appScope,
                        0);
                //@formatter:on
            }
        }

        synchronized (listenersByScope)
        {
            if ( listenersByScope.containsKey(appScope) )
            {
                listenersByScope.remove(appScope);
            }
        }

        logState("After cancel");
    }

    private void doSendNotification(int action, String message, ValidationResult result,
            CertificateScope scope)
            {
        // 50 caches the result without posting a notification
        if ( action != 10 &&
                action != 20 &&
                action != 30 &&
                action != 40 &&
                action != 50 )
        {
            // Arguments are checked before any state changes, so a rejected call leaves both maps
            // and the notification shade untouched.
            throw new IllegalArgumentException(
                    "Possible values for action are ACTION_NOTIFY_WARNING_AND_PROMPT, "
                            +
                            "ACTION_NOTIFY_WARNING_CONN_ALLOWED " +
                            "or ACTION_NOTIFY_WARNING_CONN_REJECTED " +
                            "or ACTION_NOTIFY_WARNING_CONN_REJECTED_STICKY " +
                            "orACTION_CACHE_WARNING_CONN_REJECTED");
        }

        if ( result == null )
        {
            throw new IllegalArgumentException("result cannot be null");
        }

        if ( scope == null )
        {
            throw new IllegalArgumentException("scope cannot be null");
        }

        // A prompt is allowed only for WARNING status. For example, action 10 with CRITICAL
        // throws, while action 30 with CRITICAL posts a rejected notification.
        if ( 10 == action
                && ValidationStatus.WARNING != result.getStatus() )
        {
            throw new IllegalArgumentException(
                    "ACTION_NOTIFY_WARNING_AND_PROMPT is not a valid action for status: " + result
                            .getStatus());
        }

        synchronized (resultsByScope)
        {
            // The result is cached for every accepted action, including 50, so
            // hasNotificationForAppScope returns true and a user response can find it even when
            // nothing was posted.
            resultsByScope.put(scope.getApplicationScope(), result);

            if ( 50 != action )
            {
                // The message serves both as the text shown and as the account name used to find
                // the id for the title.
                Notification n = buildNotification(action, message, AccountValue.findIdByName(context, message), result, scope);
                // Posting under the scope tag with id 0 replaces any notification already shown
                // for that scope.
                notificationManager.notify(scope.getApplicationScope(), 0, n);

                //@formatter:off
                Logger2.info(
                        "CertNotificationService",
                        "Post cert notification, tag=%s, notificationId=%d, action=%d",
                        scope.getApplicationScope(),
                        0,
                        action);
                //@formatter:on
            } else
            {
                //@formatter:off
                Logger2.info(
                        "CertNotificationService",
                        "Cache cert notification, tag=%s, notificationId=%d, action=%d",
                        scope.getApplicationScope(),
                        0,
                        action);
                //@formatter:on
            }
        }

        logState("After doSendNotification");
            }

    private void doUserResponse(CertificateScope scope, int response)
    {
        logState("doUserResponse");

        String appScope = scope.getApplicationScope();
        final ValidationResult vr;
        synchronized (resultsByScope)
        {
            vr = resultsByScope.get(appScope);
        }
        // With no cached result, for example after a dismissal or a cancel, the response is
        // dropped and neither the listener nor the broadcast is used.
        if ( vr != null )
        {
            boolean listenerFound = false;

            synchronized (listenersByScope)
            {
                if ( listenersByScope.containsKey(appScope) )
                {
                    GalsaRelResponseListener listener = listenersByScope.get(appScope);

                    try
                    {
                        // The listener is called while the listenersByScope lock is held.
                        listener.deliverResponse(response, vr, scope);
                        listenerFound = true;
                    } catch (RuntimeException rex)
                    {
                        Logger2.error("CertNotificationService", rex,
                                "Error sending user response to listener");
                    }
                }
            }

            if ( !listenerFound )
            {
                /**
                 * Deliver an intent rather than deliver it to a listener
                 */
                final Intent i = new Intent(
                        CertificateActivity.ACTION_USER_RESPONSE);
                i.putExtra(CertificateActivity.APP_SCOPE_EXTRA, appScope);
                i.putExtra(CertificateActivity.USER_RESPONSE_EXTRA, response);
                i.putExtra(CertificateActivity.VALIDATION_RESULT_EXTRA, vr);
                i.putExtra(CertificateActivity.EXCEPTION_SCOPE_EXTRA, scope);

                // The broadcast carries the scope, the response, the cached result and the scope
                // object as extras under the CertificateActivity keys.
                LocalBroadcaster.getInstance(context).sendBroadcast(i);
            }
        }
    }

    private PendingIntent createDismissIntent(String appScope)
    {
        final Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra(CertificateActivity.APP_SCOPE_EXTRA, appScope);

        // The scope's hash (0 for null) is the request code, so scopes with different hashes get
        // separate PendingIntents, each carrying its own scope extra.
        return PendingIntent.getBroadcast(context.getApplicationContext(), Objects.hashCode(appScope), intent,
                PendingIntentFlags.flags(0));
    }

    private PendingIntent createContentIntent(int action, ValidationResult result,
            CertificateScope scope)
            {
        final Intent i = new Intent(context, CertificateActivity.class);

        i.putExtra(CertificateActivity.APP_SCOPE_EXTRA, scope.getApplicationScope());
        i.putExtra(CertificateActivity.UI_ACTION_EXTRA, action);
        i.putExtra(CertificateActivity.VALIDATION_RESULT_EXTRA, result);
        i.putExtra(CertificateActivity.EXCEPTION_SCOPE_EXTRA, scope);
        i.setAction("com.garrobex.security.galsarel.PARSE_CERT");
        // A request code taken from the current time, truncated to int, keeps successive content
        // intents apart, and FLAG_UPDATE_CURRENT refreshes the extras when two codes match.
        return PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, PendingIntentFlags.flags(PendingIntent.FLAG_UPDATE_CURRENT));
            }

    /**
     * Parses the validation results to come up with the appropriate display
     * message
     *
     * @param vr
     *            - Validation results
     * @return - Message reflecting validation results
     */
    private String buildContentText(String message, ValidationResult vr)
    {
        StringBuilder builder = new StringBuilder();
        // For example, the message "work" with TRUSTED status gives "work: " followed by the
        // trustedText resource. A null or empty message gives only the resource text.
        if ( message != null && message.length() > 0 ) {
            builder.append(message);
            builder.append(": ");
        }
        if (ValidationStatus.TRUSTED == vr.getStatus()) {
            builder.append(context.getResources().getText(StringRes.trustedText));
        } else {
            builder.append(context.getResources().getText(StringRes.untrustedText));
        }

        return builder.toString();
    }

    void clearNotification(String appScope)
    {
        cancelNotification(appScope);
    }

    public boolean hasNotificationForAppScope(String appScope)
    {
        // This also returns true for scopes cached with action 50 that never posted a
        // notification.
        final boolean result = resultsByScope.containsKey(appScope);
        Logger2.info("CertNotificationService", "hasNotificationForAppScope: %s - %B", appScope, result);
        return result;
    }

    public void sendNotification(int action, String message, ValidationResult result,
            CertificateScope scope)
    {
        Logger2.info("CertNotificationService", "SendNotification: %s", scope.getApplicationScope());
        doSendNotification(action, message, result, scope);
    }

    public void sendNotificationForResponse(String message, ValidationResult result,
            CertificateScope scope, GalsaRelResponseListener listener)
    {
        Logger2.info("CertNotificationService", "SendNotificationForResponse: %s",
                scope.getApplicationScope());
        // This always uses prompt action 10, so the result must have WARNING status, or the call
        // throws before any listener is stored.
        doSendNotification(10, message,
                result, scope);

        // A null listener leaves any listener stored earlier for this scope in place.
        if ( listener != null ) {
            synchronized (listenersByScope) {
                String appScope = scope.getApplicationScope();
                listenersByScope.put(appScope, listener);
            }
        }
    }

    void handleUserResponse(CertificateScope scope, int response)
    {
        doUserResponse(scope, response);
    }

    /**
     * Debug hook for the cached state; does nothing.
     */
    private static void logState(String what)
    {
    }

    /**
     * Receives the delete intent built by createDismissIntent and removes the scope's cached
     * result and listener. It does not touch the notification manager, because the notification is
     * already gone from the shade.
     */
    public static class NotificationDismissedReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String appScope = intent.getExtras().getString(CertificateActivity.APP_SCOPE_EXTRA);

            synchronized (resultsByScope)
            {
                if ( resultsByScope.containsKey(appScope) )
                {
                    resultsByScope.remove(appScope);
                }
            }

                synchronized (listenersByScope)
                {
                    if ( listenersByScope.containsKey(appScope) )
                    {
                        listenersByScope.remove(appScope);
                    }
                }
        }
    }
}
