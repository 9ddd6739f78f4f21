/*
 * Creates the next occurrence of a recurring task as a new row in the Tasks table when a task is
 * completed, updated or re-examined. The public entry points either query the provider for stored
 * rows (regenerateTask, regenerateTasks, onTaskUpdated) or take pending values directly
 * (createNextIfCompleted). Each of them reaches createNextOccurrence, which parses the rrule into
 * an ical4j Recur, gets the next due date from nextDueDate and computeDueDate, builds the copied
 * row in buildNextTaskValues and inserts it. onTaskUpdated uses classifyChange to decide per
 * stored row whether to regenerate and whether to record an exception, then edits the caller's
 * update values. Each public method with a noRegenerate flag does nothing when it is true, and
 * parse or query exceptions are logged rather than thrown.
 */
package recurrence;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.task.provider.TaskContract;
import com.garrobex.task.provider.TaskProvider;
import com.google.common.base.Preconditions;

import app.common.Logger2;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import recurrence2.RecurrenceRule;
import app.eas.command.TimeConverter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class RecurrenceManager {
   /**
    * Supplies the database used for inserts, the Context for account lookups and pimQuery for
    * reading stored rows.
    */
   private final TaskProvider provider;

   public RecurrenceManager(TaskProvider provider) {
      this.provider = provider;
   }

   /**
    * Returns true only when a row was inserted. A missing rrule, a next due date of 0, a null from
    * buildNextTaskValues or an insert returning -1 all give false. A malformed rrule makes the
    * Recur constructor throw ParseException or IllegalArgumentException to the caller.
    * completeFlag is passed on to buildNextTaskValues as its useCache argument.
    */
   private boolean createNextOccurrence(ContentValues taskValues, boolean completeFlag) throws ParseException {
      Preconditions.checkNotNull(taskValues);
      long newID = -1L;
      String rule = taskValues.getAsString("rrule");
      if(rule != null) {
         Recur recur = new Recur(rule);
         long newDue = nextDueDate(taskValues, recur);
         // 0 is the value nextDueDate returns when no next date was found or the rule could not be
         // reparsed.
         if(newDue != 0L) {
            ContentValues newValues = buildNextTaskValues(taskValues, recur, newDue, completeFlag);
            if(newValues == null) {
               return false;
            }

            Logger2.debug("RecurrenceManager", "Creating next recurring task for %s with new due date: %d", new Object[]{TaskRecurrenceUtils.buildTaskKey(taskValues), Long.valueOf(newDue)});
            // insert returns -1 on failure, which matches the initial sentinel, so the method
            // reports false.
            newID = this.provider.getDatabase().insert("Tasks", null, newValues);
            if(newID == -1L) {
               Logger2.warn("RecurrenceManager", "Inserting next recurring task for %s failed.", new Object[]{TaskRecurrenceUtils.buildTaskKey(taskValues)});
            }
         }
      }

      return newID != -1L;
   }

   /**
    * Copies the current cursor row into ContentValues so stored rows use the same creation path;
    * false as useCache lets the account capability check in buildNextTaskValues cancel creation.
    */
   private boolean createNextFromCursor(Cursor c) throws ParseException {
      Preconditions.checkNotNull(c);
      ContentValues cv = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(c, cv);
      return this.createNextOccurrence(cv, false);
   }

   // Bit of the given Calendar weekday in the rule's day mask.
   private static int dayMask(int weekday) {
      // For example, Calendar weekday 1 maps to bit 0 (value 1) and weekday 3 maps to bit 2 (value
      // 4); the subtraction binds before the shift.
      return 1 << weekday - 1;
   }

   // Walks the week from its first day up to the original weekday: moves the calendar
   // forward to the first day in the mask and raises the count for every masked day passed.
   private static Calendar advanceToNextDay(RecurrenceRule rrule, int dayStart, int day, Recur recur, Calendar calendar) {
      int dayMask = rrule.getByDayMask();
      int count = rrule.getCount();
      boolean hasCount = count != -1;
      boolean foundMatch = false;

      // Weekdays run 1 to 7 as in Calendar, and (dayStart + i) % 7 wraps to 0 after 6, so 0 is
      // mapped to 7; with dayStart 2 the loop visits 2, 3, 4, 5, 6, 7, 1.
      for(int i = 0; i < 7; ++i) {
         int weekDay = (dayStart + i) % 7;
         if(weekDay == 0) {
            weekDay = 7;
         }

         if((dayMask(weekDay) & dayMask) != 0) {
            // Reaching the original weekday ends the walk with the calendar on the first masked
            // day, or on the original day if no masked day came earlier.
            if(weekDay == day) {
               return calendar;
            }

            // Each masked day passed before the original weekday raises the Recur's COUNT by one
            // in place, but only when the rule has a count (getCount is not -1).
            if(hasCount) {
               recur.setCount(recur.getCount() + 1);
            }

            foundMatch = true;
         }

         // The calendar stops moving once the first masked day is found, while the loop keeps
         // counting later masked days.
         if(!foundMatch) {
            calendar.add(6, 1);
         }
      }

      // Reached only when the original weekday is not in the mask; the calendar then sits on the
      // first masked day, or seven days past the week start if no day is masked.
      return calendar;
   }

   /**
    * Returns startTime unchanged unless the rule has frequency value 1, more than one BYDAY entry
    * and an interval above 1. In that case it moves to the start of the UTC week that holds
    * startTime and walks forward with advanceToNextDay, which can also raise recur's count. A
    * parse failure is logged and startTime is kept.
    */
   private static long computeDueDate(Recur recur, long startTime) {
      long dueMillis = startTime;

      try {
         RecurrenceRule rrule = new RecurrenceRule(recur.toString());
         if(rrule.getFrequency() == 1 && recur.getDayList().size() > 1 && rrule.getInterval() > 1) {
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(startTime);
            // Calendar field 7 is DAY_OF_WEEK; the original weekday is saved before the calendar
            // is moved.
            int originalDay = calendar.get(7);
            // getWeekStart is offset by one to match Calendar's 1-based weekday numbers, and the
            // loop below expects a value from 1 to 7.
            int dayStart = rrule.getWeekStart() + 1;

            // Step back to the first day of the week.
            while(calendar.get(7) != dayStart) {
               calendar.add(7, -1);
            }

            calendar = advanceToNextDay(rrule, dayStart, originalDay, recur, calendar);
            dueMillis = calendar.getTimeInMillis();
         }
      } catch (ParseException | IllegalArgumentException e) {
         Logger2.error("RecurrenceManager", e, "Invalid rrule. Falling back to due date.");
      }

      return dueMillis;
   }

   /**
    * The reference time is the current time passed through localToUtc when the task regenerates.
    * Otherwise it is the stored utc_due_date, unless that is null or 0. The Recur is reparsed from
    * its string, so count changes made by computeDueDate affect only the copy and never reach the
    * rrule written later. getNextDate then returns the next date after the reference, seeded with
    * the computed due time. The method returns 0 when there is no such date or parsing fails.
    */
   private long nextDueDate(ContentValues taskValues, Recur recur) {
      long referenceDate = TimeConverter.localToUtc(System.currentTimeMillis());
      boolean isRegenerate = TaskRecurrenceUtils.isRegenerate(taskValues);
      if(!isRegenerate) {
         Long dateDue = taskValues.getAsLong("utc_due_date");
         if(dateDue != null && dateDue != 0L) {
            referenceDate = dateDue.longValue();
         }
      }

      Date nextDueDate = null;

      try {
         Recur nextRecur = new Recur(recur.toString());
         long dueMillis = computeDueDate(nextRecur, referenceDate);
         DateTime reference = new DateTime(referenceDate);
         DateTime nextDue = new DateTime(dueMillis);
         nextDueDate = nextRecur.getNextDate(nextDue, reference);
      } catch (ParseException | IllegalArgumentException e) {
         Logger2.error("RecurrenceManager", e, "Unable to clone Recur object. Next due date not generated.");
      }

      return nextDueDate != null?nextDueDate.getTime():0L;
   }

   /**
    * Returns null, which cancels creation, when the task's account exists, has the capability
    * tested by the constant and useCache is false. Otherwise it copies every value and drops the
    * identity and sync fields, so the insert creates a fresh row that is not complete and not
    * dead, with the new due date in both due columns.
    */
   private ContentValues buildNextTaskValues(ContentValues taskValues, Recur recur, long newDue, boolean useCache) {
      if(taskValues.containsKey("accountKey")) {
         long accountId = taskValues.getAsLong("accountKey").longValue();
         Context context = this.provider.getContext();
         Account account = Account.restoreAccount(context, accountId);
         if(account != null && account.hasCapability(context, 1125899906842624L) && !useCache) {
            return null;
         }
      }

      ContentValues newValues = new ContentValues(taskValues);
      newValues.remove("_id");
      newValues.remove("syncServerId");
      newValues.remove("dirty");
      newValues.remove("deleted");
      newValues.remove("creation_date");
      newValues.put("utc_due_date", Long.valueOf(newDue));
      newValues.put("due_date", Long.valueOf(newDue));
      newValues.put("dead_occur", Integer.valueOf(0));
      newValues.put("complete", Integer.valueOf(0));
      newValues.remove("completed_date");
      // The reminder is shifted only when the old values had a utc_due_date; otherwise it is
      // copied unchanged.
      Long oldDue = taskValues.getAsLong("utc_due_date");
      if(oldDue != null) {
         this.adjustReminderDate(newValues, newDue, oldDue.longValue());
      }
      // setRruleStartDate may lower the Recur's count first, so the rrule string written next
      // carries the lowered count.
      this.setRruleStartDate(newValues, recur, newDue);
      newValues.put("rrule", recur.toString());
      return newValues;
   }

   /**
    * Used when a due-date edit is recorded as an exception. It copies the stored utc_due_date over
    * the merged values, so the next occurrence is computed from the old date rather than the
    * edited one, and it adds the row id to exceptionIds. A missing column is logged and only that
    * step is skipped.
    */
   private void collectDueDateAndId(Cursor cursor, ContentValues values, ArrayList<Long> exceptionIds) {
      int dueDateColumn = cursor.getColumnIndex("utc_due_date");
      if(dueDateColumn != -1) {
         long dueDate = cursor.getLong(dueDateColumn);
         values.put("utc_due_date", Long.valueOf(dueDate));
      } else {
         Logger2.warn("RecurrenceManager", "Unable to get UTC_DUE_DATE column index for %s", new Object[]{TaskRecurrenceUtils.describeTask(cursor)});
      }

      int idColumn = cursor.getColumnIndex("_id");
      if(idColumn != -1) {
         long taskId = cursor.getLong(idColumn);
         exceptionIds.add(Long.valueOf(taskId));
      } else {
         Logger2.warn("RecurrenceManager", "Could not add a task to list of exceptions. Unable to get _ID column index for %s", new Object[]{TaskRecurrenceUtils.describeTask(cursor)});
      }

   }

   /**
    * Records the stored row's id after a successful insert; onTaskUpdated compares the first entry
    * with the updated task's id.
    */
   private void collectCreatedId(Cursor cursor, ArrayList<Long> createdIds) {
      int idColumn = cursor.getColumnIndex("_id");
      if(idColumn != -1) {
         long createdId = cursor.getLong(idColumn);
         createdIds.add(Long.valueOf(createdId));
      } else {
         Logger2.warn("RecurrenceManager", "Could not add a task to list of tasks with next in series created. Unable to get _ID column index for %s", new Object[]{TaskRecurrenceUtils.describeTask(cursor)});
      }

   }

   /**
    * Visits every row and creates a next occurrence for each one with an rrule, dead_occur 0 and
    * regenerate 0; an empty cursor does nothing. Errors are caught per row, so one bad rule does
    * not stop the remaining rows.
    */
   private void processCursor(Cursor cursor) {
      Preconditions.checkNotNull(cursor);
      if(cursor.moveToFirst()) {
         do {
            if(needsNextOccurrence(cursor)) {
               try {
                  this.createNextFromCursor(cursor);
               } catch (ParseException | IllegalArgumentException e) {
                  Logger2.error("RecurrenceManager", e, "Unable to create next recurring task for %s", new Object[]{TaskRecurrenceUtils.describeTask(cursor)});
               }
            }
         } while(cursor.moveToNext());
      }

   }

   /**
    * For each stored row, classifyChange decides whether to regenerate, and the next occurrence is
    * built from the stored row overlaid with the pending update. The returned lists hold ids of
    * rows whose next occurrence was inserted and of rows recorded as exceptions. A row can appear
    * in the exception list even when its insert fails.
    */
   private RecurrenceResult processTasks(Cursor existingTasks, ContentValues updatedTask) {
      Preconditions.checkNotNull(existingTasks);
      Preconditions.checkNotNull(updatedTask);
      ArrayList createdIds = new ArrayList();
      ArrayList exceptionIds = new ArrayList();
      if(existingTasks.moveToFirst()) {
         do {
            RecurrenceFlags flags = classifyChange(existingTasks, updatedTask);
            if(flags.regenerate) {
               try {
                  ContentValues mergedValues = TaskRecurrenceUtils.mergeWithCursor(existingTasks, updatedTask);
                  if(flags.recordException) {
                     this.collectDueDateAndId(existingTasks, mergedValues, exceptionIds);
                  }

                  if(this.createNextOccurrence(mergedValues, false)) {
                     this.collectCreatedId(existingTasks, createdIds);
                  }
               } catch (ParseException | IllegalArgumentException e) {
                  Logger2.error("RecurrenceManager", e, "Unable to create next recurring task for %s", new Object[]{TaskRecurrenceUtils.describeTask(existingTasks)});
               }
            }
         } while(existingTasks.moveToNext());
      }

      return new RecurrenceResult(createdIds, exceptionIds);
   }

   private static boolean needsNextOccurrence(Cursor c) {
      return !TaskRecurrenceUtils.needsRegeneration(c) && TaskRecurrenceUtils.isActiveRecurrence(c);
   }

   /**
    * True when the values carry an rrule, complete is true and dead_occur is absent, null or 0; a
    * missing or false complete gives false.
    */
   private static boolean isCompletedRecurrence(ContentValues values) {
      Preconditions.checkNotNull(values);
      String rrule = values.getAsString("rrule");
      if(rrule == null) {
         return false;
      } else {
         Boolean complete = values.getAsBoolean("complete");
         if(complete != null && complete.booleanValue()) {
            Integer deadOccur = values.getAsInteger("dead_occur");
            return deadOccur == null || deadOccur.intValue() == 0;
         } else {
            return false;
         }
      }
   }

   /**
    * For a stored live recurrence, a changed rrule that is not cleared regenerates only when the
    * task is or becomes complete and the new values are live. An unchanged rrule regenerates when
    * the update newly completes the task; otherwise a changed due date on a non-regenerating task
    * both regenerates and records an exception. For any other row, regeneration happens only when
    * the update adds an rrule and the task is complete. All remaining cases leave both flags
    * false.
    */
   private static RecurrenceFlags classifyChange(Cursor existingTask, ContentValues updatedTask) {
      Preconditions.checkNotNull(existingTask);
      Preconditions.checkNotNull(updatedTask);
      boolean regenerate = false;
      boolean recordException = false;
      boolean hasPreviousRecurrence = TaskRecurrenceUtils.isActiveRecurrence(existingTask);
      if(hasPreviousRecurrence) {
         boolean ruleChanged = TaskRecurrenceUtils.isRruleChanged(existingTask, updatedTask);
         if(ruleChanged) {
            boolean ruleCleared = TaskRecurrenceUtils.isRruleCleared(existingTask, updatedTask);
            if(!ruleCleared) {
               boolean isComplete = TaskRecurrenceUtils.isComplete(existingTask, updatedTask);
               if(isComplete) {
                  boolean isLive = TaskRecurrenceUtils.isLiveRecurrence(updatedTask);
                  if(isLive) {
                     regenerate = true;
                  }
               }
            }
         } else {
            boolean completedNow = TaskRecurrenceUtils.isCompletedNow(existingTask, updatedTask);
            if(completedNow) {
               regenerate = true;
            } else {
               boolean dueDateChanged = TaskRecurrenceUtils.isDueDateChanged(existingTask, updatedTask);
               if(dueDateChanged) {
                  regenerate = true;
                  recordException = true;
               }
            }
         }
      } else {
         boolean rruleAdded = TaskRecurrenceUtils.isRruleAdded(existingTask, updatedTask);
         if(rruleAdded) {
            boolean isComplete = TaskRecurrenceUtils.isComplete(existingTask, updatedTask);
            if(isComplete) {
               regenerate = true;
            }
         }
      }

      return new RecurrenceFlags(regenerate, recordException);
   }

   /**
    * Only rules with a COUNT (getCount is not -1) are touched. A count above 1 is lowered by one
    * on the passed Recur, so 5 is written as 4 while 1 stays 1. For a task that does not
    * regenerate, rrule_start_date is set to the new due date.
    */
   private void setRruleStartDate(ContentValues values, Recur recur, long newDate) {
      int count = recur.getCount();
      if(count != -1) {
         if(count > 1) {
            recur.setCount(count - 1);
         }

         boolean isRegenerate = TaskRecurrenceUtils.isRegenerate(values);
         if(!isRegenerate) {
            values.put("rrule_start_date", Long.valueOf(newDate));
         }

      }
   }

   // Keeps the reminder at the same distance before the due date as in the previous occurrence.
   private void adjustReminderDate(ContentValues values, long newDueDate, long oldDueDate) {
      // Nothing changes when reminder_date is absent or null.
      if(values.containsKey("reminder_date")) {
         Long rawReminderDate = values.getAsLong("reminder_date");
         if(rawReminderDate != null) {
            long utcReminderDate = TimeConverter.localToUtc(rawReminderDate.longValue());
            // For example, an old due date of 1,000,000 ms and a reminder of 400,000 ms after
            // localToUtc give an offset of 600,000. A new due date of 5,000,000 then places the
            // reminder at 4,400,000 before utcToLocal converts it back.
            long oldDueDateOffset = oldDueDate - utcReminderDate;
            long reminderDate = newDueDate - oldDueDateOffset;
            reminderDate = TimeConverter.utcToLocal(reminderDate);
            values.put("reminder_date", Long.valueOf(reminderDate));
         }

      }
   }

   /**
    * Reads one task by id through pimQuery and passes it to processCursor. try-with-resources
    * closes the cursor, and any exception is logged, including the NullPointerException
    * processCursor throws for a null cursor.
    */
   public void regenerateTask(long taskId, boolean noRegenerate) {
      if(noRegenerate) {
         return;
      }

      Uri taskUri = ContentUris.withAppendedId(TaskContract.CONTENT_URI, taskId);

      try (Cursor cursor = this.provider.pimQuery(taskUri, TaskContract.PROJECTION, null, null, null)) {
         this.processCursor(cursor);
      } catch (Exception e) {
         Logger2.error("RecurrenceManager", e, "Unable to retrieve task (%d) from database.", new Object[]{Long.valueOf(taskId)});
      }
   }

   /**
    * Same path as regenerateTask, but over every row matching selection and selectionArgs.
    */
   public void regenerateTasks(String selection, String[] selectionArgs, boolean noRegenerate) {
      if(noRegenerate) {
         return;
      }

      try (Cursor cursor = this.provider.pimQuery(TaskContract.CONTENT_URI, TaskContract.PROJECTION, selection, selectionArgs, null)) {
         this.processCursor(cursor);
      } catch (Exception e) {
         Logger2.error("RecurrenceManager", e, "Unable to retrieve tasks from database.", new Object[0]);
      }
   }

   /**
    * Works on values about to be written rather than on a stored row. When they describe a
    * completed live recurrence, it inserts the next occurrence with useCache true, so the account
    * capability check never blocks it. It then sets dead_occur to 1 in the caller's values, so the
    * completed row no longer passes the live-recurrence checks.
    */
   public void createNextIfCompleted(ContentValues newTaskValues, boolean noRegenerate) {
      if(!noRegenerate) {
         if(newTaskValues != null) {
            if(isCompletedRecurrence(newTaskValues)) {
               try {
                  boolean created = this.createNextOccurrence(newTaskValues, true);
                  if(created) {
                     newTaskValues.put("dead_occur", Integer.valueOf(1));
                  }
               } catch (ParseException | IllegalArgumentException e) {
                  Logger2.error("RecurrenceManager", e, "Unable to create next recurring task");
               }

            }
         }
      }
   }

   /**
    * Reads the stored row and compares it with updatedTaskValues, so the update must not have been
    * written yet. The method then edits those values: dead_occur becomes 1 when a next occurrence
    * was created for this task, and the recurrence is cleared when the due-date edit was recorded
    * as an exception.
    */
   public void onTaskUpdated(long taskId, ContentValues updatedTaskValues, boolean noRegenerate) {
      if(!noRegenerate) {
         if(updatedTaskValues != null) {
            Uri taskUri = ContentUris.withAppendedId(TaskContract.CONTENT_URI, taskId);

            try {
               Cursor existingTasks = this.provider.pimQuery(taskUri, TaskContract.PROJECTION, null, null, null);
               Throwable throwable = null;

               try {
                  // An empty result, such as an unknown id, leaves the values untouched;
                  // processTasks moves back to the first row itself.
                  if(existingTasks.moveToFirst()) {
                     RecurrenceResult result = this.processTasks(existingTasks, updatedTaskValues);
                     ArrayList createdIds = result.createdIds;
                     // Only the first entry of each list is compared with taskId.
                     if(!createdIds.isEmpty() && ((Long)createdIds.get(0)).longValue() == taskId) {
                        updatedTaskValues.put("dead_occur", Integer.valueOf(1));
                     }

                     ArrayList exceptionIds = result.exceptionIds;
                     if(!exceptionIds.isEmpty() && ((Long)exceptionIds.get(0)).longValue() == taskId) {
                        TaskRecurrenceUtils.clearRecurrence(updatedTaskValues);
                     }
                  }
               } catch (Throwable throwable1) {
                  throwable = throwable1;
                  throw throwable1;
               } finally {
                  // Closes the cursor on every path. If a close fails after an earlier error, the
                  // close failure is attached as suppressed, so the first error is the one
                  // rethrown.
                  if(existingTasks != null) {
                     if(throwable != null) {
                        try {
                           existingTasks.close();
                        } catch (Throwable throwable2) {
                           throwable.addSuppressed(throwable2);
                        }
                     } else {
                        existingTasks.close();
                     }
                  }

               }
            } catch (Exception e) {
               Logger2.error("RecurrenceManager", e, "Unable to retrieve task (%d) from database.", new Object[]{Long.valueOf(taskId)});
            }

         }
      }
   }

   /**
    * Result of classifyChange: regenerate asks for a next occurrence, and recordException asks
    * processTasks to keep the old due date and list the row as an exception.
    */
   private static class RecurrenceFlags {
      public final boolean regenerate;
      public final boolean recordException;

      RecurrenceFlags(boolean regenerate, boolean recordException) {
         this.regenerate = regenerate;
         this.recordException = recordException;
      }
   }

   /**
    * Ids gathered by processTasks in cursor order; onTaskUpdated reads the first entry of each
    * list.
    */
   private static class RecurrenceResult {
      public final ArrayList<Long> createdIds;
      public final ArrayList<Long> exceptionIds;

      RecurrenceResult(ArrayList<Long> createdIds, ArrayList<Long> exceptionIds) {
         this.createdIds = createdIds;
         this.exceptionIds = exceptionIds;
      }
   }
}
