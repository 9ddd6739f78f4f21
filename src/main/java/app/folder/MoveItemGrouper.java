/*
 * Splits the entities returned by loadItems into groups keyed by their update time. The first
 * entity with a given time creates the group through createGroup, and later entities with that
 * time are added to it. A null or empty load is logged and gives an empty array.
 */
package app.folder;

import android.content.Context;
import android.util.LongSparseArray;

import app.common.Logger2;

import java.util.ArrayList;

import app.html.Entity2;
import app.job.TaskGroup;

import folder.util.FolderUtils;

import exchange.ews.ItemId;

/**
 * 
 * Helper class for moving operations.
 * 
 */
public abstract class MoveItemGrouper<T extends Entity2, U extends TaskGroup<T>>
{
  protected final Context context;
  protected final long folderId;
  private final int folderType;


  public MoveItemGrouper(Context context, long folderId, int folderType)
  {
    this.context = context;
    this.folderId = folderId;
    this.folderType = folderType;
  }


  /**
   * Build an array of TaskGroups separating objects by last update time.
   * 
   * @return A LongSparseArray consisting of TaskGroups.
   */
  public LongSparseArray<U> buildGroups()
  {
    ArrayList<T> items = loadItems();
    // Returns an empty array rather than null, so callers can iterate the result without a null
    // check.
    if (items == null || items.isEmpty())
    {
      Logger2.logFormatted("EWS", "Move: no items to move for folder type:%s", FolderUtils.getFolderTypeName(folderType));
      return new LongSparseArray<>();
    }

    // For each distinct lastUpdated, create a TaskGroup
    LongSparseArray<U> groups = new LongSparseArray<>();

    for (T entity : items)
    {
      ItemId id = new ItemId(entity.getName(), entity.getLabel());
      // E.g. update times 100, 100, 200 give two groups: key 100 holding two entities and key 200
      // holding one.
      U group = groups.get(entity.getUpdated());
      if (group != null)
      {
        group.add(entity, id);
      }
      else
      {
        // add is never called for this first entity, so createGroup must put it and its id into
        // the new group itself.
        group = createGroup(entity, id);
        groups.put(entity.getUpdated(), group);
      }
    }

    return groups;
  }


  protected abstract ArrayList<T> loadItems();


  protected abstract U createGroup(T entity, ItemId id);
}
