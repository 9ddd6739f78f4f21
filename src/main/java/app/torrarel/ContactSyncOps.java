/*
 * Turns local contact changes into sync work, and turns incoming contact fields into
 * contacts-provider operations. The first half collects dirty raw contacts into new, changed and
 * deleted sets, and queries raw contacts by source id or id. The builder half works on a raw
 * contact's Entity. A builder takes a data row of the wanted mimetype out of the list that
 * getSubValues returns, so a later call cannot reuse it, and updates that row. If no row is found,
 * it inserts one tied to the raw contact id or to a back reference. Group membership counts pass
 * through a shared map: queueDeleteSubValues adds, addGroupMembership subtracts and
 * queueGroupDeletes reads them.
 */
package app.torrarel;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Base64;

import common.AppLogger;

import app.sync3.Event;
import app.sync3.Marker;
import app.sync3.Record2;

import crypto.BatchExecutor;
import crypto.BatchOperation;
import crypto.OperationBatch;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.utils.Utility;
import com.garrobex.folder.service.FolderValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class ContactSyncOps {

   /**
    * Projection of only the id column. queryRawContactBySourceId reads the id from it.
    * queueGroupDeletes uses it on the Data table, but only for the row count.
    */
   private static final String[] rawContactIdColumns = { ContactsContract.RawContacts._ID };
   /**
    * Projection used by applyDirtyGroups, which reads each group's id from column 0.
    */
   private static final String[] groupIdColumns = { ContactsContract.Groups._ID };

   /**
    * Runs three steps in order: rewrite the membership rows of each dirty group, delete the groups
    * flagged deleted, then reset the dirty flag on the groups the account URI reaches. The
    * membership update goes through the plain Data URI, without the sync-adapter parameter, so the
    * provider treats it as a local edit of those rows. If no group is dirty, none of the steps
    * run, so groups flagged deleted are not removed on that call either.
    */
   private static void applyDirtyGroups(ContentResolver contentResolver, String accountName, String accountType)
   {
      Uri uri = ContactsSync.buildSyncAdapterAccountUri(ContactsContract.Groups.CONTENT_URI, accountName, accountType);
      try (Cursor cursor = contentResolver.query(uri, ContactSyncOps.groupIdColumns, "dirty=1", null, null))
      {
         if (cursor != null)
         {
            // A zero count skips all three steps.
            if (cursor.getCount() > 0)
            {
               // One argument array and one ContentValues are reused for every dirty group to
               // avoid allocating them per row.
               String[] arguments = new String[1];
               ContentValues values = new ContentValues();

               // Touch the membership rows of each dirty group
               //
               while (cursor.moveToNext())
               {
                  long groupId = cursor.getLong(0);
                  // The group row id written back is the same one used in the selection, so the
                  // row's content does not change. Only the update itself matters.
                  values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
                  arguments [0] = Long.toString(groupId);

                  contentResolver.update(ContactsContract.Data.CONTENT_URI, values,
                                         "mimetype='vnd.android.cursor.item/group_membership' AND data1=?", arguments);
               }

               // Delete the groups marked as deleted
               //
               contentResolver.delete(ContactsSync.buildSyncAdapterAccountUri(ContactsContract.Groups.CONTENT_URI, accountName, accountType),
                                      "deleted=1", null);

               // Clear the dirty flag for all remaining groups
               //
               values.clear();
               // The update has no selection, so every group row reached through the account URI
               // gets dirty set to 0, including groups that were never dirty.
               values.put(ContactsContract.Groups.DIRTY, 0);

               contentResolver.update(ContactsSync.buildSyncAdapterAccountUri(ContactsContract.Groups.CONTENT_URI, accountName, accountType), values,
                                      null, null);
            }
         }
         else
         {
            // A null cursor is only logged; no group changes are made.
            AppLogger.error("EWS-EAS", "%s - null database cursor", AppLogger.currentTag());
         }
      }
   }

   /**
    * Decides which groups can be deleted once the queued membership changes apply. For each group
    * id, the map value is the net number of membership rows removed. queueDeleteSubValues adds one
    * per row and addGroupMembership subtracts one per row. The delete is queued when that number
    * is at least the number of membership rows that exist now. Example: a group with 3 membership
    * rows and a value of 2 is kept, and a value of 3 queues its delete. A value of -1 against 0
    * rows keeps the group.
    */
   public static void queueGroupDeletes(Context context, Map<Long, Integer> groupRows, ArrayList<BatchOperation> ops)
   {
      for (Map.Entry<Long, Integer> entry : groupRows.entrySet())
      {
         Long groupId = entry.getKey();

         try (Cursor groupCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, rawContactIdColumns,
                                                                      "data1=? AND mimetype='vnd.android.cursor.item/group_membership'",
                                                                      new String[] {String.valueOf(groupId) }, null))
         {
            if (groupCursor != null)
            {
               int rowCount = entry.getValue();
               // The comparison uses >=, so a group that already has no membership rows is deleted
               // only when its value is 0 or more.
               if (rowCount >= groupCursor.getCount())
               {
                  ops.add(new BatchOperation(ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, groupId))));
               }
            }
            else
            {
               AppLogger.error("EWS-EAS", "%s - null database cursor", AppLogger.currentTag());
            }
         }
      }
   }

   /**
    * Shared list that applyMatchers uses in place of sub-values when there is no entity. The code
    * only iterates it and never adds to it, and it must stay empty because every call shares it.
    */
   private static final ArrayList<NamedContentValues> emptySubValues = new ArrayList<>();

   // Removes and returns the last data row of the mime type that matches the value, or,
   // without a value, the type (rows without a type match any type)
   //
   private static NamedContentValues removeMatchingData(ArrayList<NamedContentValues> subValues, String mimeType,
                                                        int type, String value)
   {
      // The loop does not break, so when several rows qualify, the last one in list order is
      // returned.
      NamedContentValues found = null;

      for (NamedContentValues namedValues : subValues)
      {
         Uri uri = namedValues.uri;
         ContentValues contentValues = namedValues.values;

         if (ContactsContract.Data.CONTENT_URI.equals(uri) &&
             TextUtils.equals(contentValues.getAsString(ContactsContract.CommonDataKinds.Phone.MIMETYPE), mimeType))
         {
            // A given value is compared with the Phone.NUMBER column, which is the generic data1
            // column. This check applies to every mimetype, not only phones.
            if (value != null)
            {
               if (value.equals(contentValues.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)))
                  found = namedValues;
            }
            else if (type >= 0)
            {
               // A row with no TYPE column matches any requested type, so typeless rows can be
               // reused by any typed lookup.
               if (!contentValues.containsKey(ContactsContract.CommonDataKinds.Phone.TYPE) ||
                   contentValues.getAsInteger(ContactsContract.CommonDataKinds.Phone.TYPE) == type)
                  found = namedValues;
            }
            else
            {
               // A negative type with no value accepts the first qualifying row, and then later
               // ones, of the mimetype.
               found = namedValues;
            }
         }
      }

      // Removing the row means the next lookup for the same mimetype finds a different row or
      // falls back to an insert.
      if (found != null)
         subValues.remove(found);

      return found;
   }

   /**
    * Collects every row of the mimetype whose DATA2 equals the type, or every row of the mimetype
    * when the type is -1, provided its data1 satisfies at least one matcher. These rows are taken
    * out of subValues and returned. Each matcher is given the requested type rather than the row's
    * own type.
    */
   private static ArrayList<NamedContentValues> removeMatchingByMatchers(ArrayList<NamedContentValues> subValues, int type,
                                                                         String mimeType,
                                                                         ArrayList<FieldMatcher> matches)
   {
      ArrayList<NamedContentValues> found = new ArrayList<>();

      for (NamedContentValues namedValues : subValues)
      {
         Uri uri = namedValues.uri;
         ContentValues contentValues = namedValues.values;

         if (ContactsContract.Data.CONTENT_URI.equals(uri) &&
             TextUtils.equals(contentValues.getAsString(ContactsContract.CommonDataKinds.Phone.MIMETYPE), mimeType) &&
             (type == -1 || Integer.valueOf(type).equals(contentValues.getAsInteger(ContactsContract.Data.DATA2))))
         {
            for (FieldMatcher matcher : matches)
            {
               if (matcher.matches(type, namedValues.values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)))
               {
                  found.add(namedValues);
                  // Each row is added once, at the first matcher that accepts it.
                  break;
               }
            }
         }
      }

      // Rows are removed after the scan because removing from the list inside the for-each loop
      // would throw ConcurrentModificationException.
      for (NamedContentValues namedValues : found)
      {
         subValues.remove(namedValues);
      }

      return found;
   }

   /**
    * Zero-padded strings for 0 to 12. formatBirthday uses them for both months and days: day 7
    * gives "07". Days 13 and above already have two digits, so twoDigitMonth returns them as plain
    * numbers.
    */
   private static final String[] monthNames = { "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };

   /**
    * Values up to 12 come from the table, so 3 gives "03". Larger values use Integer.toString, so
    * 25 gives "25".
    */
   private static String twoDigitMonth(int month)
   {
      return month <= 12 ? monthNames[month] : Integer.toString(month);
   }

   /**
    * Reads at most 25 entries from the dirty iterator and sorts them by source id and flags.
    * Entries with no source id may become new entries. Deleted entries go to deletedEntities.
    * Entries whose SYNC2 holds the hide marker are queued to be marked clean. Source ids starting
    * with "-1_" go to newOrGalEntities, and the rest go to changedEntities. Entries past the limit
    * stay unread in the iterator. The iterator is not closed here.
    */
   public static PendingChanges collectContactChanges(Context context, FolderValue folderValue,
                                                      EntityIterator dirty)
   {
      // Collect up to 25 new, changed and deleted contacts
      //
      PendingChanges changes = new PendingChanges();

      int count = 0;
      // Collects the dirty-flag resets so they run as one batch after the loop instead of one
      // provider call per contact.
      OperationBatch rawContactReset = new OperationBatch();

      // count only advances for entries that are reported. addNewContactChange takes back the
      // increment for skipped entries, so the limit is 25 reported entries.
      while (dirty.hasNext() && count < 25)
      {
         Entity entity = dirty.next();
         ContentValues values = entity.getEntityValues();

         // A null SOURCE_ID marks a raw contact that has no server id yet.
         String serverId = values.getAsString(ContactsContract.RawContacts.SOURCE_ID);

         count++;

         // getAsLong is unboxed into a long here.
         final long dbId = values.getAsLong("_id");

         if (serverId == null)
         {
            // New entry
            //
            count = addNewContactChange(changes, folderValue, dbId, entity, count);
         }
         else
         {
            // getAsInteger is unboxed, and the comparison with 1 selects entries the provider has
            // flagged as deleted.
            if (values.getAsInteger(ContactsContract.RawContacts.DELETED) == 1)
            {
               // Deleted entry
               //
               changes.addDeletedEntity(new Marker(serverId, dbId), entity);
               AppLogger.info("EWS-EAS", "Deleting contact with serverId:%s dbId:%d", serverId, dbId);
            }
            else
            {
               if ("hide-pdl-contact".equals(values.getAsString(ContactsContract.RawContacts.SYNC2)))
               {
                  // The contact is made clean and is not reported to the server.
                  markContactClean(rawContactReset, dbId);
                  AppLogger.info("EWS-EAS", "Ignoring local gal contact change with dbId:%d", dbId);
               }
               else if (serverId.startsWith("-1_"))
               {
                  changes.addGalEntity(new Record2(dbId, folderValue.id), entity);
                  AppLogger.info("EWS-EAS", "Updating gal contact with dbId:%d", dbId);
               }
               else
               {
                  changes.addChangedEntity(new Event(dbId, serverId, folderValue.id), entity);
                  AppLogger.info("EWS-EAS", "Updating contact with serverId:%s dbId:%d", serverId, dbId);
               }
            }
         }
      }

      // The batch runs only when something was queued. An IOException is only logged, so those
      // rows keep their dirty flag.
      if (rawContactReset.size() > 0)
      {
         try
         {
            BatchExecutor.executeBatch(context.getContentResolver(), ContactsContract.AUTHORITY, rawContactReset);
         }
         catch (IOException e)
         {
            AppLogger.warn("EWS-EAS", e.getMessage());
         }
      }

      return changes;
   }

   /**
    * Looks up the raw contact id by source id, then reads that raw contact's entity directory and
    * returns the first Entity. It returns null when no raw contact has that source id or the
    * entity query is empty. Both the id cursor and the entity iterator are closed in the finally
    * block, whichever path is taken.
    */
   public static Entity findEntityBySourceId(Context context, String sourceId, String accountName, String accountType)
   {
      Entity entity = null;

      Cursor cursor = ContactSyncOps.queryRawContactBySourceId(context, sourceId, accountName, accountType);
      if (cursor != null)
      {
         EntityIterator iter = null;

         try
         {
            if (cursor.moveToFirst())
            {
               // The projection holds only _ID, so getColumnIndex resolves it, and the id is read
               // with getInt.
               Uri uri = Uri.withAppendedPath(ContactsSync.getRawContactUriById(cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID))),
                                              ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY);

               // Read the raw contact entity
               //
               iter = ContactsContract.RawContacts.newEntityIterator(
                  context.getContentResolver().query(uri, null, null, null, null));

               // An empty entity iterator leaves entity null.
               if (iter.hasNext())
                  entity = iter.next();
            }
         }
         finally
         {
            cursor.close();

            if (iter != null)
               iter.close();
         }
      }
      else
      {
         AppLogger.error("EWS-EAS", "%s - null database cursor", AppLogger.currentTag());
      }

      return entity;
   }

   /**
    * For one specific account type, runs applyDirtyGroups before the query, so membership rows of
    * changed groups are rewritten first. It then returns every dirty raw contact entity of the
    * account through the account-scoped URI. The caller owns the returned iterator and must close
    * it.
    */
   public static EntityIterator getDirtyRawContactEntities(Context context, Account account, String accountType)
   {
      ContentResolver contentResolver = context.getContentResolver();

      if ("com.garrobex.eas".equals(accountType))
         applyDirtyGroups(contentResolver, account.emailAddress, accountType);

      Uri uri = ContactsSync.buildSyncAdapterAccountUri(ContactsContract.RawContactsEntity.CONTENT_URI, account.emailAddress, accountType);
      Cursor c = contentResolver.query(uri, null, RawContacts.DIRTY + "=1", null, null);

      return ContactsContract.RawContacts.newEntityIterator(c);
   }

   /**
    * Same account-scoped entity query as getDirtyRawContactEntities, limited to one raw contact id
    * and without the group step. The caller closes the iterator.
    */
   public static EntityIterator getRawContactEntityById(Context context, Account account, String accountType, long rawContactId)
   {
      Uri uri = ContactsSync.buildSyncAdapterAccountUri(ContactsContract.RawContactsEntity.CONTENT_URI, account.emailAddress, accountType);
      Cursor c = context.getContentResolver().query(uri, null, RawContacts._ID + "=?",
                                                    new String[] { String.valueOf(rawContactId) }, null);

      return ContactsContract.RawContacts.newEntityIterator(c);
   }

   // Adds a new contact only for folders of type 42 or 51; other new contacts are skipped
   // and not counted.
   //
   private static int addNewContactChange(PendingChanges changes, FolderValue folderValue,
                                          final long id, Entity entity,
                                          int count)
   {
      boolean processedChange = false;

      if ((folderValue.type == 42) || (folderValue.type == 51))
      {
         changes.addGalEntity(new Record2(id, folderValue.id), entity);
         AppLogger.info("EWS-EAS", "Adding new contact with dbId:%d", id);
         processedChange = true;
      }
      else
      {
         AppLogger.info("EWS-EAS", "Skip adding new contact with dbId:%d to user folder.", id);
      }

      // Returning count minus one takes back the increment collectContactChanges made before this
      // call. For example, 5 comes back as 4 for a skipped entry.
      if (!processedChange)
         count--;

      return count;
   }

   /**
    * Returns DATA2 as the row's type, or -1 when the row has no DATA2 key. applyMatchers passes
    * that value to each matcher.
    */
   private static int getTypeOrDefault(ContentValues contentValues)
   {
      return contentValues.containsKey(ContactsContract.Data.DATA2)
             ? contentValues.getAsInteger(ContactsContract.Data.DATA2)
             : -1;
   }

   /**
    * Returns the id cursor for the raw contact with this source id in the given account, or null
    * if the query fails. The caller must close it.
    */
   public static Cursor queryRawContactBySourceId(Context context, String sourceId,
                                                  String accountName, String accountType)
   {
      Uri uri = ContactsSync.buildSyncAdapterAccountUri(ContactsContract.RawContacts.CONTENT_URI, accountName, accountType);
      return context.getContentResolver().query(uri, ContactSyncOps.rawContactIdColumns,
                                                ContactsContract.RawContacts.SOURCE_ID + "=?", new String[] { sourceId }, null);
   }

   /**
    * Queues a delete for every data row of the entity, and does nothing when entity is null. Group
    * membership rows are deleted and counted only when forceDelete is true and a count map is
    * given. Otherwise they are skipped. Each counted row adds one to its group's entry. Example:
    * two membership rows in group 9 take the entry from absent to 1, then 2.
    */
   public static void queueDeleteSubValues(ArrayList<BatchOperation> ops, Entity entity,
                                           Map<Long, Integer> groupRows, int backRef, boolean forceDelete)
   {
      if (entity != null)
      {
         ArrayList<NamedContentValues> subValues = entity.getSubValues();

         for (NamedContentValues savedEntry : subValues)
         {
            if (CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(savedEntry.values.getAsString(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE)))
            {
               // Group memberships are only deleted (and counted) when forced with a count map
               //
               if (forceDelete && groupRows != null)
               {
                  // GROUP_ROW_ID is read as a string and parsed into the Long key that
                  // queueGroupDeletes and addGroupMembership also use.
                  Long groupId = Long.valueOf(savedEntry.values.getAsString(CommonDataKinds.GroupMembership.GROUP_ROW_ID));
                  if (!groupRows.containsKey(groupId))
                     groupRows.put(groupId, 1);
                  else
                     groupRows.put(groupId, groupRows.get(groupId) + 1);
               }
               else
               {
                  continue;
               }
            }

            // Deletes use the row's own Data URI with the sync-adapter parameter. toChangeOp
            // attaches the back reference only when entity is null, which cannot happen here.
            ops.add(toChangeOp(ContentProviderOperation.newDelete(withSyncAdapterFlag(getDataUri(savedEntry))), entity, backRef));
         }
      }
   }

   /**
    * Returns an unbuilt raw contact insert with only SOURCE_ID set, through the account-scoped
    * URI, so callers can add more values before building it.
    */
   public static ContentProviderOperation.Builder newRawContactInsert(String sourceId, String accountName, String accountType)
   {
      ContentProviderOperation.Builder builder =
         ContentProviderOperation.newInsert(ContactsSync.buildSyncAdapterAccountUri(ContactsContract.RawContacts.CONTENT_URI,
                                                                                    accountName, accountType));

      ContentValues cv = new ContentValues(1);
      cv.put(ContactsContract.RawContacts.SOURCE_ID, sourceId);

      builder.withValues(cv);

      return builder;
   }

   /**
    * Starts a Data insert with the sync-adapter parameter and the mimetype. With an entity,
    * RAW_CONTACT_ID is the entity's own _ID. Without one, RAW_CONTACT_ID is a back reference to
    * the result of the batch operation at index backRef.
    */
   private static OperationBuilder newDataInsert(Entity entity, String mimeType, int backRef)
   {
      int contactId = (entity != null ? entity.getEntityValues().getAsInteger(ContactsContract.Data._ID) : backRef);
      OperationBuilder builderWrapper = new OperationBuilder(ContentProviderOperation.newInsert(
                                                                withSyncAdapterFlag(ContactsContract.Data.CONTENT_URI)));

      if (entity == null)
         builderWrapper.setRawContactBackReference(contactId);
      else
         builderWrapper.withValue(ContactsContract.Data.RAW_CONTACT_ID, contactId);

      builderWrapper.withValue(ContactsContract.Data.MIMETYPE, mimeType);

      return builderWrapper;
   }

   private static int addOrDeferMatcher(Entity entity, String mimeType, int maxRowCount, ArrayList<FieldMatcher> deferredForExport,
                                        int rowCount, FieldMatcher matcher, ArrayList<BatchOperation> ops, int backRef)
   {
      // Inserts while the row count is below maxRowCount and defers the rest. Example: with
      // maxRowCount 3 and 2 rows, the first unmatched matcher is inserted, making the count 3, and
      // the next one is deferred.
      if (rowCount < maxRowCount)
      {
         OperationBuilder builderWrapper = newDataInsert(entity, mimeType, backRef);
         matcher.apply(builderWrapper);
         ops.add(toChangeOp(builderWrapper.builder, entity, backRef));

         rowCount += 1;
      }
      else
      {
         deferredForExport.add(matcher);
      }

      return rowCount;
   }

   /**
    * For each deferred matcher, queues an update of every listed row that lacks the marker column,
    * writing the matcher's values into it. With several deferred matchers, each one queues updates
    * for the same unmarked rows. They run in list order, so the last matcher's values are applied
    * last.
    */
   private static void queueUpdatesMissingColumn(ArrayList<NamedContentValues> pendingSubValues,
                                                 ArrayList<FieldMatcher> deferredForExport, String column,
                                                 ArrayList<BatchOperation> ops, Entity entity, int backRef)
   {
      for (FieldMatcher matcher : deferredForExport)
      {
         for (NamedContentValues savedEntry : pendingSubValues)
         {
            // Rows not marked with the column are overwritten with the deferred value
            //
            if (!savedEntry.values.containsKey(column))
            {
               OperationBuilder builderWrapper = new OperationBuilder(ContentProviderOperation.newUpdate(
                                                                         withSyncAdapterFlag(getDataUri(savedEntry))), savedEntry);
               matcher.apply(builderWrapper);
               ops.add(toChangeOp(builderWrapper.builder, entity, backRef));
            }
         }
      }
   }

   // Finds a sub-value of the same mimetype and type (e.g. an email or phone of the same type)
   //
   private static OperationBuilder findOrCreateTyped(Entity entity, String mimeType, int typeColumn, int backRef)
   {
      // Passes no value, so removeMatchingData picks a row by type, and rows with no type also
      // qualify.
      return findOrCreateData(entity, mimeType, typeColumn, null, backRef);
   }

   // Finds any sub-value of the provided mimetype, regardless of type (e.g. the contact's photo)
   //
   private static OperationBuilder getOrCreateUntypedData(Entity entity, String mimeType, int backRef)
   {
      // Type -1 and no value let removeMatchingData accept any row of the mimetype.
      return findOrCreateData(entity, mimeType, -1, null, backRef);
   }

   /**
    * Queues an update that sets DIRTY to 0 on the single raw contact with this id. The caller
    * decides when the batch runs.
    */
   private static void markContactClean(OperationBatch batch, long dbId)
   {
      ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsSync.getRawContactsUri());

      builder.withValue(RawContacts.DIRTY, 0);
      builder.withSelection(RawContacts._ID + "=?", new String[] { Long.toString(dbId) });

      batch.add(new BatchOperation(builder.build()));
   }

   /**
    * Writes a birthday event, returning null for an empty value or when the stored START_DATE
    * already equals the incoming string as given. Otherwise the value is parsed to milliseconds,
    * read in GMT and moved to the next day when the hour is 12 or later, then stored as
    * yyyy-MM-dd. Example: 1990-03-14 23:00 GMT is stored as 1990-03-15. 1990-03-14 11:00 GMT stays
    * 1990-03-14.
    */
   public static BatchOperation buildEventOperation(Entity entity, String dateValue, int refId)
   {
      if (TextUtils.isEmpty(dateValue))
         return null;

      OperationBuilder builderWrapper = findOrCreateTyped(entity, CommonDataKinds.Event.CONTENT_ITEM_TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY,
                                                          refId);

      // Nothing to do if the stored birthday already matches
      //
      boolean skipUpdate = (builderWrapper.values != null && valueMatches(builderWrapper.values, CommonDataKinds.Event.START_DATE, dateValue));

      // When skipping, builderWrapper is set to null, and the return below checks skipUpdate
      // before it can be dereferenced.
      if (skipUpdate)
      {
         builderWrapper = null;
      }
      else
      {
         long localTime = Utility.parseDateTimeToMillis(dateValue);

         GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
         calendar.setTimeInMillis(localTime);

         // Times from noon (GMT) on count as the next day
         //
         if (calendar.get(Calendar.HOUR_OF_DAY) >= 12)
         {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
         }

         builderWrapper.withValue(CommonDataKinds.Event.START_DATE, formatBirthday(calendar));
         builderWrapper.withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY);
      }

      return skipUpdate ? null : toChangeOp(builderWrapper.builder, entity, refId);
   }

   /**
    * Three optional strings that buildExtraFieldsOperation writes to DATA8, DATA6 and DATA7.
    */
   public static final class ContactExtras {
      public String label;
      public String subtype;
      public String primary;

      /**
       * Counts a field as present when it is non-null, so an empty string still counts.
       */
      boolean hasAnyField() {
         return subtype != null || label != null || primary != null;
      }
   }

   // Builds an operation for the data6, data7 and data8 columns of a data row; returns null if the
   // stored row already matches or if there are no values.
   //
   public static BatchOperation buildExtraFieldsOperation(Entity entity, ContactExtras extras, String mimeType, int refId)
   {
      OperationBuilder builderWrapper = getOrCreateUntypedData(entity, mimeType, refId);

      // The row counts as unchanged only when all three columns match. valueMatches treats null
      // and empty as equal.
      boolean valueAlreadyExists =
         builderWrapper.values != null &&
         valueMatches(builderWrapper.values, ContactsContract.Data.DATA8, extras.primary) &&
         valueMatches(builderWrapper.values, ContactsContract.Data.DATA6, extras.subtype) &&
         valueMatches(builderWrapper.values, ContactsContract.Data.DATA7, extras.label);

      // The match check runs before hasAnyField, so a stored row that already equals the extras
      // never produces an operation.
      if (valueAlreadyExists)
         return null;

      // Eliminate no-field changes
      //
      if (!extras.hasAnyField())
         return null;

      // All three columns are written, even null ones, so a null field clears what the stored row
      // held.
      builderWrapper.withValue(ContactsContract.Data.DATA8, extras.primary);
      builderWrapper.withValue(ContactsContract.Data.DATA6, extras.subtype);
      builderWrapper.withValue(ContactsContract.Data.DATA7, extras.label);

      return toChangeOp(builderWrapper.builder, entity, refId);
   }

   /**
    * Adds the caller-is-syncadapter query parameter, which tells the contacts provider the write
    * comes from the sync adapter and not from a local edit.
    */
   private static Uri withSyncAdapterFlag(Uri uri)
   {
      return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
   }

   /**
    * Pairs a provider builder with the stored values of the row it updates. values is null for
    * inserts, and builders use that to tell an update of a known row from a new insert.
    */
   public static final class OperationBuilder
   {
      final ContentProviderOperation.Builder builder;
      ContentValues values;

      private OperationBuilder(ContentProviderOperation.Builder builder, NamedContentValues namedValues)
      {
         this.builder = builder;
         // Keeps the entity's own ContentValues, not a copy. applyMatchers relies on this sharing
         // when it marks rows.
         this.values = namedValues.values;
      }

      private OperationBuilder(ContentProviderOperation.Builder builder) { this.builder = builder; }

      /**
       * Sets RAW_CONTACT_ID from the result of the batch operation at index refId, which lets rows
       * point to a raw contact inserted earlier in the same batch.
       */
      private void setRawContactBackReference(int refId)
      {
         builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, refId);
      }

      public void withValue(String key, Object value)
      {
         builder.withValue(key, value);
      }
   }

   /**
    * Writes or reuses a membership row whose data1 equals value, and sets group_sourceid to the
    * group's source id. It then queues an update that gives the group with that source id, if it
    * has no title, the source id as its title and marks it visible. Finally it subtracts one from
    * the group's entry in groupRowCount. Example: an entry of 1 from queueDeleteSubValues drops to
    * 0. queueGroupDeletes then deletes the group only if it has no membership rows.
    */
   public static void addGroupMembership(String accountName, Entity entity, String value,
                                         Context context, Map<Long, Integer> groupRowCount,
                                         ArrayList<BatchOperation> ops,
                                         String accountType,
                                         int refId)
   {
      // An empty or null value returns before any operation is queued or any count is changed.
      if (TextUtils.isEmpty(value))
         return;

      OperationBuilder builderWrapper = findOrCreateData(entity, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, -1, value, refId);
      builderWrapper.withValue("group_sourceid", value);
      // The membership builder goes in directly, without toChangeOp. For a new raw contact,
      // newDataInsert has already set the back reference.
      ops.add(new BatchOperation(builderWrapper.builder));

      ContentProviderOperation.Builder groupBuilder =
         ContentProviderOperation.newUpdate(ContactsSync.buildSyncAdapterAccountUri(ContactsContract.Groups.CONTENT_URI, accountName, accountType));

      // The selection requires a null title, so groups that already have a title keep it.
      groupBuilder.withSelection(ContactsContract.Groups.SOURCE_ID + "=? and title IS NULL", new String[] { value });
      groupBuilder.withValue(ContactsContract.Groups.TITLE, value);

      // Groups that have membership are marked as visible
      //
      groupBuilder.withValue(ContactsContract.Groups.GROUP_VISIBLE, 1);

      ops.add(new BatchOperation(groupBuilder));

      // Decrement the membership count tracked for this group
      //
      try (Cursor groupCursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                                                                   new String[] { ContactsContract.Groups._ID },
                                                                   ContactsContract.Groups.SOURCE_ID + "=?", new String[] { value }, null))
      {
         // If no group row has this source id yet, the count map is left unchanged.
         if (groupCursor != null && groupCursor.moveToFirst())
         {
            Long groupId = groupCursor.getLong(0);
            if (!groupRowCount.containsKey(groupId))
               groupRowCount.put(groupId, -1);
            else
               groupRowCount.put(groupId, groupRowCount.get(groupId) - 1);
         }
      }
   }

   /**
    * Writes each non-empty value into the next free column of DATA2 to DATA9, skipping empty
    * values without leaving gaps. Example: ["A", "", "C"] sets DATA2 to "A" and DATA3 to "C". It
    * reuses any stored row of the mimetype, never compares with it, and always returns an
    * operation.
    */
   public static BatchOperation buildMultiFieldData(Entity entity, ArrayList<String> values, String mimeType, int refId)
   {
      OperationBuilder builderWrapper = getOrCreateUntypedData(entity, mimeType, refId);
      int index = 0;

      for (String value : values)
      {
         if (!TextUtils.isEmpty(value))
            builderWrapper.withValue(DataColumns.columnNames[index++], value);
      }

      return toChangeOp(builderWrapper.builder, entity, refId);
   }

   // ==================
   // BatchOperation builder methods
   //

   public static final class DataColumns {

      /**
       * Column order used by buildMultiFieldData: value index 0 goes to DATA2, and so on, up to
       * DATA9.
       */
      public static final String[] columnNames = {
         CommonDataKinds.StructuredName.DATA2, CommonDataKinds.StructuredName.DATA3, CommonDataKinds.StructuredName.DATA4,
         CommonDataKinds.StructuredName.DATA5, CommonDataKinds.StructuredName.DATA6, CommonDataKinds.StructuredName.DATA7,
         CommonDataKinds.StructuredName.DATA8, CommonDataKinds.StructuredName.DATA9
      };
   }

   /**
    * Only null is skipped here, so an empty string is still written.
    */
   private static void putIfNotNull(OperationBuilder builderWrapper, String key, String value)
   {
      if (value != null)
         builderWrapper.withValue(key, value);
   }

   /**
    * Sets the nickname on the default-type row and returns null for an empty nickname or one equal
    * to the stored name. Type and name are both written, so a reused typeless row gets the default
    * type.
    */
   public static BatchOperation buildNickname(Entity entity, String nickname, int refId)
   {
      if (TextUtils.isEmpty(nickname))
         return null;

      OperationBuilder builderWrapper = findOrCreateTyped(entity, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
                                                          CommonDataKinds.Nickname.TYPE_DEFAULT, refId);
      boolean hasValueAlready = (builderWrapper.values != null && valueMatches(builderWrapper.values, CommonDataKinds.Nickname.NAME, nickname));

      if (hasValueAlready)
         builderWrapper = null;
      else
      {
         builderWrapper.withValue(CommonDataKinds.Nickname.TYPE, CommonDataKinds.Nickname.TYPE_DEFAULT);
         builderWrapper.withValue(CommonDataKinds.Nickname.NAME, nickname);
      }

      return (builderWrapper == null ? null : toChangeOp(builderWrapper.builder, entity, refId));
   }

   /**
    * Line breaks are normalized to "\n" before comparing and storing, so "a\r\nb" matches a stored
    * "a\nb". Any stored note row is reused, because the type is -1. A text that is only whitespace
    * returns null even when a different note is stored.
    */
   public static BatchOperation buildNote(Entity entity, String value, int refId)
   {
      if (TextUtils.isEmpty(value))
         return null;

      OperationBuilder builderWrapper = findOrCreateTyped(entity, CommonDataKinds.Note.CONTENT_ITEM_TYPE, -1, refId);

      ContentValues values = builderWrapper.values;
      String data = value.replaceAll("\r\n", "\n");

      boolean hasValue = (values != null && valueMatches(values, CommonDataKinds.Note.NOTE, data));

      // See if this string has any non-whitespace content
      //
      int length = data.length();
      int index = 0;

      // Counts leading whitespace. Reaching the end means the text has nothing else: for "\n  "
      // the index reaches 3, which equals the length.
      while (index < length && Character.isWhitespace(data.charAt(index)))
         index++;

      boolean allWhiteSpace = (index == length);

      if (hasValue || allWhiteSpace)
         builderWrapper = null;
      else
         builderWrapper.withValue(CommonDataKinds.Note.NOTE, data);

      return (builderWrapper == null ? null : toChangeOp(builderWrapper.builder, entity, refId));
   }

   /**
    * Always queues an insert tied by back reference to the raw contact at index refId, because
    * entity is passed as null. A null name still inserts a structured-name row, without a display
    * name.
    */
   public static void addDisplayName(String name, OperationBatch ops, int refId)
   {
      OperationBuilder builderWrapper = getOrCreateUntypedData(null, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, refId);
      putIfNotNull(builderWrapper, CommonDataKinds.StructuredName.DISPLAY_NAME, name);
      ops.add(toChangeOp(builderWrapper.builder, null, refId));
   }

   /**
    * Uses the work-type organization row, or a typeless one. Returns null only when all five
    * fields match the stored row. Otherwise it writes all five, so a null argument clears that
    * stored column.
    */
   public static BatchOperation buildOrganization(Entity entity, String company, String title, String department,
                                                  String phoneticDepartment, String officeLocation, int refId)
   {
      OperationBuilder builderWrapper = findOrCreateTyped(entity, CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                                                          CommonDataKinds.Organization.TYPE_WORK, refId);

      ContentValues values = builderWrapper.values;
      boolean hasValueAlready =
         values != null && valueMatches(values, CommonDataKinds.Organization.COMPANY, company) &&
         valueMatches(values, CommonDataKinds.Organization.PHONETIC_NAME, phoneticDepartment) &&
         valueMatches(values, CommonDataKinds.Organization.DEPARTMENT, department) &&
         valueMatches(values, CommonDataKinds.Organization.TITLE, title) &&
         valueMatches(values, CommonDataKinds.Organization.OFFICE_LOCATION, officeLocation);

      if (hasValueAlready)
      {
         builderWrapper = null;
      }
      else
      {
         builderWrapper.withValue(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK);
         builderWrapper.withValue(CommonDataKinds.Organization.COMPANY, company);
         builderWrapper.withValue(CommonDataKinds.Organization.TITLE, title);
         builderWrapper.withValue(CommonDataKinds.Organization.DEPARTMENT, department);
         builderWrapper.withValue(CommonDataKinds.Organization.PHONETIC_NAME, phoneticDepartment);
         builderWrapper.withValue(CommonDataKinds.Organization.OFFICE_LOCATION, officeLocation);
      }

      return (builderWrapper == null ? null : toChangeOp(builderWrapper.builder, entity, refId));
   }

   /**
    * Value and label that buildLabeledValue writes to DATA2 and DATA4.
    */
   public static final class LabeledValue {

      public String value = null;
      public String label = null;

      boolean hasContent() {
         // False only when both value and label are null or empty.
         return !(TextUtils.isEmpty(value) && TextUtils.isEmpty(label));
      }
   }

   /**
    * Reuses any stored row of the mimetype. It returns null when DATA2 and DATA4 already match, or
    * when both incoming fields are empty, in which case the stored row is left as it is.
    */
   public static BatchOperation buildLabeledValue(Entity entity, LabeledValue labeledValue, String mimeType, int refId)
   {
      OperationBuilder builderWrapper = ContactSyncOps.getOrCreateUntypedData(entity, mimeType, refId);

      boolean valueExists = (builderWrapper.values != null) && valueMatches(builderWrapper.values, ContactsContract.Data.DATA2, labeledValue.value) &&
                            valueMatches(builderWrapper.values, ContactsContract.Data.DATA4, labeledValue.label);

      // Eliminate no-field changes:
      //
      if (valueExists || !labeledValue.hasContent())
         return null;

      builderWrapper.withValue(ContactsContract.Data.DATA4, labeledValue.label);
      builderWrapper.withValue(ContactsContract.Data.DATA2, labeledValue.value);

      return toChangeOp(builderWrapper.builder, entity, refId);
   }

   /**
    * Finds the phone row of the same type, or a typeless one. It returns null for an empty number
    * or one equal to the stored number. Otherwise it writes both the type and the number, so a
    * reused typeless row gets this type.
    */
   public static BatchOperation buildPhone(Entity entity, int type, String value, int refId)
   {
      if (TextUtils.isEmpty(value))
         return null;

      OperationBuilder builderWrapper = findOrCreateTyped(entity, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, type, refId);
      boolean hasValueAlready = (builderWrapper.values != null && valueMatches(builderWrapper.values, CommonDataKinds.Phone.NUMBER, value));

      if (hasValueAlready)
         builderWrapper = null;
      else
      {
         builderWrapper.withValue(CommonDataKinds.Phone.TYPE, type);
         builderWrapper.withValue(CommonDataKinds.Phone.NUMBER, value);
      }

      return (builderWrapper == null ? null : toChangeOp(builderWrapper.builder, entity, refId));
   }

   /**
    * Decodes the Base64 text and writes the bytes to the photo row, without comparing with the
    * stored photo. Base64.decode throws IllegalArgumentException on malformed input.
    */
   public static BatchOperation buildPhotoFromBase64(Entity entity, String base64, int refId)
   {
      BatchOperation result = null;

      if (!TextUtils.isEmpty(base64))
      {
         OperationBuilder builderWrapper = getOrCreateUntypedData(entity, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, refId);
         builderWrapper.withValue(CommonDataKinds.Photo.PHOTO, Base64.decode(base64, Base64.DEFAULT));

         result = toChangeOp(builderWrapper.builder, entity, refId);
      }

      return result;
   }

   /**
    * Writes raw photo bytes to the single photo row. A null or zero-length array gives null, and
    * stored bytes are never compared.
    */
   public static BatchOperation buildPhoto(Entity entity, byte[] photoBitmap, int refId)
   {
      BatchOperation operation = null;

      if (photoBitmap != null && photoBitmap.length != 0)
      {
         OperationBuilder builderWrapper = getOrCreateUntypedData(entity, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, refId);
         builderWrapper.withValue(CommonDataKinds.Photo.PHOTO, photoBitmap);

         operation = toChangeOp(builderWrapper.builder, entity, refId);
      }

      return operation;
   }

   /**
    * Address parts that buildPostalAddress writes to the matching StructuredPostal columns.
    */
   public static final class PostalAddressData {

      public String street, region, city, postcode;
      public String country;

      /**
       * Is this an empty address object?
       *
       * @return True if an address element of this object is non-null.
       */
      public boolean hasAnyField()
      {
         return city != null || country != null || postcode != null || region != null || street != null;
      }
   }

   /**
    * Finds the address row of the given type, or a typeless one, and returns null when all five
    * parts match. Otherwise it writes the type and all five parts, nulls included. hasAnyField is
    * not consulted, so an all-null address still inserts a typed row when no row was found.
    */
   public static BatchOperation buildPostalAddress(Entity entity, int type, PostalAddressData addressData, int refId)
   {
      OperationBuilder builderWrapper = findOrCreateTyped(entity, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, type, refId);
      boolean hasValueAlready =
         builderWrapper.values != null &&
         valueMatches(builderWrapper.values, ContactsContract.CommonDataKinds.StructuredPostal.CITY, addressData.city) &&
         valueMatches(builderWrapper.values, ContactsContract.CommonDataKinds.StructuredPostal.STREET, addressData.street) &&
         valueMatches(builderWrapper.values, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addressData.country) &&
         valueMatches(builderWrapper.values, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addressData.postcode) &&
         valueMatches(builderWrapper.values, ContactsContract.CommonDataKinds.StructuredPostal.REGION, addressData.region);

      if (hasValueAlready)
         builderWrapper = null;
      else
      {
         builderWrapper.withValue(CommonDataKinds.StructuredPostal.TYPE, type);
         builderWrapper.withValue(CommonDataKinds.StructuredPostal.CITY, addressData.city);
         builderWrapper.withValue(CommonDataKinds.StructuredPostal.STREET, addressData.street);
         builderWrapper.withValue(CommonDataKinds.StructuredPostal.COUNTRY, addressData.country);
         builderWrapper.withValue(CommonDataKinds.StructuredPostal.POSTCODE, addressData.postcode);
         builderWrapper.withValue(CommonDataKinds.StructuredPostal.REGION, addressData.region);
      }

      return builderWrapper == null ? null : toChangeOp(builderWrapper.builder, entity, refId);
   }

   /**
    * Returns null when the stored name matches all seven parts, or when every part is null.
    * Otherwise it writes only the non-null parts, so on an update a null part leaves the stored
    * column unchanged. Example: a stored middle name "J" with middle passed as null fails the
    * match but keeps "J".
    */
   public static BatchOperation buildStructuredName(Entity entity, String title, String first, String last, String middle,
                                                    String suffix, String phoneticFirst, String phoneticLast, int refId)
   {
      OperationBuilder builderWrapper = getOrCreateUntypedData(entity, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, refId);

      ContentValues values = builderWrapper.values;
      boolean hasValueAlready =
         values != null && valueMatches(values, CommonDataKinds.StructuredName.GIVEN_NAME, first)
         && valueMatches(values, CommonDataKinds.StructuredName.FAMILY_NAME, last)
         && valueMatches(values, CommonDataKinds.StructuredName.MIDDLE_NAME, middle)
         && valueMatches(values, CommonDataKinds.StructuredName.PREFIX, title)
         && valueMatches(values, CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticFirst)
         && valueMatches(values, CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticLast)
         && valueMatches(values, CommonDataKinds.StructuredName.SUFFIX, suffix);

      if (hasValueAlready)
         builderWrapper = null;
      else if (first == null && last == null && middle == null && suffix == null && phoneticFirst == null && phoneticLast == null
               && title == null)
      {
         // No name parts given
         //
         builderWrapper = null;
      }
      else
      {
         putIfNotNull(builderWrapper, CommonDataKinds.StructuredName.GIVEN_NAME, first);
         putIfNotNull(builderWrapper, CommonDataKinds.StructuredName.FAMILY_NAME, last);
         putIfNotNull(builderWrapper, CommonDataKinds.StructuredName.MIDDLE_NAME, middle);
         putIfNotNull(builderWrapper, CommonDataKinds.StructuredName.SUFFIX, suffix);
         putIfNotNull(builderWrapper, CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticFirst);
         putIfNotNull(builderWrapper, CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticLast);
         putIfNotNull(builderWrapper, CommonDataKinds.StructuredName.PREFIX, title);
      }

      return (builderWrapper == null ? null : toChangeOp(builderWrapper.builder, entity, refId));
   }

   /**
    * Pairs a test against an existing row's type and data1 with a way to write the matcher's own
    * values into a new or updated row. applyMatchers and queueUpdatesMissingColumn both use it.
    */
   public interface FieldMatcher {

      boolean matches(int type, String value);

      void apply(OperationBuilder builderWrapper);
   }

   /**
    * Compares its value with data1 case-insensitively and ignores the type. It writes DATA1, and
    * writes DATA5 only when the label is non-empty. The only constructor sets the label to null.
    */
   public static class SimpleFieldMatcher implements FieldMatcher {

      final String value;
      final String label;

      public SimpleFieldMatcher(String value)
      {
         this.value = value;
         this.label = null;
      }

      @Override
      public boolean matches(int type, String newValue)
      {
         return value.equalsIgnoreCase(newValue);
      }

      @Override
      public void apply(OperationBuilder builderWrapper)
      {
         builderWrapper.withValue(ContactsContract.Data.DATA1, value);
         if (!TextUtils.isEmpty(label))
         {
            builderWrapper.withValue(ContactsContract.Data.DATA5, label);
         }
      }
   }

   /**
    * Matches only when the row type equals this type and the data1 text is equal ignoring case. It
    * writes into the Email ADDRESS and TYPE constants, which are the generic data1 and data2
    * columns, whatever the mimetype.
    */
   public static class TypedFieldMatcher implements FieldMatcher {
      final String value;
      final int type;

      public TypedFieldMatcher(String value, int type)
      {
         this.value = value;
         this.type = type;
      }

      @Override
      public boolean matches(int type, String newValue)
      {
         return (this.type == type && value.equalsIgnoreCase(newValue));

      }

      @Override
      public void apply(OperationBuilder builderWrapper)
      {
         builderWrapper.withValue(CommonDataKinds.Email.ADDRESS, value);
         builderWrapper.withValue(CommonDataKinds.Email.TYPE, type);
      }
   }

   /**
    * Splits an RFC 822 value such as Name <address> and keeps the address and name of the first
    * token only. Input with no tokens gives empty strings. Matching compares the address with
    * data1, ignoring case and type.
    */
   public static class EmailFieldMatcher implements FieldMatcher {

      final String address;
      final String name;

      public EmailFieldMatcher(String value)
      {
         Rfc822Token[] rfc822TokenArray = Rfc822Tokenizer.tokenize(value);
         if (rfc822TokenArray.length == 0)
         {
            address = "";
            name = "";
         }
         else
         {
            Rfc822Token firstToken = rfc822TokenArray[0];

            this.address = firstToken.getAddress();
            this.name = firstToken.getName();
         }
      }

      public EmailFieldMatcher(String address, String name)
      {
         this.address = address;
         this.name = name;
      }

      @Override
      public boolean matches(int type, String newValue)
      {
         return (address.equalsIgnoreCase(newValue));
      }

      @Override
      public void apply(OperationBuilder builderWrapper)
      {
         builderWrapper.withValue(CommonDataKinds.Email.ADDRESS, address);
         builderWrapper.withValue(CommonDataKinds.Email.DISPLAY_NAME, name);
      }
   }

   // Existing rows that match a parsed value are marked with valueColumn; unmatched values are
   // inserted up to maxRowCount, the rest overwrite matched rows that are not marked.
   //
   public static void applyMatchers(Entity entity, ArrayList<FieldMatcher> parsedMatches,
                                    String mimeType, int typeColumn, int maxRowCount, String valueColumn,
                                    ArrayList<BatchOperation> ops, int backRef)
   {
      ArrayList<NamedContentValues> pendingSubValues = emptySubValues;
      ArrayList<NamedContentValues> matchedSubValues;

      if (entity != null)
      {
         pendingSubValues = entity.getSubValues();
         matchedSubValues = removeMatchingByMatchers(pendingSubValues, typeColumn, mimeType, parsedMatches);
      }
      else
      {
         matchedSubValues = pendingSubValues;
      }

      ArrayList<FieldMatcher> deferredForExport = new ArrayList<>();

      int rowCount = matchedSubValues.size();

      for (FieldMatcher matcher : parsedMatches)
      {
         boolean matched = false;

         for (NamedContentValues savedEntry : matchedSubValues)
         {
            final ContentValues values = savedEntry.values;
            final String phoneNumber = values.getAsString(CommonDataKinds.Phone.NUMBER);
            // The row's own DATA2 type is passed here, while removeMatchingByMatchers passed the
            // requested type.
            final int type = getTypeOrDefault(values);

            matched = matcher.matches(type, phoneNumber);

            if (matched)
            {
               // Marks the row in the entity's in-memory ContentValues only. This value is never
               // written to the provider. queueUpdatesMissingColumn uses it to skip rows a matcher
               // has claimed.
               values.put(valueColumn, Boolean.TRUE);      // mark that this row was matched
               pendingSubValues.remove(savedEntry);
               break;
            }
         }

         if (!matched)
            rowCount = addOrDeferMatcher(entity, mimeType, maxRowCount, deferredForExport, rowCount, matcher, ops, backRef);
      }

      // Runs after every matcher, so deferred values only overwrite candidate rows that no matcher
      // claimed.
      queueUpdatesMissingColumn(matchedSubValues, deferredForExport, valueColumn, ops, entity, backRef);
   }

   /**
    * Reuses any stored website row and returns null for an empty URL or one equal to the stored
    * URL. Otherwise it writes the URL and forces the type to work.
    */
   public static BatchOperation buildWebsite(Entity entity, String url, int refId)
   {
      if (TextUtils.isEmpty(url))
         return null;

      OperationBuilder builderWrapper = getOrCreateUntypedData(entity, CommonDataKinds.Website.CONTENT_ITEM_TYPE, refId);
      boolean hasValueAlready = builderWrapper.values != null && valueMatches(builderWrapper.values, CommonDataKinds.Website.URL, url);

      if (hasValueAlready)
         builderWrapper = null;
      else
      {
         builderWrapper.withValue(CommonDataKinds.Website.TYPE, CommonDataKinds.Website.TYPE_WORK);
         builderWrapper.withValue(CommonDataKinds.Website.URL, url);
      }

      return (builderWrapper == null ? null : toChangeOp(builderWrapper.builder, entity, refId));
   }

   /**
    * Finds the relation row of the given type, or a typeless one. It returns null for an empty
    * name or one equal to the stored name, and otherwise writes both type and name.
    */
   public static BatchOperation buildRelation(Entity entity, int type, String value, int refId)
   {
      if (TextUtils.isEmpty(value))
         return null;

      OperationBuilder builderWrapper = findOrCreateTyped(entity, CommonDataKinds.Relation.CONTENT_ITEM_TYPE, type, refId);
      boolean hasValueAlready = (builderWrapper.values != null && valueMatches(builderWrapper.values, CommonDataKinds.Relation.NAME, value));

      if (hasValueAlready)
      {
         builderWrapper = null;
      }
      else
      {
         builderWrapper.withValue(CommonDataKinds.Relation.TYPE, type);
         builderWrapper.withValue(CommonDataKinds.Relation.NAME, value);
      }

      return (builderWrapper == null ? null : toChangeOp(builderWrapper.builder, entity, refId));
   }

   /**
    * Wrap a builder into a BatchOperation.
    *
    * @param builder the builder to wrap.
    * @param entity  the existing raw contact, or null for a new one.
    * @param backRef the back reference to the new raw contact, used when entity is null.
    * @return the BatchOperation object.
    */
   private static BatchOperation toChangeOp(ContentProviderOperation.Builder builder, Entity entity, int backRef)
   {
      return (entity == null ? new BatchOperation(builder, ContactsContract.Data.RAW_CONTACT_ID, backRef) : new BatchOperation(builder));
   }

   // Formats the date as yyyy-MM-dd
   //
   private static String formatBirthday(GregorianCalendar calendar)
   {
      // Calendar.MONTH counts from 0, hence the +1. Example: year 1990, MONTH 2 and day 5 give
      // "1990-03-05". The year is not padded.
      return "" + calendar.get(Calendar.YEAR) + "-"
             + twoDigitMonth(1 + calendar.get(Calendar.MONTH)) + "-"
             + twoDigitMonth(calendar.get(Calendar.DAY_OF_MONTH));
   }

   /**
    * Treats null and empty as equal on both sides, and otherwise compares exactly, so case
    * matters. Example: stored "" against null gives true, and stored "a" against "A" gives false.
    */
   private static boolean valueMatches(ContentValues contentValues, String key, String value)
   {
      String newValue = contentValues.getAsString(key);

      return TextUtils.isEmpty(newValue) ? TextUtils.isEmpty(value) : TextUtils.equals(value, newValue);
   }

   /**
    * With an entity, a matching stored row is taken from its sub-values and turned into an update
    * with the sync-adapter parameter. Otherwise an insert is returned: it is tied to the entity's
    * _ID when there is an entity, or to the back reference refId when there is none.
    */
   private static OperationBuilder findOrCreateData(Entity entity, String mimeType, int type, String value, int refId)
   {
      OperationBuilder builderWrapper = null;

      if (entity != null)
      {
         ArrayList<NamedContentValues> pendingSubValues = entity.getSubValues();
         NamedContentValues entry = removeMatchingData(pendingSubValues, mimeType, type, value);

         if (entry != null)
         {
            builderWrapper = new OperationBuilder(ContentProviderOperation.newUpdate(
                                                     withSyncAdapterFlag(getDataUri(entry))), entry);
         }
      }

      if (builderWrapper == null)
         builderWrapper = newDataInsert(entity, mimeType, refId);

      return builderWrapper;
   }

   /**
    * Appends the row's _ID to the URI it was read from, giving the address of that single data
    * row.
    */
   private static Uri getDataUri(NamedContentValues namedValues)
   {
      long id = namedValues.values.getAsLong(ContactsContract.Data._ID);
      return ContentUris.withAppendedId(namedValues.uri, id);
   }

   /**
    * Queues an insert of a visible group into the account-scoped Groups URI, with source id, title
    * and sequence. The builder is built right away, so no values can be added later.
    */
   public static void addGroupInsert(String accountName, String title, String sourceId, String sequence,
                                     ArrayList<BatchOperation> ops, String accountType)
   {
      // Don't insert groups without a source id
      //
      if (TextUtils.isEmpty(sourceId))
         return;

      ContentProviderOperation.Builder groupInsert =
         ContentProviderOperation.newInsert(ContactsSync.buildSyncAdapterAccountUri(ContactsContract.Groups.CONTENT_URI,
                                                                                    accountName, accountType));

      ContentValues values = new ContentValues(4);

      // Add the source ID, title, and visibility
      //
      values.put(ContactsContract.Groups.SOURCE_ID, sourceId);
      values.put(ContactsContract.Groups.TITLE, title);
      values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
      // SYNC1 holds the sequence value passed in, stored as given.
      values.put(ContactsContract.Groups.SYNC1, sequence);

      groupInsert.withValues(values);
      ops.add(new BatchOperation(groupInsert.build()));
   }

   /**
    * Only folders of type 51 get a folder row. It reuses any stored row of that mimetype, writes
    * the folder id into DATA1 and never compares with the stored value.
    */
   public static BatchOperation buildFolderData(Entity entity, FolderValue folderValue, int refId)
   {
      // Build this entry only for folders of type 51
      //
      if (folderValue == null || folderValue.type != 51)
         return null;

      OperationBuilder builderWrapper = getOrCreateUntypedData(entity, "vnd.android.cursor.item/vnd.bb.contacts-folder", refId);
      builderWrapper.withValue(ContactsContract.Data.DATA1, folderValue.id);

      return toChangeOp(builderWrapper.builder, entity, refId);
   }

   /**
    * Holds the result of collectContactChanges in three HashMaps. Because put is used, an equal
    * key replaces the earlier entity.
    */
   public static class PendingChanges {
      public Map<Record2, Entity> newOrGalEntities = new HashMap<>();
      public Map<Event, Entity> changedEntities = new HashMap<>();
      public Map<Marker, Entity> deletedEntities = new HashMap<>();

      void addGalEntity(Record2 record, Entity entity)
      {
         newOrGalEntities.put(record, entity);
      }

      void addChangedEntity(Event event, Entity entity)
      {
         changedEntities.put(event, entity);
      }

      void addDeletedEntity(Marker marker, Entity entity)
      {
         deletedEntities.put(marker, entity);
      }
   }

}
