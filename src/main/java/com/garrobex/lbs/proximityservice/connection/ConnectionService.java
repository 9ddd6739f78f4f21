package com.garrobex.lbs.proximityservice.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.garrobex.lbs.places.PlaceError;
import com.garrobex.lbs.places.ProximityEvent;
import com.garrobex.lbs.places.VirtualPlaceType;
import com.garrobex.lbs.places.PlaceContentChange;
import com.garrobex.lbs.proximityservice.connection.testing.TestHarnessDetector;

/**
 * Handles boot, airplane mode, Wi-Fi, Bluetooth and place content change intents and reports
 * proximity events and radio state changes.
 */
public class ConnectionService extends JobIntentService {

    /** The job id under which the work is queued (JobIntentService takes no plain service start). */
    public static final int JOB_ID = 0x1b5c0;

    /**
     * Handles a mock Bluetooth state intent as a Bluetooth connection state change when
     * running in the test harness.
     */
    void onMockBluetoothState(Intent intent) {
        // Outside the test harness the mock intent is ignored. Inside it, the intent's action is
        // rewritten in place so it is handled exactly like a real connection state change.
        if (testHarnessDetector.isRunningInTestHarness()) {
            intent.setAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            onBluetoothConnectionState(intent);
        }
    }

    /**
     * Holds the current state of the radio connections.
     */
    ConnectionState connectionState = new ConnectionState(this);

    /**
     * Handles Wi-Fi supplicant and Bluetooth ACL connection changes.
     */
    private StateChangeHandler stateChangeHandler = new StateChangeHandler(this);

    /**
     * Dispatches proximity events and radio errors.
     */
    private PlaceEventDispatcher placeEventDispatcher = new PlaceEventDispatcher(this);

    TestHarnessDetector testHarnessDetector = new TestHarnessDetector(this);

    /**
     * Handles the intents delivered to this service.
     */
    @Override
    public void onHandleWork(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Boot, package replacement and PIM start all trigger a full refresh and re-report of
            // every radio.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                    || action.equals("com.garrobex.infrastructure.PIM_STARTING")) {
                refreshAllRadios();
            } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                reportRadioState();
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                reportBluetoothState();
            } else if (action.equals("com.garrobex.lbs.services.connection.test.MOCK_BLUETOOTH_STATE_CHANGED")) {
                onMockBluetoothState(intent);
            } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                onBluetoothConnectionState(intent);
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                reportWifiState();
            } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                intentDispatch(intent);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                intentDispatch(intent);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                intentDispatch(intent);
            } else if (action.equals("com.garrobex.lbs.services.places.PLACE_CONTENT_CHANGE")) {
                onPlaceContentChanged(intent);
            }
        }
    }

    /**
     * Routes supplicant and ACL intents to the state change handler; any other action is ignored.
     */
    void intentDispatch(Intent intent) {
        String action = intent.getAction();

        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            // Only disconnected and completed supplicant states are handled
            if (state == SupplicantState.DISCONNECTED || state == SupplicantState.COMPLETED) {
                stateChangeHandler.handleStateChange(VirtualPlaceType.WIFI);
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            stateChangeHandler.handleStateChange(VirtualPlaceType.BLUETOOTH);
        }
    }

    /**
     * Refreshes the connection state and reports the current airplane mode, Wi-Fi and
     * Bluetooth state.
     */
    void refreshAllRadios() {
        // Refresh runs first so the three reports below read current state rather than stale
        // values.
        connectionState.refresh();

        reportRadioState();
        reportWifiState();
        reportBluetoothState();
    }

    /**
     * Called when the proximity place content changes.
     */
    void onPlaceContentChanged(Intent intent) {
        // Bluetooth takes precedence: if both Bluetooth and Wi-Fi are connected and present in the
        // content, only Bluetooth events are sent. ENTER is always followed by DWELL.
        PlaceContentChange parser = parsePlaceIntent(intent);

        // If Bluetooth currently connected
        if (connectionState.containsPlaceType(parser, VirtualPlaceType.BLUETOOTH)
                && connectionState.getBluetoothConnection().isConnected()) {
            dispatchPlaceEvent(ProximityEvent.ENTER, VirtualPlaceType.BLUETOOTH);
            dispatchPlaceEvent(ProximityEvent.DWELL, VirtualPlaceType.BLUETOOTH);
        } else if (connectionState.containsPlaceType(parser, VirtualPlaceType.WIFI) && connectionState.isWifiConnected()) {
            dispatchPlaceEvent(ProximityEvent.ENTER, VirtualPlaceType.WIFI);
            dispatchPlaceEvent(ProximityEvent.DWELL, VirtualPlaceType.WIFI);
        }

    }

    /**
     * Called when the connection state of a Bluetooth device changes.
     */
    void onBluetoothConnectionState(Intent intent) {
        int connected = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);

        // -1 is the default used when the extra is missing; such intents are dropped without
        // changing state.
        if (connected == -1) {
            // no connection state in the intent
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        // Real intents get device info copied into extras so the reads below work the same for
        // test harness intents, which already carry these extras. A missing device or device class
        // marks Bluetooth status UNKNOWN and sends no events.
        if (!testHarnessDetector.isRunningInTestHarness()) {
            // Add device info to the intent
            try {
                intent.putExtra("deviceName", device.getName());
                intent.putExtra("deviceMacAddress", device.getAddress());
                BluetoothClass deviceClass = device.getBluetoothClass();
                intent.putExtra("deviceType", deviceClass.getDeviceClass());
            } catch (NullPointerException e) {
                Log.e("BBLbsApi", "Error ocurred, clients won't be notified", e);
                connectionState.setBluetoothStatus(BasicConnectionChange.ConnectionStatus.UNKNOWN);
                return;
            }
        }

        // read device info from the intent
        String deviceName = intent.getStringExtra("deviceName");
        // deviceType is -1 when the extra is absent.
        int deviceType = intent.getIntExtra("deviceType", -1);
        String deviceMacAddress = intent.getStringExtra("deviceMacAddress");

        // update connection state with new info
        if (connected == BluetoothAdapter.STATE_CONNECTED) {
            // The state is updated before dispatching because dispatchPlaceEvent reads the
            // connection id from connectionState.
            connectionState.updateBluetoothDevice(BasicConnectionChange.ConnectionStatus.CONNECTED, deviceName, deviceType, deviceMacAddress);
            dispatchPlaceEvent(ProximityEvent.ENTER, VirtualPlaceType.BLUETOOTH);
            dispatchPlaceEvent(ProximityEvent.DWELL, VirtualPlaceType.BLUETOOTH);
        } else if (connected == BluetoothAdapter.STATE_DISCONNECTED) {
            connectionState.updateBluetoothDevice(BasicConnectionChange.ConnectionStatus.DISCONNECTED, deviceName, deviceType, deviceMacAddress);
            // An uncategorized phone gets a DWELL immediately before its EXIT on disconnect.
            if (deviceType == BluetoothClass.Device.PHONE_UNCATEGORIZED) {
                dispatchPlaceEvent(ProximityEvent.DWELL, VirtualPlaceType.BLUETOOTH);
            }
            dispatchPlaceEvent(ProximityEvent.EXIT, VirtualPlaceType.BLUETOOTH);
        } else if (connected == BluetoothAdapter.STATE_CONNECTING || connected == BluetoothAdapter.STATE_DISCONNECTING) {
            // Transitional states are recorded as DISCONNECTED without any event. Any other state
            // value leaves the state unchanged.
            connectionState.updateBluetoothDevice(BasicConnectionChange.ConnectionStatus.DISCONNECTED, deviceName, deviceType, deviceMacAddress);
        }
    }

    /**
     * Dispatches a proximity event for the given place type with its current connection id.
     */
    void dispatchPlaceEvent(ProximityEvent placeEvent, VirtualPlaceType beaconType) {
        // The connection id is read at dispatch time, so it reflects the latest update to
        // connectionState.
        placeEventDispatcher.dispatchEvent(placeEvent, beaconType, connectionState.getConnectionId(beaconType));
    }

    /**
     * Parses a place content change intent.
     */
    PlaceContentChange parsePlaceIntent(Intent intent) {
        return PlaceContentChange.fromIntent(intent);
    }

    /**
     * Reports all radio connections as disabled while airplane mode is on, otherwise as restored.
     */
    void reportRadioState() {
        // Both the disabled and restored states go through dispatchError, and each is reported for
        // both Wi-Fi and Bluetooth.
        if (connectionState.isAirplaneModeOn()) {
            placeEventDispatcher.dispatchError(PlaceError.ALL_RADIO_CONNECTIONS_DISABLED, VirtualPlaceType.WIFI);
            placeEventDispatcher.dispatchError(PlaceError.ALL_RADIO_CONNECTIONS_DISABLED, VirtualPlaceType.BLUETOOTH);
        } else {
            placeEventDispatcher.dispatchError(PlaceError.ALL_RADIO_CONNECTIONS_RESTORED, VirtualPlaceType.WIFI);
            placeEventDispatcher.dispatchError(PlaceError.ALL_RADIO_CONNECTIONS_RESTORED, VirtualPlaceType.BLUETOOTH);
        }
    }

    /**
     * Report the wifi state
     */
    void reportWifiState() {
        // Nothing is reported while airplane mode is on; only reportRadioState reports in that
        // state.
        if (!connectionState.isAirplaneModeOn()) {
            if (connectionState.isWifiEnabled()) {
                placeEventDispatcher.dispatchError(PlaceError.WIFI_SERVICE_RESTORED, VirtualPlaceType.WIFI);
            } else {
                placeEventDispatcher.dispatchError(PlaceError.WIFI_SERVICE_DISABLED, VirtualPlaceType.WIFI);
            }
        }
    }

    /**
     * Report the Bluetooth state
     */
    void reportBluetoothState() {
        // Like the Wi-Fi report, this is silent while airplane mode is on.
        if (!connectionState.isAirplaneModeOn()) {
            if (connectionState.isBluetoothEnabled()) {
                placeEventDispatcher.dispatchError(PlaceError.BLUETOOTH_SERVICE_RESTORED, VirtualPlaceType.BLUETOOTH);
            } else {
                placeEventDispatcher.dispatchError(PlaceError.BLUETOOTH_SERVICE_DISABLED, VirtualPlaceType.BLUETOOTH);
            }
        }
    }

}
