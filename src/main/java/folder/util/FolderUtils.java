package folder.util;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.common.AppLogger;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.AccountValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import app.calllog.AccountUtilities;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.FolderContract.FolderColumns;
import app.galsarel.provider.MessageContract;
import app.galsarel.provider.MessageContract.MessageTable;
import app.device2.BuildFlags;

import lombok.SneakyThrows;

/** Helper methods for the folder management.
*/
public class FolderUtils {

  /** "No folder" id. Also used when no id is specified */
  public static final Long NO_ID = -1L;

  /** Projection containing only the id column. */
  public static final String[] ID_PROJECTION = { "_id" };

  /** Basic set of columns for folder queries. */
  public static final String[] FOLDER_PROJECTION = {
      "_id", "name", "remote_id", "parent_remote_id", "account_id", "type", "sync1", "sync2",
      "sync3", "sync4", "state", "capabilities", "dirty", "last_sync_timestamp", "sync_enabled",
      "sync_on_demand_invoked_timestamp"
  };

  /** Static collection of mail folder types. */
  public static final int[] CORE_MAIL_TYPES = new int[] {
      1, 2, 3, 4, 5
  };

  /** Default folder types to synchronize. */
  public static final int[] DEFAULT_SYNC_TYPES = new int[] {
      1, 2, 4, 5
  };

  /** Folder types that are selectable for synchronization. */
  public static final int[] SELECTABLE_TYPES = new int[] {
      1, 3, 4, 42
  };

  /** Known folder types and their default sync flags. */
  private static final HashMap<Integer, Boolean> KNOWN_TYPE_FLAGS = new HashMap<Integer, Boolean>
          (15);

  static {
    // The keys alone decide isKnownType; the values are the default sync flags. Types absent here,
    // such as 3, 22 and 24, count as unknown, so isValidFolder rejects them and
    // isSyncEnabledByDefault returns false for them.
    KNOWN_TYPE_FLAGS.put(1, true);
    KNOWN_TYPE_FLAGS.put(21, false);
    KNOWN_TYPE_FLAGS.put(2, true);
    KNOWN_TYPE_FLAGS.put(4, true);
    KNOWN_TYPE_FLAGS.put(5, false);
    KNOWN_TYPE_FLAGS.put(41, true);
    KNOWN_TYPE_FLAGS.put(42, true);
    KNOWN_TYPE_FLAGS.put(43, true);
    KNOWN_TYPE_FLAGS.put(46, true);
    KNOWN_TYPE_FLAGS.put(49, true);
    KNOWN_TYPE_FLAGS.put(50, true);
    KNOWN_TYPE_FLAGS.put(51, true);
    KNOWN_TYPE_FLAGS.put(52, true);
    KNOWN_TYPE_FLAGS.put(6, false);
    KNOWN_TYPE_FLAGS.put(77, false);
  }

  /** Only checks the folder type - that it is not null and is of known or supported type.
   *  @param folder Collection of Folder field values.
   *  @return true when folder is not null, is of known type and has a remote id;
   *  otherwise returns false. */
  public static boolean isValidFolder(FolderValue folder) {
    // first check if the folder is not null
    if (folder == null) {
      return false;
    }

    return isKnownType(folder.type) && (! TextUtils.isEmpty(folder.remoteId));
  }

  /** Checks whether the folder type is known and supported
   *  @param type folder type
   *  @return true when @type is a known and supported value otherwise returns false
   */
  public static boolean isKnownType(int type) {
    return KNOWN_TYPE_FLAGS.containsKey(type);
  }

  /** Return a new folder used for a system folder of a given type (like Inbox, Drafts, etc)
   *  @param context Context in order to retrieve account capabilities.
   *  @param account A Account record that contains the Folderes
   *  @param accountId The Account id to which the Folderes belong
   *  @param type The type of folder we want to build (one of Types).
   *  @return Folder built based on the type and set of fields from account.
   */
  public static FolderValue newSystemFolder(Context context,
                                            AccountValue account,
                                            long accountId,
                                            int type) {
    AppLogger.debug(BuildFlags.TAG,
            "newSystemFolder is called for type %d", type);
    boolean pushCapable = false;
    boolean pushCapableFolders = false;
    int syncInterval = 0;

    // The account is loaded only when none is passed in. If the load also yields null, both push
    // flags stay false and the default capabilities apply.
    if (account == null) {
      account = AccountValue.load(context, accountId);
    }

    if (account != null) {
      pushCapable = account.hasCapability(268435456L);
      pushCapableFolders = account.hasCapability(67108864L);
    }

    // capability bit set depends on the folder type and the account capabilities
    int capabilities = 13056;

    // Types 2 and 3 keep the default 13056, and so does type 4 without the first capability. Any
    // type outside 1..5 throws below, after the account may already have been loaded.
    switch (type) {
      case 1:
        if (pushCapable) {
          // This replaces the default rather than OR-ing into it. With both flags set, type 1 ends
          // up with 16128 | 0x20 = 16160.
          capabilities = 16128;
        }
        if (pushCapableFolders) {
          capabilities |= 0x20;
        }
        break;
      case 2:
        break;
      case 3:
        // The -1 is stored in syncEnabled. Type 3 is the only type whose folder is built with a
        // value other than 0.
        syncInterval = -1;
        break;
      case 4:
        if (pushCapable) {
          capabilities = 14080;
        }
        break;
      case 5:
        if (pushCapableFolders) {
          // 13088 is 13056 | 0x20, so this has the same result as OR-ing 0x20 into the default.
          capabilities = 13088;
        }
        break;
      default:
        throw new IllegalArgumentException("Bad mailbox type for newSystemMailbox: " + type);
    } // switch

    FolderValue folder = new FolderValue();
    folder.mimeType = "vnd.android.cursor.item/vnd.bb.email-folder";
    folder.accountId = accountId;
    folder.type = type;
    folder.syncEnabled = syncInterval;
    // getSystemFolderName throws for non-system types, but every type that reaches this line is in
    // 1..5, which it accepts. The folder has no remote id yet, so isValidFolder returns false for
    // it until one is set.
    folder.name = getSystemFolderName(type);
    folder.capabilities = capabilities;
    return folder;
  }

  /** Deletes local raw contacts belonging to the folder with specified ID.
   *  @param context Context to query ContentResolver.
   *  @param folderId ID of the folder to which belonged contacts will be deleted. */
  @Deprecated
  public static void deleteContactRawContacts(Context context, long folderId) {
    StringBuilder buffer;
    ContentResolver resolver = context.getContentResolver();
    Cursor cursor =
            resolver.query(SyncUriBuilder.withSyncAdapterFlag(ContactsContract.Data.CONTENT_URI, true),
                    new String[] { "raw_contact_id" },
                    "mimetype=? AND data1=?",
                    new String[] { "vnd.android.cursor.item/vnd.bb.contacts-folder",
                            String.valueOf(folderId) }, null);
    try {
      int size = cursor.getCount();
      // Without this early return the loop adds no ids, and the replace below turns the '(' into
      // ')', giving "_id IN )". The finally block still closes the cursor on this path.
      if (size == 0) {
        return;
      }

      buffer = new StringBuilder("_id");
      buffer.append(" IN" + " ("); //$NON-NLS-1$

      while (cursor.moveToNext()) {
        buffer.append(cursor.getLong(0)).append(','); //$NON-NLS-1$
      }

      // Each id was followed by a comma, so the last character is always a comma and becomes the
      // closing bracket: ids 7 and 9 give "_id IN (7,9," and then "_id IN (7,9)".
      int pos = buffer.length() - 1;
      buffer.replace(pos, pos + 1, ")"); //$NON-NLS-1$

      int result = resolver.delete(
              SyncUriBuilder.withSyncAdapterFlag(ContactsContract.RawContacts.CONTENT_URI, true),
              buffer.toString(), null);

      // A mismatch is only logged; nothing is retried or rolled back.
      if (result != size) {
        AppLogger.warn(BuildFlags.TAG,
                "Expecting %d records to be deleted; Only %d actually deleted", size, result);
      }
    } finally {
      cursor.close();
    }
  }

  /** Returns the folder object based on the remoteId from the Folder table
   *  @param context Context to query ContentResolver.
   *  @param accountId account's id
   *  @param remoteId Return folder by its server ID.
   *  @return Folder live BB folder API record, or null if not found */
  public static FolderValue getFolderByRemoteId(Context context, long accountId,
                                                String remoteId) {
    ContentResolver contentResolver = context.getContentResolver();
    FolderValue folder = null;

    Cursor cursor = contentResolver.query(FolderColumns.folderNotifyUri,
            FolderColumns.fullFolderProjection,
            "remote_id=? and account_id=?",
            new String[] {
                    remoteId,
                    Long.toString(accountId)
            }, null);

    if (cursor != null) {
      try {
        // Only the first matching row is read; any further matches are ignored.
        if (cursor.moveToFirst()) {
          // we found the cursor, so lets create the folder
          folder = new FolderValue(cursor);
        }
      } finally {
        cursor.close();
      }
    } else {
      AppLogger.error(BuildFlags.TAG, "%s - null database cursor", AppLogger.callerName());
    }

    return folder;
  }

  /**
   * Get folder from the Email BB database based on the type, accountId
   * @param context Application context to query/load resources.
   * @param accountId account's id
   * @param type folder's type
   * @return Folder live BB folder API record, or null if not found */
  public static FolderValue getFolderByType(Context context, long accountId,
                                            int type) {
    ContentResolver contentResolver = context.getContentResolver();
    FolderValue folder = null;

    Cursor cursor = contentResolver.query(FolderColumns.folderNotifyUri,
            FolderColumns.fullFolderProjection,
            "type=? and account_id=?",
            new String[] {
                    Long.toString(type),
                    Long.toString(accountId)
            }, null);

    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          // we found the cursor, so lets create the folder
          folder = new FolderValue(cursor);
        }
      } finally {
        cursor.close();
      }
    } else {
      AppLogger.error(BuildFlags.TAG, "%s - null database cursor", AppLogger.callerName());
    }

    return folder;
  }

  /** Helper method for clients to get a specific folder from the BB Email DB
   *  @param context Activity's context
   *  @param id folder's local identifier
   *  @param isFullFolder flag to indicate whether the passed folder is full or not
   *  @return Folder record instance. */
  public static FolderValue getFolderById(Context context, Long id, boolean isFullFolder) {
    FolderValue fval = FolderValue.findById(context, id, isFullFolder);

    if ((fval != null)
            && (fval.type == 22)) {
      // A search folder (type 22) is stored with an empty remote_id and the remote id of the
      // folder it was created from in parent_remote_id, so callers here see the source folder's
      // remote id as the folder's own and "-1" as its parent.
      fval.remoteId = fval.parentRemoteId;
      // not applicable for search folder
      fval.parentRemoteId = Long.toString(-1L);
    }

    return fval;
  }

  /**
   * Deletes all MESSAGE records associated with the folder
   * Also wipe the folder specific sync key so that the folder can be synced again
   * Throws IllegalArgumentException when the folder is not an email folder or has no remote id;
   * failures while applying the changes are logged.
   * @param cr The content resolver used for BB Email DB queries.
   * @param account The account which we want to do the wipe.
   * @param folderId The folder which to be wiped.
   */
  public static void wipeFolder(ContentResolver cr, Account account,
                                Long folderId) {
    // retrieve the folder record and check whether this folder is of type email
    Cursor cr_folder = cr.query(FolderColumns.folderNotifyUri,
            new String[] {
                    "type",
                    "remote_id",
                    "sync_enabled"
            },
            "_id=?",
            new String[] {
              String.valueOf(folderId)
            }, null);

    if (cr_folder == null) {
      AppLogger.error(BuildFlags.TAG, "%s - null database cursor", AppLogger.callerName());
      return;
    }

    try {
      if (cr_folder.moveToFirst()) {
        int folderType = cr_folder.getInt(cr_folder.getColumnIndex("type"));

        // These IllegalArgumentExceptions are not caught by the RemoteException or
        // OperationApplicationException handlers below, so they reach the caller; the finally
        // block still closes the cursor.
        if (folderType >= 40) {
          throw new IllegalArgumentException(String.format("Folder %d is not an Email folder",
                  folderId));
        }

        String folderRemoteId = cr_folder.getString(cr_folder.getColumnIndex
                ("remote_id"));

        if (TextUtils.isEmpty(folderRemoteId)) {
          throw new IllegalArgumentException(String.format("Folder %d has no remote id",
                  folderId));
        }

        int folderIsSyncEnabled = cr_folder.getInt(cr_folder.getColumnIndex
                ("sync_enabled"));

        // post the messages deletion command and the folder update command
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

        // delete the messages
        opList.add(ContentProviderOperation
                .newDelete(MessageTable.contentUri)
                .withSelection("folder_id=?",
                        new String[] {String.valueOf(folderId)}).build());

        Uri updateUri = SyncUriBuilder.buildIdUri(FolderColumns.folderUri, folderId, true);

        // wipe folder's sync key, reset its status to the state alike after a new one creation
        opList.add(ContentProviderOperation.newUpdate(updateUri)
                .withValue("sync3", "0")
                .withValue("last_sync_timestamp", null)
                .withValue("sync_on_demand_invoked_timestamp", 0)
                .build());

        // the write back
        String authority = FolderContract.authority;
        // Both operations go in one batch, and the message delete is listed before the sync key
        // reset. A sync is requested only after applyBatch returns normally; if it throws, the
        // failure is only logged and no sync is requested.
        cr.applyBatch(authority, opList);

        // Only a folder with sync_enabled exactly 1 gets a forced single-folder sync that ignores
        // the user's sync settings; any other value falls back to an account-level request.
        if (folderIsSyncEnabled == 1) {
          Bundle b = createSingleFolderBundle(folderId);

          b.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, true);
          ContentResolver.requestSync(account, authority, b);

          AppLogger.info(BuildFlags.TAG,
                  "requestSync resyncFolder %s, %s", account.toString(), b.toString());
        } else {
          AccountUtilities.requestSyncIfNotBusy(account, false);
        }
      } else {
        AppLogger.warn(BuildFlags.TAG, "Folder %d not found", folderId);
      }
    } catch (RemoteException ex) {
      AppLogger.warnException(BuildFlags.TAG, ex, "Failed to wipe folder %d", folderId);
    } catch (OperationApplicationException ex1) {
      AppLogger.warnException(BuildFlags.TAG, ex1, "Failed to wipe folder %d", folderId);
    } finally {
      cr_folder.close();
    }
  }

  /**
   * Returns the string describing the folder
   *
   * @param folder folder object
   * @return the string that can be used in the logs
   */
  public static String describeFolder(FolderValue folder) {
    // Only a null remote id drops the second field; an empty one prints as "[Inbox 5,]". The
    // folder itself must not be null.
    if (folder.remoteId != null) {
      return String.format(Locale.US, "[%s %d,%s]",
              getFolderTypeName(folder.type), folder.id, folder.remoteId);
    } else {
      return String.format(Locale.US, "[%s %d]",
              getFolderTypeName(folder.type), folder.id);
    }
  }

  /** Marks/sets the folder with specified ID as dirty (local changes waiting
   *  to synchronize from the device to the server).
   *  @param cntx context used to obtain the content resolver.
   *  @param value The value to set as the dirty field value.
   *  @param id The folder ID to set as dirty. */
  public static void setFolderDirty(Context cntx, long value, long id) {
    ContentValues values = new ContentValues();
    values.put("dirty", value);

    String[] selectionArgs = { Long.toString(id) };
    int updateResult = cntx.getContentResolver().update(FolderColumns.folderNotifyUri,
            values, "_id = ? ", selectionArgs);

    AppLogger.debug(BuildFlags.TAG,
            "updating folder table result is:%d", updateResult);
  }

  /** Updates the state field of the folder record in the BB Email DB.
   *  @param cntx The context used to obtain the content resolver.
   *  @param folderState The new state field value.
   *  @param folderId The ID of the folder to update.
   *  @return the number of updated records */
  public static int updateFolderState(Context cntx, int folderState, long folderId) {
    ContentValues values = new ContentValues();
    values.put("state", folderState);

    String[] selectionArgs = { Long.toString(folderId) };
    int res = cntx.getContentResolver().update(FolderColumns.folderNotifyUri,
            values, "_id = ? ", selectionArgs);

    AppLogger.debug(BuildFlags.TAG,
            "updating folder state result is:%d", res);

    return res;
  }

  /** Updates remote ID for the folder with specified ID.
   *  @param context Context used to get content resolver.
   *  @param id The new remote id of the folder.
   *  @param parentId The parent remote ID; when it is "-1L" the parent remote id is reset to "0".
   *  @param folderId The system id of the folder. */
  public static void updateRemoteId(Context context, String id,
                                    String parentId, long folderId) {
    ContentValues values = new ContentValues(2);
    values.put("remote_id", id);

    // Only the exact string "-1L" is matched here. Any other parentId, including null, leaves
    // parent_remote_id untouched.
    if ("-1L".equals (parentId)) {
      values.put("parent_remote_id", "0");
    }

    AppLogger.debug(BuildFlags.TAG,
            "updating folder:%d with remoteId:%s", folderId, id);
    // The folder is addressed through the id appended to the URI, so no selection is passed.
    Uri update = Uri.withAppendedPath(FolderColumns.folderNotifyUri,
            Long.toString(folderId));
    context.getContentResolver()
            .update(update, values, null, null);
  }

  /**
   * Loads a folder of the account and checks that its remote ids are set.
   * @param context Application Context.
   * @param accountId account Id under which this folder is there or requested.
   * @param folderId folder Id of the folder to be loaded.
   * @param forUpdate when true, the parent remote id has to be set as well.
   * @return Folder object loaded.
   */
  @SneakyThrows
  public static FolderValue loadValidFolder(Context context, long accountId, long folderId,
                                            boolean forUpdate) {
    FolderValue folder;

    try {
      folder = loadFolderOrThrow(context, accountId, folderId);
    } catch (Exception e) {
      AppLogger.debug(BuildFlags.TAG,
                         "Exception occured:" + e.toString());
      // The original exception is rethrown unchanged. @SneakyThrows allows this checked Exception
      // through without declaring it.
      throw e;
    }

    // An update needs both the remote id and the parent remote id; any other use needs only the
    // remote id.
    if (forUpdate) {
      if (!TextUtils.isEmpty(folder.parentRemoteId) && !TextUtils.isEmpty(folder.remoteId)) {
        return folder;
      }

      AppLogger.debug(BuildFlags.TAG, "invalid remote id for update");
      throw new Exception("Invalid parent remote id or remote id");
    }

    if (TextUtils.isEmpty(folder.remoteId)) {
      AppLogger.debug(BuildFlags.TAG, "invalid remote id");
      throw new Exception("Invalid remote id");
    }

    return folder;
  }

  /** Deletes all search folders.
   *  @param context Context used to get content resolver. */
  public static void cleanSearchFolders(Context context) {
    int result = context.getContentResolver().delete(FolderColumns.folderNotifyUri,
            "type=?", new String[] {String.valueOf(22)});

    if (result > 0) {
      AppLogger.info(BuildFlags.TAG, "Cleaned search folders: %d", result);
    }
  }

  /** Creates a temporary search folder, based on the given parent folder if it exists.
   *  @param context Context used to get content resolver.
   *  @param accountId account's id
   *  @param parentFolderId id of the folder the search folder is based on
   *  @param name name of the search folder
   *  @return id of the created folder, or null on failure */
  public static String createSearchFolder(Context context, long accountId, long parentFolderId,
                                          String name) {
    // When the parent exists, its column values are the starting point and the puts below override
    // them. Otherwise parent_remote_id is "-1".
    FolderValue parent = FolderValue.findById(context, parentFolderId, false);
    ContentValues values;

    if (parent != null) {
      values = parent.toContentValues(true);
      values.remove("entity_uri");
      values.put("parent_remote_id", parent.remoteId);
    } else {
      values = new ContentValues();
      values.put("parent_remote_id", Long.toString(NO_ID));
    }

    // An empty remote_id keeps the folder out of getUnsyncedFolders, which matches "-1", and makes
    // isValidFolder return false for it.
    values.put("remote_id", "");
    values.put("parent_entity_uri", Long.toString(-1L));
    values.put("name", name);
    values.put("account_id", accountId);
    values.put("type", 22);
    values.put("sync_enabled", 0);
    // sync5 and entity_uri may have been copied from the parent's values, so they are removed
    // before the insert.
    values.remove("sync5");
    values.put("capabilities", 3840);
    values.put("mime_type", "vnd.android.cursor.item/vnd.bb.email-folder");
    values.put("description", "temporal search folder");
    values.put("state", 0);

    Uri uri = context.getContentResolver().insert(FolderColumns.folderNotifyUri, values);

    if (uri == null) {
      AppLogger.warn(BuildFlags.TAG, "Fail to create search folder %s", name);
      return null;
    }

    // The new id is returned as the URI's last path segment, as a string and not parsed.
    String idRet = uri.getLastPathSegment();

    AppLogger.debug(BuildFlags.TAG,
            "Create search folder %s with id %s", name, idRet);

    return idRet;
  }

  /** Obtain an existing folder record from BB email DB; if not exists, return a new empty folder.
   * @param cntx the application context
   * @param accountId account's id
   * @param remoteId remoteId of the existing folder
   * @return an existing folder instance retrieved from BB email DB or a new empty folder object
   */
  public static FolderValue getFolderOrNew(Context cntx, long accountId, String remoteId) {
    FolderValue folder = getFolderByRemoteId(cntx, accountId, remoteId);

    return (folder != null)
            ? folder : new FolderValue();
  }

  /**
   * Return an array Long (type) of mailboxids (stored as __mailboxId0__, __mailboxId1__, ...)
   * extracted from a Bundle. Returns null if no mailboxes are specified.
   */
  public static Long[] getMailboxIdsFromBundle(Bundle bundle) {
    // A missing count reads as 0, and any count of 0 or less returns null rather than an empty
    // array.
    int mailboxCount = bundle.getInt("__mailboxCount__", 0);

    if (mailboxCount > 0) {
      // These conflicting flags only log a warning; the ids are still returned.
      if (bundle.getBoolean("__push_only__", false)) {
        AppLogger.warn(BuildFlags.TAG, "Mailboxes specified in a push only sync");
      }

      if (bundle.getBoolean("__account_only__", false)) {
        AppLogger.warn(BuildFlags.TAG, "Mailboxes specified in an account only sync");
      }

      Long[] _mailboxIds = new Long[mailboxCount];

      for (int k = 0; k < mailboxCount; k++) {
        // An index whose key is absent yields id 0 rather than being skipped.
        long mailboxId = bundle.getLong(makeMailboxIdKey(k), 0L);
        _mailboxIds[k] = mailboxId;
      } // for

      return _mailboxIds;
    } else {
      return null;
    }
  }

  /** Obtain the bundle key of the mailbox id at the given index.
   *  @param index mailbox's index
   *  @return key under which the mailbox id is stored in a bundle
   */
  private static String makeMailboxIdKey(int index) {
    // Locale.US keeps the digits ASCII: index 3 gives "__mailboxId3__", the same key the reader
    // above builds.
    return String.format(Locale.US, "__mailboxId%d__", index);
  }

  /** Creates a new bundle which identify a single Mailbox
   *  @param mId mailbox's identifier
   *  @return a bundle that contains the id of one single Folder object. */
  public static Bundle createSingleFolderBundle(Long mId) {
    Bundle bundle = new Bundle();
    bundle.putInt("__mailboxCount__", 1);
    bundle.putLong(makeMailboxIdKey(0), mId);
    return bundle;
  }

  /** creates a bundle carrying a single mailbox with the folder sync flag enabled
   @param mId mailbox's identifier
   @param totalCount the message update count; not stored when 0
   */
  public static Bundle createFolderSyncBundle(Long mId, int totalCount) {
    Bundle b = new Bundle();
    b.putBoolean("__enableFolderSync__", true);
    b.putInt("__mailboxCount__", 1);

    // A count of 0 is not stored, so a reader sees whatever default it uses for a missing key.
    if (totalCount != 0) {
      b.putInt("__messageUpdateCount__", totalCount);
    }

    b.putLong(makeMailboxIdKey(0), mId);
    return b;
  }

  /** Creates a new bundle carrying a new Folder list.
   *  @param folderList list of targeting folders
   */
  public static Bundle createFolderIdsBundle(ArrayList<Long> folderList) {
    Bundle b = new Bundle();
    int mCount = folderList.size();
    b.putInt("__mailboxCount__", mCount);

    // Each element is unboxed into putLong, so a null element throws NullPointerException.
    for (int index = 0; index < folderList.size(); index ++) {
      b.putLong(makeMailboxIdKey(index), folderList.get(index));
    }

    return b;
  }

  /** Takes an array of Mailbox id's and creates a bundle
   *  @param mIds mailbox id array
   *  @return the bundle containing the mailboxes information. */
  public static Bundle createFolderIdsArrayBundle(Long[] mIds) {
    Bundle b = new Bundle();
    int mCount = mIds.length;
    b.putInt("__mailboxCount__", mCount);

    for (int index = 0; index < mIds.length; index ++) {
      b.putLong(makeMailboxIdKey(index), mIds[index]);
    }

    return b;
  }

  /** Delete a specific folder from BB Email DB
   @param cntx caller's application context
   @param accountId id of the account the folder belongs to
   @param folderId folder id to be deleted (_id)
   @param userInfo the info used to uniquely identify the folder, like name
   */
  public static void deleteFolderRecord(Context cntx, long accountId, long folderId,
                                        String userInfo) {
    String[] selectionArgs = { Long.toString(folderId), Long.toString(accountId) };
    // Matching on the account id too means a folder id from another account deletes nothing.
    // userInfo is only written to the log.
    int result = cntx.getContentResolver().delete(FolderColumns.folderNotifyUri,
            "_id = ? AND account_id = ? ",
            selectionArgs);

    AppLogger.debug(BuildFlags.TAG,
            "deleting folder table record %s result is:%d", userInfo,
            result);
  }

  /** Get a specific folder's ID from BB Email DB (return the first record if multiple records!)
   *  @param cntx caller's application context
   *  @param accountId account's id
   *  @param type folder's type
   *  @param isFullFolder indicate whether the folder is full folder or not
   *  @return the Long value of the return _id, if nothing then NO_ID
   *  */
  public static Long getFolderIdByType(Context cntx, long accountId, int type,
                                       boolean isFullFolder) {
    // The full-folder flag only chooses the URI queried; the selection is the same for both.
    Uri uri = isFullFolder
            ? FolderColumns.folderNotifyUri
            : FolderColumns.folderUri;
    Cursor cur = cntx.getContentResolver()
            .query(uri, ID_PROJECTION,
                    "type=? and account_id=?",
                    new String[] {
              Long.toString(type),
              Long.toString(accountId)
              }, null);
    if (cur != null) {
      try {
        if (cur.moveToFirst()) {
          // If several folders share the type, the first row returned is used.
          return cur.getLong(cur.getColumnIndex("_id"));
        }
      } finally {
        cur.close();
      }
    } else {
      AppLogger.error(BuildFlags.TAG, "%s - null database cursor", AppLogger.callerName());
    }

    return NO_ID;
  }

  /** Get the ID of a folder for email temporary attachments.
   *  If such a folder doesn't exist, then create it for the account.
   *  @param cntx the context
   *  @param accountId account ID to which the folder should belong
   *  @return ID of the folder used for email temporary attachments. */
  public static long getOrCreateAttachmentsFolder(Context cntx, long accountId) {
    long id = getFolderIdByType(cntx, accountId,
            24, true);

    // id is a primitive long, so the Long NO_ID is unboxed and compared by value; if id were a
    // Long, != would compare references instead.
    if (id != NO_ID) {
      return id;
    }

    ContentValues values = new ContentValues();
    values.put("parent_remote_id", Long.toString(NO_ID));
    // This placeholder is non-empty, so the remote-id checks in loadValidFolder pass. It also
    // differs from "-1", so getUnsyncedFolders does not return this folder.
    values.put("remote_id", "no-remote-id");
    values.put("parent_entity_uri",
                     Long.toString(-1L));
    values.put("name", "Email Attachments");
    values.put("account_id", accountId);
    values.put("type", 24);
    values.put("sync_enabled", 0);
    values.put("capabilities", 768);
    values.put("mime_type",
            "vnd.android.cursor.item/vnd.bb.email-folder");
    values.put("description", "Temporary folder");
    values.put("state", 0);

    Uri uri = cntx.getContentResolver().insert(FolderColumns.folderNotifyUri, values);

    if (uri == null) {
      AppLogger.warn(BuildFlags.TAG, "Fail to create attached emails folder");
      return NO_ID;
    }

    String idRet = uri.getLastPathSegment();

    AppLogger.debug(BuildFlags.TAG,
            "Created attached emails folder with id %s", idRet);

    // Parsing throws NumberFormatException if the last path segment is not numeric.
    return (idRet != null)
            ? Long.parseLong(idRet) : NO_ID;
  }

  /** Returns the default sync flag of a known folder type.
   *  @param type folder type
   *  @return the default sync flag, or false for unknown types */
  public static boolean isSyncEnabledByDefault(int type) {
    // The containsKey guard is needed because get on a missing key returns null, and unboxing that
    // null for the boolean return would throw NullPointerException.
    if (isKnownType(type)) {
      return KNOWN_TYPE_FLAGS.get(type);
    }

    return false;
  }

  /** Gives a folder type, builds a name for this folder.
   *  @param type The folder type represented as an int.
   *  */
  public static String getSystemFolderName(int type) {
    // Note this throws on non system folder types!
    return getSystemFolderNameChecked(type, false);
  }

  /** Gives a folder type, builds a name for this folder.
   *  @param type The folder type represented as an int.
   *  @param permitUserFolders whether calendar, contacts, tasks and notes types are permitted.
   *  */
  public static String getSystemFolderNameChecked(int type, boolean permitUserFolders) {
    switch (type) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
      case 23:
      case 48:
        return getFolderTypeName(type);
      case 41:
      case 42:
      case 43:
      case 46:
        // When user folders are not permitted, these types fall through to the default branch and
        // throw. Types such as 49–52 always throw.
        if (permitUserFolders) {
          return getFolderTypeName(type);
        }
        // fall through

      default:
        // Unknown or illegal system folder type
        throw new IllegalArgumentException(String.format(Locale.ROOT,
                "Illegal system folder type %s", getFolderTypeName(type)));
    }
  }

  /** Obtain the folder name of a specific type */
  public static String getFolderTypeName(int type) {
    switch (type) {
      case 1:
        return "Inbox";
      case 2:
        return "Drafts";
      // Types 41 and 52 both map to "Calendar", so a name cannot be mapped back to a unique type.
      case 41:
        return "Calendar";
      case 60:
        return "BirthdayCalendar";
      case 42:
        return "Contacts";
      case 43:
        return "Tasks";
      case 3:
        return "Outbox";
      case 4:
        return "Sent";
      case 5:
        return "Trash";
      case 6:
        return "Spam";
      case 7:
        return "Starred";
      case 84:
        return "Files";
      case 21:
        return "Email";
      case 46:
        return "Notes";
      case 49:
        return "UserNotes";
      case 50:
        return "UserTasks";
      case 51:
        return "UserContacts";
      case 52:
        return "Calendar";
      case 22:
        return "Search";
      case 23:
        return "Unread";
      case 40:
        return "NotMail";
      case 71:
        return "GalContacts";
      case 70:
        return "CompaniesContacts";
      case 73:
        return "OrganizationalContacts";
      case 75:
        return "RecipientCacheContacts";
      case 74:
        return "PeopleCentricConversationBuddies";
      case 76:
        return "QuickContacts";
      case 72:
        return "IMContactList";
      case 24:
        return "AttachedEmails";
      case 82:
        return "RssFeed";
      case 81:
        return "NewsFeed";
      case 80:
        return "Journal";
      case 83:
        return "Configuration";
      case 0:
        return "Personal";
      case 9:
        return "Other";
      case 8:
        return "Parent";
      case 48:
        return "Junk";

      default:
        // For example, 99 gives "Unknown99". This string also appears in the exception message of
        // getSystemFolderNameChecked.
        return "Unknown" + String.valueOf(type);
    } // switch
  }

  /** Returns true when the folder type is one of the selectable types.
   @param type The type representing a folder.
   @return true if the folder type is contained in SELECTABLE_TYPES. Otherwise returns false.
   */
  public static boolean isSelectableType(int type) {
    for (int entry : SELECTABLE_TYPES) {
      if (type == entry) {
        return true;
      }
    }

    return false;
  }

  /** Returns true when the folder's sync enabled value is 1.
   @param folder Folder to analyse.
   @return true when sync enabled otherwise returns false. */
  public static boolean isDefaultInbox(FolderValue folder) {
    // first check if the folder is not null
    if (folder == null) {
      return false;
    }

    // Only the sync_enabled value is checked; the folder type is not.
    return folder.syncEnabled == 1;
  }

  /** True if the provided integer is valid type of email folder.
    @param type integer type.
    @return true if the provided integer is valid type of email folder.  Otherwise returns false. */
  public static boolean isEmailType(int type) {
    // Accepts 0 through 29 inclusive. This takes in non-mailbox types such as 22 and 24, which
    // getProviderPackage and getFolderMimeType then map to the mail provider.
    return type > -1 && type < 30;
  }

  /** Returns the folders of the account that have been marked as deleted,
   * newest first.
   * */
  public static Vector<FolderValue> getDeletedFolders(Context context, long accountId) {
    Vector<FolderValue> deletedFolder = new Vector<FolderValue>();

    String whereStr = "deleted = ? AND account_id = ?";
    String[] selectionArgs = {
      "1",
      Long.toString(accountId)
    };

    final Cursor cursor = context.getContentResolver().
      query(FolderColumns.folderNotifyUri,
        FolderColumns.fullFolderProjection, whereStr, selectionArgs,
        "creation_timestamp DESC");

    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          FolderValue folder = new FolderValue(cursor);

          deletedFolder.add(folder);
        }
      } finally {
        cursor.close();
      }
    } else {
      AppLogger.error(BuildFlags.TAG, "%s - null database cursor", AppLogger.callerName());
    }

    return deletedFolder;
  }

  /** Find the dirty folders of a specific account; dirty means a folder has been modified locally
   *  @param context Application's context
   *  @param accountId account's id
   *  @return the list of folders that are modified and not deleted
   */
  public static Vector<FolderValue> getDirtyFolders(Context context, long accountId) {
    // Rows whose deleted column is NULL do not match either, because in SQL a comparison with NULL
    // is never true.
    String whereStr = "dirty = ? AND account_id = ?  AND deleted != ?";
    String[] selectionArgs = {
      "1",
      Long.toString(accountId),
      "1"
    };

    final Cursor cursor = context.getContentResolver().query(FolderColumns.folderNotifyUri,
                                                             FolderColumns.fullFolderProjection,
                                                             whereStr, selectionArgs, null);

    Vector<FolderValue> dirtyFolder = new Vector<FolderValue>();

    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          FolderValue folder = new FolderValue(cursor);

          dirtyFolder.add(folder);
        }
      } finally {
        cursor.close();
      }
    } else {
      AppLogger.error(BuildFlags.TAG, "%s - null database cursor", AppLogger.callerName());
    }

    return dirtyFolder;
  }

  /** Returns the provider authority of the content provider which provide native contents for the
   type specified.
   @param folderType the folder type from which the content provider will be determined (aka recognized).
   @return the provider authority of the content provider which provide native contents for the
   type specified.
   */
  public static String getProviderPackage(int folderType) {
    switch (folderType) {
      case 41:
      case 52:
        return "com.android.calendar";
      case 42:
      case 51:
        return "com.android.contacts";
      case 43:
      case 50:
        return "com.garrobex.task.provider";
      case 46:
      case 49:
        return "com.garrobex.note.provider";

      // Types that are neither listed nor in 0..29 get an empty string, so callers must handle ""
      // rather than null.
      default:
        // Guess for mail types
        return isEmailType(folderType)
                ? MessageContract.authority
                : "";
    } // switch
  }

  /** Get the mime type based on a specify folder type
   * @param folderType the type of folder
   * @return the mime type of the folder, or an empty string for unknown types
   */
  public static String getFolderMimeType(int folderType) {
    switch (folderType) {
      case 41:
      case 52:
        return "vnd.android.cursor.item/vnd.bb.calendar-folder";

      case 42:
      case 51:
        return "vnd.android.cursor.item/vnd.bb.contacts-folder";

      case 43:
      case 50:
        return "vnd.android.cursor.item/vnd.bb.tasks-folder";

      case 46:
      case 49:
        return "vnd.android.cursor.item/vnd.bb.notes-folder";

      default:

        // Guess for mail types
        return isEmailType(folderType)
                ? "vnd.android.cursor.item/vnd.bb.email-folder"
                : "";
    } // switch
  }

  /**
   *  This function is used to load folder from Email DB.
   *  It will load the folder given account and folderId and throw an Exception
   *  when the folder cannot be read.
   * @param context Application Context.
   * @param accountId account Id under which this folder is there or requested.
   * @param folderId folder Id of the folder to be loaded.
   * @return Folder object loaded.
   */
  @SneakyThrows
  public static FolderValue loadFolderOrThrow(Context context, long accountId,
                                               long folderId) {
    String whereStr = "_id = ? AND account_id = ? ";

    String[] selectionArgs = {Long.toString(folderId), Long.toString(accountId)};

    Cursor cursor = context.getContentResolver().query(FolderColumns.
                                                        folderNotifyUri,
                                              FolderColumns.fullFolderProjection,
                                              whereStr, selectionArgs, null);
    // Never returns null. Both failures below throw a plain Exception, which @SneakyThrows lets
    // escape without a throws clause.
    FolderValue folder = new FolderValue();

    if (null == cursor) {
      AppLogger.error(BuildFlags.TAG, "%s - null database cursor", AppLogger.callerName());
      throw new Exception("database error");
    }

    try {
      if (!cursor.moveToFirst()) {
        AppLogger.debug(BuildFlags.TAG,
                           "did not find record in db for this folder:%d", folderId);
        throw new Exception("did not find record");
      }

      // we found the cursor, so lets read the folder
      folder.readCursor(cursor);
    } finally {
      cursor.close();
    }

    return folder;
  }

  /** Return a cursor of all sync enabled folders in an account.
   * @param cr the ContentResolver to use
   * @param accountId the unique identifier for the account
   * @return a cursor with a list of folders that have sync enabled
   */
  public static Cursor getSyncEnabledFolderCursor(ContentResolver cr, final long accountId) {
    String where = "sync_enabled=1 and account_id=?";
    // The caller owns the returned cursor, must close it, and must handle a null return.
    return cr.query(FolderColumns.folderNotifyUri,
            FOLDER_PROJECTION, where,
            new String[] {Long.toString(accountId)},
            "type ASC");
  }

  /** Finds the list of folders which have not been yet synced.
   *  @param context the context
   *  @param accountId the accountId for which the folders needs to be retrieved
   *  @return the list of folders for accountId which have not been synced
   */
  public static Vector<FolderValue> getUnsyncedFolders(Context context, long accountId) {
    Vector<FolderValue> unsyncedFolders = new Vector<FolderValue>();
    // Here a remote_id of "-1" marks a folder that has not been synced.
    String whereStr = "remote_id = ? AND account_id =? ";
    String[] selectionArgs = {
      "-1",
      Long.toString(accountId)
    };

    final Cursor cursor = context.getContentResolver().query(FolderColumns.folderNotifyUri,
                                                             FolderColumns.fullFolderProjection,
                                                             whereStr, selectionArgs, null);

    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          FolderValue folder = new FolderValue(cursor);

          unsyncedFolders.add(folder);
        }
      } finally {
        cursor.close();
      }
    } else {
      AppLogger.error(BuildFlags.TAG, "%s - null database cursor", AppLogger.callerName());
    }

    return unsyncedFolders;
  }

  /**
   * Requests a sync of this one contacts folder under the contacts authority.
   */
  public static void requestFolderSync(Context context, long folderId) {
    FolderValue folder = getFolderById(context, folderId, false);
    if (folder != null) {
      requestFolderSync(context, folder.accountId, folderId, android.provider.ContactsContract.AUTHORITY);
    }
  }

  /**
   * Requests a sync of this one folder of the account under the given authority (contacts, tasks, notes).
   */
  public static void requestFolderSync(Context context, long accountId, long folderId, String authority) {
    com.garrobex.email.provider.contract.Account account =
        com.garrobex.email.provider.contract.Account.restoreAccount(context, accountId);
    if (account != null) {
      com.garrobex.pimbase.idle.DozeAccountSyncHelper.requestSync(account.toAndroidAccount("com.garrobex.email.unified"),
          authority, createSingleFolderBundle(folderId), app.account.setup.MessageStore.getSyncComponentName(authority), context);
    }
  }
}
