package app.accounts;

import android.content.Context;
import android.text.TextUtils;

import app.common.Logger2;

import com.garrobex.account.GlobalAccountAttributeValue;

import email.settings.DeviceConfigUtils;

import java.nio.charset.StandardCharsets;

/**
 * Keeps the mail signature that the carrier configures on the device in the global account
 * attribute carrier_signature.
 */
public final class CarrierSignatureHelper {

    private CarrierSignatureHelper() {
    }

    /**
     * Reads the carrier signature and stores it, replacing the one stored before.
     *
     * @return true when a signature was read and stored
     */
    public static boolean updateCarrierSignature(Context context) {
        final String signature = DeviceConfigUtils.getSprintSignature(context);
        if (TextUtils.isEmpty(signature)) {
            Logger2.info("AccountProvider", "No carrier signature configured");
            return false;
        }
        final GlobalAccountAttributeValue attribute = new GlobalAccountAttributeValue();
        attribute.setName("carrier_signature");
        attribute.setValue(signature.getBytes(StandardCharsets.UTF_8));
        return attribute.insertIntoDatabase(context) != null;
    }
}
