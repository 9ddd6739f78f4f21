/*
 * Keeps the calendar provider's color palette for one account in step with an integer array
 * resource, and picks or applies calendar colors from it. initialize loads the array once and maps
 * the keys "1" to "n" onto its entries, and the methods that read that map call it first.
 * ensureColors and fillColorValues insert the palette when the account has none, then choose a
 * color and key for a new calendar row. setCalendarColor rewrites every calendar of the account to
 * one palette color, and buildCleanupOps deletes the palette once the account has no calendars.
 * hasCalendars refreshes the id and color lists that buildUpdateCalendarColorOps and
 * getCalendarColor read, so it must run before them.
 */
package calendar.colors;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.util.Pair;

import common.AppLogger;

import app.account.setup.AccountHelper;

import app.galsarel.provider.AccountsContract;

import app.resources2.ArrayResources;

import com.garrobex.common.content.query.ContentQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import query.QueryBuilder;

import query2.Criteria;

public class AccountColorManager {
    /**
     * Account types whose calendars getMostUsedColor counts; the count spans every account of
     * these types, not only this manager's account.
     */
    public static final List<String> supportedAccountTypes = Arrays.asList(
            "com.garrobex.dav.caldav",
            "com.garrobex.email.unified",
            "com.garrobex.subscribed_calendar");
    /**
     * Column order matters: hasExistingColors reads index 1 as the color and index 2 as the key.
     */
    static final String[] colorProjection =
        { Colors._ID, Colors.COLOR, Colors.COLOR_KEY };
    /**
     * Read by position in hasCalendars: 0 is the calendar id, 1 its color, 2 its color key.
     */
    public static final String[] calendarProjection =
        { Calendars._ID, Calendars.CALENDAR_COLOR, Calendars.CALENDAR_COLOR_KEY };
    /**
     * Columns of the accounts table that getAccountColor reads; index 1 holds the account color
     * and may be null.
     */
    static final String[] accountColorProjection =
        { "_id", "color" };

    private final ContentResolver resolver;
    private final Context context;
    private final String accountName;
    private final String accountType;
    /**
     * Palette key ("1", "2", ...) to color value, built in initialize; a key is the 1-based
     * position in colorChoices.
     */
    private HashMap<String, Integer> colorsByIndex;
    private String defaultColor = null;
    private String defaultColorIndex = null;
    /**
     * Filled by hasCalendars; calendarColors and calendarColorIndices get an entry only for
     * calendars with a non-null color, so they can be shorter than calendarIds and do not line up
     * with it by position.
     */
    private List<Integer> calendarIds;
    private List<Integer> calendarColors;
    private List<String> calendarColorIndices;
    /**
     * Calendar-type palette rows found in the provider by the last hasExistingColors call, key to
     * color.
     */
    private HashMap<String, Integer> existingColors;
    private int colorCount = 0;
    /**
     * Loaded by loadColorChoices; protected so a subclass can supply its own palette.
     */
    protected int[] colorChoices;
    /**
     * Set at the start of initialize so later calls skip reloading the resource.
     */
    private boolean initialized = false;

    public AccountColorManager(ContentResolver resolver, Context context, String accountName, String accountType) {
        this.resolver = resolver;
        this.context = context;
        this.accountName = accountName;
        this.accountType = accountType;
        calendarIds = new ArrayList<>();
        calendarColors = new ArrayList<>();
        calendarColorIndices = new ArrayList<>();
        existingColors = new HashMap<>();
    }

    /**
     * Marks the request as coming from a sync adapter for this account, which the calendar
     * provider requires for writes to the Colors table and to sync-adapter-owned calendar columns;
     * every insert, update and delete built here goes through this URI.
     */
    protected static Uri buildAccountUri(Uri baseUri, String name, String type) {
        return baseUri.buildUpon()
                      .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                      .appendQueryParameter(Calendars.ACCOUNT_NAME, name)
                      .appendQueryParameter(Calendars.ACCOUNT_TYPE, type)
                      .build();
    }

    /**
     * Inserts the palette only when hasExistingColors finds no calendar-type colors for the
     * account. Existing but different colors still count as present and are left untouched. It
     * returns false when the account is missing, no insert ops could be built or the batch fails.
     */
    public boolean ensureColors() {
        initialize();
        if (!hasExistingColors()) {
            ArrayList<ContentProviderOperation> operations = buildInsertColorOps();
            if (operations.size() == 0) {
                return false;
            }

            try {
                resolver.applyBatch(CalendarContract.AUTHORITY ,operations);
            } catch (RemoteException | OperationApplicationException e) {
                AppLogger.exception("ColorUtils", e, "Error while applying batch to insert colors");
                return false;
            }
        }
        return true;
    }

    /**
     * Only TYPE_CALENDAR rows (color type "0") are checked, on the assumption that event rows were
     * inserted together with them by buildInsertColorOps.
     */
    protected boolean hasExistingColors() {
        initialize();
        if (accountName == null || accountName.isEmpty()
                || accountType == null || accountType.isEmpty()) {
            AppLogger.error("ColorUtils", "account name or account type not provided");
            return false;
        }

        final Cursor cur = resolver.query(
                Colors.CONTENT_URI,
                colorProjection,
                Colors.ACCOUNT_NAME + "=? AND " + Colors.ACCOUNT_TYPE + "=? AND "
                        + Colors.COLOR_TYPE + "=?",
                new String[] { accountName, accountType, "0" },
                Colors.COLOR_KEY + " ASC");
        // Reset before the query, so a failed lookup leaves an empty map rather than stale rows.
        existingColors = new HashMap<>();
        if (cur == null) {
            AppLogger.error("ColorUtils", "Couldn't look up colors");
            return false;
        }

        try {
            while (cur.moveToNext()) {
                existingColors.put(cur.getString(2), cur.getInt(1));
            }
        } finally {
            cur.close();
        }

        if (existingColors.isEmpty()) {
            return false;
        }

        // A palette that differs from the resource is only logged; the method still reports true
        // so that ensureColors does not insert duplicate keys.
        if (existingColors.size() != colorsByIndex.size()) {
            AppLogger.warn("ColorUtils", "We found a different number of existing colors: %d", existingColors.size());
        } else if (!colorsByIndex.equals(existingColors)) {
            AppLogger.warn("ColorUtils", "The existing colors don't match the colors we want to use");
        }

        return true;
    }

    /**
     * Returns true when at least one calendar belongs to the account, and as a side effect
     * replaces calendarIds, calendarColors and calendarColorIndices with fresh lists from this
     * query.
     */
    protected boolean hasCalendars() {
        initialize();
        if (accountName == null || accountName.isEmpty()
                || accountType == null || accountType.isEmpty()) {
            AppLogger.error("ColorUtils", "account name or account type not provided");
            return false;
        }

        boolean hasCalendars = false;
        calendarIds = new ArrayList<>();
        calendarColors = new ArrayList<>();
        calendarColorIndices = new ArrayList<>();

        final Cursor cur = resolver.query(
                Calendars.CONTENT_URI,
                calendarProjection,
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                new String[] { accountName, accountType },
                null);

        if (cur == null) {
            AppLogger.error("ColorUtils", "Couldn't look up calendars");
            return false;
        }

        try {
            // getCount is checked first because the do-while below reads the first row before
            // testing moveToNext.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                do {
                    calendarIds.add(cur.getInt(0));
                    // Calendars without a color add only their id, leaving calendarColors shorter
                    // than calendarIds; setCalendarColor treats that size gap as a reason to
                    // update.
                    if (!cur.isNull(1)) {
                        calendarColors.add(cur.getInt(1));
                        calendarColorIndices.add(cur.getString(2));
                    }
                } while (cur.moveToNext());
                hasCalendars = true;
            }
        } finally {
            cur.close();
        }

        return hasCalendars;
    }

    /**
     * A single delete that removes every palette row of the account, calendar and event types
     * alike, because the selection has no color type filter.
     */
    protected ArrayList<ContentProviderOperation> buildDeleteColorOps() {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(buildAccountUri(CalendarContract.Colors.CONTENT_URI, accountName, accountType));
        builder.withSelection(CalendarContract.Colors.ACCOUNT_NAME + "=? AND " +
                CalendarContract.Colors.ACCOUNT_TYPE + "=?",
                new String[]{accountName, accountType});
        operationList.add(builder.build());

        return operationList;
    }

    protected Pair<String, String> getAccountColor(ContentValues values) {
        initialize();
        // returns a pair of color and color index.  A pair of ("0", "-1") means we don't have
        // good color info, so logic in another function would need to determine a fallback color.
        if (accountName == null || accountName.isEmpty()
                || accountType == null || accountType.isEmpty()) {
            AppLogger.error("ColorUtils", "account name or account type not provided");
            return new Pair<>("0", "-1");
        }

        // Subscribed calendars take their color from the supplied values rather than the accounts
        // table, and fall back to a fixed color and key "7" instead of the ("0", "-1") marker.
        if (accountType.equals("com.garrobex.subscribed_calendar")) {
            if (values.containsKey(Calendars.CALENDAR_COLOR)) {
                // these types and values are loosely typed across content providers, so allow
                // Strings to be converted to integers
                AppLogger.info("ColorUtils", "Grabbing pre-defined color from content values");
                // getAsInteger also converts a numeric string; a value it cannot convert gives
                // null, and containsValue(null) is then false, so the warning path is taken.
                Integer color = values.getAsInteger(Calendars.CALENDAR_COLOR);
                // The color is accepted only when it is in the palette; its key comes from a
                // reverse search, and with duplicate colors the key returned depends on HashMap
                // iteration order.
                if (colorsByIndex.containsValue(color)) {
                    for (HashMap.Entry<String, Integer> entry : colorsByIndex.entrySet()) {
                        if (color.equals(entry.getValue())) {
                            return new Pair<>("" + color, entry.getKey());
                        }
                    }
                } else {
                    AppLogger.warn("ColorUtils", "Color is not in our list: %d", color);
                }
            }
            AppLogger.warn("ColorUtils", "Using default color for subscribed calendar");
            return new Pair<>("-13662481", "7");
        }

        // Other account types look up the color stored for the account by name and type; only the
        // first matching row is used.
        final Cursor cur = resolver.query(
                AccountsContract.CONTENT_URI,
                accountColorProjection,
                "name=? AND type=?",
                new String[]{accountName, accountType},
                null);

        if (cur != null) {
            try {
                if (cur.moveToFirst()) {
                    if (!cur.isNull(1)) {
                        Integer color = cur.getInt(1);

                        if (colorsByIndex.containsValue(color)) {
                            for (HashMap.Entry<String, Integer> entry : colorsByIndex.entrySet()) {
                                if (color.equals(entry.getValue())) {
                                    return new Pair<>("" + color, entry.getKey());
                                }
                            }
                        } else {
                            AppLogger.warn("ColorUtils", "Color is not in our list: %d", color);
                        }
                    } else {
                        AppLogger.warn("ColorUtils", "Color is null");
                    }
                }
            } finally {
                cur.close();
            }
        }

        AppLogger.warn("ColorUtils", "Could not get account color");
        return new Pair<>("0", "-1");
    }

    /**
     * Builds 2 * colorCount inserts, one calendar-type and one event-type row per palette entry,
     * both using key i + 1. For example, three choices give keys "1", "2", "3" twice, six ops in
     * all. The list is empty when the account is missing or the palette resource is empty.
     */
    protected ArrayList<ContentProviderOperation> buildInsertColorOps() {
        initialize();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        if (accountName == null || accountName.isEmpty()
                || accountType == null || accountType.isEmpty()) {
            AppLogger.error("ColorUtils", "account name or account type not provided");
            return operationList;
        }

        List<ContentValues> insertList = new ArrayList<>();

        for (int i = 0; i < colorCount; i++) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Colors.ACCOUNT_NAME, accountName);
            values.put(CalendarContract.Colors.ACCOUNT_TYPE, accountType);
            values.put(CalendarContract.Colors.COLOR_TYPE, Colors.TYPE_CALENDAR);
            values.put(CalendarContract.Colors.COLOR, colorChoices[i]);
            values.put(CalendarContract.Colors.COLOR_KEY, "" + (i + 1));
            insertList.add(values);
        }

        for (int i = 0; i < colorCount; i++) {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Colors.ACCOUNT_NAME, accountName);
            values.put(CalendarContract.Colors.ACCOUNT_TYPE, accountType);
            values.put(CalendarContract.Colors.COLOR_TYPE, Colors.TYPE_EVENT);
            values.put(CalendarContract.Colors.COLOR, colorChoices[i]);
            values.put(CalendarContract.Colors.COLOR_KEY, "" + (i + 1));
            insertList.add(values);
        }

        operationList = buildInsertOps(insertList);

        if (operationList.size() == 0) {
            AppLogger.error("ColorUtils", "empty color insert list");
        }

        return operationList;
    }

    protected String getDefaultColor() {
        initialize();
        return defaultColor;
    }

    protected String getDefaultColorIndex() {
        initialize();
        return defaultColorIndex;
    }

    /**
     * Returns a delete of the account's palette only when hasCalendars finds no calendar left for
     * it; while any calendar exists the list is empty, so applying it does nothing.
     */
    public ArrayList<ContentProviderOperation> buildCleanupOps() {
        initialize();
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        if (accountName == null || accountName.isEmpty()
                || accountType == null || accountType.isEmpty()) {
            AppLogger.error("ColorUtils", "account name or account type not provided");
            return operationList;
        }

        if (hasCalendars()) {
            AppLogger.info("ColorUtils", "calendars exist, don't delete colors");
            return operationList;
        }

        operationList = buildDeleteColorOps();

        if (operationList.size() == 0) {
            AppLogger.error("ColorUtils", "empty color delete list");
        }

        return operationList;
    }

    /**
     * Runs a fresh calendar query and returns the first color found among calendars that have one,
     * or -1 when there are no calendars or none has a color.
     */
    public int getCalendarColor() {
        if (hasCalendars()) {
            if (calendarColors != null && calendarColors.size() > 0) {
                return calendarColors.get(0);
            }
        }
        return -1;
    }

    /**
     * Tallies how often each non-null, non-zero calendar color appears across all calendars of the
     * supported account types. For example, colors A, A, B give {A: 2, B: 1}, which is passed as
     * (color, count) rows to AccountHelper.pickAccountColor. If the query returns no cursor, the
     * fixed fallback number is returned instead.
     */
    public Integer getMostUsedColor() {
        final QueryBuilder qb = new QueryBuilder();
        qb.setProjection(new String[]{Calendars.CALENDAR_COLOR})
                .setUri(Calendars.CONTENT_URI)
                .addWhere(Criteria.isNotNull(Calendars.CALENDAR_COLOR))
                .addWhere(Criteria.notEqual(Calendars.CALENDAR_COLOR, 0))
                .addWhere(Criteria.inList(Calendars.ACCOUNT_TYPE, supportedAccountTypes));
        final ContentQuery cq = qb.build();
        Cursor cursor = resolver.query(cq.getUri(), cq.getProjection(), cq.getSelection(), cq.getSelectionArgs(), cq.getSortOrder());
        if (cursor == null) {
            AppLogger.warn("ColorUtils", "Could not get colors cursor");
            return Integer.parseInt("-13662481");
        }

        HashMap<Integer, Integer> colorCounts = new HashMap<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    Integer color = cursor.getInt(0);
                    if (colorCounts.containsKey(color)) {
                        Integer count = colorCounts.get(color);
                        ++count;
                        // update the map entry
                        colorCounts.remove(color);
                        colorCounts.put(color, count);
                    } else {
                        colorCounts.put(color, 1);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        // We have to convert the color counts map into a cursor to work with the AccountHelper
        // colors picker logic.
        MatrixCursor possibilities = new MatrixCursor(new String[]{Calendars.CALENDAR_COLOR, "count"});
        for (HashMap.Entry<Integer, Integer> possibility : colorCounts.entrySet()) {
            possibilities.addRow(new Object[]{possibility.getKey(), possibility.getValue()});
        }
        return AccountHelper.pickAccountColor(this.context, possibilities);
    }

    //colorKey: Color index used in calendar and event color table to look up a specific color for
    // a given account.
    protected ArrayList<ContentProviderOperation> buildUpdateCalendarColorOps(int color, String colorKey) {
        // Makes one update per id in calendarIds, so hasCalendars must have run for this account
        // first; an empty id list gives no ops.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        ContentValues calendarValues = new ContentValues();
        calendarValues.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        calendarValues.put(CalendarContract.Calendars.CALENDAR_COLOR_KEY, colorKey);
        // Every calendar gets the same values object, which sets both the color and its key.
        for (int i = 0; i < calendarIds.size(); i++) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(ContentUris.withAppendedId(
                            buildAccountUri(
                                    CalendarContract.Calendars.CONTENT_URI, accountName, accountType),
                            calendarIds.get(i)));
            builder.withValues(calendarValues);
            operationList.add(builder.build());
        }

        return operationList;
    }

    /**
     * Idempotent: the first call loads the palette and builds colorsByIndex, and later calls
     * return at once. For choices [c0, c1, c2] the map becomes {"1": c0, "2": c1, "3": c2}. An
     * empty array leaves colorCount at 0 and an empty map, so no color can be inserted or
     * validated.
     */
    public void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;

        loadColorChoices();

        colorCount = colorChoices.length;

        if (colorChoices.length == 0) {
            AppLogger.error("ColorUtils", "color choice array is empty");
            colorsByIndex = new HashMap<>();

            // The default pair is used when the account gives no usable color; fillColorValues
            // writes it as is, without checking that key "7" exists in the palette.
            defaultColor = "-13662481";
            defaultColorIndex = "7";
            return;
        }

        colorsByIndex = new HashMap<>();
        for (int i = 0; i < colorCount; i++) {
            colorsByIndex.put("" + (i + 1), colorChoices[i]);
        }

        defaultColor = "-13662481";
        defaultColorIndex = "7";
    }

    protected void loadColorChoices() {
        //Load values from resource file
        colorChoices = context.getResources().getIntArray(ArrayResources.color_choices);
    }

    /**
     * Null entries are skipped, and a null or empty list gives an empty result that callers report
     * as an error.
     */
    protected ArrayList<ContentProviderOperation> buildInsertOps(List<ContentValues> valuesList) {
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        if (valuesList == null || valuesList.isEmpty()) {
            return operationList;
        }

        for (ContentValues values: valuesList) {
            if (values == null) {
                continue;
            }

            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(buildAccountUri(Colors.CONTENT_URI, accountName, accountType));
            builder.withValues(values);
            operationList.add(builder.build());
        }

        return operationList;
    }

    /**
     * Requires a known account, a color that is in the palette and at least one calendar; the
     * hasCalendars call in this chain also refreshes the lists compared below.
     */
    public boolean setCalendarColor(int color) {
        initialize();
        if (accountName == null || accountName.isEmpty()
                || accountType == null || accountType.isEmpty()) {
            AppLogger.error("ColorUtils", "account name or account type not provided");
            return false;
        } else if (!colorsByIndex.containsValue(color)) {
            AppLogger.error("ColorUtils", "color does not exist in our list of colors: %d", color);
            return false;
        } else if (!hasCalendars()) {
            AppLogger.warn("ColorUtils",
                    "no calendars exist for account name and account type: %s : %s", AppLogger.sanitize(accountName), accountType);
            return false;
        }

        boolean valueUpdated = false;
        // An update is needed when some calendar has no color (fewer colors than ids) or any
        // stored color differs from the requested one. When nothing differs, no batch is applied
        // and the method still reports success.
        if (calendarColors.size() != calendarIds.size()) {
            valueUpdated = true;
        } else {
            for (int i = 0; i < calendarColors.size(); i++) {
                if (calendarColors.get(i) != color) {
                    valueUpdated = true;
                    break;
                }
            }
        }

        if (valueUpdated) {
            String colorKey = null;
            Integer colorObject = new Integer(color);
            // Reverse search from color value to its key; the containsValue check above means a
            // key should be found unless the map changed in between.
            for (HashMap.Entry<String, Integer> entry : colorsByIndex.entrySet()) {
                if (colorObject.equals(entry.getValue())) {
                    colorKey = entry.getKey();
                    break;
                }
            }
            if (colorKey == null) {
                AppLogger.error("ColorUtils", "Could not find color index for: %d", color);
                return false;
            }

            // check if the colors exist in the DB, if not, then don't update
            if (!hasExistingColors()) {
                AppLogger.error("ColorUtils", "The color and color index don't exist in the colors table: %d : %d", color, colorKey);
                return false;
            }

            ArrayList<ContentProviderOperation> operationList = buildUpdateCalendarColorOps(color,
                    colorKey);
            if (operationList.size() == 0) {
                AppLogger.error("ColorUtils", "Could not get any ops to update the calendar color");
                return false;
            }

            try {
                resolver.applyBatch(CalendarContract.AUTHORITY , operationList);
            } catch (RemoteException | OperationApplicationException e) {
                AppLogger.exception("ColorUtils", e, "Error while applying batch to update calendar color");
                return false;
            }
        }

        AppLogger.info("ColorUtils",
                "calendar color updated successfully to: %d", color);
        return true;
    }

    /**
     * Makes sure the palette exists, then writes a color and key into the given values, starting
     * from the defaults and replacing them with the account's pair only when both parse as
     * integers and the key lies between 1 and colorCount. For example, the ("0", "-1") marker
     * parses, but -1 is below 1, so the out-of-range error is logged and the defaults are kept.
     */
    public boolean fillColorValues(ContentValues contentValues) {
        initialize();
        if (!ensureColors()) {
            // Errors already logged
            return false;
        }

        String colorTripleLetterCode = getDefaultColor();
        String colorIndex = getDefaultColorIndex();
        Pair<String, String> colorPair = getAccountColor(contentValues);
        String colorOfAccount = colorPair.first;
        String colorIndexOfAccount = colorPair.second;
        if (colorOfAccount == null || colorOfAccount.isEmpty()) {
            AppLogger.warn("ColorUtils", "No color info was provided with the account");
        } else if (colorIndexOfAccount == null || colorIndexOfAccount.isEmpty()) {
            AppLogger.warn("ColorUtils", "No color index info was provided with the account");
        } else {
            try {
                // Called only to check the color string is a valid integer; the string itself, not
                // the parsed number, is what gets stored.
                Integer.parseInt(colorOfAccount);

                try {
                    Integer colorIndexInt = Integer.parseInt(colorIndexOfAccount);
                    if (colorIndexInt >= 1 && colorIndexInt <= colorCount) {
                        //Both color and color index are valid
                        colorIndex = colorIndexOfAccount;
                        colorTripleLetterCode = colorOfAccount;
                    } else {
                        AppLogger.error("ColorUtils", "color index is out of range: %s", colorIndexOfAccount);
                    }
                } catch (NumberFormatException e) {
                    AppLogger.exception("ColorUtils", e, "color index info is not a valid integer: %s", colorIndexOfAccount);
                }
            } catch (NumberFormatException e) {
                AppLogger.exception("ColorUtils", e, "color info is not an integer: %s", colorOfAccount);
            }
        }

        // The color and key are stored as strings; the earlier comment notes that these values are
        // loosely typed across content providers.
        contentValues.put(CalendarContract.Calendars.CALENDAR_COLOR, colorTripleLetterCode);
        contentValues.put(CalendarContract.Calendars.CALENDAR_COLOR_KEY, colorIndex);
        return true;
    }
}
