package app.ews;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.text.TextUtils;

import com.garrobex.email.provider.contract.Account;

import java.util.ArrayList;

import app.common.Logger2;
import ews.ErrorMapper;
import ews.EwsCalendarHelper;
import ews.FormatUtils;
import exchange.ews.AcceptItem;
import exchange.ews.BasePropertySet;
import exchange.ews.BodyElement;
import exchange.ews.BodyType;
import exchange.ews.DeclineItemResponse;
import exchange.ews.ErrorCode;
import exchange.ews.EwsContact;
import exchange.ews.FolderId2;
import exchange.ews.FolderType;
import exchange.ews.ItemBase;
import exchange.ews.ItemId;
import exchange.OccurrenceReference;
import exchange.ews.PropertySet;
import exchange.ews.SaveMode;
import exchange.ews.ServiceException;
import exchange.ews.ServiceResponse;
import exchange.ews.TentativelyAcceptItem;
import app.torrarel.CalendarProperty;
import app.torrarel.CalendarUtilities;
import app.job.TaskResult;
import app.account.setup.MessageStore;

/**
 * MeetingResponse: sends a meeting response, deletes the invite email on the server and updates the local event
 */
public class MeetingResponse extends ServiceCommand {
    /**
     * Taken from the "EVENT_VALUES" argument. perform dereferences it at once, so the argument is
     * required.
     */
    private ContentValues eventValues;
    /**
     * Matches one event's extended properties (event_id is bound as the argument) named as one of
     * the three response properties. updateEventStatus deletes these before storing the new
     * status.
     */
    private static final String eventSelection =
        "event_id=? AND (" +
        "name=\"" + CalendarProperty.NOTIFY_ORGANISER.toString() + "\" OR " +
        "name=\"" + CalendarProperty.MESSAGE_TEXT.toString() + "\" OR " +
        "name=\"" + CalendarProperty.USER_ATTENDEE_STATUS.toString() + "\")";

    public MeetingResponse(Context context, Account account, Bundle arguments) {
        super(context, account, arguments);
        eventValues = arguments.getParcelable("EVENT_VALUES");
    }

    /**
     * Looks up the invite email by calendar UID and, for an exception instance, by its formatted
     * original instance time. If the instance time equals DTSTART, nothing is deleted. Server
     * failures are only logged, and the response already sent stays sent.
     */
    private void deleteInviteFromServer() {
        String calendarUid = CalendarUtilities.getCalendarUid(eventValues);
        Long originalTime = eventValues.getAsLong(Events.ORIGINAL_INSTANCE_TIME);
        String remoteOriginalTime = null;
        if (originalTime != null) {
            Long originalStart = eventValues.getAsLong(Events.DTSTART);
            boolean originalTimeEqOriginalStart = originalTime.equals(originalStart);
            if (originalTimeEqOriginalStart) {
                Logger2.info("EWS", "Instance start time equal to original start time");
                return;
            }
            remoteOriginalTime = FormatUtils.formatTime(originalTime);
        }
        // The time stays null for events that have no original instance time.
        String remoteId = MessageStore.getMeetingInviteRemoteId(context, account.id, calendarUid, remoteOriginalTime);
        if (remoteId != null) {
            try {
                ServiceResponse response = service.deleteItem(new ItemId(remoteId));
                if (!response.isSuccess()) {
                    Logger2.info("EWS", "Delete from server not successful. Response: %s", response.getMessageText());
                }
            } catch (ServiceException e) {
                Logger2.logException("EWS", e, "Deleting calendar email from server encountered error");
            }
        }
        else {
            Logger2.info("EWS", "Could not find remote id of message invite");
        }
    }

    @Override
	public TaskResult perform() {
        Logger2.debug("EWS", "MeetingResponse.execute(): %s", eventValues.toString());

        String messageText = eventValues.getAsString(CalendarProperty.MESSAGE_TEXT.getExtPropName());
        boolean haveText =  (messageText != null) && !messageText.isEmpty();

        // Missing flags count as false, so without RESPONSE_REQUESTED no response is ever sent.
        boolean notifyOrganiser = EwsCalendarHelper.getBoolean(eventValues, CalendarProperty.NOTIFY_ORGANISER.getExtPropName(), false);
        boolean responseRequested = EwsCalendarHelper.getBoolean(eventValues, CalendarProperty.RESPONSE_REQUESTED.getExtPropName(), false);
        // A null id means the server item could not be found, and the command ends with
        // ITEM_NOT_FOUND before anything is sent or updated.
        ItemId originalItemId = findOriginalItem();

		// Check if the original calendar item in the server could not be found
        if (originalItemId == null) {
            return new TaskResult(ErrorCode.ERROR_ITEM_NOT_FOUND);
        }
        String userAttendeeStatus = eventValues.getAsString(CalendarProperty.USER_ATTENDEE_STATUS.getExtPropName());
        // SELF_ATTENDEE_STATUS must be present: a missing value fails when unboxed to int.
        int selfAttendeeStatus = eventValues.getAsInteger(Events.SELF_ATTENDEE_STATUS);
        int attendeeStatusInt = 0;

        try {
            // A missing or non-numeric stored status leaves 0.
            if (userAttendeeStatus != null) attendeeStatusInt = Integer.parseInt(userAttendeeStatus);
        } catch (NumberFormatException e) {
            Logger2.warn("EWS", "userAttendeeStatus should be an int, using default");
        }

        // Only send a meeting response if there's text or the attendee status differs from the stored one,
        // and a response was requested.
        boolean requestedStatusEqualsStored = selfAttendeeStatus != attendeeStatusInt;

        // The flag is true when the statuses differ. Example: self status 1 with stored status 2
        // sends when a response is requested. Equal statuses and no text skip the send.
        if ( ( haveText || requestedStatusEqualsStored ) && responseRequested ) {
            ItemBase responseItem = createResponseItem(selfAttendeeStatus, originalItemId, messageText);
            TaskResult taskResult = sendResponse(selfAttendeeStatus, responseItem, notifyOrganiser);
            // sendResponse returns null on success. A non-null result stops here, before any local
            // update, and only a permission error clears eventValues.
            if (taskResult != null) {
                if (ErrorMapper.isPermissionError(taskResult.status)) {
                    eventValues.clear();
                }
                return taskResult;
            }
        }

        // Update the local event unless the meeting was declined
        if (selfAttendeeStatus != CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
            updateEventStatus(eventValues.getAsLong(Events._ID), selfAttendeeStatus, originalItemId);
        }

		return new TaskResult();
	}

    /**
     * For an exception (ORIGINAL_SYNC_ID set) the occurrence is loaded from the server to get its
     * own id, and null is returned if it is not found. Otherwise _SYNC_ID is used with no server
     * call.
     */
    ItemId findOriginalItem() {
        String eventSyncId = eventValues.getAsString(Events.ORIGINAL_SYNC_ID);

        ItemId itemId = null;
        //This means that this is an exception
        if (!TextUtils.isEmpty(eventSyncId)) {
            OccurrenceReference occurrence = EwsCalendarHelper.findOccurrence(context.getContentResolver(),
                    CalendarUtilities.addAccountParams(Events.CONTENT_URI, account.getEmailAddress()), new ItemId(eventSyncId),
                    eventValues.getAsLong(Events.ORIGINAL_INSTANCE_TIME), eventValues.getAsString(Events.ORIGINAL_ID));
            EwsContact item = EwsCalendarHelper.loadEvent(service, occurrence, new PropertySet(BasePropertySet.ID));

            if (item == null) {
                return null;
            }
            itemId = item.getItemId();
        } else {
            itemId = new ItemId(eventValues.getAsString(Events._SYNC_ID));
        }
        return itemId;
    }

    /**
     * @return the response item for the given response type, or null for any other type
     */
    ItemBase createResponseItem(int responseType, ItemId originalItemId, String messageText) {

        ItemBase responseItem = null;

        switch(responseType) {
            case Attendees.ATTENDEE_STATUS_ACCEPTED:
                responseItem = new AcceptItem(originalItemId);
                break;
            case Attendees.ATTENDEE_STATUS_DECLINED:
                responseItem = new DeclineItemResponse(originalItemId);
                break;
            case Attendees.ATTENDEE_STATUS_TENTATIVE:
                responseItem = new TentativelyAcceptItem(originalItemId);
                break;
        }
        if (responseItem != null) {
            if (!TextUtils.isEmpty(messageText)) {
                responseItem.setBody(new BodyElement(messageText, BodyType.TEXT));
            }
        }
        return responseItem;
    }

    /**
     * The responseType is equal to a SelfAttendeeStatus
     */
    TaskResult sendResponse(int responseType, ItemBase responseItem, boolean copyOnServer) {
        // The caller passes notifyOrganiser here: true maps to SEND_AND_SAVE_COPY, false to
        // SAVE_ONLY.
        SaveMode saveMode = copyOnServer ? SaveMode.SEND_AND_SAVE_COPY : SaveMode.SAVE_ONLY;
        try {
            if (responseItem != null) {
                FolderId2 sentItems = new FolderId2(FolderType.SENT_ITEMS);
                switch (responseType) {
                    case Attendees.ATTENDEE_STATUS_ACCEPTED:
                        service.acceptItem((AcceptItem) responseItem, saveMode, sentItems);
                        break;

                    case Attendees.ATTENDEE_STATUS_DECLINED:
                        service.declineItem((DeclineItemResponse) responseItem, saveMode, sentItems);
                        break;

                    case Attendees.ATTENDEE_STATUS_TENTATIVE:
                        service.tentativelyAcceptItem((TentativelyAcceptItem) responseItem, saveMode, sentItems);
                        break;
                }

                // The invite is deleted only after the response call returned without an
                // exception. Its own failures do not change the result.
                deleteInviteFromServer();
            }
        } catch (ServiceException e) {
            Logger2.logException("EWS", e, "Error sending meeting response");
            // Only ServiceException is mapped to a result; other exceptions propagate.
            return new TaskResult(ErrorMapper.getResponseError(e));
        }

        String responseTypeName =  EwsCalendarHelper.toAttendeeStatus(responseType).name();
        Logger2.debug("EWS", "Meeting response sent - type: %s", responseTypeName);

        // Null signals success to perform.
        return null;
    }

    /**
     * Update the event status within the calendar provider.
     */
    void updateEventStatus(long eventId, int responseType, ItemId originalItemId)  {
        String newChangeKey = null;
        // Need to get the new ChangeKey of the item
        try {
            // If this fails the key stays null and SYNC_DATA5 is left as it was.
            newChangeKey = service.getItemWithProperties(originalItemId, BasePropertySet.ID).getItemId().getChangeKey();
        } catch (ServiceException e) {
            Logger2.logException("EWS", e, "Error getting new change key");
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentValues cv = new ContentValues();

        // Clear the dirty flag
        cv.put(Events.DIRTY, 0);
        cv.put(Events.STATUS, CalendarUtilities.weekOfMonthFlag(responseType));
        cv.put(Events.SYNC_DATA4, CalendarUtilities.getSequenceNumber(eventValues, false));
        // Set the availability from the response type
        cv.put(Events.AVAILABILITY, EwsCalendarHelper.toResponseCode(responseType));

        if (newChangeKey != null) {
            cv.put(Events.SYNC_DATA5, newChangeKey);
        }

        // All three operations go in one batch: update the event, delete the response properties,
        // insert the new status. The delete must come before the insert, because eventSelection
        // also matches USER_ATTENDEE_STATUS and would remove the new row.
        ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
                CalendarUtilities.addAccountParams(Events.CONTENT_URI, account.emailAddress), eventId))
                .withValues(cv).build());
        String[] selectionArgs = {String.valueOf(eventId)};
        Uri extendedPropertiesUri = CalendarUtilities.addAccountParams(ExtendedProperties.CONTENT_URI, account.emailAddress);
        // Remove the response related extended properties
        ops.add(ContentProviderOperation.newDelete(extendedPropertiesUri).withSelection(eventSelection, selectionArgs).build());
        // Store the attendee status as a new extended property
        ContentValues cv1 = new ContentValues();

        cv1.put(ExtendedProperties.NAME, CalendarProperty.USER_ATTENDEE_STATUS.toString());
        cv1.put(ExtendedProperties.VALUE, responseType);
        cv1.put(ExtendedProperties.EVENT_ID, eventId);
        ops.add(ContentProviderOperation.newInsert(extendedPropertiesUri).withValues(cv1).build());
        try {
            // A failed batch is only logged, and perform still reports success.
            context.getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
        } catch (Exception e) {
            Logger2.logException("EWS", e, "MeetingResponse: commitOps Error");
        }
    }

    @Override
    public String getName() {
        return "MeetingResponse";
    }
}
