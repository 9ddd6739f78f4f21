package app.eas.command;

import app.common.Logger2;
import app.events.RecentItemIds;

import java.util.Map;

public final class DuplicateEventFilter {

    /**
    *
    * checks for duplicates of the given (smserveridportion, item id) combination.
    * Flags and ignores if a duplicate of the combination is seen.
    *
    * @param recentEvents a map of (smserveridportion, recent item ids) that is queried to check for duplicates.
    * @param smServerIdPortion id that identifies the type of event. (ex: mail, calendar, contact, task ..)
    * @param itemId id that is checked for duplicates
    *
    * @return true if combination (smserveridportion, itemid) is not a duplicate event
    *
    */

    public static boolean registerEvent (Map<Integer, RecentItemIds> recentEvents, final int smServerIdPortion, final long itemId) {
        // The map is changed here: a RecentItemIds is created the first time a portion is seen.
        // Callers must pass a mutable map, and nothing here synchronizes access to it.
        RecentItemIds recentItemIds = recentEvents.get(smServerIdPortion);
        if (recentItemIds == null) {
            recentItemIds = new RecentItemIds();
            recentEvents.put(smServerIdPortion, recentItemIds);
        }
        // A false from add is treated as a duplicate. It is logged and reported to the caller, who
        // should drop the event.
        boolean isItemIdUnique = recentItemIds.add(itemId);
        if (!isItemIdUnique ) {
            Logger2.info("EAS", "Ignoring duplicate event in our recent list, event:%d, id:%d", smServerIdPortion, itemId);
        }
        return isItemIdUnique;
    }

}
