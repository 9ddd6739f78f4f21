/*
 * Task group whose entries are MoveRevertHelper.PendingMove values; all of its behaviour comes
 * from TaskGroup.
 */
package app.job;

import exchange.ews.ItemId;

import folder.util.MoveRevertHelper;

public class ContactTaskGroup extends TaskGroup<MoveRevertHelper.PendingMove> {

    public ContactTaskGroup(MoveRevertHelper.PendingMove _pm, ItemId _dst) {
        super(_pm, _dst);
    }

}
