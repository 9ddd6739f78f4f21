/*
 * Handles the weekly telemetry broadcast by sending one report per stored account, skipping
 * notification accounts. For each account it builds a fresh key-value map with the account type
 * under its display name and flags for calendar and contacts capabilities. For unified email
 * accounts that carry a sub type, it also adds the sync window, protocol version and server type,
 * keyed by the sub-type display name plus a suffix. Each map is then sent through ObjectEquality
 * as an observed account report.
 */
package com.garrobex.pimbase.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import attributes.AccountAttributes;

import com.garrobex.common.utils.Logger2;
import com.garrobex.common.utils.ObjectEquality;
import com.garrobex.email.service.SyncWindowFormatter;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.message.service.AccountValue;
import com.garrobex.pimbase.common.account.AccountUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for the weekly telemetry intent and logs each PIM account into CCL
 * so that it can be used for reporting purposes.
 *
 * In your manifest add the receiver;
 *
 * <receiver android:name="com.garrobex.pimbase.receiver.WeeklyTelemetryReceiver">
 *   <intent-filter>
 *      <action android:name="com.garrobex.ddt.telemetry.RUN_WEEKLY" />
 *   </intent-filter>
 * </receiver>
 */
public class WeeklyTelemetryReceiver extends BroadcastReceiver {

    /**
     * These suffixes are appended to the account display name, so a display name D yields keys
     * such as D_sync_time_frame, D_server and D_version.
     */
    private static final String SYNC_TIME_FRAME_SUFFIX = "_sync_time_frame";
    private static final String SERVER_TYPE_SUFFIX = "_server";
    private static final String VERSION_TYPE_SUFIX = "_version";

    private static final String KEY_ACCOUNT_TYPE = "account_type";
    private static final String KEY_HAS_CALENDAR = "has_calendar";
    private static final String KEY_HAS_CONTACT = "has_contacts";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger2.debug("telemetry", "TelemetryAccountReceiver - Recieved intent action %s", action);
        // Any other action is ignored, so nothing is reported if the receiver also gets other
        // broadcasts.
        if (!"com.garrobex.ddt.telemetry.RUN_WEEKLY".equals(action)) {
            return;
        }

        Logger2.info("telemetry", "Log all PIM accounts to CCL");
        List<AccountValue> accounts = AccountUtils.getAccounts(context);

        // Unified accounts with a sub type are logged under that sub type,
        // together with their sync window, protocol version and server type.
        for (AccountValue account : accounts) {
            // Created inside the loop so one account's items never carry over into the next
            // account's report.
            Map<String, String> cclLogItems = new HashMap<String, String>();

            // Do not log notification accounts at all.
            if ("com.garrobex.notification".equals(account.type)) {
                continue;
            }

            // Starts from the display name for the account's own type; a unified email account
            // with a sub type replaces it below.
            String accountDisplayName = AccountUtils.getDisplayName(account.type, account.name);

            if ("com.garrobex.email.unified".equals(account.type)) {
                HashMap<String, AccountAttributeValue> attributes = AccountAttributes.getInstance(context).getAttributes("Message", account.id);

                String accountSubType = AccountUtils.getStringAttribute(attributes, "AccountSubType");
                if (!TextUtils.isEmpty(accountSubType)) {
                    // The sub type becomes the type passed to getDisplayName, wrapping the earlier
                    // display name, and this new name keys the suffixed items and the account_type
                    // value.
                    accountDisplayName = AccountUtils.getDisplayName(accountSubType, accountDisplayName);

                    AccountAttributeValue timeFrameAttribute = attributes.get("SyncWindow");
                    // A missing attribute and a null value both become -1, and only values above
                    // -1 are logged; for example, no SyncWindow attribute gives -1 and nothing is
                    // put, while 0 is formatted and stored.
                    Integer syncTimeFrame = timeFrameAttribute == null ? Integer.valueOf(-1) : (Integer) timeFrameAttribute.getValue();
                    if (syncTimeFrame == null) {
                        syncTimeFrame = -1;
                    }
                    if (syncTimeFrame > -1) {
                        cclLogItems.put(accountDisplayName + SYNC_TIME_FRAME_SUFFIX, SyncWindowFormatter.formatSyncWindow(syncTimeFrame));
                    }

                    String accountVersion = AccountUtils.getStringAttribute(attributes, "AccountProtocolVersion");
                    if (!TextUtils.isEmpty(accountVersion)) {
                        cclLogItems.put(accountDisplayName + VERSION_TYPE_SUFIX, accountVersion);
                    }

                    String serverType = AccountUtils.getStringAttribute(attributes, "AccountServerType");
                    if (!TextUtils.isEmpty(serverType)) {
                        cclLogItems.put(accountDisplayName + SERVER_TYPE_SUFFIX, serverType);
                    }
                }
            }

            Logger2.debug("telemetry", "Log account %d (type:%s) to CCL", account.id, accountDisplayName);
            // Capability 1 is reported as has_calendar and capability 2 as has_contacts; an absent
            // capability is left out of the map rather than set to 0.
            if (account.hasCapability(1L)) {
                cclLogItems.put(KEY_HAS_CALENDAR, "1");
            }

            if (account.hasCapability(2L)) {
                cclLogItems.put(KEY_HAS_CONTACT, "1");
            }
            // Holds the sub-type display name when one was found, otherwise the display name for
            // the account's own type.
            cclLogItems.put(KEY_ACCOUNT_TYPE, accountDisplayName);
            // A new ObjectEquality is built for each account and reports the map as one observed
            // ACCOUNT record named account.
            new ObjectEquality(context, "com.garrobex.account").report(ObjectEquality.Kind.ACCOUNT, ObjectEquality.Mode.OBSERVED, "account", cclLogItems);
        }
    }
};
