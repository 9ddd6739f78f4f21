/*
 * Task group whose entries are NoteMover.NoteSyncItem values; all behaviour comes from TaskGroup.
 */
package app.job;

import exchange.ews.ItemId;

import notes.sync2.NoteMover;

public class ChatTaskGroup extends TaskGroup<NoteMover.NoteSyncItem> {

    public ChatTaskGroup(NoteMover.NoteSyncItem _ni, ItemId _dst) {
        super(_ni,_dst);
    }

}
