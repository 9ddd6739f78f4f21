package app.calls;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

public final class CallNotificationUtils {

    public enum CallType {
        UNSUPPORTED,
        INCOMING,
        OUTGOING,
        ONGOING
    }

    public static boolean startsWithPrefix(String prefix, String value) {
        // False for null text or a null or empty prefix, so an unresolved resource string never
        // matches.
        return (value != null) && !TextUtils.isEmpty(prefix) && value.startsWith(prefix);
    }

    public static String buildServerConvId(Bundle bundle) {
        // Strips spaces, +, -, and parentheses, so "+1 (555) 123-4567" becomes "15551234567".
        // Missed is checked before incoming and outgoing.
        final String contact = bundle.getString("string_sender")
                .replace(" ", "").replace("+", "")
                .replace("-", "").replace("(", "")
                .replace(")", "");

        if (bundle.getBoolean("boolean_is_missed_call")) {
            return contact + "_missed";
        } else if (bundle.getBoolean("boolean_is_incoming_call")) {
            return contact + "_incoming";
        } else if (bundle.getBoolean("boolean_is_outgoing_call")) {
            return contact + "_outgoing";
        }
        // No call flag set: the id ends in "null"
        return contact + null;
    }

    public static int getResourceId(Resources packRes, String name, String defPackage) {
        int resId = 0;
        if (packRes != null) {
            resId = packRes.getIdentifier(name, "id", defPackage);
            // Any result that is not positive comes back as 0.
            resId = (resId > 0) ? resId : 0;
        }
        return resId;
    }

    public static Intent createCallLogIntent() {
        return new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/calls");
    }

    public static String getResourceString(Resources packRes, String name, String defPackage) {
        // Stays "" when there are no package resources or the name does not resolve.
        String value = "";
        if (packRes != null) {
            int resId = packRes.getIdentifier(name, "string", defPackage);
            if (resId > 0) {
                value = packRes.getString(resId);
            }
        }
        return value;
    }
}
