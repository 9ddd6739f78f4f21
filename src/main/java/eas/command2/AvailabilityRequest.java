/*
 * Sends a ResolveRecipients request for the availability of a list of recipients over a start/end
 * window, then passes the outcome to a calendar component on the device. The request body comes
 * from buildWbxml, and the response is parsed in onResponse. There the raw server status goes into
 * the result, and findAvailabilityService picks one target component. That target receives raw
 * ContentValues if it is a service, or flattened "email;data" strings plus a no-data list if it is
 * a broadcast receiver. When the response carries no usable data, or the request fails, the same
 * target instead gets a SyncError extra.
 */
package eas.command2;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.MutableBoolean;
import android.util.Pair;

import app.common.Logger2;
import app.eas.command.CalendarProvider;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.wbxml.WbxmlSerializer;
import eas.ServerResponse;
import eas.parser.ResolveRecipientsParser;
import lombok.SneakyThrows;
import sync.result.SyncResult2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AvailabilityRequest extends ResolveRecipientsRequest {

    /**
     * Both bounds are stored as given and only passed through CalendarProvider.formatDateTime when
     * the body is built, so their unit is whatever that method expects.
     */
    private long startTime;
    private long endTime;

    public AvailabilityRequest(Context context, final Account account, final List<String> recipients, final String queryId, long startTime, long endTime) {
        super(context, account, recipients, queryId);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Broadcast receivers for the proxy action are tried first, and services are queried only when
     * no receiver matches. In that case isService.value is set to true, which callers use to
     * choose startService over sendBroadcast. The method returns null when nothing matches or when
     * more than one component matches, and callers then deliver nothing.
     */
    private Intent findAvailabilityService(MutableBoolean isService) {
        Intent intent = new Intent("com.garrobex.calendar.availabilityProxy");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfos = pm.queryBroadcastReceivers(intent, 0);
        if (resInfos == null || resInfos.size() == 0) {
            intent = new Intent("com.garrobex.calendar.availability.AvailabilityService");
            resInfos = pm.queryIntentServices(intent, 0);
            // The flag is set even when the service query also comes back empty, but callers read
            // it only when an intent is returned.
            isService.value = true;
        }

        if (resInfos == null || resInfos.size() == 0) {
            Logger2.error("EAS", "Availability receiver/service not found");
            return null;
        }

        if (resInfos.size() > 1) {
            Logger2.error("EAS", "Found %d Availability broadcast receivers/services", resInfos.size());
            return null;
        }

        ResolveInfo info = resInfos.get(0);

        // Service matches fill serviceInfo and receiver matches fill activityInfo, so the flag
        // decides which field holds the component's package and class name.
        PackageItemInfo componentInfo = isService.value ? info.serviceInfo : info.activityInfo;

        // Making the intent explicit means it goes to the single resolved component rather than to
        // every match of the action.
        intent.setComponent(new ComponentName(componentInfo.packageName,
            componentInfo.name));

        return intent;
    }

    /**
     * Recipients are sorted by AvailabilityStatus. Status 1 adds "email;availability" to one list,
     * and a missing status or any other value adds the bare email to the no-data list. Example:
     * {email "a", status 1, Availability "02"} and {email "b", no status} give ["a;02"] and ["b"].
     */
    private void putRecipientsData(ContentValues[] recipientData, Intent intent) {

        List<Pair<String, String>> availablePairs = new ArrayList<Pair<String, String>>();
        ArrayList<String> noDataRecipients = new ArrayList<String>();
        for (ContentValues cv : recipientData) {
            String recipientEmail = cv.getAsString("email");
            Integer recipStatus = cv.getAsInteger("AvailabilityStatus");

            if (recipStatus == null) {
                // A missing status is treated like the explicit no-data value -1, so the recipient
                // still appears in recipients_no_data.
                recipStatus = -1;
            }

            switch (recipStatus) {
                // No Data for recipient. Add to the list of recipients with no availability data.
                case -1:
                    Logger2.debug("EAS", "No data fetched for an invitee");
                    noDataRecipients.add(recipientEmail);
                    break;
                // Data in response and no error. Add recipient with avaialability string data to intent
                case 1:
                    String availibilityData = cv.getAsString("Availability");
                    Logger2.debug("EAS", "Availibility string size is %d", availibilityData.length());
                    availablePairs.add(new Pair<String, String>(recipientEmail, availibilityData));
                    break;
                default:
                    Logger2.debug("EAS", "Unknown availability status value %d", recipStatus);
                    noDataRecipients.add(recipientEmail);
            }
        }

        // Convert the available pairs to strings of the form email;AvailData
        List<String> recipAvailStrings = new ArrayList<String>(availablePairs.size());
        for (Pair<String, String> pair : availablePairs) {
            final StringBuilder builder = new StringBuilder();
            recipAvailStrings.add(builder.append(pair.first).append(";").append(pair.second).toString());
        }
        // The cast holds because recipAvailStrings was created as an ArrayList. Receivers get both
        // lists, even when one of them is empty.
        intent.putStringArrayListExtra("parceableArrayList", (ArrayList<String>) recipAvailStrings);
        intent.putStringArrayListExtra("recipients_no_data", noDataRecipients);
    }

    @Override
    public WbxmlSerializer buildWbxml() {
        // The outer tag holds one string element per recipient, in list order, followed by a
        // nested block with the formatted start and end times. Each endTag closes the innermost
        // open tag, so the three endTag calls must match the three startTag calls. finish is
        // called before the serializer is returned for encoding.
        WbxmlSerializer s = new WbxmlSerializer();
        s.startTag(645);

        for (String recipient : recipients) {
            s.writeStringElement(656, recipient);
        }

        s.startTag(655);
        {
            s.startTag(662);
            s.writeStringElement(663, CalendarProvider.formatDateTime(startTime));
            s.writeStringElement(664, CalendarProvider.formatDateTime(endTime));
            s.endTag();
        }
        s.endTag();
        s.endTag();

        s.finish();
        return s;
    }

    @Override
    protected void onRequestFailed(SyncResult2 result) {
        // Even when the command itself fails, the target component is sent SyncError -1, provided
        // one is found.
        Logger2.warn("EAS", "Resolve Recipients (Availability) Failure: %s", result.getStatusMessage());
        // Look for the broadcast receiver. If found, invoke the receiver with error info.
        MutableBoolean isService = new MutableBoolean(false);

        Intent intent = findAvailabilityService(isService);
        if (intent == null) {
            return;
        }
        intent.putExtra("SyncError", -1);
        if (isService.value) {
            context.startService(intent);
        } else {
            // Passing a permission to sendBroadcast limits delivery to receivers that hold it.
            context.sendBroadcast(intent,
                "com.garrobex.pim.permission.INTERNAL");
        }
    }

    @Override
    @SneakyThrows
    protected void onResponse(ServerResponse response, SyncResult2 result) {
        Logger2.debug("EAS", "Availability handleResponse()");

        try (InputStream input = response.getInputStream()) {
            ResolveRecipientsParser parser = new ResolveRecipientsParser(input);
            parser.parseResolveRecipients();

            final int responseStatus = parser.response.responseStatus;

            // collectionId keeps the raw server status, while statusCode gets the mapped value:
            // 1→0, 5→3030, 6→3050, anything else→1000.
            result.collectionId = responseStatus;
            result.statusCode = mapResolveStatus(responseStatus);

            // Look for the broadcast receiver. If found, invoke the receiver with error info.
            MutableBoolean isService = new MutableBoolean(false);
            // The result is already filled in before this lookup, so it is recorded even when no
            // target component exists.
            Intent intent = findAvailabilityService(isService);

            if (intent == null) {
                return;
            }

            ContentValues[] recipientData = parser.response.toContentValues();
            // A null or empty recipient array produces SyncError -1, whatever the response status
            // is.
            if (recipientData == null || (recipientData.length == 0)) {
                intent.putExtra("SyncError", -1);
            } else {
                // Got recipient data; check the response status.
                if (responseStatus == 1) {
                    Logger2.info("EAS", "Resolve Recipients Success");
                    // Places the recipient availability data in intent
                    if (isService.value) {
                        // Services receive the ContentValues array unchanged, and receivers get
                        // the string lists built by putRecipientsData.
                        intent.putExtra("Sync", recipientData);
                    } else {
                        putRecipientsData(recipientData, intent);
                    }
                } else {
                    Logger2.info("EAS", "Resolve Recipients Failure: %s", result.getStatusMessage());
                    // For a non-success status, the error code is taken from the first recipient's
                    // response_status only.
                    ContentValues cv = recipientData[0];
                    intent.putExtra("SyncError", cv.getAsInteger("response_status"));
                }
            }

            if (isService.value) {
                context.startService(intent);
            } else {
                context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
            }
        }

    }
}
