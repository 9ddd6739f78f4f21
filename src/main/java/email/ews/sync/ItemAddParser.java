/*
 * Converts Exchange items into local MessageValue records and queues them as provider operations
 * in the inherited changeBuffer. saveMessage is the entry point: parseMessage loads the full item
 * through fetchItem, then fills the message with scalar fields, state bits, MIME type, S/MIME
 * content, recipients, bodies, attachments and, for meeting messages, calendar data. Calendar data
 * is packed as key/value pairs by ContentValueStore.Builder into one meeting-info string, built by
 * one of four builders depending on the meeting item kind. The property set used for fetches is
 * cached in the shape field and shared by every fetchItem call on this instance. The three
 * BatchOperation hooks all throw, so the class is used only through its package-level helpers.
 */
package email.ews.sync;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.R;

import app.calllog.AttachmentUtilities;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import app.common.ContentValueStore;
import app.common.Logger2;

import ews.CategorySync;
import ews.ErrorMapper;
import ews.EwsCalendarHelper;
import ews.FolderSyncFactory;

import exchange.ews.BasePropertySet;
import exchange.ews.BaseRequestElement;
import exchange.ews.BodyElement;
import exchange.ews.BodyType;
import exchange.ews.CalendarItemType;
import exchange.ContactSchema;
import exchange.ews.EmailAddress;
import exchange.ews.ErrorCode;
import exchange.ews.EwsCalendarItem;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.FlagStatus;
import exchange.ews.Importance;
import exchange.ews.ItemAttachment;
import exchange.ews.ItemBase2;
import exchange.ews.ItemId;
import exchange.MeetingCancellationItem;
import exchange.ews.MeetingMessageItem;
import exchange.MeetingRequestItem;
import exchange.MeetingSchema;
import exchange.ews.MimeContent;
import exchange.ews.PropertySet;
import exchange.Recurrence;
import exchange.ews.ResponseBase;
import exchange.ews.ServiceException;
import exchange.ews.ServiceResponse;

import app.torrarel.MessageUtils;
import app.torrarel.MimeParser;

import folder.util.FolderUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;


import ews.sync2.BatchOperation;

import app.galsarel.provider.MessageContract;

import app.account.setup.AttachmentUtils;
import app.account.setup.MessageClassUtil;
import app.account.setup.MessageStore;

/**
 * The type parameter only satisfies BatchOperation; parseResponse, commitChanges and
 * parseCollection all throw, so work enters through saveMessage or parseMessage instead.
 */
public class ItemAddParser<T extends ServiceResponse> extends BatchOperation<Collection, T> {

    /**
     * Null until getShape first runs, then reused for every fetch; fetchItem's out-of-memory path
     * clears MIME content on this same object.
     */
    private PropertySet shape;

    /**
     * Passes everything to BatchOperation, which supplies the context, connection, account, folder
     * and changeBuffer used throughout this class.
     */
    ItemAddParser(Context context, EwsClient connection, Account account,
                  FolderValue folder, String accountEmail, Bundle extras) {
        super(context, connection, account, folder, accountEmail, extras);
    }

    /**
     * Applies one field type to every address in the list; the list must be non-null, and
     * addresses with an empty email are dropped inside addRecipient.
     */
    private void addRecipients(MessageValue message,
                               List<EmailAddress> recipients, int recipientType) {
        for (EmailAddress emailAddress : recipients) {
            addRecipient(message, emailAddress, recipientType);
        }
    }

    /**
     * Appends contacts in the order from, to, cc, bcc, sender, so one address can appear several
     * times under different field types.
     */
    private void setRecipients(final ItemBase2 ewsItem, final MessageValue message) {
        // Reset the field type of the contacts of an already saved message
        if (!message.isUnsaved()) {
            for (MessageContactValue mc : message.getContacts()) {
                mc.fieldType = -1;
            }
        }

        // Field types: 0 "To", 1 "From", 2 "CC", 3 "BCC", 5 sender
        EmailAddress fromRecipient = getFromRecipient(ewsItem);
        // getFromRecipient can return null when no display name is available for a fallback, in
        // which case no from contact is added.
        if (fromRecipient != null) {
            addRecipient(message, fromRecipient, 1);
        }
        // Find "To" recipients
        List<EmailAddress> recipients = ewsItem.getToRecipients();
        addRecipients(message, recipients, 0);

        // Find "CC" recipients
        recipients = ewsItem.getCcRecipients();
        addRecipients(message, recipients, 2);

        // Find "BCC" recipients
        recipients = ewsItem.getBccRecipients();
        addRecipients(message, recipients, 3);

        // Added even when getFromRecipient already chose the sender, so the same address can be
        // stored with both type 1 and type 5.
        final EmailAddress senderAddr = ewsItem.getSender();
        if (senderAddr != null) {
            addRecipient(message, senderAddr, 5);
        }
    }

    /**
     * Used for a processed, single, non-recurring meeting request whose calendar item was loaded;
     * every value comes from the occurrence except DTSTAMP, which comes from the request.
     */
    private void buildOccurrenceInfo(EwsCalendarItem occurrence,
                                     MeetingRequestItem master, MessageValue message) {
        final ContentValueStore.Builder builder = new ContentValueStore.Builder();
        // The organizer must be non-null, since its address is read directly.
        builder.add("ORGMAIL",
                occurrence.getOrganizer().getAddress());
        builder.add("DTSTAMP",
                EwsCalendarHelper.formatExtendedDateTime(master.getDateTimeStamp()));
        builder.add("DTSTART",
                EwsCalendarHelper.formatExtendedDateTime(occurrence.getStart()));
        builder.add("DTEND",
                EwsCalendarHelper.formatExtendedDateTime(occurrence.getEnd()));
        builder.add("LOC", occurrence.getLocation());
        builder.add("ALLDAY",
                Boolean.toString(occurrence.isAllDayEvent()));
        builder.add("REMINDER",
                Integer.toString(occurrence.getReminderMinutesBeforeStart()));
        builder.add("UID",
                occurrence.getUid());
        builder.add("RESPONSE",
                Boolean.toString(occurrence.isResponseRequested()));
        builder.add("BUSYSTATUS",
                Integer.toString(EwsCalendarHelper.toAvailability(occurrence
                        .getLegacyFreeBusyStatus())));
        CalendarItemType type = occurrence.getCalendarItemType();
        builder.add("INSTANCE_TYPE", type.toString());
        // For exceptions RECURRENCE_ID reuses the start time, so it holds the same formatted value
        // as DTSTART.
        if (type == CalendarItemType.EXCEPTION) {
            builder.add("RECURRENCE_ID",
                    EwsCalendarHelper.formatExtendedDateTime(occurrence
                            .getStart()));
        }
        builder.add("TITLE",
                occurrence.getSubject());
        // Stores the ID of the time zone that EwsCalendarHelper maps from the item's start time
        // zone.
        builder.add("TIMEZONE",
                EwsCalendarHelper.getTimeZone(occurrence.getStartTimeZone()).getID());
        builder.add(
                "SENSITIVITY",
                Integer.toString(EwsCalendarHelper
                        .sensitivityToInt(occurrence.getSensitivity())));
        Recurrence recurrence = occurrence.getRecurrence();
        // Left out entirely for non-recurring items; the rule string is built from the recurrence
        // plus the last occurrence.
        if (recurrence != null) {
            builder.add("RECURRENCE",
                    EwsCalendarHelper.toRuleString(recurrence,
                            occurrence.getLastOccurrence()));
        }
        // The builder's whole contents become a single string, replacing any meeting info already
        // on the message.
        message.setMeetingInfo(builder.toString());
    }

    /**
     * Same key set as buildOccurrenceInfo, but all values come from the fully fetched request,
     * with UID from getICalUid and BUSYSTATUS from the intended rather than the legacy free/busy
     * status.
     */
    private void buildMeetingRequestInfo(MeetingRequestItem request,
                                         MessageValue message) {
        final ContentValueStore.Builder builder = new ContentValueStore.Builder();
        builder.add("ORGMAIL",
                request.getOrganizer().getAddress());
        builder.add("DTSTAMP",
                EwsCalendarHelper.formatExtendedDateTime(request.getDateTimeStamp()));
        builder.add("DTSTART",
                EwsCalendarHelper.formatExtendedDateTime(request.getStart()));
        builder.add("DTEND",
                EwsCalendarHelper.formatExtendedDateTime(request.getEnd()));
        builder.add("LOC", request.getLocation());
        builder.add("ALLDAY",
                Boolean.toString(request.isAllDayEvent()));
        builder.add("REMINDER",
                Integer.toString(request.getReminderMinutesBeforeStart()));
        builder.add("UID",
                request.getICalUid());
        builder.add("RESPONSE",
                Boolean.toString(request.isResponseRequested()));
        builder.add("BUSYSTATUS",
                Integer.toString(EwsCalendarHelper.toAvailability(request
                        .getIntendedFreeBusyStatus())));
        CalendarItemType type = request.getCalendarItemType();
        builder.add("INSTANCE_TYPE", type.toString());
        if (type == CalendarItemType.EXCEPTION) {
            builder.add("RECURRENCE_ID",
                    EwsCalendarHelper.formatExtendedDateTime(request
                            .getStart()));
        }
        builder.add("TITLE", request.getSubject());
        builder.add("TIMEZONE",
                EwsCalendarHelper.getTimeZone(request.getStartTimeZone()).getID());
        builder.add(
                "SENSITIVITY",
                Integer.toString(EwsCalendarHelper
                        .sensitivityToInt(request.getSensitivity())));
        Recurrence recurrence = request.getRecurrence();
        if (recurrence != null) {
            builder.add("RECURRENCE",
                    EwsCalendarHelper.toRuleString(recurrence,
                            request.getLastOccurrence()));
        }
        message.setMeetingInfo(builder.toString());
    }

    /**
     * Reduced fallback when no calendar item is linked: there is no UID, location, recurrence or
     * busy status, and the reminder time serves as both start and end.
     */
    private void buildMeetingInfo(MeetingMessageItem meetingItem,
                                  MessageValue message) {
        final ContentValueStore.Builder builder = new ContentValueStore.Builder();
        // DTSTAMP here is the item's creation time.
        builder.add("DTSTAMP",
                EwsCalendarHelper.formatExtendedDateTime(meetingItem.getDateTimeCreated()));
        final Date reminder = meetingItem.getReminderDueBy();
        // Without a reminder nothing is stored, not even DTSTAMP, and only a warning is logged.
        if (null != reminder) {
            final String dtStart = EwsCalendarHelper.formatExtendedDateTime(reminder);
            builder.add("DTSTART", dtStart);
            builder.add("DTEND", dtStart);
            builder.add("SENSITIVITY", Integer.toString(EwsCalendarHelper.sensitivityToInt(meetingItem.getSensitivity())));
            builder.add("TITLE", meetingItem.getSubject());
            // For cancellations the organizer is taken from the first To recipient, so that list
            // needs at least one entry or get(0) throws.
            if (meetingItem instanceof MeetingCancellationItem) {
                final MeetingCancellationItem cancel = (MeetingCancellationItem) meetingItem;
                builder.add("ORGMAIL", cancel.getToRecipients().get(0).getAddress());
            } else {
                // Other meeting messages use the sender as organizer, which requires a non-null
                // sender.
                builder.add("ORGMAIL", meetingItem.getSender().getAddress());
            }
            message.setMeetingInfo(builder.toString());
        } else {
            Logger2.warn("EWS",
                    "Skipping deleted meeting data with no reminder (id: %s) ", message.remoteId);
        }
    }

    // Body types: 0 is HTML, 1 is plain text
    private void setBody(ItemBase2 ewsItem, MessageValue message,
                         String content, int bodyType) {
        // A saved message has an existing body file overwritten in place; an unsaved message gets
        // a new body created and attached.
        if (!message.isUnsaved()) {
            List<MessageBodyValue> bodies = message.getBodies();
            MessageBodyValue body;
            // With exactly one stored body, it is reused and retyped to the incoming type; with
            // several, only a body already of that type is updated. E.g. a saved message with HTML
            // and text bodies receiving type 1 rewrites only the text body.
            if (bodies.size() == 1) {
                body = bodies.get(0);
                body.type = bodyType;
            } else {
                body = findBodyByType(bodies, bodyType);
            }
            if (body != null) {
                // The in-memory data is cleared, and the new content is written only to the file
                // at messageBodyUri.
                body.data = null;
                if (!MessageStore.writeStringToUri(context,
                        Uri.parse(body.messageBodyUri), content)) {
                    Logger2.warn(
                            "EWS",
                            "Unable to update %s body, save failed",
                            (bodyType == 0) ? "HTML" : "TEXT");
                }
            } else {
                // With no body of the requested type, the new content is dropped and only logged.
                Logger2.info("EWS",
                        "Could not find body with type %d", bodyType);
            }
        } else {
            // New bodies are keyed by the item's unique id and the folder's account id.
            final MessageBodyValue body = MessageStore
                    .createMessageBody(context, ewsItem.getId()
                            .getUniqueId(), bodyType, content, folder.accountId);
            message.addBody(body);
        }
    }

    /**
     * Adds a contact with the given address, display name and field type to the message.
     * Addresses without an email address are skipped.
     *
     * @param address Contact address to add to the message
     * @param type    Field type of the contact
     */
    private void addRecipient(final MessageValue message, final EmailAddress address,
                              final int type) {
        if (!TextUtils.isEmpty(address.getAddress())) {
            final String name = address.getName();
            MessageContactValue recipient = new MessageContactValue();
            recipient.fieldType = type;
            recipient.address = address.getAddress();
            // A missing display name becomes an empty string in both name fields.
            recipient.name = name != null ? name : "";
            recipient.friendlyName = name != null ? name : "";
            recipient.accountId = account.id;
            message.addContact(recipient);
        } else {
            Logger2.warn("EWS", "Unable to create recipient, type:%d", type);
        }
    }

    /**
     * Builds meeting info from the calendar item linked to a non-request meeting message; unlike
     * the request builders it writes no LOC, ALLDAY or REMINDER keys, and DTSTAMP is the item's
     * creation time.
     */
    private void buildAppointmentInfo(EwsCalendarItem calendarItem,
                                      MessageValue message) {
        final ContentValueStore.Builder builder = new ContentValueStore.Builder();
        builder.add("UID", calendarItem.getUid());
        builder.add("DTSTAMP",
                EwsCalendarHelper.formatExtendedDateTime(calendarItem.getDateTimeCreated()));
        builder.add("DTSTART",
                EwsCalendarHelper.formatExtendedDateTime(calendarItem.getStart()));
        builder.add("SENSITIVITY", Integer.toString(EwsCalendarHelper.sensitivityToInt(calendarItem.getSensitivity())));
        builder.add("TITLE", calendarItem.getSubject());
        builder.add("TIMEZONE",
                EwsCalendarHelper.getTimeZone(calendarItem.getStartTimeZone()).getID());
        builder.add("ORGMAIL",
                calendarItem.getOrganizer().getAddress());
        builder.add("DTEND",
                EwsCalendarHelper.formatExtendedDateTime(calendarItem.getEnd()));
        CalendarItemType type = calendarItem.getCalendarItemType();
        builder.add("INSTANCE_TYPE", type.toString());
        if (type == CalendarItemType.EXCEPTION) {
            builder.add("RECURRENCE_ID",
                    EwsCalendarHelper.formatExtendedDateTime(calendarItem
                            .getStart()));
        }
        builder.add("RESPONSE",
                Boolean.toString(calendarItem.isResponseRequested()));
        builder.add("BUSYSTATUS",
                Integer.toString(EwsCalendarHelper.toAvailability(calendarItem
                        .getLegacyFreeBusyStatus())));
        Recurrence recurrence = calendarItem.getRecurrence();
        if (recurrence != null) {
            builder.add("RECURRENCE",
                    EwsCalendarHelper.toRuleString(recurrence,
                            calendarItem.getLastOccurrence()));
        }
        message.setMeetingInfo(builder.toString());
    }

    /**
     * Always throws, so this class cannot be driven through BatchOperation's response parsing.
     */
    @Override
    protected ErrorCode parseResponse(T response) {
        throw new UnsupportedOperationException(
                "Do not use ItemAddParser as a stand alone response parser");
    }

    /**
     * A MARKED flag adds state bit 16384 whatever the folder; after that exactly one folder branch
     * applies, so the read-receipt bit is set only outside folder types 4 and 2.
     */
    void setFlags(ItemBase2 ewsItem, MessageValue message) {
        if (ewsItem.getFlag() != null
                && ewsItem.getFlag().getStatus() == FlagStatus.MARKED) {
            message.markStateSet(16384L);
        }

        if (folder.type == 4) {
            message.markStateSet(16L);
        } else if (folder.type == 2) {
            message.setSecurityState(1L);
        } else if (ewsItem.isReadReceiptRequested()) {
            message.markStateSet(18014398509481984L);
        }
    }

    @SneakyThrows
    void setCalendarData(MeetingMessageItem meetingItem, MessageValue message) {
        // Read once up front; null means the meeting message has no linked calendar item.
        final ItemId calendarItemId = meetingItem.getAssociatedCalendarItemId();
        if (meetingItem instanceof MeetingRequestItem) {
            MeetingRequestItem request = (MeetingRequestItem) meetingItem;
            if (request.isProcessed() && (request.getCalendarItemType() == CalendarItemType.SINGLE)
                    && (request.getRecurrence() == null)) {
                if (null == calendarItemId) {
                    // deleted meeting
                    buildMeetingInfo(meetingItem, message);
                } else {
                    // Uses request.getAssociatedCalendarItemId(), the same id already held in
                    // calendarItemId.
                    EwsCalendarItem calendarItem = connection.loadCalendarItem(request
                            .getAssociatedCalendarItemId(), new PropertySet(BasePropertySet.ALL_PROPERTIES));
                    buildOccurrenceInfo(calendarItem, request, message);
                }
            } else {
                // Re-fetched with RECURRENCE added to the property set; a null result (request not
                // found) leaves meeting info unset.
                MeetingRequestItem fullItem = fetchMeetingRequest(request.getId());
                if (fullItem != null) {
                    buildMeetingRequestInfo(fullItem, message);
                }
            }
        } else {
            final PropertySet set = new PropertySet(BasePropertySet.ALL_PROPERTIES);
            // This fully loaded message is what buildMeetingInfo reads when no calendar item is
            // linked.
            MeetingMessageItem fullMeetingItem = connection.getMeetingMessage(meetingItem.getId(), set);
            if (null != calendarItemId) {
                try {
                    EwsCalendarItem calendarItem = connection.loadCalendarItem(calendarItemId, new PropertySet(BasePropertySet.ALL_PROPERTIES));
                    buildAppointmentInfo(calendarItem, message);
                } catch (ServiceException ex) {
                    ErrorCode errorCode = ErrorMapper.getResponseError(ex);
                    // A missing appointment is only logged and leaves meeting info unset; any
                    // other service error is rethrown.
                    if (errorCode == ErrorCode.ERROR_ITEM_NOT_FOUND) {
                        Logger2.info("EWS",
                                "Appointment does not exist for id: %s", calendarItemId.getUniqueId());
                    } else {
                        throw ex;
                    }
                }
            } else {
                buildMeetingInfo(fullMeetingItem, message);
            }
        }
    }

    /**
     * Always throws; queued operations are left in changeBuffer rather than committed here.
     */
    @Override
    protected void commitChanges() {
        throw new UnsupportedOperationException(
                "Do not use ItemAddParser as a stand alone response parser");
    }

    /**
     * Always throws; items are handled one at a time through saveMessage.
     */
    @Override
    protected ErrorCode parseCollection(Collection parseCollection) {
        throw new UnsupportedOperationException(
                "Collection parsing is not supported.");
    }

    /**
     * Returns the first body whose type matches, or null when none matches or the list is empty.
     */
    MessageBodyValue findBodyByType(List<MessageBodyValue> bodies, int type) {
        MessageBodyValue found = null;
        for (MessageBodyValue body : bodies) {
            if (body.type == type) {
                found = body;
                break;
            }
        }
        return found;
    }

    /**
     * Generates a synthetic "from" if normal cases fail. Uses the display name of the from or
     * sender address and a "no-reply" address at the domain of the account email address.
     *
     * @param ewsItem the item to read the display name from
     * @return the generated address, or null if no display name or account address is available
     */
    EmailAddress buildFallbackFrom(ItemBase2 ewsItem) {
        EmailAddress rc = null;
        String name = null;
        final EmailAddress from = ewsItem.getFrom();
        if (from != null && !TextUtils.isEmpty(from.getName())) {
            name = from.getName();
        }

        // The sender's name is consulted only when from has no name.
        if (TextUtils.isEmpty(name)) {
            final EmailAddress sender = ewsItem.getSender();
            if (sender != null && !TextUtils.isEmpty(sender.getName())) {
                name = sender.getName();
            }
        }

        if (!TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(account.emailAddress)) {
                String email = account.emailAddress;
                // Keeps the part of the account address from '@' onward, so an account at some
                // domain yields no-reply@ that domain. The account address must contain '@', since
                // indexOf otherwise returns -1 and substring(-1) throws.
                email = "no-reply" + email.substring(email.indexOf("@"));
                rc = new EmailAddress(email, name);
            }
        }
        return rc;
    }

    /**
     * Picks the "from" address of the item: the from address, then the sender address, then the
     * first reply-to address. Otherwise the account address is used for drafts and own messages,
     * or a fallback address is generated.
     *
     * @param ewsItem the item to read the addresses from
     * @return the address to use as "from", may be null
     */
    EmailAddress getFromRecipient(ItemBase2 ewsItem) {
        EmailAddress rc;
        final EmailAddress from = ewsItem.getFrom();
        if (from != null && !TextUtils.isEmpty(from.getAddress())) {
            // preferred condition - from exists and has a valid address
            rc = from;
        } else {
            final EmailAddress sender = ewsItem.getSender();
            if (sender != null && !TextUtils.isEmpty(sender.getAddress())) {
                rc = sender;
            } else {
                List<EmailAddress> addresses = ewsItem.getReplyTo();
                // The reply-to list is expected to be non-null; it is only tested for size.
                if (addresses.size() > 0) {
                    // use the first reply-to address, with the display name of "from" if set
                    if (from != null && !TextUtils.isEmpty(from.getName())) {
                        addresses.get(0).setName(from.getName());
                    }
                    rc = addresses.get(0);
                } else if (ewsItem.isDraft() || ewsItem.isFromMe()) {
                    rc = new EmailAddress(account.emailAddress, account.displayName);
                } else {
                    Logger2.debug("EWS",
                            "Unable to create 'from' recipient for message, generate something");
                    // May still return null, which setRecipients treats as no from contact.
                    rc = buildFallbackFrom(ewsItem);
                }
            }
        }
        return rc;
    }

    /**
     * Built from the folder type once per instance; later calls return the same object, including
     * any change fetchItem made to it.
     */
    PropertySet getShape() {
        if (shape == null) {
            shape = FolderSyncFactory.getPropertySet(folder.type, false);
        }
        return shape;
    }

    /**
     * Loads the full item with the cached shape and degrades on failure. On a first
     * OutOfMemoryError it retries without MIME and prefixes the body with the too-large notice; a
     * second one, or item-not-found, returns null. Meeting-message connection failures return
     * null, invalid operations retry with a reduced property list, and any other ServiceException
     * propagates.
     */
    @SneakyThrows
    EwsContact fetchItem(EwsContact item) {
        EwsContact fullItem = null;
        try {
            fullItem = connection.getMessage(item.getId(), getShape());
        } catch (OutOfMemoryError exception) {
            Logger2.info("EWS",
                    "Error getting message, out of memory... Retrying without MIME content");
            final PropertySet shape = getShape();
            // Clears MIME on the cached shape itself, so later fetches by this instance also go
            // without MIME content.
            shape.setIncludeMimeContent(false);
            try {
                fullItem = connection.getMessage(item.getId(), shape);
                BodyElement body = fullItem.getBody();
                // With no body, an empty HTML body is created so the notice can still be shown.
                if (body == null) {
                    body = new BodyElement(BodyType.HTML);
                    fullItem.setBody(body);
                }
                StringBuilder bodyStr = new StringBuilder();
                bodyStr.append(context.getResources().getString(
                        R.string.message_too_large));
                // The separator follows the body type. E.g. an HTML body "Hi" becomes the notice
                // followed by "<br><br>Hi", while a text body gets two newlines instead.
                bodyStr.append(body.getBodyType() == BodyType.HTML ? "<br><br>"
                        : "\n\n");
                if (body.getText() != null) {
                    bodyStr.append(body.getText());
                }
                body.setText(bodyStr.toString());
            } catch (OutOfMemoryError exception2) {
                Logger2.info("EWS",
                        "Error getting message, out of memory... Ignoring");
                fullItem = null;
            }
        } catch (ServiceException exception) {
            final ErrorCode errorCode = ErrorMapper.getResponseError(exception);
            if (ErrorCode.ERROR_ITEM_NOT_FOUND == errorCode) {
                Logger2.info("EWS",
                        "Error getting message, item not found... Ignoring");
            } else if ((item instanceof MeetingMessageItem)
                    && ErrorCode.ERROR_CONNECTION_FAILED == errorCode) {
                Logger2.warnException("EWS", exception,
                        "Error getting MeetingMessage item, "
                                + "possible permissions error... Ignoring");
            } else if ((item instanceof MeetingMessageItem)
                    && ErrorCode.ERROR_INVALID_OPERATION == errorCode) {
                Logger2.warnException("EWS", exception,
                        "Error getting MeetingMessage item (InvalidOperation), "
                                + "re-trying with smaller set of properties");
                // The reduced shape is every property except start time zone and the
                // adjacent/conflicting meeting fields, keyed by ID only. This retry has no
                // handler, so a second ServiceException propagates.
                final List<BaseRequestElement> props = ContactSchema.getAllProperties();
                props.remove(MeetingSchema.START_TIME_ZONE);
                props.remove(ContactSchema.ADJACENT_MEETING_COUNT);
                props.remove(ContactSchema.ADJACENT_MEETINGS);
                props.remove(ContactSchema.CONFLICTING_MEETING_COUNT);
                props.remove(ContactSchema.CONFLICTING_MEETINGS);
                PropertySet shape = new PropertySet(BasePropertySet.ID, props);
                fullItem = connection.getMessage(item.getId(), shape);
            } else {
                throw exception;
            }
        }
        return fullItem;
    }

    /**
     * Requests all properties plus RECURRENCE and casts the result, so the id must refer to a
     * meeting request. Invalid-operation errors retry once with the reduced property list and
     * rethrow if that also fails; item-not-found returns null; other errors are logged and
     * rethrown.
     */
    @SneakyThrows
    MeetingRequestItem fetchMeetingRequest(ItemId remoteId) {
        try {
            List<BaseRequestElement> properties = new ArrayList<>();
            properties.add(ContactSchema.RECURRENCE);
            PropertySet set = new PropertySet(BasePropertySet.ALL_PROPERTIES, properties);
            return (MeetingRequestItem) connection.getMeetingMessage(remoteId, set);
        } catch (ServiceException exception) {
            final ErrorCode errorCode = ErrorMapper.getResponseError(exception);
            if (ErrorCode.ERROR_INVALID_OPERATION == errorCode) {
                Logger2.warnException("EWS", exception,
                        "Error getting MeetingMessage item (InvalidOperation), "
                                + "re-trying with smaller set of properties");
                List<BaseRequestElement> minimumProperties = ContactSchema.getAllProperties();
                minimumProperties.remove(MeetingSchema.START_TIME_ZONE);
                minimumProperties.remove(ContactSchema.ADJACENT_MEETING_COUNT);
                minimumProperties.remove(ContactSchema.ADJACENT_MEETINGS);
                minimumProperties.remove(ContactSchema.CONFLICTING_MEETING_COUNT);
                minimumProperties.remove(ContactSchema.CONFLICTING_MEETINGS);
                PropertySet shape = new PropertySet(BasePropertySet.ID,
                        minimumProperties);

                try {
                    return (MeetingRequestItem) connection.getMeetingMessage(remoteId, shape);
                } catch (ServiceException exception2) {
                    Logger2.error("EWS", exception2,
                            "Error loading meeting request (id: %s) for message",
                            remoteId.getUniqueId());
                    throw exception2;
                }
            } else if (ErrorCode.ERROR_ITEM_NOT_FOUND == errorCode) {
                Logger2.info("EWS",
                        "MeetingRequest does not exist for id: %s. Ignoring.",
                        remoteId.getUniqueId());
            } else {
                Logger2.error("EWS", exception,
                        "Error loading appointment (id: %s) for meeting message",
                        remoteId.getUniqueId());
                throw exception;
            }
        }
        return null;
    }

    /**
     * Always parses into a fresh MessageValue; when parseMessage returns null because the item
     * could not be fetched, nothing is queued.
     */
    void saveMessage(EwsContact ewsMessage) {
        MessageValue message = new MessageValue();
        message = parseMessage(message, ewsMessage);
        if (message == null) {
            return;
        }
        // Queues the message's operations and then a notification for the message table, both into
        // the shared changeBuffer.
        MessageStore.buildMessageOperations(context, message, changeBuffer, true);
        changeBuffer.addNotifyUri(MessageContract.MessageTable.CONTENT_URI);
    }

    /**
     * Existing attachments are cleared first, so an item with no attachments leaves the message
     * with none.
     */
    void setAttachments(ItemBase2 ewsItem, MessageValue message) {
        message.clearAttachments();
        final List<ResponseBase> attachments = ewsItem.getAttachments();
        if (attachments.size() == 0) {
            return;
        }
        List<MessageAttachmentValue> converted = new ArrayList<>(
                attachments.size());
        for (final ResponseBase attachment : attachments) {
            MessageAttachmentValue toSave = new MessageAttachmentValue();
            toSave.size = attachment.getSize();
            toSave.name = attachment.getName();
            toSave.remoteId = attachment.getId();
            // Only item attachments with a content type keep it; all others get a type guessed
            // from the file name, which may be null.
            if (attachment instanceof ItemAttachment
                    && attachment.getContentType() != null) {
                toSave.mimeType = attachment.getContentType();
            } else {
                toSave.mimeType = AttachmentUtilities
                        .resolveMimeType(attachment.getName(),
                                null);
            }
            // With a null MIME type the name is kept exactly as sent.
            if (toSave.mimeType != null) {
                toSave.name = AttachmentUtilities
                        .appendExtension(toSave.name,
                                toSave.mimeType);
            }
            toSave.accountId = folder.accountId;
            // Only inline attachments carry a content id
            String contentId = attachment.isInline() ?
                    attachment.getContentId() : null;
            if (!TextUtils.isEmpty(contentId)) {
                // Reached only when the first isInline() call was true, since contentId is null
                // otherwise.
                AttachmentUtils.setContentId(toSave, contentId, !attachment.isInline());
            }
            converted.add(toSave);
        }
        message.addAttachments(converted);
    }

    /**
     * Prefers the item's Body element; otherwise stores the HTML and plain-text forms separately
     * when present. E.g. an empty Body with both getHtmlText and getPlainText set calls setBody
     * twice, first with type 0 and then with type 1.
     */
    void setMessageBody(ItemBase2 ewsItem, MessageValue message) {
        final BodyElement body = ewsItem.getBody();
        if (body != null && !TextUtils.isEmpty(body.getText())) {
            // Any body type other than TEXT is stored as HTML (type 0).
            setBody(ewsItem, message, body.getText(),
                    body.getBodyType() == BodyType.TEXT ? 1
                            : 0);
        } else {
            String bodyContent = ewsItem.getHtmlText();
            if (!TextUtils.isEmpty(bodyContent)) {
                setBody(ewsItem, message, bodyContent, 0);
            }
            bodyContent = ewsItem.getPlainText();
            if (!TextUtils.isEmpty(bodyContent)) {
                setBody(ewsItem, message, bodyContent, 1);
            }
        }
    }

    /**
     * LOW and HIGH set send state 1024 and 2048, and other values leave it untouched. Importance
     * must be non-null, since switching on null throws.
     */
    void setImportance(ItemBase2 ewsItem, MessageValue message) {
        final Importance importance = ewsItem.getImportance();
        switch (importance) {
            case LOW:
                message.setSendState(1024L);
                break;
            case HIGH:
                message.setSendState(2048L);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the same message object filled from the fetched item, or null when fetchItem could
     * not load it. Order matters: message class flags are set before setMessageClass and
     * saveMimeContent read messageClass, and the S/MIME check before setAttachments sees any class
     * change made by saveMimeContent.
     */
    MessageValue parseMessage(MessageValue message, EwsContact item) {
        MessageValue toReturn = message;
        // Fetch the item directly
        EwsContact localItem = fetchItem(item);
        if (localItem == null) {
            return null;
        }
        // From here on the fetched copy is used; the argument only supplied the id.
        item = localItem;
        final ItemBase2 ewsItem = (ItemBase2) item;

        message.accountId = folder.accountId;
        message.setFolderId(folder.id, folder.type);
        message.subject = ewsItem.getSubject();
        message.timestamp = ewsItem.getDateTimeReceived().getTime();
        message.conversationServerId = ewsItem.getConversationId().getUniqueId();
        message.remoteId = ewsItem.getId().getUniqueId();
        message.bodyPreview = ewsItem.getPreview();
        setImportance(ewsItem, message);
        setSeenFlag(ewsItem, message);
        setFlags(ewsItem, message);
        message.creationTimestamp = System.currentTimeMillis();
        // The change key is kept in sync5, the column ItemDeleteUpdateParser also rewrites after a
        // move.
        message.setSync5(ewsItem.getId().getChangeKey());
        // Need initial setting for checks later on
        MessageUtils.setMessageClassFlags(message, ewsItem.getItemClass(), folder.type);
        setMessageClass(message, ewsItem);
        saveMimeContent(ewsItem, message);
        setRecipients(ewsItem, message);
        setMessageBody(ewsItem, message);
        if (!MessageClassUtil.isSmimeType(message.messageClass)) {
            setAttachments(ewsItem, message);
        }
        // Snapshots the state as a decimal string after the setters above have run.
        message.sync1 = String.valueOf(message.getState());
        // Tests the fetched item, not the original argument, for a meeting message.
        if (item instanceof MeetingMessageItem) {
            setCalendarData((MeetingMessageItem) item, message);
        }

        // Import any missing categories
        message.setCategories(item.getCategories());
        // Categories are copied onto the message first, then any not yet known are synced for the
        // account.
        CategorySync.syncIfMissing(context, connection, account, item.getCategories());
        return toReturn;
    }

    /**
     * Handles only S/MIME classes. Existing attachments are cleared, MIME bytes are taken from the
     * item or fetched separately when absent or empty, and then parsed into the message and
     * stored.
     */
    void saveMimeContent(ItemBase2 ewsItem, MessageValue message) {
        if (MessageClassUtil.isSmimeType(message.messageClass)) {
            Logger2.info("EWS",
                    "Save mime content for message, class:%d folder:%s",
                    message.messageClass, FolderUtils.getFolderTypeName(folder.type));
            message.clearAttachments();
            byte[] mimeBytes = null;
            MimeContent mimeContent = ewsItem.getMimeContent();
            int mimeLength = -1;
            if (mimeContent != null) {
                ByteBuffer buffer = mimeContent.getContent();
                // array() is the whole backing array, so limit() is kept as the valid length and
                // passed along with it.
                mimeBytes = buffer.array();
                mimeLength = buffer.limit();
            }
            // Any of a null array, a zero-length array or a zero limit triggers a separate MIME
            // fetch.
            if (mimeBytes == null || mimeBytes.length == 0 || mimeLength == 0) {
                try {
                    EwsContact msg = connection.getMimeMessage(ewsItem.getId());
                    MimeContent mimeData = msg.getMimeContent();
                    if (mimeData != null) {
                        ByteBuffer buffer = mimeData.getContent();
                        mimeBytes = buffer.array();
                        mimeLength = buffer.limit();
                    }
                } catch (OutOfMemoryError ex) {
                    // Replace the content with a plain text notice
                    MessageBodyValue body = new MessageBodyValue();
                    // On OOM the message gets a single plain-text body (type 1) holding the
                    // too-large notice, and messageClass becomes 10.
                    body.state = 1;
                    body.type = 1;
                    body.data = context.getResources().getString(
                            R.string.message_too_large).getBytes(StandardCharsets.UTF_8);
                    message.setBody(body);
                    message.messageClass = 10;
                }
            }
            if (mimeBytes != null && mimeBytes.length > 0 && mimeLength > 0) {
                // Parsing and storage both receive the valid length alongside the array.
                MimeParser.parseMessageMimeBytes(context, message, mimeBytes, mimeLength);
                MessageUtils.storeMimeBytes(context, message, mimeBytes, mimeLength, account.id,
                        false);
            } else {
                // Reached when neither source produced usable bytes; the message keeps whatever
                // body it already had.
                Logger2.info("EWS",
                        "Unable to save mime content for message, class:%d", message.messageClass);
            }
        }
    }

    /**
     * Sets the row MIME type, not the class. Meeting classes get the meeting-message type, except
     * meeting requests in folder type 4, which stay email-message like every non-meeting class.
     */
    void setMessageClass(MessageValue message, ItemBase2 ewsItem) {
        if (MessageClassUtil.isMeetingType(message.messageClass)) {
            if ((folder.type == 4) &&
                    (ewsItem instanceof MeetingRequestItem)) {
                message.setMimeType("vnd.android.cursor.item/vnd.bb.email-message");
            } else {
                message.setMimeType("vnd.android.cursor.item/vnd.bb.meeting-message");
            }
        } else {
            message.setMimeType("vnd.android.cursor.item/vnd.bb.email-message");
        }
    }

    void setSeenFlag(ItemBase2 ewsItem, MessageValue message) {
        boolean read = ewsItem.isRead();
        // Messages in folders of type 4 are always marked as read
        if (folder.type == 4) {
            read = true;
        }
        message.setRead(read);
    }

}
