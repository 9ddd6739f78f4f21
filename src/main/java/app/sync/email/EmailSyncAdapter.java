/*
 * Serializes locally created, locally edited and deleted email messages into an ActiveSync sync
 * request. Adds and changes are gathered from FolderMessageQuery only when the account has a
 * particular capability; otherwise both lists are empty, while deletes are always gathered. Each
 * add or change writes subject, a second string, importance, three recipient fields, the body and
 * attachments, in that order, through shared helpers. hasExtraUpsync tells the base class whether
 * deleted synced messages remain to send.
 */
package app.sync.email;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import app.account.setup.MessageStore;
import app.torrarel.FolderMessageQuery;
import app.message.Attachment;
import app.sync3.Event;
import app.sync3.Marker;
import app.sync3.Record2;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.wbxml.WbxmlSerializer;

import eas.EasUtils;
import eas.command.AbstractSyncCommands;
import eas.command.SyncRequestWriter;
import eas.sync.SyncBatch;
import eas.sync.SyncItem;

import java.util.ArrayList;
import java.util.List;

import message.MessageDetails;
import message.MessageSummary;

public class EmailSyncAdapter extends AbstractSyncCommands {

    public EmailSyncAdapter(Account account, FolderValue folder, SyncRequestWriter requestWriter) { super("Email", account, folder, requestWriter); }

    @Override
    protected ArrayList<Record2> getAddItems(Context context) {
        ArrayList<Record2> items = new ArrayList<>();
        // Without the capability, no local messages are offered as adds.
        if (!account.hasCapability(context, 8589934592L)) {
            return items;
        }

        for (MessageValue jdoMessage : FolderMessageQuery.getDirtyLocalMessages(context, folder)) {
            items.add(new MessageSummary(jdoMessage));
        }

        return items;
    }

    @Override
    protected void writeAddItem(WbxmlSerializer s, Record2 item, Context context, SyncBatch batch) {
        // The cast assumes items came from getAddItems. Null subject and sender become empty
        // strings, so the elements are still written.
        MessageSummary summary = (MessageSummary) item;
        s.writeStringElement(148, nullToEmpty(summary.subject));
        s.writeStringElement(153, nullToEmpty(summary.sender));

        writeImportance(summary.size, s);
        writeRecipients(summary.recipient, summary.ccList, summary.bccList, s);

        writeBody(s, context, summary.body);

        // The pending add is looked up by a name built from the account id and the item's end and
        // start times. It is then passed on so the attachment writer can record against it.
        SyncItem syncItem = batch.getPendingAdds(summary.endTime).get(EasUtils.formatSyncName(account.id, item.endTime, summary.startTime));
        writeAttachments(s, context, summary.endTime, summary.attachments, null, syncItem);
    }

    @Override
    protected ArrayList<Event> getChangeItems(Context context) {
        ArrayList<Event> items = new ArrayList<>();
        if (!account.hasCapability(context, 8589934592L)) {
            return items;
        }

        for (MessageValue jdoMessage : FolderMessageQuery.getDirtyServerMessages(context, folder)) {
            items.add(new MessageDetails(jdoMessage));
        }

        return items;
    }

    @Override
    protected void writeChangeItem(WbxmlSerializer s, Event event, Context context, SyncBatch batch) {
        // Mirrors writeAddItem but reads MessageDetails fields. It also copies size and extraData
        // onto the pending update before writing attachments, including the unmatched ones.
        MessageDetails details = (MessageDetails) event;
        s.writeStringElement(148, nullToEmpty(details.subject));
        s.writeStringElement(153, nullToEmpty(details.cc));

        writeImportance(details.timestamp, s);
        writeRecipients(details.from, details.to, details.replyTo, s);

        writeBody(s, context, details.body);

        SyncItem syncItem = batch.getPendingUpdates(event.time).get(event.name);
        syncItem.syncVersion = details.size;
        syncItem.label = details.extraData;
        writeAttachments(s, context, details.time, details.attachments, details.unmatchedAttachments, syncItem);
    }

    @Override
    protected ArrayList<Marker> getDeleteItems(Context context) {
        ArrayList<Marker> deleteItems = new ArrayList<>();
        // Each pair becomes a Marker from its string and long parts, keeping the query's order.
        List<Pair<String, Long>> messageIds = FolderMessageQuery.getDeletedMessageIds(context, folder);

        for (Pair<String, Long> messageId : messageIds) {
            deleteItems.add(new Marker(messageId.first, messageId.second));
        }

        return deleteItems;
    }

    @Override
    public boolean hasExtraUpsync(Context context) {
        return FolderMessageQuery.hasDeletedSyncedMessages(context, folder);
    }

    /**
     * Reads importance from two bits of the given value: 0x800 gives 2, otherwise 0x400 gives 0,
     * otherwise 1. For example, 0xC00 has both bits set and yields 2, because the high bit is
     * checked first.
     */
    private void writeImportance(long timestamp, WbxmlSerializer s) {
        int importance;
        boolean is_high_priority = (timestamp & 0x800L) > 0;
        boolean is_low_priority = (timestamp & 0x400L) > 0;

        if (is_high_priority) {
            importance = 2;
        } else if (is_low_priority) {
            importance = 0;
        } else {
            importance = 1;
        }

        s.writeStringElement(146, String.valueOf(importance));
    }

    /**
     * Always writes all three elements, using empty strings for nulls.
     */
    void writeRecipients(String to, String cc, String bcc, WbxmlSerializer s) {
        s.writeStringElement(150, nullToEmpty(to));
        s.writeStringElement(151, nullToEmpty(cc));
        s.writeStringElement(1430, nullToEmpty(bcc));
    }

    /**
     * Writes nothing when the body, its URI or the text read from it is empty. Body type 0 is sent
     * as "2" and any other type as "1".
     */
    void writeBody(WbxmlSerializer s, Context context, MessageBodyValue body) {
        if (body != null && !TextUtils.isEmpty(body.messageBodyUri)) {
            String text = MessageStore.readUriAsString(context, Uri.parse(body.messageBodyUri));

            if (!TextUtils.isEmpty(text)) {
                s.startTag(1098);
                if (body.type == 0) {
                    s.writeStringElement(1094, "2");
                } else {
                    s.writeStringElement(1094, "1");
                }
                s.writeStringElement(1099, text);
                s.endTag();
            }
        }
    }

    @Override
    protected void writeAttachments(WbxmlSerializer s, Context context, long messageItem, List<? extends Attachment> attachments, List<String> returnList, SyncItem syncItem) {
        super.writeAttachments(s, context, messageItem, attachments, returnList, syncItem);
    }
}
