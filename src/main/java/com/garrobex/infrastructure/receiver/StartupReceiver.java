/*
 * A receiver for boot, package and self-update broadcasts that runs three independent checks on
 * the intent action. On boot or self-update, and only on the device named by DEVICE_NAME, it
 * copies an asset database into the app's files directory. It then sends that file's URI to a
 * helper activity if one resolves. For boot and several package-change actions, it asks
 * ConciergeManager to check dependent packages. On self-update, or when a package in
 * PRELOADED_PACKAGES is added or replaced, reportInstalledApp may log an install telemetry event.
 */
package com.garrobex.infrastructure.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;

import app.device2.SystemPropertyReader;

import com.garrobex.common.log.Logger;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.infrastructure.ui.TelemetryEvents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartupReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "StartupReceiver";
    /**
     * This is the name of the asset to read and also the file name written under getFilesDir().
     */
    private static final String APP_COMPAT_DB_NAME = "app-compat-db.spf";
    /**
     * Compared against the ro.product.device system property. The copy and the helper launch run
     * only when the two are equal.
     */
    private static final String DEVICE_NAME = "venice";

    /**
     * The list is unmodifiable, so the static block is its only source of entries. Lookups with
     * contains are exact, case-sensitive string matches.
     */
    private static final List<String> PRELOADED_PACKAGES;

    static {
        List<String> preloadedPackages = new ArrayList<>();
        preloadedPackages.add("com.garrobex.hub");
        preloadedPackages.add("com.garrobex.calendar");
        preloadedPackages.add("com.garrobex.contacts");
        preloadedPackages.add("com.garrobex.notes");
        preloadedPackages.add("com.garrobex.tasks");
        preloadedPackages.add("com.garrobex.passwordkeeper");
        preloadedPackages.add("com.garrobex.blackberrylauncher");
        preloadedPackages.add("com.garrobex.universalsearch");
        preloadedPackages.add("com.garrobex.keyboard");
        preloadedPackages.add("com.garrobex.privacyfilter");

        PRELOADED_PACKAGES = Collections.unmodifiableList(preloadedPackages);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)
                || TextUtils.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // This outer catch logs any failure with Log.wtf instead of throwing, so the later
            // action checks in onReceive still run.
            try {
                // Runs only when ro.product.device equals DEVICE_NAME.
                if (DEVICE_NAME.equals(SystemPropertyReader.getProperty("ro.product.device"))) {

                    AssetManager assetManager = context.getAssets();
                    InputStream input = null;
                    OutputStream output = null;
                    // Failures in the copy are logged with their message only. The helper launch
                    // below then runs whether or not the copy succeeded.
                    try {
                        input = assetManager.open(APP_COMPAT_DB_NAME);
                        context.getFilesDir().mkdirs();
                        String outputFileName = context.getFilesDir().getAbsolutePath() + "/" + APP_COMPAT_DB_NAME;
                        // FileOutputStream truncates an existing file, so each run fully replaces
                        // the previous copy.
                        output = new FileOutputStream(outputFileName);

                        // The copy works in 1024-byte chunks. read returns -1 only at end of
                        // stream, and write uses length, so a short final read of, for example,
                        // 300 bytes writes just those 300 bytes.
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = input.read(buffer)) != -1) {
                            output.write(buffer, 0, length);
                        }

                        // These streams are closed again in finally. Closing an already closed
                        // stream has no effect, and finally catches any errors from doing so.
                        input.close();
                        output.flush();
                        output.close();

                        // Make the file readable by everyone
                        Os.chmod(outputFileName, 0755);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage());
                    } finally {
                        // On an exception the explicit closes above are skipped, so these calls
                        // are what release the streams.
                        try {
                            if (input != null) {
                                input.close();
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            if (output != null) {
                                output.close();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    Log.i(LOG_TAG, "Updating SPF Helper configuration...");

                    // The URI points at the absolute path of the file the copy above wrote.
                    Uri uri = Uri.parse("file://" + new File(context.getFilesDir() + "/" + APP_COMPAT_DB_NAME).getAbsoluteFile());
                    Intent shareIntent = new Intent();
                    // The component is set explicitly, so only that one activity can receive the
                    // intent.
                    shareIntent
                            .setClassName("com.garrobex.spf.helper",
                                    "com.garrobex.spf.helper.AppProfilesConsumer");
                    // A receiver's context is not an activity, so startActivity needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setDataAndType(uri, "*/*");

                    // Only start the SPF Helper if it is present
                    if (context.getPackageManager().resolveActivity(shareIntent, 0) != null) {
                        context.startActivity(shareIntent);
                    } else {
                        Logger.info(LOG_TAG, "com.garrobex.spf.helper/com.garrobex.spf.helper.AppProfilesConsumer does not exist");
                    }
                }
            } catch (Exception e) {
                Log.wtf(LOG_TAG, e);
            }
        }

        // BOOT_COMPLETED is in both this list and the first one, so a boot runs both blocks.
        // MY_PACKAGE_REPLACED does not appear in this list.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)
                || TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_FULLY_REMOVED)
                || TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REPLACED)
                || TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)
                || TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_CHANGED)) {
            ConciergeManager.getInstance().checkDependentPackages(context,
                    false);
        }

        if (TextUtils.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // A self-update reports this app's own package instead of checking PRELOADED_PACKAGES.
            reportInstalledApp(context, "com.garrobex.infrastructure");
        }

        if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED) || TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REPLACED)){
            Uri data = intent.getData();
            if (data!=null){
                // Package broadcasts carry a package: URI, so the scheme-specific part is the
                // package name. For example, package:com.example.app yields com.example.app.
                String installedPackageName = data.getEncodedSchemeSpecificPart();
                if (installedPackageName!=null){
                    // Packages outside PRELOADED_PACKAGES are never reported from here.
                    if (PRELOADED_PACKAGES.contains(installedPackageName)) {
                        reportInstalledApp(context, installedPackageName);
                    }
                }
            }
        }
    }

    private static void installSpfHelperConfig(Context context) {
        try {
            if (DEVICE_NAME.equals(SystemPropertyReader.getProperty("ro.product.device"))) {

                AssetManager assetManager = context.getAssets();
                InputStream input;
                OutputStream output;
                try {
                    input = assetManager.open(APP_COMPAT_DB_NAME);
                    context.getFilesDir().mkdirs();
                    String outputFileName = context.getFilesDir().getAbsolutePath() + "/" + APP_COMPAT_DB_NAME;
                    output = new FileOutputStream(outputFileName);

                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                    }

                    input.close();
                    output.flush();
                    output.close();

                    // Make the file readable by everyone
                    Os.chmod(outputFileName, 0755);
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }

                Log.i(LOG_TAG, "Updating SPF Helper configuration...");

                Uri uri = Uri.parse("file://" + new File(context.getFilesDir() + "/" + APP_COMPAT_DB_NAME).getAbsoluteFile());
                Intent shareIntent = new Intent();
                shareIntent
                        .setClassName("com.garrobex.spf.helper",
                                "com.garrobex.spf.helper.AppProfilesConsumer");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setDataAndType(uri, "*/*");

                // Only start the SPF Helper if it is present
                if (context.getPackageManager().resolveActivity(shareIntent, 0) != null) {
                    context.startActivity(shareIntent);
                } else {
                    Logger.info(LOG_TAG, "com.garrobex.spf.helper/com.garrobex.spf.helper.AppProfilesConsumer does not exist");
                }
            }
        } catch (Exception e) {
            Log.wtf(LOG_TAG, e);
        }
    }

    private static void copyAssetToFiles(Context context, String assetName) {
        AssetManager assetManager = context.getAssets();
        InputStream input;
        OutputStream output;
        try {
            input = assetManager.open(assetName);
            context.getFilesDir().mkdirs();
            String outputFileName = context.getFilesDir().getAbsolutePath() + "/" + assetName;
            output = new FileOutputStream(outputFileName);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }

            input.close();
            output.flush();
            output.close();

            // Make the file readable by everyone
            Os.chmod(outputFileName, 0755);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    private static void handlePackageEvent(Context context, Intent intent){
        Uri data = intent.getData();
        if (data!=null){
            String installedPackageName = data.getEncodedSchemeSpecificPart();
            if (installedPackageName!=null){
                if (PRELOADED_PACKAGES.contains(installedPackageName)) {
                    reportInstalledApp(context, installedPackageName);
                }
            }
        }
    }

    /**
     * Nothing is reported when Build.BRAND equals the one brand string checked, or when
     * ConciergeManager says the package is preinstalled. Otherwise it logs an INSTALLED event with
     * the installer name and a signature hash.
     */
    private static void reportInstalledApp(Context context, String packageName) {
        if(!"blackberry".equals(Build.BRAND) && !ConciergeManager
                .getInstance().isPreinstalled(context, packageName)) {
            PackageManager pm = context.getPackageManager();
            String installer = pm.getInstallerPackageName(packageName);
            // getInstallerPackageName returns null when the installer is unknown. Replacing it
            // with the string "null" keeps the telemetry field non-null.
            if (installer == null) {
                installer = "null";
            }
            // get the signature
            int sigHash = 0;
            try {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (info.signatures != null && info.signatures.length > 0) {
                    // Only the first signature's hashCode is sent.
                    sigHash = info.signatures[0].hashCode();
                }
            } catch (Exception ex) {
            }

            // The map is sized for its single "hash" entry, and the int is boxed to an Integer
            // when stored.
            Map<String, Object> aux = new HashMap<>(1);
            aux.put("hash", sigHash);

            TelemetryEvents.getInstance(context).logEvent(TelemetryEvents.ElementType.APPLICATION,
                    TelemetryEvents.Action.INSTALLED,
                    packageName,
                    TelemetryEvents.Source.STARTUP_RECEIVER,
                    installer,
                    null,
                    aux);
        }
    }

}
