/*
 * Compares a stored task row, given as a Cursor positioned on that row, with pending
 * ContentValues. The checks tell whether the task carries a live recurrence, was just completed,
 * or had its rrule added, changed or cleared. Other helpers merge a row with updates, clear
 * recurrence fields and build account:mailbox:id strings for log messages. Each boolean cursor
 * check looks its columns up by name; when a column is missing it logs a warning and returns false
 * rather than throwing. The class holds no state, and clearRecurrence is the only method that
 * writes into the values it is given.
 */
package recurrence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.google.common.base.Preconditions;

import app.common.Logger2;
import recurrence2.RecurrenceRule;

public final class TaskRecurrenceUtils {

   /**
    * Null values are ignored. Explicit nulls are written rather than keys removed, so an update
    * built from these values sets the rrule, start date and dead_occur columns to NULL and
    * regenerate to 0.
    */
   public static void clearRecurrence(ContentValues values) {
      if(values != null) {
         values.putNull("rrule");
         values.putNull("rrule_start_date");
         values.putNull("dead_occur");
         values.put("regenerate", Integer.valueOf(0));
      }
   }

   /**
    * A task without an rrule is never invalid. With one, it is invalid when rrule_start_date is
    * missing, null or not positive, or when RecurrenceRule.isValid rejects the text. The start
    * date is checked first, so isValid is not called when that check already fails.
    */
   public static boolean isInvalidRecurrence(ContentValues values) {
      Preconditions.checkNotNull(values);
      String ruleValue = values.getAsString("rrule");
      if(ruleValue != null) {
         Long startDate = values.getAsLong("rrule_start_date");
         return startDate == null || startDate.longValue() <= 0L || !RecurrenceRule.isValid(ruleValue);
      } else {
         return false;
      }
   }

   /**
    * Same test as isActiveRecurrence but on pending values: it needs a non-null rrule and a
    * dead_occur that is absent, null or 0.
    */
   public static boolean isLiveRecurrence(ContentValues values) {
      Preconditions.checkNotNull(values);
      if(values.containsKey("rrule") && values.getAsString("rrule") != null) {
         Integer deadOccur = values.getAsInteger("dead_occur");
         return deadOccur == null || deadOccur.intValue() == 0;
      } else {
         return false;
      }
   }

   /**
    * Reads the current row. A null rrule gives false without a warning, while a missing rrule or
    * dead_occur column is logged and also gives false.
    */
   public static boolean isActiveRecurrence(Cursor c) {
      Preconditions.checkNotNull(c);
      boolean isActive = false;
      int rruleColumn = c.getColumnIndex("rrule");
      if(rruleColumn != -1) {
         String rrule = c.getString(rruleColumn);
         if(rrule != null) {
            int deadOccurColumn = c.getColumnIndex("dead_occur");
            if(deadOccurColumn != -1) {
               isActive = c.getInt(deadOccurColumn) == 0;
            } else {
               Logger2.warn("TaskRecurrenceUtils", "Unable to get DEAD_OCCUR column index for %s", new Object[]{describeTask(c)});
            }
         }
      } else {
         Logger2.warn("TaskRecurrenceUtils", "Unable to get RRULE column index for %s", new Object[]{describeTask(c)});
      }

      return isActive;
   }

   /**
    * Only an update that carries the rrule key can count; the result is true when the stored rrule
    * is null and the new one is not.
    */
   public static boolean isRruleAdded(Cursor c, ContentValues values) {
      Preconditions.checkNotNull(c);
      Preconditions.checkNotNull(values);
      boolean result = false;
      if(values.containsKey("rrule")) {
         int rruleColumn = c.getColumnIndex("rrule");
         if(rruleColumn != -1) {
            String oldRrule = c.getString(rruleColumn);
            String newRrule = values.getAsString("rrule");
            result = oldRrule == null && newRrule != null;
         } else {
            Logger2.warn("TaskRecurrenceUtils", "Unable to get RRULE column index for %s", new Object[]{describeTask(c)});
         }
      }

      return result;
   }

   /**
    * The pending value wins when present; otherwise the stored column decides, and only 1 counts
    * as complete. A complete key holding null throws NullPointerException when unboxed.
    */
   public static boolean isComplete(Cursor c, ContentValues values) {
      Preconditions.checkNotNull(c);
      Preconditions.checkNotNull(values);
      boolean complete = false;
      if(values.containsKey("complete")) {
         complete = values.getAsBoolean("complete").booleanValue();
      } else {
         int completeColumn = c.getColumnIndex("complete");
         if(completeColumn != -1) {
            complete = c.getInt(completeColumn) == 1;
         } else {
            Logger2.warn("TaskRecurrenceUtils", "Unable to get COMPLETE column index for %s", new Object[]{describeTask(c)});
         }
      }

      return complete;
   }

   /**
    * Only tasks whose stored regenerate is 0 and whose update carries utc_due_date are compared.
    * The stored long is boxed and compared with equals, so a null new value counts as a change.
    * For example, a stored 1000 against a new 1000 gives false, and against 2000 gives true.
    */
   public static boolean isDueDateChanged(Cursor c, ContentValues values) {
      Preconditions.checkNotNull(c);
      Preconditions.checkNotNull(values);
      int regenerateColumn = c.getColumnIndex("regenerate");
      if(regenerateColumn != -1) {
         int regenerate = c.getInt(regenerateColumn);
         if(regenerate == 0 && values.containsKey("utc_due_date")) {
            int dueDateColumn = c.getColumnIndex("utc_due_date");
            if(dueDateColumn != -1) {
               Long oldDueDate = Long.valueOf(c.getLong(dueDateColumn));
               Long newDueDate = values.getAsLong("utc_due_date");
               return !oldDueDate.equals(newDueDate);
            }

            Logger2.warn("TaskRecurrenceUtils", "Unable to get UTC_DUE_DATE column index for %s", new Object[]{describeTask(c)});
         }
      } else {
         Logger2.warn("TaskRecurrenceUtils", "Unable to get REGENERATE column index for %s", new Object[]{describeTask(c)});
      }

      return false;
   }

   /**
    * Needs the rrule key in the update. A stored non-null rule is compared by exact string, so
    * clearing it counts as a change. A stored null counts as changed only when the new value is
    * non-null, so null to null is no change.
    */
   public static boolean isRruleChanged(Cursor c, ContentValues values) {
      Preconditions.checkNotNull(c);
      Preconditions.checkNotNull(values);
      if(values.containsKey("rrule")) {
         int rruleColumn = c.getColumnIndex("rrule");
         if(rruleColumn != -1) {
            String rrule = c.getString(rruleColumn);
            String newRrule = values.getAsString("rrule");
            if(rrule != null) {
               return !rrule.equals(newRrule);
            }

            return newRrule != null;
         }

         Logger2.warn("TaskRecurrenceUtils", "Unable to get RRULE column index for %s", new Object[]{describeTask(c)});
      }

      return false;
   }

   /**
    * A missing or null regenerate value, or 0, means false; any other integer means true.
    */
   public static boolean isRegenerate(ContentValues values) {
      Preconditions.checkNotNull(values);
      Integer regenerate = values.getAsInteger("regenerate");
      return regenerate != null && regenerate.intValue() != 0;
   }

   /**
    * Only a row with a non-null rrule can need regeneration, and then only when its regenerate
    * column is non-zero; missing columns are logged and give false.
    */
   public static boolean needsRegeneration(Cursor c) {
      Preconditions.checkNotNull(c);
      int rruleColumn = c.getColumnIndex("rrule");
      if(rruleColumn != -1) {
         String currentRrule = c.getString(rruleColumn);
         if(currentRrule != null) {
            boolean result = false;
            int regenerateColumn = c.getColumnIndex("regenerate");
            if(regenerateColumn != -1) {
               result = c.getInt(regenerateColumn) != 0;
            } else {
               Logger2.warn("TaskRecurrenceUtils", "Unable to get REGENERATE column index for %s", new Object[]{describeTask(c)});
            }

            return result;
         } else {
            return false;
         }
      } else {
         Logger2.warn("TaskRecurrenceUtils", "Unable to get RRULE column index for %s", new Object[]{describeTask(c)});
         return false;
      }
   }

   /**
    * True only when the update explicitly sets rrule to null while the stored rule is non-null; an
    * update without the key gives false.
    */
   public static boolean isRruleCleared(Cursor c, ContentValues values) {
      Preconditions.checkNotNull(c);
      Preconditions.checkNotNull(values);
      if(values.containsKey("rrule")) {
         String newRrule = values.getAsString("rrule");
         if(newRrule == null) {
            int rruleColumn = c.getColumnIndex("rrule");
            if(rruleColumn != -1) {
               String currentRrule = c.getString(rruleColumn);
               return currentRrule != null;
            }

            Logger2.warn("TaskRecurrenceUtils", "Unable to get RRULE column index for %s", new Object[]{describeTask(c)});
         }
      }

      return false;
   }

   /**
    * Detects the change to complete: the update must carry complete, the new value must be true
    * and the stored column must not be 1. Sending complete again for a task that is already
    * complete gives false.
    */
   public static boolean isCompletedNow(Cursor c, ContentValues values) {
      Preconditions.checkNotNull(c);
      Preconditions.checkNotNull(values);
      if(values.containsKey("complete")) {
         int completeColumn = c.getColumnIndex("complete");
         if(completeColumn != -1) {
            boolean currentComplete = c.getInt(completeColumn) == 1;
            boolean newComplete = values.getAsBoolean("complete").booleanValue();
            return newComplete && !currentComplete;
         }

         Logger2.warn("TaskRecurrenceUtils", "Unable to get COMPLETE column index for %s", new Object[]{describeTask(c)});
      }

      return false;
   }

   /**
    * Starts from the full current row and lays the pending values over it, so any key in
    * taskValues, including one holding null, replaces the stored value. The result is a new
    * object, and taskValues is not modified.
    */
   public static ContentValues mergeWithCursor(Cursor c, ContentValues taskValues) {
      Preconditions.checkNotNull(c);
      Preconditions.checkNotNull(taskValues);
      ContentValues mergedValues = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(c, mergedValues);
      mergedValues.putAll(taskValues);
      return mergedValues;
   }

   /**
    * Joins accountKey, mailboxKey and _id with colons and leaves a missing part empty; for
    * example, account 3, no mailbox and id 42 give "3::42". Null values give an empty string.
    */
   public static String buildTaskKey(ContentValues values) {
      if(values != null) {
         String accountId = "";
         Long aID = values.getAsLong("accountKey");
         if(aID != null) {
            accountId = String.valueOf(aID);
         }

         String mailboxId = "";
         Long mID = values.getAsLong("mailboxKey");
         if(mID != null) {
            mailboxId = String.valueOf(mID);
         }

         String taskKey = "";
         Long tID = values.getAsLong("_id");
         if(tID != null) {
            taskKey = String.valueOf(tID);
         }

         return accountId + ":" + mailboxId + ":" + taskKey;
      } else {
         return "";
      }
   }

   /**
    * Cursor counterpart of buildTaskKey, reading the current row. It logs nothing itself and only
    * skips missing columns, so the warning paths above can call it.
    */
   public static String describeTask(Cursor c) {
      if(c != null) {
         String accountId = "";
         int aIdx = c.getColumnIndex("accountKey");
         if(aIdx != -1) {
            accountId = String.valueOf(c.getLong(aIdx));
         }

         String mailboxId = "";
         int mIdx = c.getColumnIndex("mailboxKey");
         if(mIdx != -1) {
            mailboxId = String.valueOf(c.getLong(mIdx));
         }

         String taskKey = "";
         int tIdx = c.getColumnIndex("_id");
         if(tIdx != -1) {
            taskKey = String.valueOf(c.getLong(tIdx));
         }

         return accountId + ":" + mailboxId + ":" + taskKey;
      } else {
         return "";
      }
   }
}
