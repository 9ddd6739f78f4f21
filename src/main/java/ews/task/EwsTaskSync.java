/*
 * Turns local task rows into Exchange Web Services create, update and delete requests.
 * getFolderItems converts rows with no server id into new TaskItems through toTask. getGroupItems
 * takes dirty rows that have a server id; for each, loadTask fetches the server copy into
 * currentTask and applyRemote compares each local field with it, filling the shared changes and
 * removals lists that become one ItemChanges. getSeparatorItems and getDeletedRecurring return
 * server ids of deleted rows, split by their sync3, rrule and regenerate columns. parseRecurrence
 * and the create*Rule helpers turn RRULE text into EWS recurrence patterns and ranges.
 */
package ews.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.galsarel.provider.UriUtils;
import app.common.Logger2;
import app.folder.FolderListBuilder;
import app.tasks.Task;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.task.provider.TaskContract;

import ews.FolderSyncFactory;
import ews.SyncUtils;
import ews.TaskConverter;

import exchange.AbsoluteMonthlyPattern;
import exchange.AbsoluteYearlyPattern;
import exchange.ews.BaseRequestElement;
import exchange.ews.BodyElement;
import exchange.ews.BodyType;
import exchange.DailyPattern;
import exchange.DailyRegeneration;
import exchange.ews.DayOfWeekType;
import exchange.EndDateRange;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.FieldChange;
import exchange.ews.Importance;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;
import exchange.ews.ItemProperties;
import exchange.ews.MonthOfYear;
import exchange.MonthlyRegeneration;
import exchange.NoEndRange;
import exchange.NumberedRange;
import exchange.ews.PropertyPath;
import exchange.Recurrence;
import exchange.RecurrenceRange;
import exchange.RelativeMonthlyPattern;
import exchange.ews.ServiceException;
import exchange.ews.ServiceResponseMarker;
import exchange.ews.TaskItem;
import exchange.ews.TaskStatus;
import exchange.WeeklyPattern;
import exchange.WeeklyRegeneration;
import exchange.YearlyRegeneration;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EwsTaskSync extends FolderListBuilder {

    /**
     * Server copy of the task being diffed; loadTask sets it before applyRemote reads every
     * current value from it.
     */
    private TaskItem currentTask;
    /**
     * Properties to clear on the server for the current task; loadTask replaces it with a new list
     * for each row.
     */
    private ArrayList<BaseRequestElement> removals;
    /**
     * Field updates for the current task; it is reset by loadTask together with removals, so the
     * compare methods depend on loadTask running first.
     */
    ArrayList<FieldChange> changes;

    public EwsTaskSync(Context context, Account account, FolderValue folder,
                       EwsClient client) {
        super(context, account, folder, client);
    }

    /**
     * An empty local subject with a non-empty server subject clears the property rather than
     * sending an empty value; any other mismatch sends the local text.
     */
    private void compareSubject(String text, String current) {
        if (!TextUtils.isEmpty(current) && TextUtils.isEmpty(text)) {
            removals.add(ItemProperties.subject);
        } else if (!TextUtils.equals(current, text)) {
            changes.add(new FieldChange(ItemProperties.subject, text));
        }
    }

    /**
     * Returns null for an empty rule, which callers treat as no recurrence. Example:
     * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" gives FREQ=WEEKLY, INTERVAL=2 and BYDAY=MO,WE, and so a
     * WeeklyPattern with interval 2 on Monday and Wednesday.
     */
    private static Recurrence parseRecurrence(String rrule, long startTime, boolean regenerate) {
        if (TextUtils.isEmpty(rrule)) {
            return null;
        }
        ServiceResponseMarker pattern = null;
        RecurrenceRange range = null;
        Recurrence recurrence;
        String[] pairs = rrule.split(";");
        ContentValues rruleValues = new ContentValues(pairs.length);
        for (String pair : pairs) {
            String[] tokens = pair.split("=");
            // Pieces that do not split into exactly one key and one value are dropped.
            if (tokens.length == 2) {
                rruleValues.put(tokens[0], tokens[1]);
            }
        }
        // The rule must carry INTERVAL: getAsInteger returns null for a missing key, and unboxing
        // null into int throws.
        int interval = rruleValues.getAsInteger("INTERVAL");
        range = parseRecurrenceRange(rruleValues, startTime);

        String freq = rruleValues.getAsString("FREQ");

        // FREQ must be present, because switching on a null string throws; a FREQ not listed here
        // leaves pattern null, and it is still wrapped in a Recurrence with the range.
        switch (freq) {

            case "DAILY":
                pattern = createDailyRule(regenerate, interval);
                break;

            case "WEEKLY":
                pattern = createWeeklyRule(regenerate, interval, rruleValues);
                break;

            case "YEARLY":
                pattern = createYearlyRule(regenerate, interval, rruleValues);
                break;

            case "MONTHLY":
                pattern = createMonthlyRule(regenerate, interval, rruleValues);
                break;
        }

        recurrence = new Recurrence(pattern, range);

        return recurrence;
    }

    /**
     * With regenerate set, the regeneration variant is built instead of the fixed pattern; both
     * take only the interval.
     */
    static ServiceResponseMarker createDailyRule(boolean regenerate, int interval) {
        ServiceResponseMarker dailyRule;
        if (regenerate) {
            dailyRule = new DailyRegeneration(interval);
        } else {
            dailyRule = new DailyPattern(interval);
        }
        return dailyRule;
    }

    /**
     * The selection must hold exactly two placeholders, bound in order to the account id and the
     * folder id; rows with an empty syncServerId are skipped.
     */
    private List<ItemId> queryTaskIds(String selection) {
        List<ItemId> itemIds = new ArrayList<>();

        Uri syncUri = UriUtils.buildSyncUri(TaskContract.CONTENT_URI, true);
        try (Cursor cursor = context.getContentResolver().query(syncUri, new String[] {"syncServerId"},
                selection,
                new String[] {String.valueOf(account.id), String.valueOf(folder.id)}, null)) {

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String remoteId = cursor.getString(cursor.getColumnIndex("syncServerId"));
                    if (!TextUtils.isEmpty(remoteId)) {
                        itemIds.add(new ItemId(remoteId));
                    }
                }
            }
        }

        return itemIds;
    }

    /**
     * BYMONTHDAY wins over BYDAY. For BYDAY "2TU" the prefix "2" becomes the ordinal and "TU" the
     * weekday list; "-1FR" gives ordinal "-1" and weekday FR. With neither key the pattern is
     * null.
     */
    static ServiceResponseMarker createMonthlyRule(boolean regenerate, int interval, ContentValues rruleValues) {
        ServiceResponseMarker monthlyRule;
        if (regenerate) {
            monthlyRule = new MonthlyRegeneration(interval);
        } else {
            if (!TextUtils.isEmpty(rruleValues.getAsString("BYMONTHDAY"))) {
                monthlyRule = new AbsoluteMonthlyPattern(interval, rruleValues.getAsInteger("BYMONTHDAY"));
            } else {
                String byDayString = rruleValues.getAsString("BYDAY");
                if (!TextUtils.isEmpty(byDayString)) {
                    String token = parseWeekdayPrefix(byDayString);
                    List<DayOfWeekType> weekdays =
                            TaskConverter.parseWeekdayList(byDayString.substring(token.length()));
                    monthlyRule = new RelativeMonthlyPattern(interval, weekdays,
                            TaskConverter.parseDayOrdinal(token));
                } else {
                    monthlyRule = null;
                }
            }
        }
        return monthlyRule;
    }

    /**
     * COUNT takes precedence over UNTIL, and every range starts at startTime. An UNTIL that
     * utcDateFormat cannot parse is logged and treated as having no end.
     */
    static RecurrenceRange parseRecurrenceRange(ContentValues rruleValues, long startTime) {
        RecurrenceRange recurrenceRange;
        if (!TextUtils.isEmpty(rruleValues.getAsString("COUNT"))) {
            recurrenceRange = new NumberedRange(new Date(startTime), (rruleValues.getAsInteger("COUNT")));
        } else {
            String until = rruleValues.getAsString("UNTIL");
            if (!TextUtils.isEmpty(until)) {
                DateFormat format = TaskConverter.utcDateFormat;
                try {
                    Date untilDate = format.parse(until);
                    recurrenceRange = new EndDateRange(new Date(startTime), untilDate);
                } catch (ParseException e) {
                    Logger2.error("EWS", e, "error parsing recurrence range");
                    recurrenceRange = new NoEndRange(new Date(startTime));
                }
            } else {
                recurrenceRange = new NoEndRange(new Date(startTime));
            }
        }
        return recurrenceRange;
    }

    /**
     * Returns null when the server fetch throws, so getGroupItems skips that row and the next row
     * is still processed.
     */
    private ItemChanges loadTask(Cursor cursor) {
        changes = new ArrayList<>();
        removals = new ArrayList<>();
        String remoteId = cursor.getString(cursor.getColumnIndex("syncServerId"));
        try {
            // The assignment stores the fetched item in currentTask before applyRemote reads from
            // it.
            ItemId itemId = (currentTask = callbacks.getTask(new ItemId(remoteId), FolderSyncFactory.getPropertySet(43, false))).getItemId();
            applyRemote(Task.CREATOR.fromCursor(cursor));
            return new ItemChanges(itemId, changes, removals);
        } catch (ServiceException e) {
            Logger2.error("EWS", e, "Error loading task: " + "itemId=%s", remoteId);
            return null;
        }
    }

    /**
     * Returns the week ordinal prefix of a byDay string: one digit, or two characters when negative.
     **/
    static String parseWeekdayPrefix(String byDayString) {
        String token;
        // Only a single-digit ordinal is handled: "3MO" gives "3" and "-1FR" gives "-1". The
        // string must be non-empty; createMonthlyRule checks this before calling.
        if (byDayString.charAt(0) == '-') {
            token = byDayString.substring(0, 2);
        } else {
            token = byDayString.substring(0, 1);
        }
        return token;
    }

    /**
     * In the fixed form, BYDAY supplies the weekdays, and WKST, when present, sets the first day
     * of the week.
     */
    static ServiceResponseMarker createWeeklyRule(boolean regenerate, int interval, ContentValues rruleValues) {
        ServiceResponseMarker weeklyRule;
        if (regenerate) {
            weeklyRule = new WeeklyRegeneration(interval);
        } else {

            List<DayOfWeekType> weekdays = TaskConverter.parseWeekdayList(rruleValues.getAsString("BYDAY"));
            WeeklyPattern pattern = new WeeklyPattern(interval, weekdays);
            String wkstr = rruleValues.getAsString("WKST");
            if (!TextUtils.isEmpty(wkstr)) {
                pattern.setFirstDayOfWeek(TaskConverter.parseWeekday(wkstr));
            }
            weeklyRule = pattern;
        }
        return weeklyRule;
    }

    /**
     * The fixed yearly form needs both BYMONTH and BYMONTHDAY, since either missing value fails
     * when it is unboxed; the interval is passed only to the regeneration form.
     */
    static ServiceResponseMarker createYearlyRule(boolean regenerate, int interval, ContentValues rruleValues) {
        ServiceResponseMarker yearlyRule;
        if (regenerate) {
            yearlyRule = new YearlyRegeneration(interval);
        } else {
            MonthOfYear month = TaskConverter.parseMonth(rruleValues.getAsInteger("BYMONTH"));
            yearlyRule = new AbsoluteYearlyPattern(month, rruleValues.getAsInteger("BYMONTHDAY"));
        }
        return yearlyRule;
    }

    /**
     * toBody returns null for empty text, so clearing the local body removes the server body;
     * otherwise SyncUtils.isSameValue decides whether an update is needed.
     */
    private void compareBody(String text, int textType, BodyElement current) {
        BodyElement body = toBody(textType, text);
        if (current != null && body == null) {
            removals.add(ItemProperties.body);
        } else if (!SyncUtils.isSameValue(body, current)) {
            changes.add(new FieldChange(ItemProperties.body, body));
        }
    }

    /**
     * Local tags are split into names with SyncUtils.splitList. An empty local list against a
     * non-empty server list removes the property; any other difference sends the full local list.
     */
    private void compareCategories(String categoryText, List<String> categoryNames) {
        List<String> newCategories = SyncUtils.splitList(categoryText);
        if ((categoryNames != null && categoryNames.size() > 0) && newCategories.size() == 0) {
            removals.add(ItemProperties.categories);
        } else if (!SyncUtils.sameStringLists(newCategories, categoryNames)) {
            changes.add(new FieldChange(ItemProperties.categories, newCategories));
        }
    }

    /**
     * A local value of zero or below means no date. Zero with a positive server date removes the
     * property. Otherwise a null or new Date goes through datesMatch, so a negative value against
     * a server date sends a change whose value is null.
     */
    void compareDate(long dateMilliseconds, Date current, BaseRequestElement propertyPath, boolean isRecurring) {

        Date dateValue = dateMilliseconds > 0L ? new Date(dateMilliseconds) : null;

        if (current != null && current.getTime() > 0 && dateMilliseconds == 0) {
            removals.add(propertyPath);
        } else if (!TaskConverter.datesMatch(dateValue, current)) {
            changes.add(new FieldChange(propertyPath, dateValue));
        }
    }

    /**
     * current must be non-null because equals is called on it; the local integer is first mapped
     * with toImportance.
     */
    private void compareImportance(int serverValue, Importance current) {
        Importance importance = toImportance(serverValue);
        if (!current.equals(importance)) {
            changes.add(new FieldChange(ItemProperties.importance, importance));
        }
    }

    /**
     * The schedule is parsed from the rule and rruleStartDate. recurrence and isRecurring are
     * always removed together or set together, so the server keeps them in step.
     */
    private void compareRecurrence(String rrule, long dateMilliseconds, Recurrence current,
            boolean regenerate) {
        Recurrence newRecurrence = parseRecurrence(rrule, dateMilliseconds, regenerate);
        if (current != null && newRecurrence == null) {
            removals.add(PropertyPath.recurrence);
            removals.add(PropertyPath.isRecurring);
        } else if (!TaskConverter.sameSchedule(newRecurrence, current)) {
            changes.add(new FieldChange(PropertyPath.recurrence, newRecurrence));
            changes.add(new FieldChange(PropertyPath.isRecurring, true));
        }
    }

    /**
     * Handles the reminder time, keeping reminderIsSet in step with it: clearing a local reminder
     * removes reminderDueBy and sets the flag false. Unlike compareDate, a zero value still
     * becomes Date(0) before it reaches datesMatch.
     */
    private void compareDueDate(long dateMilliseconds, Date current) {

        Date dateValue = new Date(dateMilliseconds);

        if (current != null && current.getTime() > 0 && dateMilliseconds == 0) {
            removals.add(PropertyPath.reminderDueBy);
            changes.add(new FieldChange(ItemProperties.reminderIsSet, false));
        } else if (!TaskConverter.datesMatch(dateValue, current)) {
            changes.add(new FieldChange(PropertyPath.reminderDueBy, dateValue));
            changes.add(new FieldChange(ItemProperties.reminderIsSet, true));
        }
    }

    /**
     * Acts only when the completion flag differs. Completing sets completeDate to the local time,
     * or to now when that is 0, and sets status to COMPLETED; reopening removes completeDate and
     * sets status to NOT_STARTED.
     */
    void compareCompleted(boolean completed, boolean current, long completedTime) {
        if (current != completed) {
            changes.add(new FieldChange(PropertyPath.isComplete, completed));
            if (completed) {
                changes.add(new FieldChange(PropertyPath.completeDate,
                    completedTime != 0 ? new Date(completedTime) : new Date()));
                changes.add(new FieldChange(PropertyPath.status, TaskStatus.COMPLETED));
            } else {
                removals.add(PropertyPath.completeDate);
                changes.add(new FieldChange(PropertyPath.status, TaskStatus.NOT_STARTED));
            }
        }
    }

    /**
     * Deleted rows that have sync3 = 1, an rrule and regenerate = 0; getSeparatorItems takes
     * deleted rows where sync3 is null, rrule is null or regenerate is 1.
     */
    public List<ItemId> getDeletedRecurring() {

        String selection = "deleted=1 AND accountKey=? AND mailboxKey=? AND sync3 = 1 AND rrule IS NOT NULL"
                + " AND regenerate = 0";
        return queryTaskIds(selection);
    }

    /**
     * The Task argument is the local row read from the cursor in loadTask, and the values it is
     * compared with come from currentTask. Each compare step appends to the shared lists in the
     * order of the calls.
     */
    void applyRemote(Task remoteChange) {
        compareCompleted(remoteChange.complete, currentTask.isComplete(),
            (remoteChange.completedDate));
        compareSubject(remoteChange.subject, currentTask.getSubject());
        boolean isRecurring = remoteChange.rrule != null;
        compareDate(remoteChange.startDate, currentTask.getStartDate(), PropertyPath.startDate, isRecurring);
        compareDate(remoteChange.dueDate, currentTask.getDueDate(), PropertyPath.dueDate, isRecurring);
        compareImportance(remoteChange.importance, currentTask.getImportance());
        compareDueDate(remoteChange.reminderDate, currentTask.getReminderDate());
        compareRecurrence(remoteChange.rrule, remoteChange.rruleStartDate,
            (currentTask.getRecurrence()), remoteChange.regenerate);
        compareCategories(remoteChange.tags, currentTask.getCategories());
        compareBody(remoteChange.body, remoteChange.bodyType, currentTask.getBody());
    }

    /**
     * Selects local rows with no server id and sync2 null or 0. When accountOk is true and the
     * folder is not a system folder, no TaskItem is built; the row's _id goes into remoteIds
     * instead.
     */
    @Override
    public List<EwsContact> getFolderItems() {
        ArrayList<EwsContact> newTasks = new ArrayList<>();
        // remoteIds is replaced on every call, so it holds only the ids from this query.
        remoteIds = new ArrayList<>();

        // The bodyPreference=html parameter is added to the sync URI for this query.
        Uri contentUri = UriUtils.buildSyncUri(TaskContract.CONTENT_URI.buildUpon().
                appendQueryParameter("bodyPreference", "html").build(), true);
        try (Cursor cursor = context.getContentResolver().query(
                contentUri,
                TaskContract.PROJECTION,
                "syncServerId IS NULL AND (sync2 IS NULL OR sync2== 0) AND accountKey=? AND mailboxKey=?",
                new String[] {String.valueOf(account.id), String.valueOf(folder.id)}, null)) {

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (!accountOk || isSystemFolder) {
                        TaskItem newTask = toTask(Task.CREATOR.fromCursor(cursor));
                        if (newTask != null) {
                            newTasks.add(newTask);
                        }
                    } else {
                        // store the local id
                        String idString = cursor.getString(cursor.getColumnIndex("_id"));
                        if (!TextUtils.isEmpty(idString)) {
                            remoteIds.add(Long.parseLong(idString));
                        }
                    }
                }
            }
        }
        return newTasks;

    }

    /**
     * Selects dirty, undeleted rows that have a server id. It uses the same split as
     * getFolderItems but tests isSpecialFolder: matching rows are diffed into ItemChanges, and the
     * others only record their _id in localIds, which is reset here.
     */
    @Override
    public List<ItemChanges> getGroupItems() {
        ArrayList<ItemChanges> changeList = new ArrayList<>();
        localIds = new ArrayList<>();

        Uri contentUri = UriUtils.buildSyncUri(TaskContract.CONTENT_URI.buildUpon().
                appendQueryParameter("bodyPreference", "html").build(), true);

        String selection = "dirty=1 AND syncServerId IS NOT NULL AND deleted=0 AND accountKey=? AND mailboxKey=?";

        try (Cursor dirty = context.getContentResolver().query(
                contentUri,
                TaskContract.PROJECTION,
                selection,
                new String[] {String.valueOf(account.id), String.valueOf(folder.id)}, null)) {

            if (dirty != null) {
                while (dirty.moveToNext()) {
                    if (!accountOk || isSpecialFolder) {
                        ItemChanges changes = loadTask(dirty);
                        if (changes != null) {
                            changeList.add(changes);
                        }
                    } else {
                        localIds.add(dirty.getLong(dirty.getColumnIndex("_id")));
                    }
                }
            }
        }
        return changeList;
    }

    /**
     * Server ids of deleted rows that do not match getDeletedRecurring's pattern of sync3 = 1 with
     * a non-regenerating rrule.
     */
    @Override
    public List<ItemId> getSeparatorItems() {

        String selection = "deleted=1 AND accountKey=? AND mailboxKey=? AND (sync3 IS NULL OR rrule IS NULL"
                + " OR regenerate = 1)";
        return queryTaskIds(selection);
    }

    /**
     * Builds a new server item from a local row. A completed date is set only for complete tasks,
     * reminderSet is true exactly when reminderDate is non-zero, and hasRecurrence follows whether
     * the rule parsed to a non-null Recurrence.
     */
    TaskItem toTask(Task local) {
        TaskItem newTask = new TaskItem();
        newTask.setComplete(local.complete);
        if (local.complete) {
            newTask.setCompletedDate(new Date(local.completedDate));
        }
        newTask.setSubject(local.subject);
        newTask.setStartDate(TaskConverter.toDate(local.startDate));
        newTask.setDueDate(TaskConverter.toDate(local.dueDate));
        newTask.setImportance(toImportance(local.importance));
        newTask.setReminderDate(TaskConverter.toDate(local.reminderDate));
        newTask.setReminderSet(local.reminderDate != 0L);
        Recurrence recurrence = parseRecurrence(local.rrule, local.rruleStartDate, local.regenerate);
        newTask.setRecurrence(recurrence);
        newTask.setHasRecurrence(recurrence != null);
        newTask.setCategories(SyncUtils.splitList(local.tags));
        newTask.setBody(toBody(local.bodyType, local.body));
        newTask.setLocalId(local.localId);
        return newTask;
    }


    /**
     * 2 maps to HIGH and 0 to LOW; every other value, including 1, maps to NORMAL.
     */
    Importance toImportance(int supportedImportance) {
        Importance importance;
        switch (supportedImportance) {
            case 2:
                importance = Importance.HIGH;
                break;
            case 0:
                importance = Importance.LOW;
                break;
            default:
                importance = Importance.NORMAL;
        }
        return importance;
    }

    /**
     * Returns null for empty text, which the callers read as no body. Type 2 is HTML and any other
     * type is plain text.
     */
    BodyElement toBody(int bodyType, String text) {
        BodyElement body = new BodyElement();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        if (bodyType == 2) {
            body.setBodyType(BodyType.HTML);
        } else {
            body.setBodyType(BodyType.TEXT);
        }
        body.setContent(text);
        return body;
    }
}
