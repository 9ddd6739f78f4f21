/*
 * Turns a service intent that carries a message URI or a calendar-event URI into one
 * meeting-history record and queues it as an insert on a ContactOperationBatch. The intent is
 * first filtered by its "operation" query parameter and by a runtime-permission check, then its
 * URI is classified by matchUri. For a message, the meeting fields come either from the message's
 * meeting-info text or, when that is empty, from the first calendar attachment parsed with
 * IcsParser. For a calendar event, they come from a query on the calendar provider. Both paths
 * finish with account details, the URI, and the source and action types taken from the intent
 * extras.
 */
package com.garrobex.analytics.processor;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.provider.CalendarContract;

import account.AccountRepository;
import app.analytics.ContactOperationBatch;
import com.garrobex.analytics.provider.AnalyticsMeetingHistoryValue;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.pimbase.service.PimIntentServiceBase;
import app.common.ContentValueStore;
import app.common.Logger2;
import app.common.NotificationHelper;
import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.AttributeContract;
import app.galsarel.provider.MessageContract;
import app.calendar3.EventRecord;
import app.calendar3.IcsParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Intent service that receives the following uris:
 * 1. A Message URI as defined by the MessageContract
 * 2. A CalendarEvents URI as defined by the CalendarEvents implementation
 *
 * The service does the following:
 * 1. Takes the URI and processes it whether it is a MessageContract message or a calendar event
 * 2. Creates an AnalyticsMeetingHistoryValue entry.
 */
public class MeetingMessageProcessor extends PimIntentServiceBase {
    private final static String TAG = "MeetingMessageProcessor";

    /**
     * Columns read from the calendar provider for one event; each PROJECTION_* constant below is
     * the index of its column here, so the two lists must change together.
     */
    private final static String[] EVENT_PROJECTION = new String[] {
        CalendarContract.Events.ACCOUNT_NAME,
        CalendarContract.Events.ACCOUNT_TYPE,
        CalendarContract.Events.UID_2445,
        CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND
    };

    private final static int PROJECTION_ACCOUNT_NAME = 0;
    private final static int PROJECTION_ACCOUNT_TYPE = 1;
    private final static int PROJECTION_UID_2445 = 2;
    private final static int PROJECTION_ORIGINAL_INSTANCE_TIME = 3;
    private final static int PROJECTION_DTSTART = 4;
    private final static int PROJECTION_DTEND = 5;

    /**
     * The 'Z' in the pattern is a literal, not a zone, so parsed text is read in whatever zone
     * this formatter holds; the initializer below sets it to GMT.
     */
    private final static DateFormat ISO_DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private final static String[] ACCOUNT_ID_PROJECTION = new String[] {
        "_id"
    };
    /**
     * Column 1, "value", holds the subtype string that lookupAccountSubType returns.
     */
    private final static String[] ACCOUNT_SUBTYPE_PROJECTION = new String[] {
        "_id", "value"
    };
    /**
     * Match codes that matchUri returns and onHandleIntentImpl switches on.
     */
    private static final int MESSAGE = 0;
    private static final int MESSAGE_ID = 1;
    private static final int CALENDAR_EVENTS = 2;
    private static final int CALENDAR_EVENT_ID = 3;

    private final AccountRepository accountRepository;

    {
        // Runs on every construction, because it is an instance initializer acting on a static
        // field.
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public MeetingMessageProcessor() {
        super(MeetingMessageProcessor.class);
        accountRepository = new AccountRepository(this, TAG);
    }

    /**
     * Built lazily on the first call to matchUri and reused after that.
     */
    private UriMatcher uriMatcher;

    /**
     * Accepts only an intent with a data URI whose "operation" parameter is missing or is insert,
     * update or delete. Any other value, such as "query", returns false, so the intent is dropped.
     */
    final protected boolean isSupportedOperation(final Intent intent) {
        final Uri uri = intent.getData();
        boolean retval = false;

        if (uri != null) {
            final String operation = uri.getQueryParameter("operation");

            if ((operation == null) || "insert".equals(operation) || "update".equals(operation)
                    || "delete".equals(operation)) {
                retval = true;
            }
        }

        return retval;
    }

    @Override
    final protected void onHandleIntentImpl(final Intent intent) {
        // Because this check passes, the data URI read later is known to be non-null.
        if (!isSupportedOperation(intent)) {
            return;
        }

        final Context context = getApplicationContext();

        // Set the intent to handle the pending intent is sent.
        intent.setClass(context, getClass());

        // The intent now targets this class, so if permissions are granted later, the pending
        // intent delivers it back to this service.
        final PendingIntent pi =
            NotificationHelper.getForegroundPendingIntent(context, 0, intent, 0);
        final ConciergeManager cm = ConciergeManager.getInstance();

        // Check runtime permissions, passing the intent to be resent back to this class.
        if (!cm.checkPermissionsWithIntent(context, pi, intent).getAllGranted()) {
            Logger2.warn(TAG, "%s: Missing runtime permission handling %s", getClass().getName(),
                    intent.getAction());
            return;
        }

        final Uri uri = intent.getData();
        final String operation = uri.getQueryParameter("operation");
        final BaseBundle bundle = intent.getExtras();
        int sourceType = -1;
        int actionType = -1;
        int uriType = -1;

        // Without extras, both types stay -1 and are stored as -1 in the record.
        if (bundle != null) {
           sourceType = bundle.getInt("source_type", -1);
           actionType = bundle.getInt("action_type", -1);
        }
        uriType = matchUri(uri);

        switch(uriType) {
            case MESSAGE_ID:
                // For the MESSAGE_ID pattern "message/#", the last segment is the numeric id.
                String messageId = uri.getLastPathSegment();
                processMessages(operation, uri, messageId, sourceType, actionType);
                break;
            case MESSAGE:
                // The list URI carries no id, so processMessages loads from the URI as given.
                processMessages(operation, uri, null, sourceType, actionType);
                break;
            case CALENDAR_EVENT_ID:
            case CALENDAR_EVENTS:
                String calendarId = null;
                // Only the id form carries an id; for the list form processCalendarEvent receives
                // null and returns after a warning.
                if(uriType == CALENDAR_EVENT_ID) {
                    calendarId = uri.getLastPathSegment();
                }
                processCalendarEvent(uri.toString(), calendarId, sourceType, actionType);
                break;
            default:
                break;
        }
    }

    /**
     * Generate ContentValues with meeting history data from ICS data found at the specified URI.
     *
     * @param message The message
     * @param ics The URI where the ICS data is located
     * @return ContentValues with meeting history info
     */
    private ContentValues buildValuesFromIcsUri(final MessageValue message,
            final String ics, final int sourceType, final int actionType) {

        Uri uri = Uri.parse(ics);
        InputStream icsStream = null;

        try {
            icsStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Logger2.exception(TAG, e, "Could not find the data file: " + uri);
            return null;
        }

        // The parser is obtained as a shared instance; init is called before each parse so no
        // earlier document's results are read.
        IcsParser parser = IcsParser.getInstance();
        parser.init();
        long start = System.currentTimeMillis();
        IcsParser.ParseStatus status = parser.parse(icsStream);
        Logger2.debug(TAG, "parse time was: " + (System.currentTimeMillis() - start));
        try {
            // The stream is closed whatever the parse status, and a close failure is only logged.
            icsStream.close();
        } catch (IOException e) {
            Logger2.debug(TAG, "close if input stream failed");
            e.printStackTrace();
        }

        // Any status other than SUCCESS, or a missing start date just below, makes the method
        // return null, and processMessage then skips the message.
        if (!(status == IcsParser.ParseStatus.SUCCESS)) {
            Logger2.error(TAG, "Could not parse ICS data: " + status);
            return null;
        }

        Date startDate = parser.getStartDate();

        if (startDate == null) {
            Logger2.error(TAG, "DtStart missing");
            return null;
        }

        startDate.getTime();

        return buildIcsValues(message, parser, sourceType, actionType);
    }

    /**
     * Build ContentValues from ICS data.
     *
     * @param message The message
     * @param parser The parser holding the parsed ICS data.
     * @return ContentValues with meeting history info
     */
    private ContentValues buildIcsValues(final MessageValue message, final IcsParser parser, final int sourceType, final int actionType) {
        // Optional keys are only put when their source is present. "sequence" is always put, and
        // the account keys are put only if the account is found.
        final ContentValues values = new ContentValues();

        final Date endDate = parser.getEndDate();
        if (endDate != null) {
            values.put("dtend", endDate.getTime());
        } else {
            Logger2.warn(TAG, "No DtEnd not found");
        }

        if (parser.getUid() != null) {
            values.put("UID", parser.getUid());
            Logger2.verbose(TAG, "UID is specified as " + parser.getUid());
        }

        // The "timestamp" value comes from parser.getRule().
        final Date dateStamp = parser.getRule();
        if (dateStamp != null) {
            values.put("timestamp", dateStamp.getTime());
        }

        List<EventRecord> events = parser.events;
        // Only the first parsed event is checked, and only for ORIGINAL_INSTANCE_TIME, which is
        // copied unchanged as a string.
        if (events != null && events.size() > 0 && parser.events.get(0).event != null) {
            ContentValues event = parser.events.get(0).event;
            if (event.containsKey(CalendarContract.Events.ORIGINAL_INSTANCE_TIME)) {
                String recurrenceId = event.getAsString(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
                values.put("reccurence_id", recurrenceId);
                Logger2.verbose(TAG, "recurrenceId is specified as " + recurrenceId);
            } else {
                Logger2.verbose(TAG, "there is no recurrenceId specified");
            }
        } else {
            Logger2.warn(TAG, "parser doesn't have what we want to get recurrence");
        }

        values.put("sequence", Long.valueOf(parser.getSequence()));

        final long accountId = message.accountId;
        // If no account exists for message.accountId, the values hold no account_id, account_name,
        // account_type, uri, source_type or action_type.
        final AccountValue accountValue = accountRepository.getAccount(accountId);

        if (accountValue != null) {
            // The stored "account_type" is the subtype attribute, not accountValue.type. It may be
            // null or "" as lookupAccountSubType describes.
            final String accountSubType = lookupAccountSubType(getBaseContext(),
                accountValue.name, accountValue.type);

            values.put("account_id", accountId);
            values.put("account_name", accountValue.name);
            values.put("account_type", accountSubType);
            values.put("uri", message.entityUri.toString());
            values.put("source_type", sourceType);
            values.put("action_type", actionType);
        }

        return values;
    }

    /**
     * Build ContentValues with meeting history from message meeting info.
     *
     * @param message The message
     * @return ContentValues with meeting history info
     */
    private ContentValues buildValuesFromMessage(final MessageValue message, final int sourceType, final int actionType) {
        final String meetingInfo = message.meetingInfo;
        // The message's meetingInfo text is read as key/value pairs, and each field below is taken
        // from it by name.
        ContentValueStore meetingStore = new ContentValueStore(meetingInfo);
        ContentValues values = new ContentValues();

        if (meetingStore.getValue("DTEND") != null) {
            // DTEND must match ISO_DATE_FORMAT, for example text of the form
            // yyyy-MM-ddTHH:mm:ss.SSSZ. It is stored as epoch milliseconds in GMT, and on a
            // ParseException the key is left out rather than failing the record.
            try {
                values.put("dtend",
                        ISO_DATE_FORMAT.parse(meetingStore.getValue("DTEND")).getTime());
            } catch (final ParseException pe) {
                Logger2.warn(TAG, "Failed to parse DtEnd: %s", meetingStore.getValue("DTEND"));
            }
        }

        if (meetingStore.getValue("UID") != null) {
            values.put("UID", meetingStore.getValue("UID"));
            Logger2.verbose(TAG, "UID is specified as " + meetingStore.getValue("UID"));
        }

        if (meetingStore.getValue("DTSTAMP") != null) {
            try {
                values.put("timestamp",
                        ISO_DATE_FORMAT.parse(meetingStore.getValue("DTSTAMP")).getTime());
            } catch (final ParseException pe) {
                Logger2.warn(TAG, "Failed to parse DtEnd: %s", meetingStore.getValue("DTSTAMP"));
            }
        }

        // RECURRENCE_ID is stored as raw text, with no date parsing.
        if (meetingStore.getValue("RECURRENCE_ID") != null) {
            values.put("reccurence_id",
                    meetingStore.getValue("RECURRENCE_ID"));
        }

        // Message meeting info carries no sequence here, so 0 is written.
        values.put("sequence", 0L);

        final long accountId = message.accountId;
        final AccountValue accountValue = accountRepository.getAccount(accountId);

        if (accountValue != null) {
            final String accountSubType = lookupAccountSubType(getBaseContext(),
                accountValue.name, accountValue.type);

            values.put("account_id", accountId);
            values.put("account_name", accountValue.name);
            values.put("account_type", accountSubType);
            values.put("uri", message.entityUri.toString());
            values.put("source_type", sourceType);
            values.put("action_type", actionType);
        }

        return values;
    }

    /**
     * Returns null if context, name or type is missing or empty, "" if no account row or no
     * non-null subtype attribute is found, and the attribute's value otherwise. It does this with
     * two queries: the account id by name and type, then the "AccountSubType" attribute keyed by
     * that id.
     */
    private String lookupAccountSubType(final Context context, final String accountName,
            final String accountType) {
        if (context == null) {
            Logger2.error(TAG, "need a context to look up account subtype");

            return null;
        }

        if ((accountName == null) || accountName.isEmpty()) {
            Logger2.error(TAG, "need an account name to look up account subtype");

            return null;
        }

        if ((accountType == null) || accountType.isEmpty()) {
            Logger2.error(TAG, "need an account type to look up account subtype");

            return null;
        }

        final ContentResolver cr = context.getContentResolver();
        Long accountId = null;
        Cursor c = cr.query(AccountsContract.CONTENT_URI, ACCOUNT_ID_PROJECTION, "name=? AND type=?",
                new String[] {
                    accountName, accountType
                }, null);

        if (c != null) {
            try {
                // Only the first matching account row is used if several share the name and type.
                if (c.moveToFirst()) {
                    accountId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }

        String retval = "";

        if (accountId == null) {
            Logger2.warn(TAG, "We could not find an account for the provided name and type");

            return retval;
        }

        // The account id is sent as a string because selection arguments are strings.
        c = cr.query(AttributeContract.attributeUri, ACCOUNT_SUBTYPE_PROJECTION,
                "account_key=? AND name=?",
                new String[] {
                    accountId + "", "AccountSubType"
                }, null);

        if (c != null) {
            try {
                // A row whose value column is null leaves retval as "".
                if (c.moveToFirst() && !c.isNull(1)) {
                    retval = c.getString(1);
                }
            } finally {
                c.close();
            }
        }

        if (retval.isEmpty()) {
            Logger2.warn(TAG, "we could not find the account subtype");
        }

        return retval;
    }

    private int matchUri(final Uri uri) {
        if (uriMatcher == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(MessageContract.AUTHORITY, "message", MESSAGE);
            uriMatcher.addURI(MessageContract.AUTHORITY, "message/#", MESSAGE_ID);
            uriMatcher.addURI(CalendarContract.AUTHORITY, "#", CALENDAR_EVENT_ID);
            uriMatcher.addURI(CalendarContract.AUTHORITY, "*", CALENDAR_EVENTS);
            uriMatcher.addURI(CalendarContract.AUTHORITY, "*/#", CALENDAR_EVENT_ID);
        }

        return uriMatcher.match(uri);
    }

    private void processCalendarEvent(final String uri, final String id, final int sourceType, final int actionType) {
        if (id == null) {
            Logger2.warn(TAG, "No calendar event id in uri %s", uri);
            return;
        }
        // The id comes from a "#" path segment, so it is digits. A value too large for a long
        // would still throw NumberFormatException.
        final long eventId = Long.parseLong(id);

        // The event is looked up by the calendar provider's own events URI with the id appended,
        // not by the incoming URI.
        final Cursor c = getBaseContext().getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), EVENT_PROJECTION,
                null, null, null);

        String uid2445 = null;
        String accountName = null;
        String accountType = null;
        String originalInstanceTime = null;
        String dtEnd = null;

        try {
            // If the event row is missing, every field stays null. A record is still built with
            // only sequence, the null account_id, the uri and the two types set.
            if ((c != null) && c.moveToFirst()) {
                 accountName = c.getString(PROJECTION_ACCOUNT_NAME);
                 accountType = c.getString(PROJECTION_ACCOUNT_TYPE);
                 uid2445 = c.getString(PROJECTION_UID_2445);
                 originalInstanceTime = c.getString(PROJECTION_ORIGINAL_INSTANCE_TIME);
                 // The start time is read but not kept; only DTEND goes into the values.
                 c.getString(PROJECTION_DTSTART);
                 dtEnd = c.getString(PROJECTION_DTEND);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // build a ContentValues set from the calendar event info
        final ContentValues values = new ContentValues();

        if (dtEnd != null) {
            // DTEND is stored as the provider's column text, not converted the way the message
            // paths convert it to milliseconds.
            values.put("dtend", dtEnd);
        }

        if (uid2445 != null) {
            values.put("UID", uid2445);
            Logger2.verbose(TAG, "UID is specified as " + uid2445);
        }

        if (originalInstanceTime != null) {
            values.put("reccurence_id", originalInstanceTime);
        }

        values.put("sequence", 0L);
        // Calendar events have no message account, so account_id is explicitly null. account_type
        // here is the calendar's own account type, not a looked-up subtype.
        values.put("account_id", (String) null);
        values.put("account_name", accountName);
        values.put("account_type", accountType);
        values.put("uri", uri);
        values.put("source_type", sourceType);
        values.put("action_type", actionType);

        // Only a non-null result from fromContentValues is queued.
        final AnalyticsMeetingHistoryValue value = AnalyticsMeetingHistoryValue.fromContentValues(values);

        if (value != null) {
            new ContactOperationBatch(getContentResolver()).addMeetingInsert(value);
        }
    }

    /**
     * Messages are loaded only for a null or "insert" operation. For "update" or "delete" the list
     * stays empty and only applyOperations runs.
     */
    private void processMessages(final String operation, final Uri messageUri, final String messageId, final int sourceType, final int actionType) {
        final long beginMillis = System.currentTimeMillis();

        final List<MessageValue> messages = new ArrayList<MessageValue>();
        // One batch is shared by every processMessage call, so all inserts collect here and are
        // applied together at the end.
        final ContactOperationBatch contactProvider = new ContactOperationBatch(getContentResolver());

        // resolve the message(s) based on the operation
        if ((operation == null) || operation.equals("insert")) {
            // retrieve message by URI
            MessageValue msg = null;
            try {
                // Any exception while loading is logged and treated like a missing message.
                msg = MessageValue.loadByUri(getBaseContext(), messageUri, false);
            } catch(Exception e) {
                Logger2.error(TAG, "caught exception trying to retrieve message(s): %s", e.toString());
            }

            if (msg != null) {
                Logger2.verbose(TAG, "Found message with subject %s", msg.subject);
                messages.add(msg);
            } else {
                Logger2.warn(TAG, "No message returned for URI=%s",
                        (messageUri == null) ? "null" : messageUri.toString());
            }
        }

        if (messages.size() > 0) {
            for (final MessageValue message : messages) {
                processMessage(message, contactProvider, sourceType, actionType);
            }

            final long endMillis = System.currentTimeMillis();

            Logger2.debug(TAG, "MeetingMessageProcessor.processMessages() processed %d messages in %dms",
                    messages.size(), (endMillis - beginMillis));
        }

        // apply all of the accumulated operations
        contactProvider.applyOperations();
    }

    private void processMessage(final MessageValue message, final ContactOperationBatch contactProvider, final int sourceType, final int actionType) {
        final Context context = getBaseContext();
        // Ensure that we have the meeting info information
        message.refreshAttachments(context);
        message.refreshBodies(context);
        // Load recipients.
        message.refreshContacts(context);

        String uriICS = null;
        String meetingInfo = message.meetingInfo;
        ContentValues values = null;
        AnalyticsMeetingHistoryValue value = null;

        // Non-empty meeting-info text takes priority; the attachment path is used only when it is
        // null or empty.
        if ((meetingInfo != null) && !meetingInfo.isEmpty()) {
            values = buildValuesFromMessage(message, sourceType, actionType);

            if (values == null) {
                Logger2.warn(TAG, "Failed to parse meeting info from meeting message");
                return;
            }
            value = AnalyticsMeetingHistoryValue.fromContentValues(values);
        } else {
            final List<MessageAttachmentValue> atts = message.getAttachments();

            if (atts != null) {
                // take the first calendar attachment that has a uri
                final Iterator<MessageAttachmentValue> iterator = atts.iterator();
                // The loop stops at the first attachment whose MIME type is text/calendar or
                // application/ics, in any case. If there are two calendar attachments, only the
                // first one's URI is used.
                while (iterator.hasNext() && uriICS == null) {
                    final MessageAttachmentValue att = iterator.next();
                    if (att.mimeType.equalsIgnoreCase("text/calendar") ||
                            att.mimeType.equalsIgnoreCase("application/ics")) {
                        uriICS = att.uri;
                    }
                }
            }

            // An attachment with an empty URI string ends processing the same way as having no
            // calendar attachment.
            if (uriICS == null || uriICS.isEmpty()) {
                Logger2.warn(TAG, "uriICS is empty or null!!");
                return;
            }

            values = buildValuesFromIcsUri(message, uriICS, sourceType, actionType);

            if (values == null) {
                Logger2.warn(TAG, "Failed to parse ICS from meeting message");
                return;
            }
            value = AnalyticsMeetingHistoryValue.fromContentValues(values);
        }

        if (value != null) {
            // The insert is only queued here; processMessages applies it with the rest of the
            // batch.
            contactProvider.addMeetingInsert(value);
        }
    }
}
