package app.calendar2;

import java.util.ArrayList;
import java.util.List;

import ews.sync2.EwsUpSyncParser;

import exchange.ews.CancelCalendarItemResponse;
import exchange.ews.EwsContact;
import exchange.ews.EnumConverter;
import exchange.ews.EwsClient;
import exchange.ews.ItemId;
import exchange.ews.DeclineItemResponse;
import exchange.ews.EwsCalendarItem;
import exchange.ews.EmptyItemResponse;
import exchange.ews.ServiceException;
import exchange.ews.ItemSchema;
import exchange.ews.BasePropertySet;
import exchange.ews.PropertySet;
import exchange.ews.ServiceResponse;
import exchange.ews.BaseRequestElement;
import exchange.ews.ErrorCode;
import exchange.ews.MeetingItemType;
import exchange.ews.ResponseKind;

import app.folder.ObjectDeleter;

import lombok.SneakyThrows;

/**
 * Deletes calendar items by first sending the reply the user's role calls for, so the other side
 * learns of the removal instead of the item simply vanishing.
 */
public class MeetingResponseBuilder extends ObjectDeleter {

    public MeetingResponseBuilder(EwsClient client, EwsUpSyncParser parser, boolean sendToServer) {
        super(client, parser, sendToServer);
    }

    // Organizer cancels the meeting; if the recipients are invalid the item is just deleted.
    @SneakyThrows
    private void addOrganizerResponse(EwsCalendarItem event, List<ServiceResponse> responses) {
        try {
            responses.add(service.sendEvent(new CancelCalendarItemResponse(event.getItemId())));
        } catch (ServiceException se) {
            // Only the invalid-recipients error falls back to a plain delete; any other service
            // error propagates out of deleteObjects.
            if (EnumConverter.parseErrorCode(se.getErrorCodeText()) == ErrorCode.ERROR_INVALID_RECIPIENTS) {
                responses.add(service.deleteItem(event.getItemId()));
            } else {
                throw se;
            }
        }
    }

    @Override
    public List<ServiceResponse> deleteObjects(List<ItemId> objects) {
        List<BaseRequestElement> shapes = new ArrayList<BaseRequestElement>();
        shapes.add(ItemSchema.ITEM_CLASS);
        shapes.add(ItemSchema.RESPONSE_KIND);
        shapes.add(ItemSchema.MEETING_ITEM_TYPE);
        PropertySet ps = new PropertySet(BasePropertySet.ID, shapes);
        // Fetch only the id plus item class, response kind and meeting type; the branch below is
        // chosen from these.
        List<EmptyItemResponse> response = service.getItemList(objects, ps);

        List<ServiceResponse> result = new ArrayList<ServiceResponse>();
        for (EmptyItemResponse itemResponse : response) {
            for (EwsContact item : itemResponse.getItems()) {
                // Items that are not calendar items are skipped and add no entry, so the result
                // can be shorter than objects.
                if (item instanceof EwsCalendarItem) {
                    EwsCalendarItem event = (EwsCalendarItem) item;
                    MeetingItemType mtype = event.getMeetingType();
                    if (event.isMeeting()) {
                        if (event.getResponseType() == ResponseKind.ORGANIZER) {
                            addOrganizerResponse(event, result);
                        } else if (mtype != MeetingItemType.CANCELED
                                && mtype != MeetingItemType.CANCELED_ORGANIZER) {
                            // An attendee declines a meeting that is still on and keeps a copy of
                            // the reply; a meeting already cancelled is just deleted.
                            result.add(service.sendAndSaveCopy(new DeclineItemResponse(event.getItemId())));
                        } else {
                            result.add(service.deleteItem(item.getItemId()));
                        }
                    } else {
                        result.add(service.deleteItem(item.getItemId()));
                    }
                }
            }
        }
        return result;
    }
}
