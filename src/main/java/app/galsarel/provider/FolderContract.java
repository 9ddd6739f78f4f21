/*
 * Defines constants for folders and folder attributes on the message provider's authority: content
 * URIs, notifier URIs, projections and the columns that identify a row's values. Folders repeats
 * the folder URIs under the names CONTENT_URI and NOTIFY_URI, so both naming styles refer to the
 * same Uri objects.
 */
package app.galsarel.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import folder.util.SyncUriBuilder;

/**
 * The folder contract.
 *
 */
public class FolderContract
{
  public static final String authority     = MessageContract.authority;
  /**
   * Upper-case alias of authority; both hold the same string.
   */
  public static final String AUTHORITY     = authority;

  public static final class FolderColumns implements BaseColumns
  {
    public static final Uri folderUri               = Uri.parse( "content://" + authority + "/folder" );
    public static final Uri notifierFolderUri       = Uri.parse( "content://com.garrobex.message.notifier/folder" );
    /**
     * Derived from folderUri through SyncUriBuilder with the flag true.
     */
    public static final Uri folderNotifyUri         = SyncUriBuilder.withSyncAdapterFlag( folderUri, true);

    public static final String[] folderProjection   = { BaseColumns._ID, "entity_uri", "mime_type", "account_id",
                                                        "parent_entity_uri", "name", "description", "type", "state",
                                                        "capabilities", "remote_id", "parent_remote_id"};
    /**
     * Starts with the twelve columns of folderProjection in the same order, then adds sync1 to
     * sync5, dirty, deleted and four timestamp and sync-setting columns, so indexes 0 to 11 match
     * between the two.
     */
    public static final String[] fullFolderProjection  = { BaseColumns._ID, "entity_uri", "mime_type", "account_id",
                                                           "parent_entity_uri", "name", "description", "type", 
                                                           "state", "capabilities", "remote_id", "parent_remote_id",
                                                           
                                                           "sync1", "sync2", "sync3", "sync4", "sync5", "dirty", "deleted",
                                                           "creation_timestamp", "last_sync_timestamp", "sync_enabled", "sync_on_demand_invoked_timestamp"};
    
    public static final String[] folderValueColumns    = { "account_id", "name" };

  }



  public static final class Folders
  {
    /**
     * Aliases of the FolderColumns fields, so they are the same instances.
     */
    public static final Uri CONTENT_URI = FolderColumns.folderUri;
    public static final Uri NOTIFY_URI = FolderColumns.folderNotifyUri;
  }

  public static final class FolderAttributeContract implements BaseColumns
  {
    public static final Uri folderAttributeUri        = Uri.parse( "content://" + authority + "/folderattribute" );
    public static final Uri notifierFolderAttributeUri= Uri.parse( "content://com.garrobex.message.notifier/folderattribute" );

    public static final String[] folderAttributeProjection  = { BaseColumns._ID, "account_id", "folder_id",
        "name", "value" };
    /**
     * Unlike folderAttributeProjection, this list omits _ID and value.
     */
    public static final String[] folderAttributeValueColumns = { "account_id", "folder_id",
                                                                 "name" };
  }
}
