/*
 * Builds the change and delete parts of an ActiveSync email sync request for message status. It
 * never adds items, sends deleted messages loaded from MessageStore as deletes, and sends dirty
 * messages as changes carrying read state and a follow-up flag. The base class calls the get
 * methods to collect items and the write methods to serialize each one. writeChangeItem also
 * stamps the batch's pending update with the request's folderId.
 */
package app.sync.email;

import android.content.Context;

import app.account.setup.MessageRequest;
import app.account.setup.MessageStore;
import app.common.Logger2;
import app.eas.command.CalendarProvider;
import app.meetings.ContactEntry;
import app.sync3.Event;
import app.sync3.Marker;
import app.sync3.Record2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.wbxml.WbxmlSerializer;

import eas.command.AbstractSyncCommands;
import eas.command.SyncRequestWriter;
import eas.sync.SyncBatch;
import eas.sync.SyncItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class EmailStatusSyncAdapter extends AbstractSyncCommands {
    /**
     * Copied from the request writer at construction; getChangeItems uses it to decide whether
     * label and flag data are loaded.
     */
    private int protocolVersion;

    public EmailStatusSyncAdapter(Account account, FolderValue folder, SyncRequestWriter requestWriter) {
        super("Email", account, folder, requestWriter);

        this.protocolVersion = requestWriter.protocolVersion;
    }

    @Override
    protected ArrayList<Record2> getAddItems(Context context) {
        return new ArrayList<>(); // this sync adapter does not add items
    }

    @Override
    protected ArrayList<Marker> getDeleteItems(Context context) {
        return MessageStore.loadDeletedMessages(context, folder.id);
    }

    @Override
    protected ArrayList<Event> getChangeItems(Context context) {
        // Only versions above 517 ask MessageStore for labels and flags; for example 517 gives
        // false and 518 gives true.
        boolean supportsLabelsFlags = protocolVersion > 517;
        return MessageStore.loadDirtyMessages(context, account.id, folder.id, supportsLabelsFlags, false, false);
    }

    @Override
    protected void writeAddItem(WbxmlSerializer s, Record2 item, Context context, SyncBatch batch) {
        // this sync adapter does not add items
    }

    @Override
    protected void writeChangeItem(WbxmlSerializer s, Event event, Context context, SyncBatch batch) {
        // The cast assumes getChangeItems supplied MessageRequest instances. Read state comes from
        // deleted and flag state from dirty, and a null in either skips that element entirely.
        MessageRequest request = (MessageRequest) event;

        Boolean read = request.deleted;
        Boolean flagStarted = request.dirty;
        long messageId = request.id;

        if (read != null) {
            Logger2.log("EAS", "Sending %s for message serverId:'%s' dbId:'%d'", read ? "read" : "unread", request.name, messageId);
            s.writeStringElement(149, read ? "1" : "0");
        }

        if (flagStarted != null) {
            Logger2.log("EAS", "Sending %s flagged for message serverId:'%s' dbId:'%d'", flagStarted ? "mark" : "unmark", request.name, messageId);

            // Setting the flag writes a full flag element whose two date pairs come from
            // buildFollowUpFlag; clearing it writes the same element empty.
            if (flagStarted) {
                s.startTag(186);
                s.writeStringElement(187, "2");
                s.writeStringElement(189, "FollowUp");

                ContactEntry fd = buildFollowUpFlag();

                s.writeStringElement(606, fd.name).writeStringElement(607, fd.name);
                s.writeStringElement(588, fd.email).writeStringElement(589, fd.email);
                s.endTag();
            } else {
                s.startEmptyTag(186);
            }
        }

        // Expects the batch to already hold a pending update keyed by the event's time and name.
        SyncItem syncItem = batch.getPendingUpdates(event.time).get(event.name);
        syncItem.syncVersion = request.folderId;
    }

    /**
     * Returns a ContactEntry whose name holds the current time and whose email holds the time
     * seven days later, both formatted in GMT. For example, noon on day N gives a due value of
     * noon on day N+7.
     */
    protected ContactEntry buildFollowUpFlag() {
        ContactEntry fd = new ContactEntry();

        long date = System.currentTimeMillis();

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(date);
        fd.name = CalendarProvider.formatDate(c);

        // due one week from now
        c.setTimeInMillis(date + TimeUnit.DAYS.toMillis(7));
        fd.email = CalendarProvider.formatDate(c);

        return fd;
    }
}
