package com.garrobex.helpurihandler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.ids.ResourceIds;

/**
 * This activity receives normal URI intents and converts them to
 * help pages based on the {@link #handleUri(String)} string.
 * If no application is installed that can view the resulting URL,
 * a toast is shown instead.
 */
public class HelpUriHandler extends Activity {
    private static final String TAG = HelpUriHandler.class.getSimpleName();

    private Intent intent;
    private Toast toast = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getIntent() != null) {
            this.intent = this.getIntent();
            if ((this.intent.getAction() != null) && (this.intent.getData() != null) &&
                    (this.intent.getData().getScheme() != null) &&
                    this.intent.getAction().equals(Intent.ACTION_VIEW) &&
                    this.intent.getData().getScheme().equals("bbhelp")) {
                initUri();
            } else
                Log.w(TAG, "WARNING: Intent invalid");
        } else
            Log.w(TAG, "WARNING: Intent is null");

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Get the Uri from the intent, log it, and pass it
     * to {@link #handleUri(String)} for processing.
     */
    private void initUri() {
        final Uri uri = intent.getData();
        Log.d(TAG, "initUri: " + uri.toString());

        if (uri.getHost() != null)
            handleUri(uri.getHost());
    }

    /**
     * This method converts the host portion of the {@link Uri} passed
     * to it and compiles it into a URL.
     * If no match is found, "http://help.example/detectLang/$product/"
     * is set as the URI intent.
     *
     * @param uri portion of the {@link Uri} as a String
     */
    @SuppressWarnings({"SpellCheckingInspection", "ConstantConditions"})
    private void handleUri(final String uri) {
        Log.d(TAG, "handleUri: " + uri);

        String uriCat = "http://help.example/detectLang/$product/";
        switch (uri) {
            case "backup" :
                uriCat += "latest/help/backup.html";
                break;
            case "battery" :
                uriCat += "latest/help/battery.html";
                break;
            case "bluetooth" :
                uriCat += "latest/help/bluetooth.html";
                break;
            case "clock" :
                uriCat += "latest/help/clock.html";
                break;
            case "data" :
                uriCat += "latest/help/data.html";
                break;
            case "dreams" :
                uriCat += "latest/help/dreams.html";
                break;
            case "fingerprint" :
                uriCat += "latest/help/fingerprint.html";
                break;
            case "location" :
                uriCat += "latest/help/location.html";
                break;
            case "lockscreen" :
                uriCat += "latest/help/security-settings.html";
                break;
            case "more" :
                uriCat += "latest/help/more-networks.html";
                break;
            case "nfc" :
                uriCat += "latest/help/nfc.html";
                break;
            case "remote-display" :
                uriCat += "latest/help/remote-display.html";
                break;
            case "security" :
                uriCat += "latest/help/security-settings.html";
                break;
            case "sound" :
                uriCat += "latest/help/sound.html";
                break;
            case "tap-pay" :
                uriCat += "latest/help/tap-pay.html";
                break;
            case "tether" :
                uriCat += "latest/help/tether.html";
                break;
            case "users" :
                uriCat += "latest/help/user-settings.html";
                break;
            case "wifi" :
                uriCat += "latest/help/wi-fi.html";
                break;
            case "vpn" :
                uriCat += "latest/help/vpn.html";
                break;
            case "accounts" :
                uriCat += "latest/help/accounts.html";
                break;
            case "search" :
                uriCat = "http://help.example/detectLang/device-search";
                break;
        }

        executeIntentUri(uriCat);
    }

    /**
     * This method creates an {@link Intent} from the URI sent to it,
     * and starts the activity associated with the {@link Uri}.
     * If the Android device has no way of resolving any activity associated
     * with the {@link Uri}, a toast notifies the user of the error.
     *
     * @param uriString hard-coded URL set in the {@link #handleUri(String)} method
     */
    private void executeIntentUri(final String uriString) {
        String completeUriString = uriString;
        Log.d(TAG, "executeIntentUri: " + completeUriString);

        if (completeUriString.contains("$product")) {
            final String product = Build.PRODUCT;
            if (product != null)
                completeUriString =
                        completeUriString.replace("$product", product);
            else {
                completeUriString =
                        completeUriString.replace("$product", "venicena");
                Log.w(TAG, "WARNING: Build.PRODUCT is null, using default: venicena");
            }
            Log.d(TAG, "Updated URL: " + completeUriString);
        }
        final Intent intent= new Intent(Intent.ACTION_VIEW,
                Uri.parse(completeUriString));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "WARNING: Unable to start activity: " + intent.toString());
            if (toast != null)
                toast.cancel();
            toast = Toast.makeText(this,
                    getResources().getString(ResourceIds.resourceId),
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
