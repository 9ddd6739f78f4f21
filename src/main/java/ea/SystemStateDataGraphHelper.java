/*
 * Implements the snooze data store over the DataGraph entity content provider, matching rows by
 * their uri column. State changes are written to the system_state column as strings holding SQL
 * expressions that OR in some bits and AND out others. These expressions refer to the stored value
 * instead of replacing it with a constant. Snooze bookkeeping goes into system_extras as a JSON
 * object with either a put object of the three snooze keys or a delete array naming them. Every
 * write expects at least one updated row and throws IllegalStateException otherwise. queryItem
 * hands callers an open cursor already moved to its first row.
 */
package ea;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.datagraph.provider.DatagraphContract;
import com.garrobex.triggeredintent.SimpleIntent;

import app.common.Logger2;

import query2.Criteria;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import query.QueryBuilder;

import reminder.Reminder;

import util.Checks;

public class SystemStateDataGraphHelper implements SnoozeDataStore {
    private static final String TAG = "SystemStateDataGraphHelper";

    private Context context;

    public SystemStateDataGraphHelper(Context context) {
        this.context = context;
    }

    private void putSystemExtras(final ContentValues values) {
        // Writes the delete form, naming all three snooze keys. If building it fails,
        // system_extras is left out and only the other values are saved.
        JSONObject systemExtras = buildDeleteExtras();
        if (systemExtras != null) {
            values.put("system_extras", systemExtras.toString());
        } else {
            Logger2.warn(TAG, "Failed to create system_extras");
        }
    }

    /**
     * Clears flag on every given uri. With no bits to set, the expression is only a mask: flag 16
     * gives system_state & -17.
     */
    private void updateSystemState(String[] uri, long flag) {
        Checks.checkNotNull(uri);

        ContentValues values = new ContentValues();
        values.put("system_state", buildSystemStateFilter(0, flag));
        updateDataGraph(values, uri);
    }

    /**
     * Read the system state from the DataGraph for this uri.  Return -1 if the query returns no cursor
     * @param uri Item to handle
     * @return value of field
     */
    private long getSystemState(Uri uri) {
        // Stays -1 when the provider returns no cursor or no matching row. Callers testing bits
        // see -1 as every bit set.
        long systemState = -1;
        final Cursor cursor = context.getContentResolver()
                .query(DatagraphContract.entityUri,
                        new String[] {"system_state"},
                        "uri=?",
                        new String[]{(Objects.toString(uri, ""))},
                        null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    systemState = cursor.getLong(cursor.getColumnIndex("system_state"));
                }
            } finally {
                cursor.close();
            }
        }

        return systemState;
    }
    /**
     * Sets flag on every given uri without clearing anything: flag 16 gives system_state | 16.
     */
    private void setSystemStateByUris(String[] uris, long flag) {
        Checks.checkNotNull(uris);

        ContentValues values = new ContentValues();
        values.put("system_state", buildSystemStateFilter(flag));
        updateDataGraph(values, uris);
    }

    /**
     * Update the DataGraph for a given SQL filter
     *
     * @param values   Values to update
     * @param uris     where clause to filter
     */
    private void updateDataGraph(ContentValues values, String[] uris) {
        // Build a query filter for the given uris
        final QueryBuilder builder = new QueryBuilder();
        builder.setUri(DatagraphContract.entityUri);
        // One IN criterion covers all the uris, so the update is a single provider call.
        builder.addWhere(Criteria.inArray("uri", uris));
        final ContentQuery contentQuery = builder.build();

        // Perform the query.
        final int rowCount = context.getContentResolver().update(contentQuery.getUri(),
                values, contentQuery.getSelection(),
                contentQuery.getSelectionArgs());

        // Any positive count passes, so uris with no matching row go unreported as long as one row
        // changed. Zero updated rows throws.
        if(rowCount <= 0) {
            throw new IllegalStateException("Failed to save to DG!");
        }
    }

    private void updateDataGraphForUri(ContentValues values, Uri uri) {
        // Matches a single uri string exactly and throws the same way as updateDataGraph when no
        // row is updated.
        String[] uriArray = {uri.toString()};
        final int rowCount = context.getContentResolver()
                .update(DatagraphContract.entityUri,
                        values,
                        "uri = ? ",
                        uriArray);
        if(rowCount <= 0) {
            throw new IllegalStateException("Failed to save to DG!");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSnoozed(String[] uris) {
        updateSystemState(uris, 4L);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSnoozeStarted(Uri itemUri) {

        final ContentValues values = new ContentValues();

        // Sets bit 64 and clears 8, 1 and 2, giving system_state | 64 & -9 & -2 & -3.
        values.put("system_state", buildSystemStateFilter(64L, 8L, 1L, 2L));

        // The same update also asks for the three snooze keys to be deleted from system_extras.
        putSystemExtras(values);

        //Update Datagraph and check that it succeeded.
        updateDataGraphForUri(values, itemUri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearSnoozed(String[] uris) {
        setSystemStateByUris(uris, 4L);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void markExpired(Uri itemUri) {
        Checks.checkNotNull(itemUri);
        final ContentValues values = new ContentValues();
        // Sets bit 2 and clears 8, 1 and 64, the reverse of setSnoozeStarted, which sets 64 and
        // clears 2.
        values.put("system_state", buildSystemStateFilter(2L, 8L, 1L, 64L));
        // The same update stamps timestamp_override with the current epoch milliseconds.
        values.put("timestamp_override", System.currentTimeMillis());
        updateDataGraphForUri(values, itemUri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetSnoozeState(Uri uri) {
        ContentValues values = new ContentValues();
        // Clears bits 8 and 1 and sets nothing, giving system_state & -9 & -2.
        values.put("system_state", buildSystemStateFilter(0, 8L, 1L));
        // The state is read before the write. A missing row yields -1, whose bits 64 and 2 test as
        // set, so the extras are kept, and the update below then throws for zero rows.
        long systemState = getSystemState(uri);
        //Only remove the snooze extras when neither of the flags 64 and 2 is set.
        if((systemState & 0x42L) == 0L) {
            putSystemExtras(values);
        }

        updateDataGraphForUri(values, uri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SimpleIntent buildTriggerIntent(Uri itemUri) {
        long accountId = -1L;
        // Reads through a second helper on the same context. queryItem has already moved the
        // cursor to its first row, so it can be read without moveToFirst.
        final SystemStateDataGraphHelper helper = new SystemStateDataGraphHelper(context);
        try(Cursor item = helper.queryItem(itemUri)) {
            // A null or empty cursor, or a stored account_id of -1, makes the method return null
            // instead of an intent.
            if (item != null && item.getCount() > 0) {
                accountId = item.getLong(item.getColumnIndex("account_id"));
            }
            if(accountId == -1L) {
                Logger2.warn(TAG, "onHandleIntent(): Account id is invalid.");
                return null;
            }
        }

        return new SimpleIntent.Builder()
                .setAction("com.garrobex.intent.snooze.TRIGGER")
                .setType("com.garrobex.snooze/snooze")
                .setInvocationType(3)
                .setData(Uri.parse("hub://accounts/" + accountId))
                .setComponent(SnoozeConstants.snoozeTriggerComponent)
                .build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNotified(String[] uris) {
        setSystemStateByUris(uris, 16L);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Cursor queryItem(Uri uri) {
        // The cursor comes back positioned at its first row when one exists, and the caller must
        // close it, as both callers here do with try-with-resources. Objects.toString turns a null
        // uri into an empty selection argument.
        final Cursor cursor = context.getContentResolver()
                .query(DatagraphContract.entityUri,
                        new String[] {"account_id",
                                "timestamp",
                                "primary_text",
                                "secondary_text",
                                "tertiary_text",
                                "mime_type",
                                "system_extras"},
                        "uri=?",
                        new String[]{(Objects.toString(uri, ""))},
                        null);
        if( cursor != null ) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearNotified(String[] uris) {
        updateSystemState(uris, 16L);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReminderExtras(Uri uri, Reminder reminder) {
        ContentValues values = new ContentValues();
        // Sets bit 1 and clears 2, 64 and 8, giving system_state | 1 & -3 & -65 & -9.
        values.put("system_state", buildSystemStateFilter(1L, 2L, 64L, 8L));
        // reminder.getUri must be non-null. buildSnoozeExtras resolves that uri a second time to
        // read the reminder type.
        JSONObject systemExtras = buildSnoozeExtras(reminder.getUri().toString());
        if (systemExtras != null) {
            values.put("system_extras", systemExtras.toString());
        } else {
            Logger2.warn(TAG, "Failed to create system_extras");
        }
        updateDataGraphForUri(values, uri);
    }

    /**
     * Creates the system extras column value based on a reminder's Uri.
     * @param reminderUri the Uri for reminder
     * @return the contents for system_extras
     */
    JSONObject buildSnoozeExtras(String reminderUri) {
        // Throws IllegalArgumentException when the uri does not resolve to a reminder. All three
        // values are stored as strings, the creation time as epoch milliseconds.
        Checks.checkNotNull(reminderUri);
        final long snoozeCreationTime = System.currentTimeMillis();
        Reminder reminder = Reminder.fromUri(context, Uri.parse(reminderUri));
        if(reminder == null) {
            throw new IllegalArgumentException("Invalid reminderUri");
        }
        final int reminderType = reminder.getType();

        JSONObject extras = new JSONObject();
        try {
            // The keys sit inside a nested put object, not at the top level of the result.
            JSONObject put = new JSONObject();
            put.put("snooze_creation_time", String.valueOf(snoozeCreationTime));
            put.put("snooze_reminder_type", String.valueOf(reminderType));
            put.put("snooze_uri", reminderUri);
            extras.put("put", put);
        } catch (JSONException e) {
            Logger2.error(TAG, e, e.getMessage());
            extras = null;
        }
        return extras;
    }

    /**
     * Creates an extras string with a delete element containing an array of the snooze related
     * keys that should be permanently removed from the extras.
     * @return Information on which extras keys to remove from a system_extras item
     */
    JSONObject buildDeleteExtras() {
        JSONObject extras = new JSONObject();
        try {
            JSONArray deleteArray = new JSONArray();
            deleteArray.
                    put("snooze_creation_time").
                    put("snooze_uri").
                    put("snooze_reminder_type");
            // The delete entry is an array of the same three key names that buildSnoozeExtras
            // writes.
            extras.put("delete", deleteArray);
        } catch (JSONException e) {
            Logger2.error(TAG, e, e.getMessage());
            extras = null;
        }

        return extras;
    }

    /**
     * Builds an SQL expression that sets {@code bitsToSet} on the system state and clears each
     * of {@code bitsToMask}.
     */
    String buildSystemStateFilter(long bitsToSet, long... bitsToMask) {
        // Terms are appended left to right: the OR term first, then one AND term with each
        // complemented mask. For example, (64, 8) gives system_state | 64 & -9, and a bitsToSet of
        // 0 adds no OR term.
        final StringBuffer sqlExpr = new StringBuffer("system_state");
        if(bitsToSet != 0) {
            sqlExpr.append(" | ");
            sqlExpr.append(bitsToSet);
        }

        for(long mask : bitsToMask) {
            sqlExpr.append(" & ");
            sqlExpr.append(~mask);
        }

        return sqlExpr.toString();
    }
}
