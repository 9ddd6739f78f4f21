package app.galsarel.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import folder.util.SyncUriBuilder;

/**
 * The public contract of the message provider (com.garrobex.message.provider): its authority, the uris of its tables
 * and their columns. Each table uri is the path that MessageProvider registers for the table; change notifications go
 * to the same path under the com.garrobex.message.notifier authority.
 *
 */
public final class MessageContract
{
  public static final String AUTHORITY         = "com.garrobex.message.provider";
  public static final String authority         = AUTHORITY;
  public static final String authorityUri      = AUTHORITY;
  public static final String uri               = AUTHORITY;
  public static final String CONTACT_AUTHORITY = AUTHORITY;

  /**
   * The relationship that ContentSyncManager stores for an account: the authority it calls back as
   * "content://" + relationship.
   */
  public static final String contentUri        = AUTHORITY;
  public static final String SYNC_DEFINITION   = AUTHORITY;

  private static final String CONTENT_BASE     = "content://" + AUTHORITY + "/";
  private static final String NOTIFIER_BASE    = "content://com.garrobex.message.notifier/";

  public static final class MessageTable implements BaseColumns
  {
    public static final Uri CONTENT_URI        = Uri.parse( CONTENT_BASE + "message" );
    public static final Uri contentUri         = CONTENT_URI;
    public static final Uri messageUri         = CONTENT_URI;
    public static final Uri MESSAGE_URI        = CONTENT_URI;
    public static final Uri baseUri            = CONTENT_URI;
    public static final Uri FULL_CONTENT_URI   = CONTENT_URI;
    public static final Uri messageQueryUri    = CONTENT_URI;

    public static final Uri NOTIFY_URI         = Uri.parse( NOTIFIER_BASE + "message" );
    public static final Uri notifyUri          = NOTIFY_URI;
    public static final Uri messageNotifyUri   = NOTIFY_URI;
    public static final Uri MESSAGE_CHANGE_URI = NOTIFY_URI;

    /**
     * CONTENT_URI passed through SyncUriBuilder with the flag true, for the sync adapters' reads and writes.
     */
    public static final Uri SYNC_CONTENT_URI   = SyncUriBuilder.withSyncAdapterFlag( CONTENT_URI, true );
    public static final Uri pendingUri         = SYNC_CONTENT_URI;
    public static final Uri folderMessagesUri  = SYNC_CONTENT_URI;
    public static final Uri FOLDER_CONTENT_URI = SYNC_CONTENT_URI;
    public static final Uri PENDING_MOVE_URI   = SYNC_CONTENT_URI;
    public static final Uri SYNC_ISSUES_URI    = SYNC_CONTENT_URI;

    /**
     * Columns of the Message table itself, so it also serves direct queries of that table.
     */
    public static final String[] PROJECTION    = { BaseColumns._ID, "entity_uri", "account_id", "folder_id", "subject",
        "mime_type", "timestamp", "creation_timestamp", "reply_state_timestamp", "state", "attachment_count",
        "body_preview", "meeting_info", "message_class", "message_mime_uri", "priority_state", "remote_id",
        "categories" };

    /**
     * PROJECTION without categories, for a provider that does not sync categories.
     */
    public static final String[] PROJECTION_COMPAT = { BaseColumns._ID, "entity_uri", "account_id", "folder_id",
        "subject", "mime_type", "timestamp", "creation_timestamp", "reply_state_timestamp", "state",
        "attachment_count", "body_preview", "meeting_info", "message_class", "message_mime_uri", "priority_state",
        "remote_id" };

    /**
     * PROJECTION plus sync1 to sync5, dirty and deleted.
     */
    public static final String[] SYNC_PROJECTION = { BaseColumns._ID, "entity_uri", "account_id", "folder_id",
        "subject", "mime_type", "timestamp", "creation_timestamp", "reply_state_timestamp", "state",
        "attachment_count", "body_preview", "meeting_info", "message_class", "message_mime_uri", "priority_state",
        "remote_id", "categories",

        "sync1", "sync2", "sync3", "sync4", "sync5", "dirty", "deleted" };

    public static final String[] SYNC_PROJECTION_COMPAT = { BaseColumns._ID, "entity_uri", "account_id", "folder_id",
        "subject", "mime_type", "timestamp", "creation_timestamp", "reply_state_timestamp", "state",
        "attachment_count", "body_preview", "meeting_info", "message_class", "message_mime_uri", "priority_state",
        "remote_id",

        "sync1", "sync2", "sync3", "sync4", "sync5", "dirty", "deleted" };
    public static final String[] syncProjection = SYNC_PROJECTION;

    /**
     * SYNC_PROJECTION plus the columns that the provider reads from Message_View (sender, sender_address,
     * conversation_entity_uri, download_images). conversation_id, contact_uri and hidden are left out.
     */
    public static final String[] projection    = { BaseColumns._ID, "entity_uri", "account_id", "folder_id", "subject",
        "mime_type", "timestamp", "creation_timestamp", "reply_state_timestamp", "state", "attachment_count",
        "body_preview", "meeting_info", "message_class", "message_mime_uri", "priority_state", "remote_id",
        "categories",

        "sync1", "sync2", "sync3", "sync4", "sync5", "dirty", "deleted",

        "sender", "sender_address", "conversation_entity_uri", "download_images" };
    public static final String[] defaultProjection     = projection;
    public static final String[] fullProjection        = projection;
    public static final String[] FULL_PROJECTION       = projection;
    public static final String[] fullMessageProjection = projection;
    public static final String[] messageProjection     = projection;
    public static final String[] valueProjection       = projection;

    public static final String[] ID_PROJECTION   = { BaseColumns._ID };
    public static final String[] idProjection    = ID_PROJECTION;
    public static final String[] PROJECTION_ID   = ID_PROJECTION;

    public static final String[] dirtyProjection = { BaseColumns._ID, "dirty" };

    /**
     * The columns an insert must carry.
     */
    public static final String[] valueColumns        = { "account_id", "folder_id" };
    public static final String[] messageValueColumns = valueColumns;

    /**
     * The single-bit masks of the state column, named after MessageValue's accessors. Read by reflection.
     */
    public static final class StateFlags
    {
      public static final long DRAFT            = 0x1L;
      public static final long SEEN             = 0x2L;
      public static final long FORWARDED        = 0x10L;
      public static final long READ             = 0x80L;
      public static final long PRIORITY         = 0x200L;
      public static final long READ_ONLY        = 0x400L;
      public static final long OUTGOING         = 0x800L;
      public static final long HIDDEN           = 0x4000L;
      public static final long DOWNLOAD_PENDING = 0x40000000000000L;
      public static final long ENCRYPTED        = 0x80000000000000L;
    }
  }

  public static final class Message
  {
    public static final Uri CONTENT_URI = MessageTable.CONTENT_URI;
  }

  public static final class Messages
  {
    public static final Uri CONTENT_URI = MessageTable.CONTENT_URI;
  }

  public static final class MessageColumns
  {
    public static final Uri contentUri = MessageTable.CONTENT_URI;
  }

  /**
   * The MessageContact table, read joined with ContactInfo. "messagecontact/#/#" selects by account and contact info
   * id.
   */
  public static final class AccountTable implements BaseColumns
  {
    public static final Uri CONTENT_URI        = Uri.parse( CONTENT_BASE + "messagecontact" );
    public static final Uri contentUri         = CONTENT_URI;
    public static final Uri accountUri         = CONTENT_URI;
    public static final Uri notifierAccountUri = Uri.parse( NOTIFIER_BASE + "messagecontact" );

    public static final String[] PROJECTION    = { BaseColumns._ID, "message_id", "account_id", "contact_info_id",
        "field_type", "name", "friendly_name", "address", "address_type" };
    public static final String[] projection    = PROJECTION;
  }

  public static final class MessageContactTable
  {
    public static final Uri CONTENT_URI     = AccountTable.CONTENT_URI;
    public static final String[] PROJECTION = AccountTable.PROJECTION;
    public static final String[] projection = AccountTable.PROJECTION;
  }

  public static final class AddressTable
  {
    public static final Uri contentUri = AccountTable.CONTENT_URI;
  }

  public static final class ParticipantTable
  {
    public static final Uri participantUri = AccountTable.CONTENT_URI;
  }

  public static final class ContactInfoTable
  {
    /**
     * Base of the sender entity uris (base/account id/contact info id), the same base DataGraphMapper uses.
     */
    public static final Uri CONTENT_URI            = AccountTable.CONTENT_URI;

    /**
     * The ContactInfo table's own path, which takes updates of the image download whitelist.
     */
    public static final Uri contactInfoUri         = Uri.parse( CONTENT_BASE + "imagedownloadwhitelist" );
    public static final Uri notifierContactInfoUri = Uri.parse( NOTIFIER_BASE + "imagedownloadwhitelist" );
  }

  public static final class AttachmentTable implements BaseColumns
  {
    public static final Uri CONTENT_URI           = Uri.parse( CONTENT_BASE + "messageattachment" );
    public static final Uri contentUri            = CONTENT_URI;
    public static final Uri attachmentUri         = CONTENT_URI;
    public static final Uri baseUri               = CONTENT_URI;

    /**
     * Base of the cached file uris ("messageattachment/cache/*").
     */
    public static final Uri ITEM_URI              = Uri.parse( CONTENT_BASE + "messageattachment/cache" );

    public static final Uri NOTIFIER_URI          = Uri.parse( NOTIFIER_BASE + "messageattachment" );
    public static final Uri notifierAttachmentUri = NOTIFIER_URI;

    public static final String[] PROJECTION       = { BaseColumns._ID, "name", "mime_type", "uri", "cached_file",
        "remote_id", "message_id", "account_id", "size", "downloaded_size", "state", "flags",
        "sync1", "sync2", "sync3", "sync4", "sync5" };
    public static final String[] projection       = PROJECTION;
    public static final String[] queryProjection  = PROJECTION;
  }

  public static final class AttachmentColumns
  {
    public static final Uri CONTENT_URI = AttachmentTable.CONTENT_URI;
  }

  public static final class MessageAttachmentColumns
  {
    public static final Uri CONTENT_URI = AttachmentTable.CONTENT_URI;
  }

  /**
   * The provider's other attachment table, the calendar attachments.
   */
  public static final class DraftAttachmentColumns
  {
    public static final Uri CONTENT_URI = CalendarAttachmentTable.calendarAttachmentUri;
  }

  public static final class CalendarAttachmentTable
  {
    public static final Uri calendarAttachmentUri         = Uri.parse( CONTENT_BASE + "calendarattachment" );
    public static final Uri notifierCalendarAttachmentUri = Uri.parse( NOTIFIER_BASE + "calendarattachment" );
  }

  public static final class EventAttachmentTable
  {
    public static final Uri baseUri = CalendarAttachmentTable.calendarAttachmentUri;

    /**
     * Base of the cached file uris ("calendarattachment/cache/*").
     */
    public static final Uri itemUri = Uri.parse( CONTENT_BASE + "calendarattachment/cache" );
  }

  public static final class Attachments
  {
    public static final Uri CONTENT_URI     = CalendarAttachmentTable.calendarAttachmentUri;

    public static final String[] PROJECTION = { BaseColumns._ID, "name", "mime_type", "uri", "cached_file",
        "remote_id", "event_id", "account_id", "size", "downloaded_size", "state", "flags",
        "sync1", "sync2", "sync3", "sync4", "sync5" };
  }

  public static final class DownloadTable
  {
    public static final String[] defaultProjection = Attachments.PROJECTION;
  }

  public static final class BodyTable implements BaseColumns
  {
    public static final Uri CONTENT_URI     = Uri.parse( CONTENT_BASE + "messagebody" );
    public static final Uri contentUri      = CONTENT_URI;
    public static final Uri bodyUri         = CONTENT_URI;
    public static final Uri notifierBodyUri = Uri.parse( NOTIFIER_BASE + "messagebody" );

    /**
     * Uri of a staged body file ("messagebody/#/*"), formatted with the account id and a timestamp.
     */
    public static final String bodyUriFormat = CONTENT_BASE + "messagebody/%d/%d";

    /**
     * Leaves out the legacy data column.
     */
    public static final String[] PROJECTION  = { BaseColumns._ID, "message_id", "account_id", "type", "path",
        "message_body_uri", "state", "sync1", "sync2", "sync3", "sync4", "sync5" };
    public static final String[] projection        = PROJECTION;
    public static final String[] defaultProjection = PROJECTION;
  }

  public static final class MessageBodyTable
  {
    public static final Uri CONTENT_URI = BodyTable.CONTENT_URI;
  }

  public static final class ConversationTable implements BaseColumns
  {
    public static final Uri CONTENT_URI             = Uri.parse( CONTENT_BASE + "conversations" );
    public static final Uri conversationUri         = CONTENT_URI;
    public static final Uri notifierConversationUri = Uri.parse( NOTIFIER_BASE + "conversations" );

    public static final String[] PROJECTION = { BaseColumns._ID, "entity_uri", "mime_type", "server_id",
        "account_id", "name", "subject", "state", "participants", "summary", "last_message_id",
        "last_message_entity_uri", "last_message_timestamp", "last_message_state", "last_inbound_message_state",
        "unread_count", "draft_count", "sent_count", "error_count", "filed_count", "inbound_count",
        "flagged_count", "high_importance_count", "low_importance_count", "meeting_invite_count",
        "total_message_count", "total_attachment_count", "system_extras_text", "priority_state", "categories" };
    public static final String[] projection           = PROJECTION;
    public static final String[] defaultProjection    = PROJECTION;
    public static final String[] PROJECTION_SUPPORTED = PROJECTION;
    public static final String[] EXTENDED_PROJECTION  = PROJECTION;

    /**
     * PROJECTION without categories, for a provider that does not sync categories.
     */
    public static final String[] PROJECTION_DEFAULT = { BaseColumns._ID, "entity_uri", "mime_type", "server_id",
        "account_id", "name", "subject", "state", "participants", "summary", "last_message_id",
        "last_message_entity_uri", "last_message_timestamp", "last_message_state", "last_inbound_message_state",
        "unread_count", "draft_count", "sent_count", "error_count", "filed_count", "inbound_count",
        "flagged_count", "high_importance_count", "low_importance_count", "meeting_invite_count",
        "total_message_count", "total_attachment_count", "system_extras_text", "priority_state" };
    public static final String[] BASIC_PROJECTION   = PROJECTION_DEFAULT;
  }

  public static final class SearchColumns
  {
    public static final Uri searchUri  = Uri.parse( CONTENT_BASE + "list_item/search" );
    public static final Uri contentUri = searchUri;

    /**
     * The FtsSearch columns, each also a query parameter of the search uri; ALL_COLUMN searches them all.
     */
    public static final String[] columns = { "subject", "sender", "to_recipients", "cc_recipients", "body",
        "ALL_COLUMN" };
  }

  public static final class FolderTable
  {
    public static final Uri folderTableUri = Uri.parse( CONTENT_BASE + "foldersuggestion" );
  }

  public static final class FolderSuggestions
  {
    public static final Uri CONTENT_URI     = FolderTable.folderTableUri;
    public static final String[] PROJECTION = { "account_id", "folder_id", "folder_name", "folder_type",
        "suggestion_strategy" };
  }

  public static final class SuggestionTable
  {
    public static final String[] columns = FolderSuggestions.PROJECTION;
  }

  public static final class MessageViewTable
  {
    public static final Uri messageViewUri = Uri.parse( CONTENT_BASE + "recipientsdelta" );
  }

  public static final class FileUris
  {
    public static final Uri fileUri    = Uri.parse( CONTENT_BASE + "mimecontent" );
    public static final Uri contentUri = fileUri;
  }
}
