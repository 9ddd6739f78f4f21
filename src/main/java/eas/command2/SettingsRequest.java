package eas.command2;

import android.content.Context;

import app.common.Logger2;
import app.device2.DeviceInfo;

import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.wbxml.WbxmlSerializer;

import eas.ServerResponse;
import eas.parser.DeviceInformationParser;
import eas.parser.SettingsResponseParser;

import org.apache.http.HttpEntity;

import sync.result.SyncResult2;

/*
 * This is an internal command to send device information to the server
 */
public class SettingsRequest extends EasCommand {

    public SettingsRequest(EasCommand provider) {
        super(provider);
        Logger2.trace("EAS", "SettingsDeviceInformation object created");
    }

    /**
     * Writes the information about the device to the serializer
     */
    public static void writeDeviceInfo(Context context, WbxmlSerializer s) {

        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

        // Both tags opened here are closed together at the end, so the phone fields written below
        // land inside the inner tag.
        s.startTag(1174).startTag(1160);

        s.data(1175, deviceInfo.modelName);

        s.data(1177, deviceInfo.model);

        s.data(1178, deviceInfo.platformVersion);
        s.data(1184, deviceInfo.userAgent);

        // These device properties require the READ_PHONE_STATE permission
        if (PermissionManager.isSystemPermissionGranted(context, "android.permission.READ_PHONE_STATE")) {
            writePhoneInfo(context, s, deviceInfo);
        } else {
            Logger2.w("EAS", "Missing READ_PHONE_STATE permission, not sending phone info");
        }
        // Reached with or without the permission, so the tag nesting is the same either way;
        // without it only the phone fields are missing.
        s.endTag().endTag();
    }

    private static void writePhoneInfo(Context context, WbxmlSerializer s, DeviceInfo deviceInfo) {
        // A null extras object writes nothing, and each null field is skipped on its own, so any
        // subset of the three may be sent.
        DeviceInfo.DeviceInfoExtras ext = deviceInfo.getDeviceExtras(context);
        if (ext != null) {
            // All this fields require the android.permission.READ_PHONE_STATE
            if (ext.name != null) {
                s.data(1180, ext.name);
            }
            if (ext.id != null) {
                s.data(1176, ext.id);
            }
            if (ext.version != null) {
                s.data(1186, ext.version);
            }
        }
    }

    /**
     * Perform the command, while reporting result to some monitor.
     *
     * @return Return true if successful
     */
    public boolean executeSuccess(SyncResult2 result) {
        // Success is read back from result after executeRequest returns, so it reflects whatever the run
        // stored there.
        executeRequest(result);
        return result.isSuccess();
    }

    @Override
    public void perform(SyncResult2 result) {
        executeRequest(result);
    }

    @Override
    protected HttpEntity createRequestEntity() {
        // The device info sits inside the outer tag opened here; finish() follows the last endTag
        // so the document is complete before encoding.
        WbxmlSerializer s = new WbxmlSerializer();
        s.startTag(1157);
        writeDeviceInfo(context, s);
        s.endTag().finish();

        return encodeWbxml(s);
    }

    @Override
    protected void onResponse(ServerResponse resp, SyncResult2 result) {
        SettingsResponseParser p = new DeviceInformationParser(resp.getInputStream());
        p.parseSettings();
        // Only status 1 counts as success (0); every other value, including unknown ones, becomes
        // 1000.
        result.statusCode = p.getStatus() == 1 ? 0 : 1000;
    }

    @Override
    public String getCommandName() {
        return "Settings";
    }
}
