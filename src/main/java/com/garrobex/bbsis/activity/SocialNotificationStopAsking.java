package com.garrobex.bbsis.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.bbsis.R;
import com.garrobex.common.utils.Logger2;
import permission.PermissionChecker;

import social.SocialNotifications;

/**
 * This activity is started when the do not ask again option is selected in the notification access tray.
 * This stops the system from asking for notification access from the user.
 */

public class SocialNotificationStopAsking extends AppCompatActivity {

    /**
     * This screen only records the opt-out, removes the access prompt and finishes, without
     * staying visible.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing before the preference is edited means the opt-out is not recorded without
        // essential permissions, so the prompt can be shown again.
        if (!PermissionChecker.hasEssentialPermissions(this)) {//abort if essential permissions are not granted
            Logger2.error("BBSocial", "BBCI essential permissions are not granted, finishing activity");
            finish();
            return;
        }
        setContentView(R.layout.social_activity_social_notification_stop_asking);
        SharedPreferences mPref =
                getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.social_preferences_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(getString(R.string.social_do_not_ask_key), true);//edit the shared preference to do not ask again is true
        SocialNotifications.cancelAccessNotification(getApplicationContext());
        // commit writes synchronously, so the flag is stored before finish returns; the prompt is
        // cancelled first, and only the flag keeps it from being posted again.
        editor.commit();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.social_menu_social_notification_stop_asking, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed but does nothing.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
