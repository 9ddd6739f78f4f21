/*
 * Item change set that also carries a MeetingSendMode, and can report whether it holds any field
 * changes at all.
 */
package app.job;

import java.util.List;

import exchange.ews.BaseRequestElement;
import exchange.ews.FieldChange;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;
import exchange.ews.MeetingSendMode;

public class JobBatch extends ItemChanges {

    private MeetingSendMode plan=null;

    public JobBatch(ItemId _id, List<FieldChange> _list, List<BaseRequestElement> _notify, MeetingSendMode _plan) {
        super(_id,_list, _notify);
        plan = _plan;
    }
    public MeetingSendMode getPlan() {
        return plan;
    }

    public boolean hasEntries() {
        // True when at least one set, delete or append change exists; for example, 0 set, 2 delete
        // and 0 append gives 2, so the result is true.
        return  (getSetFields().size() + getDeleteFields().size() + getAppendFields().size()) > 0;
    }
}
