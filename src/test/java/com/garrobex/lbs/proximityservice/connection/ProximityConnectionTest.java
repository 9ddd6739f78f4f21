package com.garrobex.lbs.proximityservice.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.lbs.client.ClientNotifier;
import com.garrobex.lbs.places.PlaceContent;
import com.garrobex.lbs.places.PlaceContentChange;
import com.garrobex.lbs.places.PlaceContentChangeEvent;
import com.garrobex.lbs.places.PlaceError;
import com.garrobex.lbs.places.ProximityEvent;
import com.garrobex.lbs.places.VirtualPlaceType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProximityConnectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the LBS clients heard: "event|error type id". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        // JobIntentService keeps the job scheduler of the first application it met
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        IntentFilter filter = new IntentFilter(ClientNotifier.ACTION_PROXIMITY_EVENT);
        filter.addAction(ClientNotifier.ACTION_PROXIMITY_ERROR);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String what = intent.hasExtra(ClientNotifier.EXTRA_EVENT)
                        ? ProximityEvent.fromId(intent.getIntExtra(ClientNotifier.EXTRA_EVENT, 0)).name()
                        : errorName(intent.getIntExtra(ClientNotifier.EXTRA_ERROR, 0));
                heard.add(what + " " + VirtualPlaceType.fromId(intent.getIntExtra(ClientNotifier.EXTRA_PLACE_TYPE, 0))
                        + (intent.hasExtra(ClientNotifier.EXTRA_ID) ? " " + intent.getStringExtra(ClientNotifier.EXTRA_ID) : ""));
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    private static String errorName(int id) {
        for (PlaceError error : PlaceError.values()) {
            if (error.getId() == id) {
                return error.name();
            }
        }
        return "?";
    }

    private boolean queued() {
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(ConnectionService.JOB_ID);
        return job != null && job.getService().getClassName().equals(ConnectionService.class.getName());
    }

    private void handle(Intent intent) {
        ConnectionService service = Robolectric.buildService(ConnectionService.class).create().get();
        service.onHandleWork(intent);
        shadowOf(app.getMainLooper()).idle();
    }

    private Intent bluetooth(int state, String address, int deviceClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("car kit");
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        return new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void airplaneModeIsQueuedAndReportedForBothRadios() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        Intent broadcast = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).setPackage(app.getPackageName());
        assertEquals(ConnectionManager.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0).activityInfo.name);
        app.sendBroadcast(broadcast);
        shadowOf(app.getMainLooper()).idle();

        assertTrue(queued());

        handle(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertEquals(List.of("ALL_RADIO_CONNECTIONS_DISABLED WIFI", "ALL_RADIO_CONNECTIONS_DISABLED BLUETOOTH"), heard);
    }

    @Test
    public void aBluetoothDeviceIsEnteredAndLeft() {
        handle(bluetooth(BluetoothAdapter.STATE_CONNECTED, "00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
        handle(bluetooth(BluetoothAdapter.STATE_DISCONNECTED, "00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
        assertEquals(List.of("ENTER BLUETOOTH 00:11:22:33:44:55", "DWELL BLUETOOTH 00:11:22:33:44:55",
                "EXIT BLUETOOTH "), heard);
    }

    @Test
    public void aPhoneDwellsBeforeItsExitAndDisconnectedStatesPassSilently() {
        handle(bluetooth(BluetoothAdapter.STATE_CONNECTED, "00:11:22:33:44:66", BluetoothClass.Device.PHONE_UNCATEGORIZED));
        heard.clear();
        handle(bluetooth(BluetoothAdapter.STATE_CONNECTING, "00:11:22:33:44:66", BluetoothClass.Device.PHONE_UNCATEGORIZED));
        assertTrue(heard.isEmpty());
        handle(bluetooth(BluetoothAdapter.STATE_DISCONNECTED, "00:11:22:33:44:66", BluetoothClass.Device.PHONE_UNCATEGORIZED));
        assertEquals(List.of("DWELL BLUETOOTH ", "EXIT BLUETOOTH "), heard);
    }

    @Test
    public void aDeviceWithoutClassTellsNoClient() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        handle(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertTrue(heard.isEmpty());
        assertEquals(BasicConnectionChange.ConnectionStatus.UNKNOWN, new ConnectionState(app).getBluetoothConnection().status);
    }

    @Test
    public void startupStartsTheMonitorWhichReportsWifiNetworks() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(app.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        while (!ProximityConnectivityMonitor.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertTrue(queued());

        ProximityConnectivityMonitor monitor = Robolectric.buildService(ProximityConnectivityMonitor.class, started)
                .create().startCommand(0, 1).get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onLost(null);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(List.of("EXIT WIFI "), heard);

        monitor.onDestroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void aSecondStartKeepsTheMonitorRunning() {
        ProximityConnectivityMonitor monitor = Robolectric.buildService(ProximityConnectivityMonitor.class)
                .create().startCommand(0, 1).startCommand(0, 2).get();
        assertFalse(shadowOf(monitor).isStoppedBySelf());
        monitor.onDestroy();
    }

    private void joinWifi(String ssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private Intent supplicant(SupplicantState state) {
        return new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state);
    }

    @Test
    public void wifiNetworksAreEnteredOnceAndLeft() {
        joinWifi("\"office\"", 4);
        handle(supplicant(SupplicantState.COMPLETED));
        handle(supplicant(SupplicantState.COMPLETED));
        handle(supplicant(SupplicantState.SCANNING));
        joinWifi(WifiManager.UNKNOWN_SSID, -1);
        handle(supplicant(SupplicantState.DISCONNECTED));
        assertEquals(List.of("ENTER WIFI office", "DWELL WIFI office", "EXIT WIFI office"), heard);
    }

    private Intent placeChange(VirtualPlaceType type) {
        PlaceContent content = new PlaceContent("proximity");
        content.putInt("connectionType", type.getId());
        return new Intent("com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE")
                .putExtra(PlaceContentChange.EXTRA_EVENT, (Parcelable) PlaceContentChangeEvent.ADD)
                .putParcelableArrayListExtra(PlaceContentChange.EXTRA_CONTENTS, new ArrayList<>(List.of(content)));
    }

    @Test
    public void aNewPlaceIsEnteredOnlyWhileItsConnectionIsUp() {
        handle(placeChange(VirtualPlaceType.WIFI));
        handle(placeChange(VirtualPlaceType.BLUETOOTH));
        assertTrue(heard.isEmpty());

        handle(bluetooth(BluetoothAdapter.STATE_CONNECTED, "00:11:22:33:44:88", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
        heard.clear();
        handle(placeChange(VirtualPlaceType.BLUETOOTH));
        assertEquals(List.of("ENTER BLUETOOTH 00:11:22:33:44:88", "DWELL BLUETOOTH 00:11:22:33:44:88"), heard);
    }
}
