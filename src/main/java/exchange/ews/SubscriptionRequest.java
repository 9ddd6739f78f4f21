package exchange.ews;

import java.util.List;

/**
 * A streaming subscription to item events of some folders, or of all folders when the list is
 * null.
 */
public class SubscriptionRequest {
    private final List<FolderId> folderIds;
    private final List<String> eventTypes;

    public SubscriptionRequest(List<FolderId> folderIds, List<String> eventTypes) {
        this.folderIds = folderIds;
        this.eventTypes = eventTypes;
    }

    void writeToXml(StringBuilder builder) {
        if (folderIds == null) {
            builder.append("<StreamingSubscriptionRequest SubscribeToAllFolders=\"true\"><t:EventTypes>");
        } else {
            builder.append("<StreamingSubscriptionRequest><t:FolderIds>");
            for (FolderId folderId : folderIds) {
                folderId.writeToXml(builder);
            }
            builder.append("</t:FolderIds><t:EventTypes>");
        }
        for (String eventType : eventTypes) {
            builder.append("<t:EventType>").append(eventType).append("</t:EventType>");
        }
        builder.append("</t:EventTypes></StreamingSubscriptionRequest>");
    }
}
