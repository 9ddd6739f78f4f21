/*
 * Helpers for syncing with the Android contacts provider. They build raw-contact, group and data
 * URIs marked as sync-adapter calls and scoped to the fixed unified account type, look up row ids
 * by source id, and shrink photos to JPEG. They also detect dirty rows awaiting upsync and wipe an
 * account's raw contacts. Id lookups return -1 when nothing matches, and the dirty checks treat a
 * null cursor as no dirty rows. The permission check gates only the upsync test and the wipe.
 */
package app.torrarel;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import app.galsarel.provider.FolderContract;
import app.common.Logger2;

import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.runtimepermissions.PermissionManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContactsSync {
  // JPEG quality mapped to the edge length of the scaled photo
  private static final Map<Integer, Integer> qualityToSize = new HashMap<>();

  static {
    qualityToSize.put(95, 648);
    qualityToSize.put(90, 360);
    qualityToSize.put(85, 320);
  }

  /**
   * Adds the sync-adapter flag on top of the account name, type and data-set parameters from
   * buildAccountUri.
   */
  public static Uri buildSyncAdapterAccountUri(Uri uri, String accountName, String dataSet) {
    return buildAccountUri(uri, accountName, dataSet).buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
        .build();
  }

  public static Uri getDataContentUri() {
    return ContactsContract.Data.CONTENT_URI.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
  }

  /**
   * Used without the sync-adapter flag for the read queries in hasDirtyRecords, while the wipe
   * goes through buildSyncAdapterAccountUri.
   */
  static Uri buildAccountUri(Uri uri, String accountName, String dataSet) {
    return uri.buildUpon()
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, accountName)
        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE,
            "com.garrobex.email.unified")
        .appendQueryParameter(ContactsContract.RawContacts.DATA_SET, dataSet)
        .build();
  }

  /**
   * Gets the sync adapter content URI for raw contacts
   */
  public static Uri getRawContactsUri() {
    return ContactsContract.RawContacts.CONTENT_URI.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
  }

  /**
   * ContentUris.appendId puts the id into the path before the query flag, so id 7 gives
   * .../raw_contacts/7?caller_is_syncadapter=true.
   */
  public static Uri getRawContactUriById(int id) {
    return ContentUris.appendId(ContactsContract.RawContacts.CONTENT_URI.buildUpon(), id)
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
  }

  public static Uri getGroupsUri() {
    return ContactsContract.Groups.CONTENT_URI.buildUpon()
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
  }

  public static Uri getGroupUriById(int id) {
    return ContentUris.appendId(ContactsContract.Groups.CONTENT_URI.buildUpon(), id)
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
  }

  /**
   * Gets the _id of the group with the specified source id, or -1 if there is none.
   */
  public static int getGroupIdBySourceId(Context context, String sourceId) {
    // The selection is not limited to an account, and the first row returned wins when several
    // groups share the source id. The finally block closes the cursor even on the early return.
    Cursor cursor = null;
    try {
      cursor =
          context.getContentResolver().query(getGroupsUri(), new String[]{ContactsContract.Groups._ID}, ContactsContract.Groups.SOURCE_ID + "=?",
              new String[]{sourceId}, null);
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups._ID));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return -1;
  }

  /**
   * Same pattern as getGroupIdBySourceId, applied to raw contacts: the first match's _id, or -1.
   */
  public static int getRawContactIdBySourceId(Context context, String sourceId) {
    Cursor cursor = null;
    try {
      cursor =
          context.getContentResolver().query(getRawContactsUri(), new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.SOURCE_ID + "=?",
              new String[]{sourceId}, null);
      if (cursor != null && cursor.moveToFirst()) {
        return cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return -1;
  }

  public static Uri getDataUriById(int id) {
    return ContentUris.appendId(ContactsContract.Data.CONTENT_URI.buildUpon(), id)
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
  }

  /**
   * Decodes the bytes, scales to a square with the mapped edge regardless of aspect ratio, then
   * encodes JPEG at the requested quality. Quality 90 gives 360x360, and quality 70 gives 320x320
   * encoded at 70. The input must decode to an image.
   */
  public static ByteArrayOutputStream compressPhoto(byte[] photoBitmap, int quality) {
    Bitmap bitmap = BitmapFactory.decodeByteArray(photoBitmap, 0, photoBitmap.length);
    Integer dimension = qualityToSize.get(quality);
    if (dimension == null) {
      dimension = qualityToSize.get(85);
    }
    bitmap = Bitmap.createScaledBitmap(bitmap, dimension, dimension, false);
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
    return outputStream;
  }

  /**
   * Returns false without querying when either contacts permission is missing, treating that as
   * nothing to upsync.
   */
  public static boolean hasPendingUpsync(Context context, Account acc, String accountDataSet) {
    if (!hasContactsPermissions(context)) {
      Logger2.info("EWS-EAS",
          "Missing contacts permissions, no upsync required");
      return false;
    }

    return hasDirtyRecords(acc, context.getContentResolver(), accountDataSet);
  }

  /**
   * Raw contacts are checked first, and groups are queried only when no raw contact of the account
   * is dirty.
   */
  private static boolean hasDirtyRecords(Account acc, ContentResolver resolver, String accountDataSet) {
    Uri rawContactsUri = buildAccountUri(ContactsContract.RawContacts.CONTENT_URI,
        acc.name, accountDataSet);
    boolean result = hasDirtyRows(resolver, rawContactsUri);
    if (!result) {
      Uri groupsUri = buildAccountUri(ContactsContract.Groups.CONTENT_URI, acc.name, accountDataSet);
      result = hasDirtyRows(resolver, groupsUri);
    }
    return result;
  }

  /**
   * Counts rows with DIRTY=1 at the account-scoped URI. A null cursor is logged and read as no
   * dirty rows.
   */
  private static boolean hasDirtyRows(ContentResolver resolver, Uri uri) {
    try (Cursor cursor = resolver
        .query(uri, EmailContent.projection, ContactsContract.RawContacts.DIRTY + "=1", null, null)) {
      if (cursor != null) {
        return cursor.getCount() > 0;
      }
      Logger2.error("EWS-EAS", "%s - null database cursor", Logger2.currentMethodName());
    }
    return false;
  }

  public static boolean hasContactsPermissions(Context context) {
    // Both READ_CONTACTS and WRITE_CONTACTS must be granted for a true result.
    boolean hasPermFlag = PermissionManager.isSystemPermissionGranted(
        context, Manifest.permission.READ_CONTACTS)
        && PermissionManager.isSystemPermissionGranted(
        context, Manifest.permission.WRITE_CONTACTS);
    if (!hasPermFlag) {
      Logger2.debug("EWS-EAS",
          "Missing READ_CONTACTS or WRITE_CONTACTS permission");
    }
    return hasPermFlag;
  }

  /**
   * Collects the ids of this account's folders with type 42 or 51, but only when hasDirtyContacts
   * finds a dirty row. Otherwise the list is empty.
   */
  public static List<Long> getRecordIds(Context context,
      com.garrobex.email.provider.contract.Account account) {
    List<Long> recordIds = new ArrayList<Long>();
    if (ContactsSync.hasDirtyContacts(context)) {
      try (Cursor cursor = context.getContentResolver()
          .query(FolderContract.FolderColumns.folderUri, new String[]{"_id"},
              "account_id=? AND (type=? OR type=?)",
              new String[]{String.valueOf(account.id), String.valueOf(42),
                  String.valueOf(51)}, null)) {
        if (cursor != null) {
          while (cursor.moveToNext()) {
            long recordId = cursor.getLong(cursor.getColumnIndex("_id"));
            recordIds.add(recordId);
          }
        }
      }
    }
    return recordIds;
  }

  /**
   * Not scoped to an account or data set, so a dirty raw contact or group from any account makes
   * this true. Raw contacts are checked before groups.
   */
  private static boolean hasDirtyContacts(Context context) {
    try (Cursor cursor = context.getContentResolver()
        .query(getRawContactsUri(), new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.DIRTY + "=1", null, null)) {
      if (cursor != null && cursor.getCount() > 0) {
        return true;
      }
    }
    try (Cursor cursor = context.getContentResolver()
        .query(getGroupsUri(), new String[]{ContactsContract.Groups._ID}, ContactsContract.Groups.DIRTY + "=1", null, null)) {
      if (cursor != null && cursor.getCount() > 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Deletes the raw contacts that belong to the given account and data set.
   *
   * @param context the context
   */
  public static void wipeContacts(Context context, String acct, String dataSet) {
    // Without both permissions it logs and returns without deleting anything.
    if (!hasContactsPermissions(context)) {
      Logger2.info("EWS-EAS",
          "Missing contacts permissions, unable to wipe contacts");
      return;
    }

    // Delete contacts assigned to this account
    Uri rawContactsUri = buildSyncAdapterAccountUri(ContactsContract.RawContacts.CONTENT_URI,
        acct, dataSet);
    // The sync-adapter flag on the URI asks the contacts provider to remove the rows outright
    // instead of only marking them deleted for a later sync.
    try {
      context.getContentResolver().delete(rawContactsUri, null, null);
    } catch (IllegalArgumentException ex) {
      // Provider argument errors are logged and swallowed, so the caller cannot tell whether rows
      // were removed.
      Logger2.logThrowable("EWS-EAS", ex, "Unable to wipe contact contents");
    }
  }
}
