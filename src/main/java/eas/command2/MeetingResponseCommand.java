/*
 * Sends a user's reply to a meeting, found either through a local email message or through a
 * calendar event's sync id, and then applies the outcome locally. perform first runs
 * validateRequest, which loads the message or checks the event, fills in remoteId and the calendar
 * folder's server id, and stops the command by setting CODE_UNKNOWN_ERROR. Only after that does
 * executeRequest run, with buildMeetingResponseRequest giving the body. onResponse takes the
 * parsed result whose request id matches remoteId and turns its status into the SyncResult2. On
 * success it rewrites the calendar event's sync columns and may queue a reply email through the
 * outbox. The event's extended properties are then removed when the outcome is success or a
 * permanent failure.
 */
package eas.command2;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.text.TextUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.utils.Utility;
import com.garrobex.message.service.MessageValue;

import java.io.IOException;

import org.apache.http.HttpEntity;

import app.galsarel.provider.FolderContract;
import app.common.ContentValueStore;
import app.common.Logger2;
import app.eas.command.CalendarProvider;
import app.eas.command.OutboxHelper;
import app.torrarel.CalendarProperty;
import app.torrarel.CalendarUtilities;
import com.garrobex.email.mail.EmailAddressParser;
import com.garrobex.wbxml.WbxmlSerializer;
import eas.ServerResponse;
import eas.parser.MeetingResponseParser;
import eas.sync.MeetingResponseResult;
import folder.util.SyncUriBuilder;
import sync.result.SyncResult2;

/**
 * MeetingResponseCommand encapsulates sending a user's meeting response to a server.
 */
public class MeetingResponseCommand extends EasCommand {
    /**
     * The single column read from the message's folder row in loadCalendarFolderId.
     */
    private static final String[] PROJECTION = new String[] {
            "remote_id"
    };

    private final Account account;
    /**
     * messageId is -1 for event-based commands; message stays null until validateRequest loads it
     * for message-based ones.
     */
    private long messageId;
    private MessageValue message;
    private int userResponse;
    private boolean eventBased;


    private long eventId;
    private String eventUid;
    /**
     * For event-based commands this is the event's sync id from the caller; for message-based ones
     * validateRequest copies it from the loaded message. It is both sent as the request id and
     * matched against each response.
     */
    private String remoteId;
    private boolean notifyOrganiser;
    /**
     * Null until validateRequest resolves it; buildMeetingResponseRequest writes whatever value is
     * here.
     */
    private String calendarId;
    private boolean supportsExtendedProps;

    public MeetingResponseCommand(final Context context, final Account account, final long messageId,
                                  final int meetingResponse, final long eventId, final String eventUid,
                                  final boolean notifyOrganiser, int protocolVersion) {
        // eventBased is set after delegation because the shared private constructor does not take
        // it.
        this(context, account, messageId, null, meetingResponse, eventId, eventUid, notifyOrganiser, protocolVersion);
        eventBased = false;
    }

    public MeetingResponseCommand(Context context, Account account, String meetingServerId,
                                  final int meetingResponse, final long eventId, final String eventUid, final boolean notifyOrganiser, int protocolVersion) {
        // No local message exists on this path, so -1 stands in for the message id and the server
        // id goes straight into remoteId.
        this(context, account, -1, meetingServerId, meetingResponse, eventId, eventUid, notifyOrganiser, protocolVersion);
        eventBased = true;
    }

    private MeetingResponseCommand(final Context context, final Account account, final long messageId,
                                   final String remoteId, final int meetingResponse, final long eventId,
                                   final String eventUid,
                                   final boolean notifyOrganiser, final int protocolVersion) {
        super(context, account);
        this.account = account;
        this.messageId = messageId;

        // Versions at or above 4096 take the extended-properties branch in the request, and
        // handleMeetingSuccess then queues no reply email.
        this.supportsExtendedProps = protocolVersion >= 4096;
        // An unknown caller value becomes -1 here, and validateRequest rejects it before any
        // request is built.
        this.userResponse = mapUserResponse(meetingResponse);
        this.eventId = eventId;
        this.eventUid = eventUid;
        this.notifyOrganiser = notifyOrganiser;
        this.remoteId = remoteId;
    }

    /**
     * Takes the already mapped response. Values 1 and 3 each pick their own flag, and every other
     * value, including 2 and -1, falls to the default. For example, a caller value of 2 maps to 3
     * and selects the second flag.
     */
    private long getFolderFlag(int meetingResponse) {
        switch (meetingResponse) {
            case 1:
                return 274877906944L;
            case 3:
                return 549755813888L;
            default:
                return 1099511627776L;
        }
    }

    /**
     * A caller value of 1 stays 1, 2 becomes 3 and 4 becomes 2; 3 and every other value give -1.
     * The result is what goes on the wire as UserResponse.
     */
    static int mapUserResponse(int userResponse) {
        switch (userResponse) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 4:
                return 2;
            default:
                // Unrecognized response value
                return -1;
        }
    }

    /**
     * values is the Entity's own ContentValues (see sendResponseEmail), so these puts fill the
     * event row of that entity. DTSTAMP goes through convertToBasicDateTime, while start and end
     * are parsed with parseDateTime.
     */
    private void populateEventValues(ContentValueStore meetingInfo, String organizerEmail,
                                     String dtStamp, String startTime, String endTime, ContentValues values) {
        values.put("DTSTAMP", CalendarUtilities.convertToBasicDateTime(dtStamp));
        values.put(Events.DTSTART, Utility.parseDateTime(startTime));
        values.put(Events.DTEND, Utility.parseDateTime(endTime));

        values.put(Events.EVENT_LOCATION, meetingInfo.getValue("LOC"));
        values.put(Events.TITLE, meetingInfo.getValue("TITLE"));
        values.put(Events.ORGANIZER, organizerEmail);

        final String recurrence = meetingInfo.getValue("RECURRENCE");
        // With no recurrence the RRULE key is left out entirely rather than stored as null.
        if (recurrence != null) {
            values.put(Events.RRULE, recurrence);
        }
    }

    private void addSelfAttendee(Entity entity) {
        final ContentValues selfAttendeeValues = new ContentValues(2);
        // The account's own address is added as a plain attendee, next to the organizer added by
        // addOrganizerAttendee.
        selfAttendeeValues.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
        selfAttendeeValues.put(Attendees.ATTENDEE_EMAIL, account.emailAddress);
        entity.addSubValue(Attendees.CONTENT_URI, selfAttendeeValues);
    }

    private void addOrganizerAttendee(String organizerEmail, Entity entity) {
        final ContentValues organizerValues = new ContentValues(2);
        organizerValues.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
        organizerValues.put(Attendees.ATTENDEE_EMAIL, organizerEmail);
        entity.addSubValue(Attendees.CONTENT_URI, organizerValues);
    }

    /**
     * Build WBXML data for a meeting response request.
     * <p/>
     * Structure:
     * MeetingResponse
     * Request
     * UserResponse
     * CollectionId
     * RequestId
     */
    WbxmlSerializer buildMeetingResponseRequest() {
        WbxmlSerializer s = new WbxmlSerializer();
        s.startTag(519);
        s.startTag(521);
        // userResponse already holds the mapped value from mapUserResponse.
        s.writeStringElement(524, Integer.toString(userResponse));

        // Write the extended properties that the server expects
        if (supportsExtendedProps && !"0".equals(getResponseRequested())
                && notifyOrganiser) {
            s.startTag(530);

            // Without a UID the ExtendedProperties element is still written, but it stays empty.
            if (!TextUtils.isEmpty(eventUid)) { //make sure the event UID is present before adding it to the
                //extended properties included in the request
                s.startTag(1098);
                s.writeStringElement(1094, "1");
                s.writeStringElement(1099, eventUid);
                s.endTag(); // end property
            }

            s.endTag(); // end ExtendedProperties
        }

        // calendarId and remoteId are set by validateRequest, which perform runs before
        // executeRequest builds this request.
        s.writeStringElement(518, calendarId);
        s.writeStringElement(520, remoteId);
        s.endTag(); // end Request
        s.endTag(); // end MeetingResponse
        s.finish();
        return s;
    }

    /**
     * Removes the event's extended properties when the response succeeded or failed
     * permanently, as isPermanentFailure decides.
     */
    private void cleanUpExtendedProperties(final SyncResult2 syncResult2) {
        // Any other status, such as CODE_RETRY or CODE_UNKNOWN_ERROR, leaves the properties in
        // place.
        if (syncResult2.statusCode == SyncResult2.CODE_OK || isPermanentFailure(syncResult2)) {
            Logger2.d("EAS", "Clean up extended properties, response succeeded or permanently failed");
            CalendarProvider.removeExtendedProperties(context, eventId, account.emailAddress, eventUid);
        }
    }

    private static Uri buildSyncAdapterUri(Uri uri, String accountName) {
        // The calendar provider lets sync-adapter callers write sync columns such as _SYNC_ID and
        // SYNC_DATA7, and these parameters make the update run as one for this account.
        return uri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE, "com.garrobex.email.unified")
                .build();
    }

    private static void updateEventSyncId(final Context context, final Account account, final long eventId,
                                          final String calendarEventId) {
        ContentValues values = new ContentValues(2);
        // SYNC_DATA7 is always cleared, but _SYNC_ID changes only when the server returned a
        // non-empty calendar id, so an empty id keeps the old one.
        values.putNull(CalendarContract.Events.SYNC_DATA7);
        if (!TextUtils.isEmpty(calendarEventId)) {
            values.put(CalendarContract.Events._SYNC_ID, calendarEventId);
        }

        Uri updateUri = buildSyncAdapterUri(ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI, eventId), account.emailAddress);

        context.getContentResolver().update(updateUri, values, null, null);
    }

    private void sendResponseEmail(final ContentValueStore store, final int userResponse) {
        if (store == null) {
            return;
        }

        EmailAddressParser orgEmail[] = EmailAddressParser.parse(store.getValue("ORGMAIL"));
        // Exactly one organizer address is required; zero or several addresses mean no email is
        // sent.
        if (orgEmail.length != 1) {
            return;
        }
        String organizerEmail = orgEmail[0].getAddress();
        String dtStamp = store.getValue("DTSTAMP");
        String startTime = store.getValue("DTSTART");
        String endTime = store.getValue("DTEND");
        ContentValues cv = new ContentValues(6);
        Entity entity = new Entity(cv);
        populateEventValues(store, organizerEmail, dtStamp, startTime, endTime, cv);
        addSelfAttendee(entity);
        addOrganizerAttendee(organizerEmail, entity);
        // userResponse is the mapped value, so the folder flag follows the wire code, not the
        // caller's original value.
        saveResponseMessage(store, entity, getFolderFlag(userResponse));
    }

    private void saveResponseMessage(ContentValueStore store, Entity entity, long folder) {
        final MessageValue message = CalendarProvider.createResponseMessage(context, entity, folder,
                store.getValue("UID"), account,
                eventUid);
        if (message != null) {
            // Saved before the outbox sync is requested so that the send includes this message. A null
            // message means nothing is queued.
            OutboxHelper.saveMessageToOutbox(context, account, message);
            OutboxHelper.requestOutboxSyncForAccount(context, account);
        }
    }

    private static boolean isPermanentFailure(final SyncResult2 syncResult2) {
        final int result = syncResult2.statusCode;
        // These two codes are the only ones treated as permanent failures.
        return result == 3050 || result == 2060;
    }

    private void handleMeetingSuccess(final MeetingResponseResult response, final SyncResult2 syncResult2) {
        // The status is set to OK before the local updates, so it stays OK even if no email
        // follows.
        syncResult2.statusCode = SyncResult2.CODE_OK;
        Logger2.i("EAS", "MeetingResponse succeeded, CalendarId=%s notifyOrganiser=%b", response.calendarId, notifyOrganiser);
        updateEventSyncId(context, account, eventId, response.calendarId);

        // The email is sent only for message-based commands on versions without extended
        // properties that carry meetingInfo. With extended-property support the request carries
        // the properties block instead, and nothing is queued here.
        if (!supportsExtendedProps && message != null && message.meetingInfo != null) {
            ContentValueStore store = new ContentValueStore(message.meetingInfo);
            // A missing RESPONSE value (null) is not "0", so the email is still sent when
            // notifyOrganiser is set.
            if (!"0".equals(store.getValue("RESPONSE")) && notifyOrganiser) {
                Logger2.d("EAS", "Sending meeting response email to organiser");
                sendResponseEmail(store, userResponse);
            } else {
                Logger2.d("EAS", "NOT Sending meeting response email to organiser");
            }
        }
    }

    @Override
    public void perform(SyncResult2 syncResult2) {
        validateRequest(syncResult2);

        // CODE_UNKNOWN_ERROR is the only signal validateRequest uses to stop, so no request is
        // sent after a failed check.
        if (syncResult2.statusCode == SyncResult2.CODE_UNKNOWN_ERROR) {
            return;
        }
        syncResult2.reset();
        if (eventBased) {
            Logger2.d("EAS", "Sending MeetingResponse for event %s (account %d)", remoteId, accountId);
        } else {
            // message is non-null here because validateRequest returns early when it cannot load
            // it.
            Logger2.d("EAS", "Sending MeetingResponse for message %d (account %d, folder %d)", message.id,
                    message.accountId, message.getFolderId());
        }
        executeRequest(syncResult2);
    }

    @Override
    protected HttpEntity createRequestEntity() {
        return encodeWbxml(buildMeetingResponseRequest());
    }

    @Override
    protected void onResponse(final ServerResponse response, final SyncResult2 syncResult2) {
        // Starting from an error status means an empty reply, a parse exception or a reply with no
        // matching request id all end as an error.
        syncResult2.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
        if (response.isEmpty()) {
            // Server gave us an empty response; the status stays 1000 and the properties are kept
        } else {
            try {
                MeetingResponseParser parser = new MeetingResponseParser(response.getInputStream());
                parser.parse();
                // Every result whose request id matches remoteId, ignoring case, is applied in
                // turn, so if several match the last one decides. Status 3 or 4 asks for a retry,
                // 1 runs the success path, and anything else is an error.
                for (MeetingResponseResult result : parser.results) {
                    if (!TextUtils.isEmpty(result.requestId)
                            && result.requestId.equalsIgnoreCase(remoteId)) {
                        switch (result.status) {
                            case 3:
                            case 4:
                                syncResult2.statusCode = SyncResult2.CODE_RETRY;
                                break;
                            case 1:
                                handleMeetingSuccess(result, syncResult2);
                                break;
                            default:
                                syncResult2.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
                                break;
                        }
                    } else {
                        Logger2.w("EAS", "Received response for message serverId %d but expecting reply for message serverId %d - ignoring", result.requestId, remoteId);
                    }
                }
            } catch (final IOException e) {
                // Exceptions are logged and swallowed, so cleanup below still runs, and a success
                // already applied by an earlier result stays recorded.
                Logger2.logException("EAS", e, "MeetingResponse: IO Exception occurred");
            } catch (final Exception e) {
                Logger2.logException("EAS", e, "MeetingResponse: Unexpected exception occurred");
            }
        }

        // Runs after every outcome, including exceptions, because onResponse does not throw past
        // the catch blocks above.
        cleanUpExtendedProperties(syncResult2);
    }

    /**
     * The checks run in order: response code, then event existence or message load (which also
     * sets remoteId), then account, then calendar folder. Each failure sets CODE_UNKNOWN_ERROR,
     * and nothing here sets a success status.
     */
    private void validateRequest(SyncResult2 syncResult2) {
        if (userResponse == -1) {
            Logger2.e("EAS", "MeetingResponse failed invalid userResponse: " + userResponse);
            syncResult2.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
            return;
        }

        if (eventBased) {
            try (Cursor cursor = context.getContentResolver().query(Events.CONTENT_URI, new String[]{Events._ID}, Events._SYNC_ID + "=?", new String[]{remoteId}, null)) {
                // A missing event sets the error but does not return, so the account and folder
                // checks still run; the status stays an error whatever they find.
                if (cursor == null || cursor.getCount() == 0) {
                    Logger2.e("EAS", "MeetingResponse failed: invalid remote ID: " + remoteId);
                    syncResult2.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
                }
            }
        } else {
            message = MessageValue.loadById(context, messageId, true);
            if (message == null) {
                Logger2.e("EAS", "MeetingResponse failed could not load message: " + messageId);
                syncResult2.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
                return;
            }
            remoteId = message.remoteId;
        }

        // The restored account is used only to check that accountId still exists; the fields keep
        // the Account passed to the constructor.
        if (Account.restoreAccount(context, accountId) == null) {
            Logger2.e("EAS", "MeetingResponse failed: could not load account %d", accountId);
            syncResult2.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
            return;
        }
        calendarId = loadCalendarFolderId();
        if (calendarId == null) {
            syncResult2.statusCode = SyncResult2.CODE_UNKNOWN_ERROR;
        }
    }

    /**
     * Return the server ID of the calendar folder, or <code>null</code> if an error occurred.
     */
    private String loadCalendarFolderId() {
        if (eventBased) {
            // The event path takes two lookups: the event's CALENDAR_ID, then that calendar row's
            // _SYNC_ID. For example, an event in calendar row 5 leads to a query on Calendars._ID
            // = 5, whose _SYNC_ID becomes the result; -1 marks an event that was not found.
            int localId = -1;
            try (Cursor e = context.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.CALENDAR_ID}, Events._SYNC_ID + "=?", new String[]{remoteId}, null))
            {
                if (e != null && e.moveToFirst()) {
                    localId = e.getInt(0);
                }
            }

            if (localId != -1) {
                try (Cursor c = context.getContentResolver().query(Calendars.CONTENT_URI, new String[]{Calendars._SYNC_ID}, Calendars._ID + "=?", new String[]{String.valueOf(localId)}, null))
                {
                    if (c != null && c.moveToFirst()) {
                        return c.getString(0);
                    }
                }
            }

            Logger2.e("EAS", "MeetingResponse failed: could not load folder for event %s", remoteId);
            return null;
        }

        // The message path reads the remote_id column from the first row of the message's folder.
        // It needs message to be loaded already, which validateRequest does before calling here.
        String calendarId = Utility.getFirstRowString(
                context, SyncUriBuilder.buildIdUri(
                        FolderContract.FolderColumns.folderUri,
                        message.getFolderId(),
                        true),
                PROJECTION, null, null, null, 0
        );

        if (calendarId == null) {
            Logger2.e("EAS", "MeetingResponse failed: could not load folder %d for message %d", message.getFolderId(), message.id);
        }

        return calendarId;
    }

    private String getResponseRequested() {
        // The event path reads the stored RESPONSE_REQUESTED extended property for eventId. The
        // message path reads RESPONSE from meetingInfo and needs message to be loaded already.
        if (eventBased) {
            try (Cursor cursor = context.getContentResolver().query(ExtendedProperties.CONTENT_URI, new String[]{ExtendedProperties.VALUE},
                    ExtendedProperties.NAME + "=? AND " + ExtendedProperties.EVENT_ID + "=?",
                    new String[]{CalendarProperty.RESPONSE_REQUESTED.name(), String.valueOf(eventId)}, null))
            {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
        } else {
            final ContentValueStore store = new ContentValueStore(message.meetingInfo);
            final String responseRequested = store.getValue("RESPONSE");
            if (responseRequested != null) {
                return responseRequested;
            }
        }

        Logger2.w("EAS", "Couldn't find response requested value, using default");
        // Falling back to "1" means a missing value is treated as a requested response.
        return "1";
    }

    @Override
    public String getCommandName() {
        return "MeetingResponse";
    }
}
