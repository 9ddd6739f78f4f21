/*
 * Answers a free/busy request by reading a contact list and a time range from the command
 * arguments, querying the server for each address, and broadcasting the results back. The answer
 * goes to the single receiver found for the availability proxy action, and the broadcast requires
 * the internal permission. When the range crosses a daylight saving change, it is split at that
 * boundary and two requests are made. The merged free/busy strings from both requests are appended
 * after "email;". Addresses without a usable result are sent in a separate list.
 */
package app.ews;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.email.provider.contract.Account;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.job.TaskResult;

import ews.EwsCalendarHelper;

import exchange.DayOrdinal;
import exchange.ews.AttendeeAvailability;
import exchange.ews.AvailabilityOptions;
import exchange.ews.DayOfWeekType;
import exchange.ews.FreeBusyTimeZone;
import exchange.ews.MailboxData;
import exchange.ews.MonthOfYear;
import exchange.ews.Time2;
import exchange.ews.TimeWindow;
import exchange.ews.UserAvailabilityResponse;
import exchange.ews.ZoneTransition;

public class AvailabilityRequestSync extends ServiceCommand {

    /**
     * These fields are filled by parseBundle, which perform calls before any address is queried.
     */
    ArrayList<String> emailAddresses = new ArrayList<String>();
    long startTime;
    long endTime;

    public AvailabilityRequestSync(Context context, Account account, Bundle arguments) {
        super(context, account, arguments);
    }

    private Intent findAvailabilityReceiver() {
        final Intent intent = new Intent("com.garrobex.calendar.availabilityProxy");
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> broadcastReceivers = packageManager.queryBroadcastReceivers(intent, 0);
        // Returns null unless exactly one receiver matches, so both zero and several matches abort
        // the request. Setting the explicit component then restricts delivery to that one
        // receiver.
        if (broadcastReceivers == null || broadcastReceivers.size() != 1) {
            return null;
        }
        final ResolveInfo receiver = broadcastReceivers.get(0);
        final ActivityInfo activityInfo = receiver.activityInfo;
        intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        return intent;
    }

    /**
     * Given a time range, looks for when daylight saving time changes
     * from one state to the other.
     * @return the transition time plus a minute, truncated to the hour
     */
    static long findDstBoundary(TimeZone timeZone, long startTime, long endTime) {
        // This is a binary search that keeps startTime on the initial DST state and endTime on the
        // other state, stopping once the span is 60 s or less. Example: for a switch at 02:00:00,
        // a last probe at 01:59:30 becomes 02:00:30 and is then floored to 02:00:00. If the range
        // is already 60 s or shorter, no probe is made and the method returns 0.
        long dstChangeTime = 0;

        // Get starting point
        boolean initialState = timeZone.inDaylightTime(new Date(startTime));
        boolean currentState = initialState;

        // Perform binary search over the span.
        while (true) {
            long duration = endTime - startTime;
            if (duration <= 60000L) {
                break;
            }
            // Adding 1 keeps the probe strictly after startTime, so each pass shrinks the
            // interval.
            dstChangeTime = (startTime + endTime) / 2 + 1;
            currentState = timeZone.inDaylightTime(new Date(dstChangeTime));
            if (currentState != initialState) {
                endTime = dstChangeTime;
            } else {
                startTime = dstChangeTime;
            }
        }

        // Add a minute and truncate to the hour
        long offset = dstChangeTime + 60000L;
        offset = (offset / 3600000L) * 3600000L;
        return offset;
    }

    private UserAvailabilityResponse fetchAvailability(final long startTime, final long endTime,
                                                 final String email)
    {
        // The zone is always the device default. Bias and transitions are derived from the
        // requested range.
        FreeBusyTimeZone timeZone = buildFreeBusyRange(TimeZone.getDefault(), startTime, endTime);
        // Asks for the merged detailed view in 30-minute intervals over exactly the given window.
        AvailabilityOptions options = new AvailabilityOptions("DetailedMerged", 30,
                new TimeWindow(new Date(startTime), new Date(endTime)));
        MailboxData request = new MailboxData(email, "Required");

        return service.requestAvailability(request, timeZone, options);
    }

    /**
     * Only the first attendee's merged string is used. The method returns null for a null or empty
     * list, a null first entry, or missing merged data.
     */
    static String extractFreeBusy(final List<AttendeeAvailability> responses) {
        if (responses == null || responses.size() <= 0) {
            return null;
        }

        AttendeeAvailability freeBusyView = responses.get(0);
        if (freeBusyView != null && freeBusyView.getMergedFreeBusy() != null) {
            return freeBusyView.getMergedFreeBusy();
        }
        return null;
    }

    static FreeBusyTimeZone buildFreeBusyRange(TimeZone timeZone, long startTime, long endTime) {
        // The bias is the negated UTC offset in minutes at startTime. For example, UTC+1 (3600000
        // ms) gives -60, and UTC-4 gives 240.
        int offsetMinutes = -1 * (timeZone.getOffset(startTime) / (60 * 1000));

        // The two transitions are built from startTime and from endTime pushed one day (86400000
        // ms) later.
        FreeBusyTimeZone fbtzone = new FreeBusyTimeZone(offsetMinutes,
                buildDayTime(startTime),
                buildDayTime(endTime + 86400000L));

        fbtzone.setBias(offsetMinutes);

        return fbtzone;
    }

    /**
     * Reads the fields back from Date.toString, which uses the default zone and English names. In
     * the example shown, this gives hour 20, weekday "MO", month "Jan" and day 16.
     */
    static ZoneTransition buildDayTime(long timeStamp) {
        Date date = new Date(timeStamp);
        String dateString = date.toString();

        // date.toString() returns a string with this format:
        // Mon Jan 16 20:50:36 VET 2017
        //
        // dateString.substring(<start>, <end>) returns a string starting from <start>
        // and ending at <end-1>, counting space as a character. So for example:
        //    dateString.substring(11, 13) -> returns "20"
        //    dateString.substring(0,   4) -> returns "Mon "

        Time2 time = new Time2(Integer.parseInt(dateString.substring(11, 13)));
        // Only the first two letters of the weekday are used, uppercased, so "Mon" becomes "MO".
        DayOfWeekType dayOfWeekType = EwsCalendarHelper.parseWeekday(dateString.substring(0, 2).toUpperCase());
        MonthOfYear monthOfYear = EwsCalendarHelper.parseMonth(dateString.substring(4, 7));
        DayOrdinal dayOfMonth = EwsCalendarHelper.getDayOrdinal(Integer.parseInt(dateString.substring(8, 10)));

        return new ZoneTransition(0, time, dayOfMonth, monthOfYear, dayOfWeekType);
    }

    /**
     * Only the two endpoints are compared. A range whose DST state changes and changes back counts
     * as the same state.
     */
    static boolean sameDstState(TimeZone timeZone, long startTime, long endTime) {
        return timeZone.inDaylightTime(new Date(startTime)) == timeZone.inDaylightTime(new Date(endTime));
    }

    @Override
    public TaskResult perform() {
        // A bad bundle or a missing receiver each return a default TaskResult without sending any
        // broadcast.
        if (!parseBundle(arguments)) {
            Log.d("EWS", "Availability bundle parsing failed, will return before executing");
            return new TaskResult();
        }

        Intent availabilityBroadcast = findAvailabilityReceiver();
        if (availabilityBroadcast == null) {
            Log.d("EWS", "Could not create the correct intent to return data, will return before executing");
            return new TaskResult();
        }

        // Request the availability data from server and send back when received
        ArrayList<String> responses = new ArrayList<String>();
        ArrayList<String> noData = new ArrayList<String>();
        // Addresses are queried one after another. A null result moves the address to the no-data
        // list instead of the responses list.
        for (String email : emailAddresses) {
            String result = buildAvailabilityString(email);
            if (result==null) {
                noData.add(email);
            } else {
                responses.add(result);
            }
        }

        availabilityBroadcast.putStringArrayListExtra("parceableArrayList", responses);
        availabilityBroadcast.putStringArrayListExtra("recipients_no_data", noData);
        context.sendBroadcast(availabilityBroadcast, "com.garrobex.pim.permission.INTERNAL");
        return new TaskResult();
    }

    String buildAvailabilityString(String email) {
        TimeZone timeZone = TimeZone.getDefault();
        // The result string is "email;" followed by the free/busy strings with no separator. For a
        // split range, the second half is appended directly after the first.
        String result = email + ";";
        try
        {
            List<UserAvailabilityResponse> availabilityResponses = new ArrayList<UserAvailabilityResponse>();
            // Example: a range from before to after a spring-forward change is fetched as [start,
            // boundary) and [boundary, end).
            if (sameDstState(timeZone, startTime, endTime)) {
                availabilityResponses.add(fetchAvailability(startTime, endTime, email));
            } else {
                long endTimeA = findDstBoundary(timeZone, startTime, endTime);
                UserAvailabilityResponse availabilityResult = fetchAvailability(startTime, endTimeA, email);
                availabilityResponses.add(availabilityResult);

                availabilityResponses.add(fetchAvailability(endTimeA, endTime, email));
            }

            for (UserAvailabilityResponse availabilityResult : availabilityResponses) {
                String availabilityString = extractFreeBusy(availabilityResult.getAttendeeResponses());
                // A missing string in either half discards the whole address, even if the other
                // half succeeded.
                if (availabilityString == null) {
                    return null;
                }
                result += availabilityString;
            }
        } catch (Exception e) {
            // Any exception from fetching or parsing turns into null, so the address is reported
            // under no data.
            return null;
        }

        return result;
    }

    /**
     * Returns false for a null bundle, an empty contact string, or a missing start or end time.
     * Because -1 is the sentinel, a real time of -1 ms is also rejected.
     */
    boolean parseBundle(Bundle bundle) {
        boolean validAvailabilityRequest = true;
        if (bundle == null) {
            Log.d("EWS", "Error parsing data from availability request bundle: Bundle is null");
            return false;
        }

        // Get email addresses out of the bundle
        final String rawData = bundle.getString("__contacts__");
        if (TextUtils.isEmpty(rawData)) {
            Log.d("EWS", "Error parsing data from availability request bundle: Bundle did not contain email list");
            return false;
        }

        // Addresses are split on ';' and trimmed, so an entry that is only blank between
        // separators becomes an empty address.
        final String[] rawEmails = rawData.split(";");
        for (String email : rawEmails) {
            emailAddresses.add(email.trim());
        }

        // Get start and end times out of the bundle
        startTime = bundle.getLong("__startTime__", -1);
        endTime = bundle.getLong("__endTime__", -1);

        if (startTime == -1 || endTime  == -1) {
            Log.d("EWS", "Error parsing data from availability request bundle: Bundle did not contain start or end time");
            return false;
        }

        return validAvailabilityRequest;
    }

    @Override
    public String getName() {
        return "AvailabilityRequest";
    }
}
