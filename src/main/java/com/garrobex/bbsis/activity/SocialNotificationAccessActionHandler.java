/*
 * Handles the actions on the notification-access notification without showing any UI. Once
 * permissions are confirmed, the intent's action decides whether a do-not-ask flag is stored in
 * private shared preferences or the notification-access settings screen is opened. The access
 * notification is then cancelled, and the activity finishes in onCreate on every path.
 */
package com.garrobex.bbsis.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import common.Logger;

import app.profile.PermissionRequester;

import social.SocialNotifications;

import resources.AppResources;

public class SocialNotificationAccessActionHandler extends AppCompatActivity {
    /**
     * Stores true under the do-not-ask key in the private preferences file named by the
     * preferencesName resource; apply() writes asynchronously, so finishing right afterwards does
     * not wait for the disk.
     */
    private void setDoNotAsk() {
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(context.getString(AppResources.preferencesName), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getString(AppResources.doNotAskKey), true);
        editor.apply();
    }

    private void openNotificationAccessSettings() {
        startActivity(SocialNotifications.getNotificationAccessSettingsIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With permissions missing, nothing is stored or opened and the notification is not
        // cancelled; the activity just finishes.
        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            Logger.error("BBSocial", "No permissions, Ignoring Notification action");
        } else if (getIntent() == null) {
            Logger.error("BBSocial", "NotificationAccess Activity received null intent.");
        } else {
            //  Check the notification action: save the 'doNotAsk' value or open the settings.
            if ("com.garrobex.bbsis.notification.NOTIFICATION_DO_NOT_ASK".equals(getIntent().getAction())) {
                setDoNotAsk();
            } else if ("com.garrobex.bbsis.notification.NOTIFICATION_GO_TO_SETTINGS".equals(getIntent().getAction())) {
                openNotificationAccessSettings();
            }
            //  Cancel the notification.
            SocialNotifications.cancelAccessNotification(getApplicationContext());
        }
        //  Finally, finish the activity here...
        finish();
    }
}
