/*
 * Holds the shared inputs and state for building a folder's item list: a context, account, folder
 * and EWS client, plus flags the constructor derives once from the account and the folder's
 * capability bits. Subclasses supply the folder, group and separator items. The remote and local
 * id lists start empty, are filled by subclasses, and are exposed as they are along with size
 * checks.
 */
package app.folder;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import java.util.ArrayList;
import java.util.List;

import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;

public abstract class FolderListBuilder
{
  /**
   * Built once at class load as an ItemChanges holding a single "SEPARATOR" ItemId, and shared by
   * every instance and subclass.
   */
  public static final ItemChanges separatorBuilder;
  static
  {
    separatorBuilder = new ItemChanges();
    separatorBuilder.addItem(new ItemId("SEPARATOR"));
  }

  protected final Context context;
  protected final Account account;
  protected final FolderValue folder;
  protected final EwsClient callbacks;

  /**
   * Both getters return these lists themselves, not copies, so callers see and can change the same
   * lists that the has methods measure.
   */
  protected List<Long> remoteIds = new ArrayList<Long>();
  protected List<Long> localIds = new ArrayList<Long>();

  protected boolean isSpecialFolder;
  protected boolean accountOk;
  protected boolean isSystemFolder;

  protected FolderListBuilder(Context context, Account account, FolderValue folder, EwsClient callbacks)
  {
    this.context = context;
    this.account = account;
    this.folder = folder;
    this.callbacks = callbacks;
    // True only for a non-null account whose isDelegated returns true.
    accountOk = account != null && account.isDelegated();
    // Each flag is false for a null folder; otherwise it tests one capability bit, e.g.
    // capabilities 0x2008 sets both flags, 0x2000 sets only isSystemFolder.
    isSpecialFolder = folder == null ? false : (folder.capabilities & 8) > 0;
    isSystemFolder = folder == null ? false : (folder.capabilities & 0x2000) > 0;
  }


  /***
   * @return the folder items
   */
  public abstract List<EwsContact> getFolderItems();


  public abstract List<ItemChanges> getGroupItems();


  /***
   * @return the separator items
   */
  public abstract List<ItemId> getSeparatorItems();


  public List<Long> getRemoteIds()
  {
    return remoteIds;
  }


  public List<Long> getLocalIds()
  {
    return localIds;
  }


  public boolean hasRemoteIds()
  {
    return remoteIds.size() > 0;
  }


  public boolean hasLocalIds()
  {
    return localIds.size() > 0;
  }


  public boolean hasAnyIds()
  {
    return remoteIds.size() > 0 || localIds.size() > 0;
  }


}
