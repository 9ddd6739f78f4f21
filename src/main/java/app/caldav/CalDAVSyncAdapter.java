/*
 * Synchronizes device calendars and their events with CalDAV collections through the Android
 * calendar provider, by overriding the hooks of a generic DAV sync base class.
 * loadRemoteCollections mirrors the server's collection list into local calendar rows, and getCTag
 * and updateCTag keep a per-calendar change tag in CAL_SYNC1. The find-local methods select new,
 * deleted and dirty event rows; the push and delete methods send them through davClient, then
 * clear DIRTY and store href and etag on every row that loadEventState reported.
 * addMissingResources and updateLocalResources pull server events in batches into the provider.
 * onBeforeSync may open a Scheduler that the push and delete paths use to mail iCalendar invites,
 * and finishSync releases it.
 */
package app.caldav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncRequest;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.Time;
import android.util.Pair;

import app.common.Logger2;
import app.common.PendingIntentFlags;

import app.account.setup.AttachmentUtils;
import app.errors.CodedException;
import app.ical.CalendarEntry;
import app.ical.ExportItem;
import app.ical.IcalEvent;
import app.ical.TextSpan;
import app.ical.UniqueEntity;
import app.message.Attachment;
import app.message.Scheduler;

import calendar.colors.AccountColorManager;

import com.garrobex.caldav.CalDAVSyncService;
import com.garrobex.concierge.ConciergeManager;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import dav.response.MultiStatusResponse;
import dav.source.DavSource;
import dav.source.DavSyncAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ValidationException;

import org.apache.commons.lang3.StringUtils;

/**
 * Sync adapter implementation for CalDAV calendar collections.
 */
public class CalDAVSyncAdapter extends DavSyncAdapter<CalendarEntry, MultiStatusResponse> {
    /**
     * Taken from the constructor's context; every provider query, insert, update and delete in
     * this class goes through it, except the batch in deleteStaleResources, which uses the
     * inherited provider.
     */
    private ContentResolver resolver;
    /**
     * Reads and writes per-account user data: the sync lookback, the account URI used to find the
     * message account, and the two one-time upgrade markers set in loadRemoteCollections.
     */
    private AccountManager accountManager2;

    /**
     * Set only in onBeforeSync and cleared in finishSync; while it is non-null,
     * handleInvitesAndReplies is called from the push and delete paths and sendInviteMessage sends
     * through it.
     */
    private Scheduler scheduler;
    /**
     * Message account id taken from the last path segment of the account URI in onBeforeSync; -1
     * when there is none, when it cannot be parsed, or when the server supports batch updates.
     */
    private long accountId = -1;

    /**
     * Initialize the sync adapter with the given context.
     *
     * @param context being used
     */
    public CalDAVSyncAdapter(Context context) {
        // Calls the base constructor, then caches the content resolver and the AccountManager
        // system service for use during every later sync.
        super(context, true);
        resolver = context.getContentResolver();
        accountManager2 = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        CalDavHelper.initialize();
    }

    /**
     * Create a local calendar for a remote calendar collection.
     *
     * @param calendarName name to show for the calendar
     * @param ownerAccount default owner account, used unless it can be resolved from the sync id
     * @param syncId href of the remote calendar collection
     * @param readOnly whether or not this calendar is read only
     * @return the id of the new calendar, or -1 if it could not be created
     */
    private long createCalendar(String calendarName, String ownerAccount, String syncId, boolean readOnly) {

        // A calendar row is only created once davClient holds credentials, which
        // loadRemoteCollections gives it by calling initialize before it calls this method.
        if (!davClient.hasCredentials()) {
            Logger2.error("CalDAVSyncAdapter", "createCalendar: source is not initialized!!");
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, calendarName);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarName);
        // For Google hosts the owner can come from the href itself, so a collection under another
        // address gets that address as owner instead of the sign-in name.
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, resolveOwnerAccount(syncId, ownerAccount));
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
        values.put(CalendarContract.Calendars._SYNC_ID, syncId);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);

        // The href is compared in decoded form: an href holding "name%40host" becomes "name@host"
        // and so matches an account named "name@host", which marks that calendar as primary.
        if (syncId.replace("%40", "@").contains(account.name)) {
            values.put(CalendarContract.Calendars.IS_PRIMARY, 1);
        }

        AccountColorManager colorManager = new AccountColorManager(resolver, getContext(), account.name, account.type);
        // The color manager writes the color columns into values; if it cannot, no calendar row is
        // inserted at all.
        if (!colorManager.fillColorValues(values)) {
            Logger2.error("CalDAVSyncAdapter", "Could not create calendar due to color problems");
            return -1;
        }

        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        // Allow all availability values for Yahoo sources
        if (davClient.isYahooHost()) {
            values.put(CalendarContract.Calendars.ALLOWED_AVAILABILITY, "0,1,2");
        }

        // The calendar time zone is the device's current zone at creation time, not a value
        // reported by the server.
        final String timeZone = Time.getCurrentTimezone();
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone);

        values.put(
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                readOnly ? CalendarContract.Calendars.CAL_ACCESS_READ : CalendarContract.Calendars.CAL_ACCESS_OWNER
        );

        // Insert uses the account-scoped calendars URI from IcsEventUtils.appendAccountParams, the
        // same helper used for every other calendar write in this class.
        Uri calendar = resolver.insert(IcsEventUtils.appendAccountParams(Calendars.CONTENT_URI, account), values);

        if (calendar != null) {
            Logger2.verbose("CalDAVSyncAdapter", "insert into table: %s", IcsEventUtils.appendAccountParams(Calendars.CONTENT_URI, account));
            // The new row id is path segment 1 of the returned URI: for a URI ending in
            // "calendars/7" the segments are "calendars" and "7", giving 7.
            return Long.parseLong(calendar.getPathSegments().get(1));
        }

        // Cleanup colors
        final ArrayList<ContentProviderOperation> cleanupOps = colorManager.buildCleanupOps();
        if(cleanupOps.size() > 0) {
            try {
                resolver.applyBatch(CalendarContract.AUTHORITY, cleanupOps);
            } catch (RemoteException | OperationApplicationException e) {
                Logger2.errorWithCause("CalDAVSyncAdapter", e, "Error while applying batch to delete colors");
            }
        }

        return -1;
    }

    /**
     * Send outgoing invites or RSVPs.
     *
     * @param icalEvent may be for invite, cancel, or RSVP.
     */
    private void handleInvitesAndReplies(IcalEvent icalEvent) {
        // Invite handling is skipped for a null event, an event whose method is NONE, and any
        // method without an entry in IcalEvent.methodByType, since that map supplies the METHOD
        // property added below.
        if (icalEvent == null) {
            Logger2.warn("CalDAVSyncAdapter", "handleInvitesAndReplies(): icalEvent is null");
            return;
        }

        // Skip non-invites.
        if (Objects.equals(icalEvent.method, IcalEvent.ItipMethod.NONE)) {
            return;
        }

        if (!IcalEvent.methodByType.containsKey(icalEvent.method)) {
            Logger2.warn("CalDAVSyncAdapter", "handleInvitesAndReplies(): unexpected icalEvent type: %s", icalEvent.method);
            return;
        }

        final String subject = icalEvent.description;
        // REPLY messages are built without alarms and CANCEL messages without attendees; the two
        // booleans are negated because toCalendar's first two parameters exclude those parts.
        final boolean includeAlarms = !Objects.equals(icalEvent.method, IcalEvent.ItipMethod.REPLY);
        final boolean includeAttendees = !Objects.equals(icalEvent.method, IcalEvent.ItipMethod.CANCEL);
        final Calendar calendar = icalEvent.toCalendar(!includeAlarms, !includeAttendees, true, true);

        final ArrayList<String> required = new ArrayList<>();
        final ArrayList<String> optional = new ArrayList<>();

        // For a REPLY the only recipient is taken from icalEvent.summary; every other method sends
        // to the attendees split from spanByText into required and optional lists.
        if (Objects.equals(icalEvent.method, IcalEvent.ItipMethod.REPLY)) {
            required.add(icalEvent.summary);
        } else {
            splitAttendees(icalEvent.spanByText, required, optional);
        }

        // Set the method.
        calendar.getProperties().add(IcalEvent.methodByType.get(icalEvent.method));

        sendInviteMessage(calendar, subject, required, optional);
    }

    /**
     * Use the name portion of the href as owner account if this is a Google host.
     *
     * @param syncId hopefully in the format of .../calendar/dav/<email address>/events/
     * @param defaultOwnerAccount to use if this is not a Google host or if we fail to parse
     */
    private String resolveOwnerAccount(String syncId, String defaultOwnerAccount) {
        String ownerAccountCandidate = defaultOwnerAccount;
        // Only Google hosts are parsed; for any other host the default owner is returned
        // unchanged.
        if (davClient.isGoogleHost()) {
            // Example: "/calendar/dav/name%40host/events/" splits to "", "calendar", "dav",
            // "name%40host", "events" because String.split drops the trailing empty string, so
            // exactly five parts pass the checks below.
            String[] parts = syncId.split("/");

            if (parts.length != 5 || !parts[1].equals("calendar")
            || !parts[2].equals("dav") || !parts[4].equals("events") || parts[3].length() <= 0) {
                Logger2.warn("CalDAVSyncAdapter", "Failed to resolve owner account from href.");
                return ownerAccountCandidate;
            }

            try {
                // The fourth part is URL-decoded, turning "name%40host" into "name@host"; on a
                // decoding failure the default owner set above is kept.
                ownerAccountCandidate = URLDecoder.decode(parts[3], "UTF-8");
            } catch (Exception e) {
                Logger2.warn("CalDAVSyncAdapter", "Failed to decode owner account from href component.");
            }
        }

        return ownerAccountCandidate;
    }

    /**
     * Create and send a meeting invite.
     *
     * @param calendar to use when building the invite
     * @param subject to set as the subject of the invite
     * @param required attendees
     * @param optional attendees
     */
    private void sendInviteMessage(Calendar calendar, String subject, List<String> required, List<String> optional) {
        // The message is addressed from the account: its own address is added first with a
        // fieldType of 1, required attendees follow with 0 and optional ones with 2, all with
        // addressType 0.
        MessageValue message = new MessageValue();
        message.subject = subject;

        MessageContactValue messageContact = new MessageContactValue();
        messageContact.addressType = 0;
        messageContact.fieldType = 1;
        messageContact.address = this.account.name;
        message.addContact(messageContact);

        message.sender = this.account.name;

        MessageBodyValue body = new MessageBodyValue();
        // The body is a single space of type 1; the invite content itself goes in the
        // text/calendar attachment built below.
        body.data = " ".getBytes();
        body.type = 1;
        message.addBody(body);

        for (String email : required) {
            messageContact = new MessageContactValue();
            messageContact.address = email;
            messageContact.addressType = 0;
            messageContact.fieldType = 0;
            message.addContact(messageContact);
        }

        for (String email : optional) {
            messageContact = new MessageContactValue();
            messageContact.address = email;
            messageContact.addressType = 0;
            messageContact.fieldType = 2;
            message.addContact(messageContact);
        }

        // The iCalendar data is written to a fixed file in the cache directory, so each invite
        // overwrites the previous one before it is attached.
        File calfile = new File(getContext().getCacheDir(), "invite.ics");
        final String ATTACHMENT_FILE_NAME = "invite.ics";

        // CalendarOutputter is built with validation on, so an invalid calendar throws
        // ValidationException and this method returns before anything is attached or sent.
        final CalendarOutputter writer = new CalendarOutputter(true);
        try (FileOutputStream fout = new FileOutputStream(calfile)) {
            try {
                Logger2.verbose("CalDAVSyncAdapter", "Sending ICS attachment:\n%s\n****", calendar.toString());
                // A write failure is logged and nothing is attached or sent.
                writer.output(calendar, fout);
            } catch (ValidationException e) {
                Logger2.errorWithCause("CalDAVSyncAdapter", e, "Invalid calendar object");
                return;
            }

            fout.close();
        } catch (FileNotFoundException e) {
            Logger2.errorWithCause("CalDAVSyncAdapter", e, "Can't find file");
            return;
        } catch (IOException e) {
            Logger2.errorWithCause("CalDAVSyncAdapter", e, "Can't write to cache dir");
            return;
        }

        ParcelFileDescriptor pfd = null;
        Attachment att = new MessageAttachmentValue();

        try {
            // The file is reopened read-only and handed both as the attachment's descriptor and as
            // an input stream to AttachmentUtils.saveAttachment, which stores it against the
            // message.
            pfd = ParcelFileDescriptor.open(calfile, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                att.setFile(pfd);

                att.mimeType = "text/calendar";
                att.name = ATTACHMENT_FILE_NAME;
                att.size = calfile.length();
                att.flags = 1;
                FileInputStream ins = new FileInputStream(pfd.getFileDescriptor());

                AttachmentUtils.saveAttachment(getContext(), ins, message, att, true);

                // Sending uses the scheduler and accountId set in onBeforeSync; a null result is
                // logged as a failure and nothing is retried.
                if (this.scheduler.sendMessage(this.accountId, message) == null) {
                    Logger2.failure("CalDAVSyncAdapter", "Could not send message. Ensure that it was properly constructed");
                }
            } finally {
                if (pfd != null) {
                    // The descriptor is closed in finally whether saving or sending succeeded or
                    // threw.
                    pfd.close();
                }
            }
        } catch (FileNotFoundException e) {
            Logger2.errorWithCause("CalDAVSyncAdapter", e, "Can't find attachment file.");
        } catch (IOException e) {
            Logger2.errorWithCause("CalDAVSyncAdapter", e, "Error opening file descriptor to attachment file.");
        }
    }

    /**
     * Split a list of attendees into required (start == 1) and optional (any other value).
     *
     * @param spanTable with addresses and spans
     * @param required attendees
     * @param optional attendees
     */
    private void splitAttendees(Map<String, TextSpan> spanTable, List<String> required, List<String> optional) {
        // Each address lands in exactly one list; for a map with spans starting at 1, 1 and 3, two
        // addresses go to required and one to optional.
        for (String address : spanTable.keySet()) {
            TextSpan span = spanTable.get(address);
            if (span.start == 1) {
                required.add(address);
            } else {
                optional.add(address);
            }
        }
    }

    @Override
    protected Uri getContentUri() {
        // Event operations use the account-scoped events URI; pushNewResource and
        // pushUpdatedResource append the row id to it.
        return IcsEventUtils.appendAccountParams(Events.CONTENT_URI, account);
    }

    @Override
    protected String getAuthFlagsKey() {
        return "caldav_auth";
    }

    @Override
    protected String getHostKey() {
        return "caldav_host";
    }

    @Override
    protected String getPortKey() {
        return "caldav_port";
    }

    /**
     * The following getters tell the base class which event columns hold the UID, href, etag, row
     * id, deleted flag and dirty flag; the etag lives in SYNC_DATA1 and the href in _SYNC_ID.
     */
    @Override
    public String getUidColumn() {
        return Events.UID_2445;
    }

    @Override
    public String getHrefColumn() {
        return Events._SYNC_ID;
    }

    @Override
    public String getEtagColumn() {
        return Events.SYNC_DATA1;
    }

    @Override
    public String getIdColumn() {
        return Events._ID;
    }

    @Override
    public String getDeletedColumn() {
        return Events.DELETED;
    }

    @Override
    public String getDirtyColumn() {
        return Events.DIRTY;
    }

    @Override
    public String getParentColumn() {
        // Returns null, so no parent column is given to the base class for events.
        return null;
    }

    @Override
    public void updateEtagClearDirty(CalendarEntry localResource, boolean synced) {
    }

    @Override
    public CalendarEntry createResource(long localId, String etag, String href, String uuid) {
        // The local id is passed as the third constructor argument, the same slot the find-local
        // methods fill with the event _id.
        return new CalendarEntry(etag, href, localId, uuid);
    }

    @Override
    public void prepareAccount(Account account) {

        // Gather optional sync lookback.
        final String lookbackStr = accountManager2.getUserData(account, "synclookback");
        // With no "synclookback" value, or an empty one, the source gets -1; a non-numeric value
        // throws NumberFormatException out of this method.
        int lookback = -1;
        if (lookbackStr != null && !lookbackStr.isEmpty()) {
            lookback = Integer.parseInt(lookbackStr);
        }

        // Replaces davClient for each prepared account, so calls on it made before this point
        // refer to the previous source.
        davClient = new CalDavCalendarSource(getContext(), account, lookback);
    }

    @Override
    public void addMissingResources(Set<String> remoteAdds, Map<String, String> map, long calendarId) {

        Logger2.info("CalDAVSyncAdapter", "Fetching %d new events from remote.", remoteAdds.size());

        // Fetch resources in batches of 50.
        String[] hrefs = remoteAdds.toArray(new String[0]);
        // The constant 50 is handed to splitIntoBatches, and each resulting batch is fetched with
        // one parseResources call.
        int numBatches = 50;
        String[][] batches = splitIntoBatches(hrefs, numBatches);

        int batchCount = 1;
        for (String[] batch : batches) {
            Logger2.info("CalDAVSyncAdapter", "Processing batch %s of %d, %d items", batchCount, batches.length, batch.length);
            ++batchCount;

            Iterable<MultiStatusResponse> responses = davClient.parseResources(batch);
            for (MultiStatusResponse response : responses) {
                Logger2.verbose("CalDAVSyncAdapter", "Adding %s", response.getHref());
                try {
                    // New events are committed with -1 as the existing event id and false as the
                    // update flag, with no changed-id list, unlike updateLocalResources which
                    // passes the local row id, true and changedIds.
                    IcsEventUtils.parseAndCommitEvents(
                            resolver,
                            response.getHref(),
                            response.getEtag(),
                            response.getCalendar(),
                            account,
                            calendarId,
                            -1,
                            false,
                            null,
                            davClient.isGoogleHost()
                    );

                } catch (CodedException e) {
                    // A response that fails to parse, or that throws
                    // ArrayIndexOutOfBoundsException, is skipped and the remaining responses and
                    // batches continue.
                    Logger2.warnWithCause("CalDAVSyncAdapter", e, "Failed to parse calendar from response -- skipping");
                } catch (ArrayIndexOutOfBoundsException e) {
                    Logger2.warnWithCause("CalDAVSyncAdapter", e, "Failed to parse a calendar, parent may be missing -- skipping");
                }
            }
        }
    }

    @Override
    public void updateLocalResources(Map<String, CalendarEntry> localUpdates, Map<String, String> map, long calendarId, List<Long> changedIds) {

        Logger2.info("CalDAVSyncAdapter", "Fetching %d updated events from remote.", localUpdates.size());

        // Fetch resources in batches of 50.
        String[] hrefs = localUpdates.keySet().toArray(new String[0]);
        int numBatches = 50;
        String[][] batches = splitIntoBatches(hrefs, numBatches);

        int batchCount = 1;
        for (String[] batch : batches) {
            Logger2.info("CalDAVSyncAdapter", "Processing batch %s of %d, %d items", batchCount, batches.length, batch.length);
            ++batchCount;

            Iterable<MultiStatusResponse> responses = davClient.parseResources(batch);
            for (MultiStatusResponse response : responses) {
                String href = response.getHref();
                // At verbose level the full href is logged; otherwise only its hash code is, so
                // hrefs do not appear in lower-level logs.
                if (Logger2.isLoggable("CalDAVSyncAdapter", 2)) {
                    Logger2.verbose("CalDAVSyncAdapter", "Updating %s", href);
                } else if (href != null) {
                    Logger2.info("CalDAVSyncAdapter", "Updating %d", href.hashCode());
                } else {
                    Logger2.warn("CalDAVSyncAdapter", "href is null");
                }

                // Responses are matched back to local entries by href; a response whose href is
                // not a key of localUpdates is skipped.
                CalendarEntry localEntry = localUpdates.get(href);
                if (localEntry == null) {
                    Logger2.warn("CalDAVSyncAdapter", "No local entry for response href -- skipping");
                    continue;
                }
                // getTimestamp is the value this class uses as the local event row id, so the
                // parsed server data overwrites that row.
                long dirtyEventId = localEntry.getTimestamp();

                try {
                    Logger2.verbose("CalDAVSyncAdapter", "pullRemoteUpdates: about to parse and commit: %d", dirtyEventId);
                    IcsEventUtils.parseAndCommitEvents(
                            resolver,
                            response.getHref(),
                            response.getEtag(),
                            response.getCalendar(),
                            account,
                            calendarId,
                            dirtyEventId,
                            true,
                            changedIds,
                            davClient.isGoogleHost()
                    );

                } catch (CodedException e) {
                    Logger2.warnWithCause("CalDAVSyncAdapter", e, "Failed to parse calendar from response -- skipping");
                } catch (Exception e) {
                    Logger2.warnWithCause("CalDAVSyncAdapter", e, "Failed to parse a calendar, parent may be missing -- skipping");
                }
            }
        }
    }

    @Override
    protected void loadRemoteCollections(Uri url, String username, String password) {
        Logger2.info("CalDAVSyncAdapter", "updating calendar collection");

        try {
            // The source gets its credentials here, before findResources and before createCalendar
            // checks hasCredentials.
            davClient.initialize(url, username, password);

            List<ExportItem> foundResources = davClient.findResources(url);
            // A key set of a fresh map from getKnownHrefs, holding the _sync_id of every calendar
            // of this account; hrefs found on the server are removed from it below, so what
            // remains afterwards is deleted.
            final Set<String> knownHrefs = getKnownHrefs().keySet();
            if (Logger2.isLoggable("CalDAVSyncAdapter", 2)) {
                for (String href : knownHrefs) {
                    Logger2.verbose("CalDAVSyncAdapter", "local href: %s", href);
                }
            } else {
                for (String href : knownHrefs) {
                    if (href != null) {
                        Logger2.info("CalDAVSyncAdapter", "local href: %d", href.hashCode());
                    } else {
                        Logger2.info("CalDAVSyncAdapter", "null local href");
                    }
                }
            }

            // Update existing calendar owner accounts.
            if (davClient.isGoogleHost()
            && accountManager2.getUserData(account, "update_owner_accounts_after_upgrade") == null) {
                Logger2.info("CalDAVSyncAdapter", "Updating google calendar ownerAccouts after BBCI upgrade.");
                for (String remoteHref : knownHrefs) {
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Calendars.OWNER_ACCOUNT, resolveOwnerAccount(remoteHref, username));
                    resolver.update(
                            IcsEventUtils.appendAccountParams(Calendars.CONTENT_URI, account),
                            values,
                            CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars._SYNC_ID + " = ?",
                            new String[] {account.name, remoteHref}
                    );
                }
                accountManager2.setUserData(account, "update_owner_accounts_after_upgrade", "1");
            }

            for (ExportItem remoteCalendarEntry : foundResources) {
                String remoteHref = remoteCalendarEntry.getPath();
                if (remoteHref == null) {
                    Logger2.warn("CalDAVSyncAdapter", "null remote href found");
                    continue;
                }

                if (Logger2.isLoggable("CalDAVSyncAdapter", 2)) {
                    Logger2.verbose("CalDAVSyncAdapter", "remote href: %s", remoteHref);
                } else {
                    Logger2.info("CalDAVSyncAdapter", "remote href: %d", remoteHref.hashCode());
                }

                if (!knownHrefs.contains(remoteHref)) {
                    String name = remoteCalendarEntry.getName();

                    // A new collection is only created when it has a name and both credentials are
                    // present; otherwise it is skipped and left out of knownHrefs, so it is tried
                    // again on the next sync.
                    if (name == null || username == null || password == null) {
                        continue;
                    }

                    if (Logger2.isLoggable("CalDAVSyncAdapter", 2)) {
                        Logger2.verbose("CalDAVSyncAdapter", "Setting up CalDAV acc name %s home %s", name, remoteHref);
                    } else {
                        Logger2.info("CalDAVSyncAdapter", "Setting up CalDAV acc name %d home %d", name.hashCode(), remoteHref.hashCode());
                    }

                    // isInline is passed as the read-only flag, so such collections get read
                    // access and the others owner access.
                    long cal_id = createCalendar(name, username, remoteHref, remoteCalendarEntry.isInline());
                    Logger2.verbose("CalDAVSyncAdapter", "persisted calendar id: %d", cal_id);
                }

                // Example: local hrefs A and B with server hrefs B and C creates a calendar for C,
                // removes B and C from the set, and leaves A to be deleted below.
                knownHrefs.remove(remoteCalendarEntry.getPath());
            }

            // Delete local calendars that are no longer on the server.
            for (String remoteHref : knownHrefs) {
                resolver.delete(
                        IcsEventUtils.appendAccountParams(Calendars.CONTENT_URI, account),
                        Calendars._SYNC_ID + "=?",
                        new String[]{remoteHref}
                );
            }

            // Mark the account's own calendar as primary once after upgrade.
            if (accountManager2.getUserData(account, "update_calendar_is_primary_after_upgrade") == null) {
                final ContentValues values = new ContentValues();
                values.put(Calendars.IS_PRIMARY, 1);
                resolver.update(
                        CalendarContract.Calendars.CONTENT_URI,
                        values,
                        CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars._SYNC_ID + " = ?",
                        new String[]{account.name, "/calendar/dav/" + account.name.replace("@", "%40") + "/events/"}
                );
                accountManager2.setUserData(account, "update_calendar_is_primary_after_upgrade", "1");
            }
        } catch (CodedException e) {
            // Either failure only logs; calendars created before the failure stay, and the
            // deletion of stale calendars does not happen in that run.
            Logger2.errorWithCause("CalDAVSyncAdapter", e, "Failed to update calendar list");
        } catch (IOException e) {
            Logger2.errorWithCause("CalDAVSyncAdapter", e, "Failed to update calendar list");
        }
    }

    @Override
    public void updateCTag(String syncId, String ctag) {
        ContentValues values = new ContentValues();
        // The change tag is stored in CAL_SYNC1 of the calendar row with the given _sync_id, the
        // column getCTag reads back.
        values.put(CalendarContract.Calendars.CAL_SYNC1, ctag);
        resolver.update(IcsEventUtils.appendAccountParams(Calendars.CONTENT_URI, account), values, Calendars._SYNC_ID + "=?", new String[]{syncId});
    }

    @Override
    protected void onBeforeSync() {
        final String accountUri = accountManager2.getUserData(account, "bb_account_uri");

        try {
            Logger2.info("CalDAVSyncAdapter", "autoschedule %b", davClient.supportsBatchUpdates());

            // No scheduler is set up when the account URI is missing or empty, or when the server
            // reports batch updates; in that branch only accountId is reset and scheduler keeps
            // whatever value it had.
            if (accountUri == null || accountUri.isEmpty() || davClient.supportsBatchUpdates()) {
                this.accountId = -1;
            } else {
                final Uri uri = Uri.parse(accountUri);
                try {
                    // The message account id is the last path segment of the URI, so a URI ending
                    // in "/42" gives 42; a non-numeric segment leaves accountId at -1 and no
                    // scheduler is created.
                    this.accountId = Long.parseLong(uri.getLastPathSegment());
                    this.scheduler = new Scheduler(this.accountId, getContext());
                    // The scheduler is connected here with an argument of 5 * 1000L, that is 5000,
                    // and disconnected in finishSync.
                    this.scheduler.connect(5 * 1000L);
                } catch (NumberFormatException e) {
                    Logger2.warnWithCause("CalDAVSyncAdapter", e, "failed to parse account id from BB account URI");
                    // Invalid account id
                    this.accountId = -1;
                }
            }
        } catch (CodedException e) {
            Logger2.error("CalDAVSyncAdapter", "DAVException caught when making call to mSource.isAutoSchedule");
            e.printStackTrace();
        }
    }

    @Override
    public String pushNewResource(CalendarEntry calendarEntry) {
        Logger2.verbose("CalDAVSyncAdapter", "addRemote(): localResource: %s", DavSyncAdapter.describeResource(calendarEntry));
        ArrayList<Long> mirrorIds = new ArrayList<Long>();
        String uuid = calendarEntry.getUuid();

        // An entry without a UID gets a random one, which is both used to load the event state and
        // written to UID_2445 on success.
        if (uuid == null || uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
        }

        IcalEvent icalEvent = new IcalEvent();
        // loadEventState fills icalEvent and adds to mirrorIds the local row ids that belong to
        // this event; all of those rows are updated after the server accepts it.
        IcsEventUtils.loadEventState(resolver, uuid, calendarEntry.getTimestamp(), mirrorIds, icalEvent, false, davClient.isYahooHost());

        if (icalEvent.events.size() > 0) {
            Logger2.verbose("CalDAVSyncAdapter", "addRemote(): get icalEvent: %s", DavSyncAdapter.describeCalendar(icalEvent));

            UniqueEntity localResource = null;
            Pair<String, String> hrefEtag = null;

            try {
                localResource = new CalendarEntry(null, null, calendarEntry.getTimestamp(), uuid, icalEvent.toCalendar(false, false, false, false));

                if (scheduler != null) {
                    Logger2.verbose("CalDAVSyncAdapter", "addRemote(): calling handleInvitesAndReplies AUTOSCHEDULE");
                    // Invites are sent before the event is created on the server, so a later
                    // server failure can still follow an invite that went out.
                    handleInvitesAndReplies(icalEvent);
                }

                // Create the new event on the server
                hrefEtag = ((DavSource) davClient).toPair(localResource);

                ContentValues values = new ContentValues();
                values.put(Events.DIRTY, 0);
                values.put(Events.UID_2445, uuid);

                if (hrefEtag.first != null) {
                    values.put(Events._SYNC_ID, hrefEtag.first);
                }

                if (hrefEtag.second != null) {
                    values.put(Events.SYNC_DATA1, hrefEtag.second);
                }

                // Every mirror row is marked clean and given the same UID, href and etag, so the
                // next findLocalAdds no longer selects them, as they now have a _sync_id.
                for (Long id : mirrorIds) {
                    resolver.update(
                            ContentUris.withAppendedId(getContentUri(), id),
                            values,
                            null,
                            null
                    );
                }
            } catch (CodedException e) {
                Logger2.warnWithCause("CalDAVSyncAdapter", e, "Failed to insert new event on server");

                // On failure nothing local is changed, so the rows stay dirty and without a
                // _sync_id and are selected again on the next sync.
                return null;
            }

            if (null != hrefEtag.first) {
                Logger2.verbose("CalDAVSyncAdapter", "addRemote(): hrefEtag.first: %s", hrefEtag.first);
            } else {
                Logger2.verbose("CalDAVSyncAdapter", "addRemote(): hrefEtag.first is null");
            }

            // A broadcast with action_type 0 reports the added event; pushUpdatedResource sends 1
            // and deleteRemote sends 2, each restricted to holders of the named permission.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garrobex.intent.action.PIM_MESSAGE_TO_MEETING_HISTORY");

            Uri eventUri = Uri.withAppendedPath(Events.CONTENT_URI, "" + localResource.getTimestamp());
            broadcastIntent.setDataAndType(eventUri, "analytics/message");
            broadcastIntent.putExtra("source_type", 2);
            broadcastIntent.putExtra("action_type", 0);
            getContext().sendBroadcast(broadcastIntent, "com.garrobex.pim.permission.INTERNAL");

            // The server href is returned, which may be null if the server gave none.
            return hrefEtag.first;
        } else {
            Logger2.failure("CalDAVSyncAdapter", "Could not find event with uid %d", uuid);
        }

        return null;
    }

    @Override
    protected void checkPermissions(Account account, Bundle extras, String authority) {

        // The pending sync request is packed into an intent for CalDAVSyncService and wrapped in a
        // PendingIntent, which is passed along with the intent to the permission check.
        SyncRequest syncRequest = new SyncRequest.Builder()
                .setSyncAdapter(account, authority)
                .setExtras(extras)
                .build();

        final Intent intent = new Intent(getContext(), CalDAVSyncService.class);
        intent.putExtra("__SYNC_REQUEST__", syncRequest);

        final PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, intent, PendingIntentFlags.of(0));

        if (!ConciergeManager.getInstance().checkPermissionsWithIntent(getContext(), pendingIntent, intent).isGranted()) {
            Logger2.info("CalDAVSyncAdapter", "Missing runtime permissions, unable to perform sync");
            // A missing permission aborts the sync by throwing SecurityException rather than
            // returning.
            throw new SecurityException();
        }
    }

    @Override
    protected void finishSync() {
        // Disconnects and drops the scheduler so that invite handling is off until onBeforeSync
        // sets one up again.
        if (this.scheduler != null) {
            this.scheduler.disconnect();
            this.scheduler = null;
        }
    }

    @Override
    public void deleteRemote(CalendarEntry calendarEntry) {
        try {
            IcalEvent icalEvent = new IcalEvent();
            // The event state is loaded with the flag set to true, unlike the push paths, and the
            // mirror-id list is not used afterwards.
            IcsEventUtils.loadEventState(resolver, calendarEntry.getUuid(), calendarEntry.getTimestamp(), new ArrayList<Long>(), icalEvent, true, davClient.isYahooHost());

            if (Logger2.isLoggable("CalDAVSyncAdapter", 2)) {
                Logger2.verbose("CalDAVSyncAdapter", "deleteRemote(): localResource: %s", DavSyncAdapter.describeResource(calendarEntry));
                Logger2.verbose("CalDAVSyncAdapter", "deleteRemote(): icalEvent: %s", DavSyncAdapter.describeCalendar(icalEvent));

                if (null == scheduler) {
                    Logger2.verbose("CalDAVSyncAdapter", "deleteRemote(): not calling handleInvitesAndReplies");
                } else {
                    Logger2.verbose("CalDAVSyncAdapter", "deleteRemote(): calling handleInvitesAndReplies");
                }
            }

            if (scheduler != null) {
                // Invites go out before the server delete; the server delete happens before the
                // local delete, so if it throws, the local rows are kept for a later attempt.
                handleInvitesAndReplies(icalEvent);
            }

            davClient.deleteResource(calendarEntry.getHref());

            Logger2.verbose("CalDAVSyncAdapter", "deleteRemote(): removing local event: %d", calendarEntry.getTimestamp());

            // Removes the event together with its child rows through IcsEventUtils, using the
            // entry's row id.
            IcsEventUtils.deleteEventAndChildren(resolver, calendarEntry.getTimestamp(), account);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garrobex.intent.action.PIM_MESSAGE_TO_MEETING_HISTORY");
            Uri eventUri = Uri.withAppendedPath(Events.CONTENT_URI, "" + calendarEntry.getTimestamp());
            broadcastIntent.setDataAndType(eventUri, "analytics/message");
            broadcastIntent.putExtra("source_type", 2);
            broadcastIntent.putExtra("action_type", 2);
            getContext().sendBroadcast(broadcastIntent, "com.garrobex.pim.permission.INTERNAL");
        } catch (CodedException e) {
            String href = calendarEntry.getHref();
            long estamp = calendarEntry.getTimestamp();

            if (Logger2.isLoggable("CalDAVSyncAdapter", 2)) {
                Logger2.verboseWithCause("CalDAVSyncAdapter", e, "Failed to delete %s event on server from collection: %d", href, estamp);
            } else if (href != null) {
                Logger2.warnWithCause("CalDAVSyncAdapter", e, "Failed to delete %d event on server from collection: %d", href.hashCode(), estamp);
            } else {
                Logger2.warnWithCause("CalDAVSyncAdapter", e, "Failed to delete null href event on server from collection: %d", estamp);
            }
        } catch (IOException e) {
            String href = calendarEntry.getHref();
            long estamp = calendarEntry.getTimestamp();

            if (Logger2.isLoggable("CalDAVSyncAdapter", 2)) {
                Logger2.verboseWithCause("CalDAVSyncAdapter", e, "Failed to delete %s event on server from collection: %d", href, estamp);
            } else if (href != null) {
                Logger2.warnWithCause("CalDAVSyncAdapter", e, "Failed to delete %d event on server from collection: %d", href.hashCode(), estamp);
            } else {
                Logger2.warnWithCause("CalDAVSyncAdapter", e, "Failed to delete null href event on server from collection: %d", estamp);
            }
        }
    }

    @Override
    public void deleteStaleResources(Set<String> localHrefs, long calendarId) {
        // With an empty set no batch is built, which also avoids an empty IN list in the SQL.
        if (localHrefs.isEmpty()) {
            return;
        }

        Logger2.info("CalDAVSyncAdapter", "deleteLocalNotOnRemote: deleting %d local hrefs", localHrefs.size());

        String hrefs = buildSqlHrefList(localHrefs);
        String syncIdIn = getHrefColumn() + " IN (" + hrefs + ")";
        // Rows are matched on their own _sync_id or on original_sync_id, so exceptions of a
        // recurring event whose series href is listed are deleted with it.
        String syncId2In = "original_sync_id IN (" + hrefs + ")";

        // Deletion is limited to the given calendar, giving for example "(_sync_id IN (…) OR
        // original_sync_id IN (…)) AND calendar_id=?" with the calendar id as the only argument.
        String whereClause = "(" + syncIdIn + " OR " + syncId2In + ") AND " + Events.CALENDAR_ID + "=?";
        android.content.ContentProviderOperation.Builder builder =
                ContentProviderOperation.newDelete(getContentUri())
                        .withSelection(whereClause, new String[] { "" + calendarId });

        ArrayList<android.content.ContentProviderOperation> operations = new ArrayList<android.content.ContentProviderOperation>();
        // The delete runs as a single batched operation with yielding allowed, applied through the
        // inherited provider.
        operations.add(builder.withYieldAllowed(true).build());

        if (Logger2.isLoggable("CalDAVSyncAdapter", 2)) {
            Logger2.verbose("CalDAVSyncAdapter", "deleteLocalNotOnRemote(): pending operations: %d", operations.size());
            for (int i = 0; i < operations.size(); i++) {
                Logger2.verbose("CalDAVSyncAdapter", "deleteLocalNotOnRemote(): pending op %d : %s", i, operations.get(i).toString());
            }
        }

        try {
            ContentProviderResult[] results = provider.applyBatch(operations);
            if (Logger2.isLoggable("CalDAVSyncAdapter", 2)) {
                if (null != results) {
                    Logger2.verbose("CalDAVSyncAdapter", "deleteLocalOnRemote(): apply batch num results: %d", results.length);
                    for (int i = 0; i < results.length; i++) {
                        Logger2.verbose("CalDAVSyncAdapter", "deleteLocalOnRemote(): batch result %d : %s", i, results[i].toString());
                    }
                }
            }
        } catch (RemoteException e) {
            // A failed batch is only logged; the rows remain and are matched again on the next
            // run.
            Logger2.warnWithCause("CalDAVSyncAdapter", e, "Failed to delete local events");
        } catch (OperationApplicationException e) {
            Logger2.warnWithCause("CalDAVSyncAdapter", e, "Failed to delete local events");
        }
    }

    @Override
    public String pushUpdatedResource(CalendarEntry localResource) {
        Logger2.verbose("CalDAVSyncAdapter", "updateRemote(): localResource: %s", DavSyncAdapter.describeResource(localResource));

        ArrayList<Long> mirrorIds = new ArrayList<Long>();
        IcalEvent icalEvent = new IcalEvent();
        // Loads the stored event and collects its local row ids into mirrorIds; when no event is
        // found, nothing is sent and null is returned.
        IcsEventUtils.loadEventState(resolver, localResource.getUuid(), localResource.getTimestamp(), mirrorIds, icalEvent, false, davClient.isYahooHost());

        CalendarEntry remoteResource = null;
        String etag = null;
        if (icalEvent.events.size() > 0) {
            Logger2.verbose("CalDAVSyncAdapter", "updateRemote(): icalEvent: %s", DavSyncAdapter.describeCalendar(icalEvent));
            try {
                if (scheduler != null) {
                    // Handle invites and replies.
                    if (!davClient.isGoogleHost() || mirrorIds.size() > 1) {
                        Logger2.verbose("CalDAVSyncAdapter", "updateRemote(): calling handleInvitesAndReplies");
                        handleInvitesAndReplies(icalEvent);
                    }
                }

                remoteResource = new CalendarEntry(localResource.getHref(), localResource.getEtag(), localResource.getTimestamp(), localResource.getUuid(), icalEvent.toCalendar(false, false, false, false));
                // getResourcePath sends the updated calendar using the stored href and etag, and
                // its return value is treated as the new etag.
                etag = davClient.getResourcePath(remoteResource);

                ContentValues values = new ContentValues();
                values.put(Events.DIRTY, 0);

                // An empty or null etag is not stored, leaving the previous SYNC_DATA1 in place
                // while DIRTY is still cleared.
                if (etag != null && !etag.isEmpty()) {
                    values.put(Events.SYNC_DATA1, etag);
                }

                Logger2.verbose("CalDAVSyncAdapter", "updateRemote(): ids size: %d", mirrorIds.size());
                for (Long id : mirrorIds) {
                    Logger2.verbose("CalDAVSyncAdapter", "updateRemote() updating id: %d", id);
                    resolver.update(
                            ContentUris.withAppendedId(getContentUri(), id),
                            values,
                            null,
                            null
                    );
                }

                // Exception rows of this event that are flagged deleted are removed locally now
                // that the updated event has been sent.
                resolver.delete(
                        getContentUri(), "deleted=1 AND original_id=?", new String[] {"" + remoteResource.getTimestamp()}
                );


                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.garrobex.intent.action.PIM_MESSAGE_TO_MEETING_HISTORY");

                Uri eventUri = Uri.withAppendedPath(Events.CONTENT_URI, "" + remoteResource.getTimestamp());
                broadcastIntent.setDataAndType(eventUri, "analytics/message");
                broadcastIntent.putExtra("source_type", 2);
                broadcastIntent.putExtra("action_type", 1);
                getContext().sendBroadcast(broadcastIntent, "com.garrobex.pim.permission.INTERNAL");

            } catch (NullPointerException | CodedException e) {
                Logger2.warnWithCause("CalDAVSyncAdapter", e, "Failed to update event %s on server", localResource.getUuid());

                return null;
            }
        } else {
            Logger2.error("CalDAVSyncAdapter", "Could not find event with uid %s", localResource.getUuid());
        }

        Logger2.verbose("CalDAVSyncAdapter", "updateRemote(): etag: %s", etag);

        return etag;
    }

    @Override
    public List<CalendarEntry> findLocalAdds(Long calendarId) {
        Logger2.verbose("CalDAVSyncAdapter", "findLocalAdds(): parentId: %d", calendarId);
        final ArrayList<CalendarEntry> updates = new ArrayList<>();

        // New events are master rows of this calendar with no _sync_id and not deleted; exception
        // rows are left out because they are sent as part of their parent event.
        final String selection = Events.CALENDAR_ID + "=? AND " + Events._SYNC_ID + " IS NULL AND " + Events.ORIGINAL_ID + " IS NULL AND " + getDeletedColumn() + "=0";
        final String[] projections = new String[]{ Events._SYNC_ID, Events.SYNC_DATA1, getIdColumn(), getUidColumn() };

        // Find all new events and add them.
        try (Cursor cursor = resolver.query(Events.CONTENT_URI, projections, selection, new String[]{ calendarId + "" }, null)) {
            if (cursor.moveToFirst()) {
                do {
                    updates.add(new CalendarEntry(
                            cursor.getString(0), // _sync_id
                            cursor.getString(1), // etag
                            cursor.getLong(2), // _id
                            cursor.getString(3)) // uid
                    );
                } while (cursor.moveToNext());
            }
        }

        if (Logger2.isLoggable("CalDAVSyncAdapter", 2)) {
            Logger2.verbose("CalDAVSyncAdapter", "findLocalAdds(): adds: %d", updates.size());
            for (int i = 0; i < updates.size(); i++) {
                Logger2.verbose("CalDAVSyncAdapter", "findLocalAdds(): adding %d : %s", i, DavSyncAdapter.describeResource(updates.get(i)));
            }
        }

        return updates;
    }

    @Override
    public List<CalendarEntry> findLocalDeletes(Long calendarId) {
        Logger2.verbose("CalDAVSyncAdapter", "findLocalDeletes: parentId: %d", calendarId);
        final ArrayList<CalendarEntry> updates = new ArrayList<>();

        // Deletes are deleted master rows, with or without a _sync_id; exception rows are left out
        // because their changes go up with their parent.
        final String selection = Events.CALENDAR_ID + "=? AND " + Events.ORIGINAL_ID + " IS NULL AND " + getDeletedColumn() + "=1";
        final String[] projections = new String[]{ Events._SYNC_ID, Events.SYNC_DATA1, getIdColumn(), getUidColumn() };

        // Find all deleted events and add them.
        try (Cursor cursor = resolver.query(Events.CONTENT_URI, projections, selection, new String[]{ calendarId + "" }, null)) {
            if (cursor.moveToFirst()) {
                do {
                    updates.add(new CalendarEntry(
                            cursor.getString(0), // _sync_id
                            cursor.getString(1), // etag
                            cursor.getLong(2), // _id
                            cursor.getString(3)) // uid
                    );
                } while (cursor.moveToNext());
            }
        }

        if (Logger2.isLoggable("CalDAVSyncAdapter", 2)) {
            Logger2.verbose("CalDAVSyncAdapter", "findLocalDeletes: found: %d", updates.size());
            for (int i = 0; i < updates.size(); i++) {
                Logger2.verbose("CalDAVSyncAdapter", "findLocalDeletes: delete %d : %s", i, DavSyncAdapter.describeResource(updates.get(i)));
            }
        }

        return updates;
    }

    @Override
    public List<CalendarEntry> findLocalUpdates(Long calendarId) {
        Logger2.verbose("CalDAVSyncAdapter", "findLocalUpdates(): parentId: %d", calendarId);
        final List<CalendarEntry> updates = new ArrayList<>();

        // Table indexes
        final int IDX_SYNC_ID   = 0;
        final int IDX_SYNC_DATA = 1;
        final int IDX_ID        = 2;
        final int IDX_UID       = 3;
        final int IDX_ORIG_ID   = 4;

        // Dirty rows are selected when they are master rows with a UID, or exception rows; by SQL
        // precedence the clause reads (master AND uid) OR (exception AND (dirty OR deleted)).
        final String selection = Events.CALENDAR_ID + "=? AND " + getDirtyColumn() + "=1 AND "
                + "(" + Events.ORIGINAL_ID + " IS NULL AND " + getUidColumn() + " IS NOT NULL OR "
                + Events.ORIGINAL_ID + " IS NOT NULL AND (" + getDirtyColumn() + "=1 OR " + getDeletedColumn() + "=1))";

        final String[] projections = new String[]{ Events._SYNC_ID, Events.SYNC_DATA1, getIdColumn(), getUidColumn(), Events.ORIGINAL_ID };

        // Ids of the parent events of dirty instances.
        final Set<Long> parentIds = new HashSet<>();

        // Set of ids that were explicitly returned
        final Set<Long> directIds = new HashSet<>();

        // Find all dirty events and add them, remembering parent ids.
        try (Cursor cursor = resolver.query(Events.CONTENT_URI, projections, selection, new String[]{ calendarId + "" }, Events.ORIGINAL_ID)) {
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.isNull(IDX_ORIG_ID)) {
                        // Event without a parent
                        directIds.add(cursor.getLong(IDX_ID));
                        updates.add(new CalendarEntry(
                                cursor.getString(IDX_SYNC_ID),
                                cursor.getString(IDX_SYNC_DATA),
                                cursor.getLong(IDX_ID), // _id
                                cursor.getString(IDX_UID))
                        );
                    } else if (!directIds.contains(cursor.getLong(IDX_ORIG_ID))) {
                        // Instance will need parent entity
                        parentIds.add(cursor.getLong(IDX_ORIG_ID));
                    }
                } while (cursor.moveToNext());
            }
        }

        // Add the parent events of dirty instances.
        if (parentIds.size() > 0) {
            // The parent ids are numbers from the provider, joined directly into the IN list, for
            // example "_id IN ( 20,35)".
            final String instanceParentSelection = Events._ID + " IN ( " + StringUtils.join(parentIds, ",") + ")";

            try (Cursor cursor = resolver.query(Events.CONTENT_URI, new String[]{ Events._SYNC_ID, Events.SYNC_DATA1, getIdColumn(), getUidColumn() }, instanceParentSelection, null, null)) {
                if (cursor.moveToFirst()) {
                    do {
                        updates.add(new CalendarEntry(
                                cursor.getString(0), // _sync_id
                                cursor.getString(1), // etag
                                cursor.getLong(2), // _id
                                cursor.getString(3)) // uid
                        );
                    } while (cursor.moveToNext());
                }
            }
        }

        if (Logger2.isLoggable("CalDAVSyncAdapter", 2)) {
            Logger2.verbose("CalDAVSyncAdapter", "findLocalUpdates(): updates: %d", updates.size());
            for (int i = 0; i < updates.size(); i++) {
                Logger2.verbose("CalDAVSyncAdapter", "findLocalUpdates(): update: %d : %s", i, DavSyncAdapter.describeResource(updates.get(i)));
            }
        }

        return updates;
    }

    @Override
    public String getCTag(String syncId) {
        final String[] resultColumn = new String[] { Calendars.CAL_SYNC1 };
        final String whereClause = Calendars._SYNC_ID + "=?";
        final String[] whereParams = new String[] { syncId };

        String etag = null;

        try (Cursor cursor = resolver.query(Calendars.CONTENT_URI, resultColumn, whereClause, whereParams, null)) {
            // Returns the CAL_SYNC1 value written by updateCTag for the first calendar with this
            // _sync_id, or null when no row matches or the column is null.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                etag = cursor.getString(0);
            }
        }

        return etag;
    }

    @Override
    public Map<String, Long> getKnownHrefs() {
        final Map<String, Long> known = new HashMap<>();
        try {
            final String userName = this.account.name;
            final String userType = this.account.type;

            final String[] projections = new String[]{ Calendars._ID, Calendars._SYNC_ID };
            final String selectionClause = Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?";

            try (Cursor cursor = this.resolver.query(Calendars.CONTENT_URI, projections, selectionClause, new String[]{ userName, userType }, null)) {
                if (cursor.moveToFirst()) {
                    do {
                        // Map externalId (_sync_id) to the local db id (_id)
                        known.put(cursor.getString(1), cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // Any failure is logged and whatever was read so far is returned, so the caller may
            // see an empty or partial map.
            Logger2.errorWithCause("CalDAVSyncAdapter", e, "Failed to query for existing local calendars");
        }

        return known;
    }
}
