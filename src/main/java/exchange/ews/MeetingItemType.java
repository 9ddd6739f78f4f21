package exchange.ews;

/**
 * Enumerates meeting item type.
 */
public enum MeetingItemType
{
    /**
     * Item is not a meeting item.
     */
    NON_MEETING,
    /**
     * Item is a meeting item.
     */
    MEETING,
    /**
     * Item is received meeting item.
     */
    RECEIVED,
    /**
     * Item is meeting cancellation item sent by the organizer.
     */
    CANCELED_ORGANIZER,
    /**
     * Item is meeting cancellation item.
     */
    CANCELED,
    /**
     * The property is empty.
     */
    NONE
}
