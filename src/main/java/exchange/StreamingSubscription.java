package exchange;

import java.util.ArrayList;
import java.util.List;

import exchange.ews.FolderId;
import exchange.ews.ItemEventType;
import exchange.ews.SubscriptionRequest;

/**
 * A streaming subscription to the given events, in some folders or in all folders of the mailbox.
 */
public class StreamingSubscription extends SubscriptionRequest {
    public StreamingSubscription(List<FolderId> folderIds, List<ItemEventType> events) {
        super(folderIds, names(events));
    }

    /** With allFolders set, every folder of the mailbox; otherwise none. */
    public StreamingSubscription(boolean allFolders, List<ItemEventType> events) {
        super(allFolders ? null : new ArrayList<FolderId>(), names(events));
    }

    private static List<String> names(List<ItemEventType> events) {
        List<String> names = new ArrayList<>();
        for (ItemEventType event : events) {
            names.add(event.getElementName());
        }
        return names;
    }
}
