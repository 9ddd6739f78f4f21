/*
 * Holds constants for the category table: an authority shared with MessageContract, category
 * content URIs, and column lists for queries and for a category's identifying values.
 */
package app.galsarel.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import folder.util.SyncUriBuilder;

/**
 * The account contract.
 *
 */
public class AccountContract
{
  /**
   * Reuses MessageContract's authority, so category URIs address the same provider as messages.
   */
  public static final String authority = MessageContract.authority;

  public static final class CategoryContract implements BaseColumns
  {
    public static final Uri    categoryUri           = Uri.parse( "content://" + authority + "/category" );
    public static final Uri    notifierCategoryUri   = Uri.parse( "content://com.garrobex.message.notifier/category" );
    /**
     * Derived from categoryUri through SyncUriBuilder with the flag true, so it follows any change
     * to categoryUri.
     */
    public static final Uri    categoryNotifyUri     = SyncUriBuilder.withSyncAdapterFlag( categoryUri, true );

    public static final String[] categoryProjection  = { BaseColumns._ID, "account_id", "name", "color",
        "lastSessionUsed", "lastTimeUsed", "lastTimeUsedCalendar", "lastTimeUsedContacts",
        "lastTimeUsedJournal", "lastTimeUsedMail", "lastTimeUsedNotes", "lastTimeUsedTasks",
        "usageCount", "remote_id" };

    /**
     * Begins with the fourteen columns of categoryProjection in the same order, then adds sync1 to
     * sync5, dirty and deleted, so indexes 0 to 13 match between both lists.
     */
    public static final String[] fullCategoryProjection  = { BaseColumns._ID, "account_id", "name", "color",
        "lastSessionUsed", "lastTimeUsed", "lastTimeUsedCalendar", "lastTimeUsedContacts",
        "lastTimeUsedJournal", "lastTimeUsedMail", "lastTimeUsedNotes", "lastTimeUsedTasks",
        "usageCount", "remote_id",
        
        "sync1", "sync2", "sync3", "sync4", "sync5", "dirty", "deleted"};

    public static final String[] categoryValueColumns    = { "account_id", "name", "color" };


  }
}
