/*
 * Groups entities with one destination item id per entity, and records which entries were selected
 * by their index.
 */
package app.job;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.html.Entity2;

import exchange.ews.FolderId;
import exchange.ews.ItemId;

public abstract class TaskGroup <T extends Entity2> {

    /**
     * Built from the MIME type of the first item only; add does not check later items against it.
     */
    public FolderId handle;
    protected List<T> items;
    /**
     * Runs parallel to items: owners.get(i) is the destination for items.get(i), and add keeps the
     * two lists in step.
     */
    public List<ItemId> owners;
    protected Set<T> selected;

    TaskGroup(T _item, ItemId _dst) {
        handle = new FolderId(_item.getMimeType());
        items = new ArrayList<>();
        items.add(_item);
        owners = new ArrayList<>();
        owners.add(_dst);
        selected = new HashSet<>();
    }
    public void add(T _item, ItemId _dst) {
        items.add(_item);
        owners.add(_dst);
    }
    public ArrayList<T> getSelected() {
        // Returns a copy, so callers cannot change the selection; the order is not defined,
        // because it comes from a HashSet.
        return new ArrayList<T>(selected);
    }
    public long getItemId(int _index) {
        // An index out of range yields -1; for example, index 3 in a group of 3 items.
        return (_index>=0 && _index<items.size())
                ? items.get(_index).getId()
                : -1;
    }
    public void select(int _index) {
        // Indexes out of range are ignored, and selecting the same entry twice leaves one entry in
        // the set.
        if (_index>=0 && _index<items.size()) {
            selected.add(items.get(_index));
        }
    }

}
