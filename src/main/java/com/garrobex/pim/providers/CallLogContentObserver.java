/*
 * Mirrors the device call log into an entity provider for one SIM subscription, or for all calls
 * when the subscription id is -2. Each call log row becomes a call entity, and runs of adjacent
 * calls with the same grouping key become one group entity carrying a call count, an unread count
 * and a combined state, joined to its calls by link rows. The overridden callbacks handle
 * source-only rows by inserting calls and building groups, stored-only rows by deleting calls and
 * shrinking groups, and changed rows by rewriting read state and contact labels. The field
 * currentGroup carries the group under construction from one onLeftOnly call to the next and is
 * cleared by every other callback. Updates that mark calls not-new in the system call log are
 * collected in pendingOperations and applied only after the base sync finishes.
 */
package com.garrobex.pim.providers;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import logging.AppLogger;

import app.calllog.CallLogUtils;
import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.CallLogGroupContract;
import com.garrobex.datagraph.provider.DatagraphContract;
import com.garrobex.pim.providers.calllog.CallLogMenuProvider;
import com.garrobex.runtimepermissions.PermissionManager;
import infrastructure.ProviderKinds;
import infrastructure.receivers.CallIcons;
import infrastructure.receivers.SimSubscriptionCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both a contacts listener and a SIM subscription callback. Contact edits are routed into
 * the normal change handling so call labels follow the contact, and SIM loading refreshes the
 * account's names.
 */
public class CallLogContentObserver extends PimContentObserverBase implements ContactsObserver.ContactsChangeListener, SimSubscriptionCallback {

    /**
     * Grouping key for calls. equals matches on a loose phone-number comparison plus the missed
     * flag and ignores the label. hashCode does mix in the label, but this code only ever compares
     * keys with equals.
     */
    private final class PhoneNumberKey {
        String number;
        String label;
        boolean missed;

        PhoneNumberKey(String number, String label, boolean missed) {
            this.number = number;
            this.label = label;

            this.missed = missed;
        }

        @Override
        public boolean equals(Object object) {
            boolean equal = false;

            if (object instanceof PhoneNumberKey) {
                PhoneNumberKey other = (PhoneNumberKey) object;

                // PhoneNumberUtils.compare ignores formatting differences, so two spellings of the
                // same number can still fall into one group.
                equal = PhoneNumberUtils.compare(number, other.number) && (missed == other.missed);
            }

            return equal;
        }

        @Override
        public int hashCode() {
            int hash = number.hashCode() + 31;
            hash = 31 * hash + label.hashCode();
            hash = 31 * hash + (missed ? 1 : 0);

            return hash;
        }
    }

    /**
     * In-memory copy of the group entity being built during one pass. values always mirrors the
     * counts and state. operation is the insert currently queued in the output list, and it is
     * swapped out whenever the counts change.
     */
    private final class CallGroup {
        private long groupId;
        private long timestamp;
        private int callType;
        private long primaryCount;
        private long secondaryCount;
        private String number;
        private String name;
        private String label;
        private int newState;
        private int presentation;
        private ContentValues values;
        private ContentProviderOperation operation;
        private String uri;
        private long state;
        private int features;

        PhoneNumberKey key;

        /**
         * The group takes the id of the first call that opens it, which is the newest call because
         * the source is sorted newest first. A call with id 57 yields a group URI ending in /57,
         * the same URI onLeftOnly uses by default for the link.
         */
        CallGroup(final CallLogEntry entry) {
            this.groupId = entry.callId;
            this.uri = Uri.withAppendedPath(CallLogGroupContract.groupUri, Long.toString(this.groupId)).toString();
            this.number = entry.number;
            this.name = entry.contactName;
            this.label = entry.label;
            this.callType = entry.callType;
            this.timestamp = entry.date;
            this.presentation = entry.presentation;
            this.newState = entry.newState;
            // secondaryCount is the unread count, so it starts at 1 only when the opening call is
            // still new.
            this.secondaryCount = this.newState == 1 ? 1 : 0;
            this.features = entry.features;
            this.primaryCount = 1;
            this.values = new ContentValues();
            this.key = new PhoneNumberKey(entry.number, entry.label, entry.missed);

            // Runs before the other keys are filled so that "state" is already in values when
            // putValues and the extras are added.
            updateState();

            CallLogUtils.CallLogContact contact = entry.contact;
            String tertiary = CallLogUtils.formatCallLabel(context, number, presentation);
            String primary;
            String line;

            // Without a contact, the primary text is the formatted number and the second line is
            // empty. With one, the primary text is the contact name and the second line is
            // "<line>: <number text>", for example "Mobile: 555 0100".
            if (contact == null) {
                primary = tertiary;
                line = "";
            } else {
                primary = contact.name;
                line = contact.line + ": " + tertiary;
            }

            putValues(primary, line, tertiary);
            CallLogUtils.putContactExtras(values, entry.contact);

            // Called after putContactExtras so the SIM fields merge into whatever "put" object the
            // contact extras created.
            addSimExtras(values);
        }

        /**
         * The sender parameter receives the formatted number text, not the contact name.
         */
        private void putValues(final String primary, final String line, final String sender) {
            values.put("duid", this.groupId);
            values.put("uri", this.uri);
            values.put("account_id", accountId);
            values.put("primary_text", primary);
            values.put("secondary_text", line);
            values.put("sender_id", sender);
            values.put("timestamp", this.timestamp);
            values.put("mime_type", "vnd.android.cursor.dir/vnd.blackberry.callGroup");
            values.put("primary_count", this.primaryCount);
            values.put("secondary_count", this.secondaryCount);
        }

        /**
         * Read or unread is derived only from secondaryCount, so any change to the unread count
         * must pass through here to keep newState and state in step.
         */
        private void updateState() {
            boolean unread = this.secondaryCount > 0;

            this.newState = unread ? 1 : 0;
            this.state = computeCallState(this.callType, this.features, !unread);
            values.put("state", this.state);
        }

        ContentValues getValues() {
            return values;
        }

        public long getPrimaryCount() {
            return this.primaryCount;
        }

        ContentProviderOperation getOperation() {
            return operation;
        }

        long getSecondaryCount() {
            return secondaryCount;
        }

        String getUri() {
            return this.uri;
        }

        /**
         * Treats everything after the last " (" in primary_text as the count suffix, strips it and
         * then re-adds it only when the count is above 1. For example, "Bob (2)" with count 3
         * becomes "Bob (3)", and with count 1 it becomes "Bob".
         */
        public void setPrimaryCount(long count) {
            this.primaryCount = count;
            values.put("primary_count", count);

            String name = values.getAsString("primary_text");
            int pos = name.lastIndexOf(" (");

            if (0 <= pos) {
                name = name.substring(0, pos);
            }

            if (1 < this.primaryCount) {
                name = name + " (" + count + ")";
                values.put("primary_text", name);
            } else {
                values.put("primary_text", name);
            }
        }

        void setOperation(final ContentProviderOperation operation) {
            this.operation = operation;
        }

        /**
         * Also recomputes the state, so a group with an unread count of zero gets the read flag
         * (64) and anything higher gets the new flag (128).
         */
        void setSecondaryCount(long count) {
            this.secondaryCount = count;
            values.put("secondary_count", count);
            updateState();
        }
    }

    /**
     * One call log row converted into the values of a call entity, together with the key used to
     * decide grouping.
     */
    private final class CallLogEntry {
        long callId;
        String uri;
        String number;
        String contactName;
        String label;
        int callType;
        long date;
        long duration;
        int presentation;
        int newState;
        int features;
        boolean missed;
        CallLogUtils.CallLogContact contact;
        ContentValues values;
        PhoneNumberKey key;

        /**
         * readCallLog passes the row's phone account id as text, so label, and with it the key's
         * label, holds that id rather than a number label.
         */
        CallLogEntry(long id, String uri, String phone, String text, int type, long date, long duration, int presentation, int newState, int features, boolean missed, CallLogUtils.CallLogContact contact) {
            this.callId = id;
            this.uri = uri;
            this.number = phone;
            this.contactName = null == contact ? null : contact.name;
            this.label = text;
            this.callType = type;
            this.date = date;
            this.duration = duration;
            this.presentation = presentation;
            this.newState = newState;
            this.features = features;
            this.missed = missed;
            this.contact = contact;
            this.key = new PhoneNumberKey(this.number, this.label, missed);

            // Only a newState of exactly 0 counts as read. Any other value, including the 1
            // assumed when the column is absent, counts as new.
            boolean read = this.newState == 0;
            long state = computeCallState(this.callType, this.features, read);
            String subject = getCallTypeLabel(this.callType);
            String durationText = "";

            // Missed calls never show a duration. For other calls, the formatted duration is
            // wrapped as " (<duration>)", and nothing is added when the formatter returns null or
            // an empty string.
            if (!this.missed) {
                String formattedDuration = CallLogUtils.formatDuration(context, this.duration);

                if (null != formattedDuration && !formattedDuration.isEmpty()) {
                    durationText = " (" + formattedDuration + ")";
                }
            }

            this.values = buildValues(state, subject, durationText);

            CallLogUtils.putContactExtras(this.values, contact);
            addSimExtras(this.values);
        }

        /**
         * primary_text holds a resource reference string for the call type, not resolved text.
         * tertiary_text and sender_id both hold the formatted number.
         */
        private ContentValues buildValues(long state, String subject, final String duration) {
            String tertiary = CallLogUtils.formatCallLabel(context, this.number, presentation);
            ContentValues values = new ContentValues();

            values.put("duid", this.callId);
            values.put("uri", this.uri);
            values.put("account_id", accountId);
            values.put("primary_text", subject);
            values.put("secondary_text", duration);
            values.put("tertiary_text", tertiary);
            values.put("sender_id", tertiary);
            values.put("timestamp", this.date);
            values.put("mime_type", "vnd.android.cursor.item/calls");
            values.put("state", state);

            return values;
        }
    }

    /**
     * Static, so it is shared by the observers of every subscription. It is keyed by the raw
     * number string and also caches misses as null. It is cleared in performSync only after a base
     * sync that left a registered account.
     */
    final private static HashMap<String, CallLogUtils.CallLogContact> contactCache = new HashMap<String, CallLogUtils.CallLogContact>();
    /**
     * Group whose insert is still in the output list and can absorb the next older call. It is set
     * only by createGroup, and every path that is not a grouped insert sets it back to null.
     */
    private CallGroup currentGroup = null;
    /**
     * -2 selects a single account covering calls from every phone account. Any other value filters
     * the source by PHONE_ACCOUNT_ID and names the account "SIM <id>".
     */
    int subscriptionId;
    private boolean accountEnabled = true;
    /**
     * String form of accountId, used as a selection argument. It stays null until
     * onAccountRegistered runs.
     */
    private String accountId2;

    /**
     * Setting loaded at registration. While it is false, isEqual reports every row as changed and
     * onChanged rewrites the labels. performSync sets it to true after the first completed pass.
     */
    private boolean ltrPatchApplied;

    private SimSubscriptionManager simSubscriptionManager;

    /**
     * Reacts only to the broadcast for this observer's own account id, where a missing extra reads
     * as 0. Re-enabling the account starts a sync right away.
     */
    private BroadcastReceiver accountEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garrobex.hub.ACCOUNT_MANUALLY_ENABLE".equals(action)) {
                long id = Long.valueOf(intent.getLongExtra("account_id", 0));

                if (id == CallLogContentObserver.this.accountId) {
                    CallLogContentObserver.this.accountEnabled = intent.getBooleanExtra("enabled", true);

                    AppLogger.debug("CallLogContentObserver", "Call logs account enabled:%b for SIM subscription %d", accountEnabled, subscriptionId);

                    if (accountEnabled) {
                        performSync();
                    }
                }
            }
        }
    };

    /**
     * Writes back to the system call log rather than to the entity provider, so they are kept out
     * of the diff's output list. performSync applies them after the base sync.
     */
    private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();

    /**
     * If SimSubscriptionManager cannot be created, the manager stays null. SIM names then fall
     * back to the account name, the colour becomes -1, and onSubscriptionsLoaded does nothing.
     */
    CallLogContentObserver(final Handler handler, Context c, int subscriptionId) {
        super(handler, c, ProviderKinds.CALL_LOG, CallIcons.pimproviders_ic_call_white, "drawable/pimproviders_ic_call_white", "vnd.android.cursor.dir/vnd.blackberry.callGroup", 0L,  "vnd.android.cursor.dir/vnd.blackberry.callGroup");

        applyEachChange = false;

        this.subscriptionId = subscriptionId;

        try {
            simSubscriptionManager = new SimSubscriptionManager(c, this);
        } catch (SecurityException e) {
            AppLogger.exception("CallLogContentObserver", e, "Security Exception creating SimSubscriptionManager");
            simSubscriptionManager = null;
        }
    }

    // read calls get the 64 flag, new ones the 128 flag; video calls also get 8
    private long computeCallState(int callType, int features, boolean read) {
        // The type bit is 4 for missed, 2 for outgoing and 1 for incoming, and unknown types count
        // as missed. For example, a new incoming voice call gives 1|128 = 129, and a read outgoing
        // video call gives 2|64|8 = 74.
        long state;

        switch (callType) {
            case CallLog.Calls.MISSED_TYPE:
                state = 4;
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                state = 2;
                break;
            case CallLog.Calls.INCOMING_TYPE:
                state = 1;
                break;
            default:
                AppLogger.info("CallLogContentObserver", "Unknown call log type: %s. Mapping it to 'Missed' state", callType);
                state = 4;
                break;
        }

        state |= read ? 64 : 128;

        // The call counts as video only when every FEATURES_VIDEO bit is set in features.
        boolean video = (features & CallLog.Calls.FEATURES_VIDEO) == CallLog.Calls.FEATURES_VIDEO;

        return video ? state | 8 : state;
    }

    /**
     * Returns "<package name>" followed by ":string/<name>", a reference to a string resource, and
     * unknown types fall back to the missed label.
     */
    private String getCallTypeLabel(int callType) {
        String resource;

        switch (callType) {
            case CallLog.Calls.MISSED_TYPE:
                resource = ":string/pimproviders_calls_missed";
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                resource = ":string/pimproviders_calls_outgoing";
                break;
            case CallLog.Calls.INCOMING_TYPE:
                resource = ":string/pimproviders_calls_incoming";
                break;
            default:
                AppLogger.info("CallLogContentObserver", "Unknown call log type: %s. Mapping it to 'Missed' resource", callType);
                resource = ":string/pimproviders_calls_missed";
                break;
        }

        return this.context.getPackageName() + resource;
    }

    private String getAccountName() {
        // For example, subscription 3 gives "SIM 3", and -2 gives the application name.
        return -2 == this.subscriptionId ? this.context.getString(appNameRes) : "SIM " + Integer.toString(subscriptionId);
    }

    private String getSimColor() {
        return Integer.toString(null == simSubscriptionManager ? -1 : simSubscriptionManager.getIconTint(this.subscriptionId));
    }

    /**
     * Falls back from the display name to the carrier name and then to "SIM <id>". It returns an
     * empty string only when the manager is missing.
     */
    private String lookupSimName() {
        String name;

        if (null == simSubscriptionManager) {
            name = "";

            AppLogger.error("CallLogContentObserver", "mSimSubscriptionManager is null");
        } else {
            name = simSubscriptionManager.getDisplayName(this.subscriptionId);

            if (null == name || name.isEmpty()) {
                name = simSubscriptionManager.getCarrierName(this.subscriptionId);
            }

            if (null == name || name.isEmpty()) {
                name = getAccountName();
            }
        }

        return name;
    }

    /**
     * Reads only the row the cursor currently points at and leaves the position unchanged, which
     * lets onLeftOnly peek at neighbouring rows and then restore the position. The call type is
     * normalised before the missed flag is derived from it.
     */
    private CallLogEntry readCallLog(final Cursor cursor) {
        long callId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
        String uriTmp = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, callId).toString();
        String phone = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        // This local shadows the field. It is the row's phone account id as a string and ends up
        // as the entry's label.
        String subscriptionId = cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));
        int presentation = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NUMBER_PRESENTATION));
        long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
        int callType = mapCallType(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)));
        int features = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.FEATURES));

        // the "new" column might not exist; the call counts as new then
        int index = cursor.getColumnIndex(CallLog.Calls.NEW);
        int newState = -1 == index ? 1 : cursor.getInt(index);

        CallLogUtils.CallLogContact contact = fetchContact(phone);
        CallLogEntry entry = new CallLogEntry(callId, uriTmp, phone, subscriptionId, callType, date, duration, presentation, newState, features, CallLog.Calls.MISSED_TYPE == callType, contact);

        return entry;
    }

    /**
     * -2 uses the application name. Other subscriptions go through the display name, carrier name
     * and "SIM <id>" fallbacks.
     */
    String getSimName() {
        return -2 == this.subscriptionId ? this.context.getString(appNameRes) : lookupSimName();
    }

    public String getAccountId2() {
        return accountId2;
    }

    /**
     * Adds subscription_id, sim_name and sim_color to the "put" object of the existing
     * system_extras JSON, creating both objects when there are no extras. When extras exist but
     * hold no "put" object, getJSONObject throws, and the catch leaves the extras without SIM
     * fields.
     */
    private void addSimExtras(ContentValues values) {
        String extraTmp = values.getAsString("system_extras");
        JSONObject json = null;

        try {
            JSONObject parsed = (null == extraTmp ? null : new JSONObject(extraTmp));
            JSONObject action = (null == parsed ? null : parsed.getJSONObject("put"));
            action = (null == action ? new JSONObject() : action);
            action.put("subscription_id", this.subscriptionId);
            action.put("sim_name", getSimName());
            action.put("sim_color", getSimColor());

            parsed = (null == parsed ? new JSONObject() : parsed);
            parsed.put("put", action);
            json = parsed;
        } catch (JSONException ex) {
            // the extras stay unchanged
        }

        if (null != json) {
            values.put("system_extras", json.toString());
        }
    }

    /**
     * Replaces system_extras with a "delete" list of five contact field names. onChanged uses it
     * when the contact behind a number has disappeared.
     */
    private void addDeleteExtras(ContentValues values) {
        JSONObject json = new JSONObject();

        try {
            JSONArray colNames = new JSONArray();

            colNames.put("id");
            colNames.put("name");
            colNames.put("line");
            colNames.put("number");
            colNames.put("photo");

            json.put("delete", colNames);
        } catch (JSONException e) {
            return;
        }

        values.put("system_extras", json.toString());
    }

    /**
     * A cached null is returned as-is, and an empty number skips the query but still caches null.
     * A SecurityException returns null without caching, so the lookup is tried again next time.
     * The enterprise filter URI also searches work-profile contacts.
     */
    private CallLogUtils.CallLogContact fetchContact(final String phone) {
        CallLogUtils.CallLogContact contact;

        if (contactCache.containsKey(phone)) {
            contact = contactCache.get(phone);
        } else {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.ENTERPRISE_CONTENT_FILTER_URI, Uri.encode(phone));
            ContentResolver cr = this.context.getContentResolver();
            Cursor cursor = null;
            contact = null;

            try {
                if (!phone.isEmpty()) {
                    cursor = cr.query(lookupUri, CallLogGroupContract.contactProjection, null, null, null);
                }
            } catch (SecurityException e) {
                AppLogger.warn("CallLogContentObserver", "Missing READ_CONTACTS permission in fetchContact");
                return null;
            }

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    contact = CallLogUtils.contactFromCursor(this.context, cursor, phone);
                }

                cursor.close();
            }

            contactCache.put(phone, contact);
        }

        return contact;
    }

    /**
     * Returns false only when this account's row has status 32. A null cursor or no matching row
     * means enabled. It needs accountId2, so it runs only after onAccountRegistered has set it.
     */
    private boolean checkAccountEnabled() {
        ContentResolver cr = this.context.getContentResolver();

        Cursor cursor = cr.query(AccountsContract.accountsUri, new String[]{"_id"}, "type=? AND _id=? AND status=?", new String[]{type, accountId2, Integer.toString(32)}, null);

        try {
            if (null != cursor) {
                if (cursor.moveToFirst()) { // an account with this status is disabled
                    return false;
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return true;
    }

    private void initProviderState(Context c) {
        CallGroupRegistrar.refreshCallGroup(c, getAccountId());
    }
    /**
     * Links point from the group URI to the call URI. Link type 1 is the type that the
     * call-to-group lookups in this class query.
     */
    private ContentValues buildLinkValues(final String fromEntityUri, final String toEntityUri,  final int linkType) {
        ContentValues values = new ContentValues();

        values.clear();
        values.put("from_entity_uri", fromEntityUri);
        values.put("to_entity_uri", toEntityUri);
        values.put("link_type", linkType);

        return values;
    }

    // vendor-specific call types are folded into incoming, outgoing and missed
    private int mapCallType(int callType) {
        // Values of 1000 and above are folded in pairs, so 1000 and 1003 become incoming, and 1004
        // becomes outgoing. Values from 8 upward are folded only when Build.BRAND equals the
        // checked string, so 21 becomes outgoing there. Any value not listed, such as 15, passes
        // through unchanged.
        int type = callType;

        if (1000 <= type) {
            switch (type) {
                case 1000:
                case 1003:
                    type = CallLog.Calls.INCOMING_TYPE;
                    break;
                case 1001:
                case 1004:
                    type = CallLog.Calls.OUTGOING_TYPE;
                    break;
                case 1002:
                case 1005:
                    type = CallLog.Calls.MISSED_TYPE;
                    break;
                default:
                    break;
            }
        } else if (8 <= type && ("blackberry".equals(Build.BRAND))) {
            switch (type) {
                case 8:
                case 20:
                    type = CallLog.Calls.INCOMING_TYPE;
                    break;
                case 9:
                case 21:
                    type = CallLog.Calls.OUTGOING_TYPE;
                    break;
                case 10:
                case 22:
                    type = CallLog.Calls.MISSED_TYPE;
                    break;
                default:
                    break;
            }
        }

        return type;
    }

    /**
     * Rewrites only the name fields of this account's row. It runs when SIM information becomes
     * available, so names that fell back to "SIM <id>" can pick up the real SIM name.
     */
    private void updateAccountRecord() {
        ContentValues values = buildUpdateValues();

        this.context.getContentResolver().update(AccountsContract.accountsUri, values, "_id = " + accountId, null);
    }

    /**
     * Reads the group URI from the call's first type-1 link and loads the group row. It adds the
     * count suffix to any new label, shifts the unread count by newStateInt with a floor of zero,
     * and recomputes state from this call's type and features. The update is applied immediately,
     * not queued, and it is skipped when the call has no link.
     */
    private void updateCallGroupState(long callId, ContentValues values, int callType, int features, int newStateInt) {
        String fromEntityUri = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, callId).toString();

        // find the group the call is linked to
        Cursor cursor = CallLogUtils.queryLinks(this.context, fromEntityUri, 1);

        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) { // is linked.
                    int index = cursor.getColumnIndex("from_entity_uri");
                    String groupEntityUri = cursor.getString(index);
                    String duid = CallLogUtils.getLastPathSegmentOrEmpty(groupEntityUri);
                    Cursor groupCursor = CallLogUtils.queryByAccountMimeDuid(this.context, getAccountId2(), "vnd.android.cursor.dir/vnd.blackberry.callGroup", duid);

                    if (null != groupCursor) {
                        try {
                            if (groupCursor.moveToFirst()) {
                                long count = groupCursor.getInt(groupCursor.getColumnIndex("primary_count"));

                                // only relabel when a new label was given
                                if (values.containsKey("primary_text")) {
                                    String label = values.getAsString("primary_text");

                                    // For example, a label of "Bob" with a stored count of 3
                                    // becomes "Bob (3)".
                                    if (1 < count) {
                                        label = label + " (" + count + ")";
                                    }

                                    values.put("primary_text", label);
                                }

                                count = incrementSecondaryCount(groupCursor, values, newStateInt);
                                boolean read = !(0 < count);
                                long state = computeCallState(callType, features, read);

                                values.put("state", state);
                            }
                        } finally {
                            groupCursor.close();
                        }
                    }

                    updateGroup(groupEntityUri, values);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The delta may be negative and the result is floored at zero, so 0 plus -1 stays 0 instead of
     * underflowing the count.
     */
    private long incrementSecondaryCount(final Cursor cursor, ContentValues values, final int secondaryCountDelta) {
        long count = cursor.getLong(cursor.getColumnIndex("secondary_count")) + secondaryCountDelta;
        count = count < 0 ? 0 : count;

        values.put("secondary_count", count);

        return count;
    }

    @Override
    protected void onRightOnly(final Cursor rightCursor, ArrayList<ContentProviderOperation> outOps) {
        if (null == currentGroup) {
            flushIfThreshold();
        } else {
            if (100 <= pendingCount) {
                // a group is in progress, so the pending operations are applied directly
                applyBatch(rightOps);
                rightOps.clear();
                pendingCount = 0;
            }
        }

        // The call entity is matched by account, call mime type and duid, where the duid is the
        // call log _ID.
        long callId = rightCursor.getLong(rightCursor.getColumnIndex(CallLog.Calls._ID));
        String callEntityUri = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, callId).toString();

        // delete the call entry
        outOps.add(ContentProviderOperation.newDelete(DatagraphContract.entityUri).
                withSelection(CallLogGroupContract.accountMimeDuidSelection,
                        new String[]{accountId2, "vnd.android.cursor.item/calls", String.valueOf(callId)}).
                build());

        // find the group the call is linked to
        Cursor cursor = CallLogUtils.queryLinks(this.context, callEntityUri, 1);

        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) { // is linked.
                    int index = cursor.getColumnIndex("from_entity_uri");
                    String groupEntityUri = cursor.getString(index);
                    String duid = CallLogUtils.getLastPathSegmentOrEmpty(groupEntityUri);

                    Cursor groupCursor = CallLogUtils.queryByAccountMimeDuid(this.context, getAccountId2(), "vnd.android.cursor.dir/vnd.blackberry.callGroup", duid);

                    if (null != groupCursor) {
                        try {
                            if (groupCursor.moveToFirst()) {
                                // more than one call left: update count, label, timestamp and state of the group
                                long count = groupCursor.getLong(groupCursor.getColumnIndex("primary_count"));
                                // The stored call's own timestamp, compared in buildGroupValues
                                // with the group timestamp to tell whether the newest call is the
                                // one leaving.
                                long timestamp = rightCursor.getLong(rightCursor.getColumnIndex("timestamp"));

                                // For example, a group with a count of 3 drops to 2 and is
                                // relabelled "Bob (2)". A group with a count of 1 or less is
                                // removed entirely.
                                if (1 < count) {
                                    ContentValues values = new ContentValues();

                                    count = count - 1;
                                    buildGroupValues(groupCursor, timestamp, callEntityUri, groupEntityUri, count, values);

                                    this.context.getContentResolver().update(DatagraphContract.entityUri, values, CallLogGroupContract.accountMimeDuidSelection, new String[]{accountId2, "vnd.android.cursor.dir/vnd.blackberry.callGroup", duid});
                                } else {
                                    // delete the group
                                    outOps.add(ContentProviderOperation.newDelete(DatagraphContract.entityUri).
                                            withSelection(CallLogGroupContract.accountMimeDuidSelection,
                                                    new String[]{accountId2, "vnd.android.cursor.dir/vnd.blackberry.callGroup", duid}).
                                            build());
                                }
                            }
                        } finally {
                            groupCursor.close();
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Strips any " (n)" suffix from the stored label. When the leaving call carries the group's
     * timestamp and is the group's last link, the timestamp, state and label are copied from the
     * call linked just before it, with the contact name preferred over the number text. In every
     * other case the group row's values are kept. The new count is then written and the suffix
     * re-added when it is above 1.
     */
    private void buildGroupValues(Cursor cursor, long timestamp, String callEntityUri, String groupEntityUri, long primaryCount, ContentValues values) {
        String label = cursor.getString(cursor.getColumnIndex("primary_text"));
        int pos = label.lastIndexOf(" (");

        if (0 <= pos) {
            label = label.substring(0, pos);
        }

        long date = cursor.getLong(cursor.getColumnIndex("timestamp"));
        long state = cursor.getLong(cursor.getColumnIndex("state"));

        if (timestamp == date) {
            // the deleted call was the latest one: take timestamp, state and label from the call linked before it
            Cursor linkCursor = CallLogUtils.queryLinks(this.context, groupEntityUri, 0);

            if (null != linkCursor) {
                // Looks only at the last link and the one before it. If the last link is not the
                // leaving call, the group's own timestamp and state are kept.
                if (linkCursor.moveToLast()) {
                    String uri = linkCursor.getString(linkCursor.getColumnIndex("from_entity_uri"));

                    if (callEntityUri.equals(uri) && linkCursor.moveToPrevious()) {
                        uri = linkCursor.getString(linkCursor.getColumnIndex("from_entity_uri"));

                        String duid = CallLogUtils.getLastPathSegmentOrEmpty(uri);
                        Cursor callCursor = CallLogUtils.queryByAccountMimeDuid(this.context, getAccountId2(), "vnd.android.cursor.item/calls", duid);

                        if (null != callCursor) {
                            if (callCursor.moveToFirst()) {
                                date = callCursor.getLong(callCursor.getColumnIndex("timestamp"));
                                state = callCursor.getLong(callCursor.getColumnIndex("state"));

                                CallLogUtils.CallLogContact contact = CallLogUtils.contactFromExtras(callCursor);

                                if (null != contact) {
                                    label = contact.name;
                                } else {
                                    label = callCursor.getString(callCursor.getColumnIndex("tertiary_text"));
                                }
                            }

                            callCursor.close();
                        }
                    }
                }

                linkCursor.close();
            }
        }

        label = 1 < primaryCount ? label + " (" + primaryCount + ")" : label;

        values.put("timestamp", date);
        values.put("state", state);
        values.put("primary_count", primaryCount);
        values.put("primary_text", label);
    }

    /**
     * Selects the group by its URI rather than its duid, because callers only know the URI from
     * the link row.
     */
    private void updateGroup(String groupEntityUri, ContentValues values) {
        this.context.getContentResolver().update(DatagraphContract.entityUri, values, CallLogGroupContract.accountMimeUriSelection, new String[]{accountId2, "vnd.android.cursor.dir/vnd.blackberry.callGroup", groupEntityUri});
    }

    @Override
    public void onContactsChanged() {
        // Sends contact changes through the same change handling as call log changes, so onChanged
        // can relabel calls whose contact was edited.
        super.onChange(false);
    }

    @Override
    protected void onLeftOnly(final Cursor leftCursor, ArrayList<ContentProviderOperation> out) {
        // Handles a call log row with no stored entity. There are three outcomes: join the group
        // built for the previous, newer row; join the stored group of the next, older row; or open
        // a new group. In each case the call is inserted and linked, unless the sync is cancelled
        // while a new group is being opened.
        CallLogEntry entry = readCallLog(leftCursor);
        CallGroup group = this.currentGroup;
        // This default matches the URI the CallGroup constructor builds, so the link is correct
        // when this call opens a new group.
        String groupUri = Uri.withAppendedPath(CallLogGroupContract.groupUri, Long.toString(entry.callId)).toString();
        Uri destUri = DatagraphContract.entityUri;
        ContentProviderOperation insertOp;
        boolean createGroup = true;
        boolean grouped = false;

        // missed calls ask the provider for a new-content intent
        if (entry.missed) {
            destUri = destUri.buildUpon().appendQueryParameter("contentType", "newContentSplatIntentRequired").build();
        }

        insertOp = ContentProviderOperation.newInsert(destUri).withValues(entry.values).build();

        // calls other than missed ones are marked as no longer new in the call log
        if (!entry.missed && 0 != entry.newState) {
            // Only calls that are still new are touched, and missed calls keep their new flag in
            // the call log.
            AppLogger.debug("CallLogContentObserver", "Forcing call %s with new-state %s to not-new", entry.uri, entry.newState);

            ContentValues newValues = new ContentValues();

            newValues.put(CallLog.Calls.NEW, 0);

            Uri uri = Uri.parse(entry.uri);
            ContentProviderOperation updateOp = ContentProviderOperation.newUpdate(uri).withValues(newValues).withYieldAllowed(true).build();

            pendingOperations.add(updateOp);
        }

        // the call joins the group in progress when the previous call has the same key
        if (null != group && group.key.equals(entry.key)) {
            int oldPosition = leftCursor.getPosition();

            try {
                if (leftCursor.moveToPrevious()) {
                    CallLogEntry previous = readCallLog(leftCursor);

                    // Comparing with the row immediately before this one ensures only adjacent
                    // rows merge into the group.
                    if (previous.key.equals(group.key)) {
                        groupUri = group.getUri();
                        out.add(insertOp);
                        addCallToGroup(entry, out);
                        createGroup = false;
                        grouped = true;
                    }
                }
            } finally {
                // Restoring the position in finally keeps the base iteration on this row even when
                // the peek throws.
                leftCursor.moveToPosition(oldPosition);
            }
        }

        if (!grouped) {
            // end any group in progress
            this.currentGroup = null;
            flushIfThreshold();

            // Sets the base class's abortRequested flag when cancellation is seen.
            if (isCancelled2()) {
                this.abortRequested = true;
            }

            int oldPosition = leftCursor.getPosition();

            // look ahead to see if this call belongs to the group of the next call
            if (leftCursor.moveToNext()) {
                CallLogEntry next = readCallLog(leftCursor);

                // The next row is older. If it has the same key and already links to a stored
                // group, this newer call joins that group instead of opening its own. Note the
                // argument order: inside updateExistingGroup, entry is the stored older call and
                // next is this call.
                if (entry.key.equals(next.key)) {
                    String toEntityUri = CallLogUtils.getFromEntityUriByType(this.context, next.uri, 1);

                    if (!TextUtils.isEmpty(toEntityUri)) {
                        out.add(insertOp);
                        updateExistingGroup(next, entry, out);
                        groupUri = toEntityUri;
                        createGroup = false;
                    }
                }
            }

            // Restores the position after the look-ahead so the base iteration continues from this
            // row.
            leftCursor.moveToPosition(oldPosition);
        }

        if (createGroup) {
            if (isCancelled2()) {
                // Returning here queues nothing for this row: no call insert, no group and no
                // link.
                return;
            }

            out.add(insertOp);
            createGroup(entry, out);
        }

        // link the call to its group
        addLinkOperation(groupUri, entry.uri, out);
    }

    /**
     * An empty group URI queues no link, so the call entity stays unlinked.
     */
    private void addLinkOperation(final String groupUri, final String leftUri, ArrayList<ContentProviderOperation> out) {
        if (!groupUri.isEmpty()) {
            ContentValues values = buildLinkValues(groupUri, leftUri, 1);

            out.add(ContentProviderOperation.newInsert(DatagraphContract.linkUri).withValues(values).build());
        }
    }

    /**
     * Keeps the queued insert in currentGroup so addCallToGroup can find it in the list and
     * replace it.
     */
    private void createGroup(CallLogEntry entry, ArrayList<ContentProviderOperation> out) {
        this.currentGroup = new CallGroup(entry);

        ContentProviderOperation groupInsertOp = ContentProviderOperation.newInsert(DatagraphContract.entityUri).withValues(this.currentGroup.getValues()).build();

        currentGroup.setOperation(groupInsertOp);
        out.add(currentGroup.getOperation());
    }

    /**
     * Queued operations cannot be changed, so the group insert is rebuilt with the new counts and
     * put back at the old index, keeping it ahead of the link rows that reference the group. For
     * example, counts 1/1 with a new call become 2/2 and the label becomes "Bob (2)". A call that
     * is not new raises only the first count.
     */
    private void addCallToGroup(CallLogEntry entry, ArrayList<ContentProviderOperation> out) {
        // position of the group's previous insert, which gets replaced
        int oldOpPos = out.indexOf(this.currentGroup.getOperation());

        currentGroup.setPrimaryCount(currentGroup.getPrimaryCount() + 1);

        if (1 == entry.newState) {
            currentGroup.setSecondaryCount(currentGroup.getSecondaryCount() + 1);
        }

        currentGroup.setOperation(ContentProviderOperation.newInsert(DatagraphContract.entityUri).withValues(this.currentGroup.getValues()).build());
        out.remove(oldOpPos);
        out.add(oldOpPos, currentGroup.getOperation());
    }

    /**
     * Builds a queued update for the stored group that holds entry, the older call. The call count
     * goes up by one, the unread count goes up only when next is new, and the state comes from
     * next's type and features. The timestamp moves to next's date because next is newer. The
     * label prefix ends at the first " (", and only when that sits after position 0, so "Bob (2)"
     * becomes "Bob (3)".
     */
    private void updateExistingGroup(CallLogEntry entry, CallLogEntry next, ArrayList<ContentProviderOperation> out) {
        String fromEntityUri = CallLogUtils.getLinkedEntityId(this.context, entry.uri);
        Cursor cursor = CallLogUtils.queryByAccountMimeDuid(this.context, getAccountId2(), "vnd.android.cursor.dir/vnd.blackberry.callGroup", fromEntityUri);

        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) { // overwrite old values
                    ContentValues values = new ContentValues();
                    long primaryCount = cursor.getLong(cursor.getColumnIndex("primary_count")) + 1;
                    long secondaryCount = -1;

                    if (next.newState == 1) {
                        secondaryCount = incrementSecondaryCount(cursor, values, 1);
                    }

                    // -1 marks that the unread count was left alone, in which case the stored
                    // value is used to decide the read flag.
                    if (secondaryCount < 0) {
                        secondaryCount = cursor.getLong(cursor.getColumnIndex("secondary_count"));
                    }

                    boolean read = !(0 < secondaryCount);
                    long newState =  computeCallState(next.callType, next.features, read);

                    values.put("state", newState);

                    String primaryText = cursor.getString(cursor.getColumnIndex("primary_text"));
                    int index = primaryText.indexOf(" (");
                    String subject = (0 < index) ? primaryText.substring(0, index) : primaryText;
                    primaryText = subject + " (" + primaryCount + ")";

                    values.put("primary_count", primaryCount);
                    values.put("primary_text", primaryText);
                    values.put("timestamp", next.date);

                    ContentProviderOperation insertOp = ContentProviderOperation.newUpdate(DatagraphContract.entityUri).withSelection(CallLogGroupContract.accountMimeDuidSelection, new String[]{this.accountId2, "vnd.android.cursor.dir/vnd.blackberry.callGroup", fromEntityUri}).withValues(values).build();

                    out.add(insertOp);
                }
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public void onSubscriptionsLoaded() {
        // Does nothing when the subscription manager could not be created, because the names would
        // not change.
        if (null == simSubscriptionManager) {
            return;
        }

        updateAccountRecord();
    }

    @Override
    public boolean compareCursors(final Cursor dbCursor, final Cursor pimCursor, boolean compareLinks) {
        // Cleared both before and after the base comparison, even when it throws, so a group is
        // never continued across two comparisons.
        this.currentGroup = null;

        try {
            return super.compareCursors(dbCursor, pimCursor, compareLinks);
        } finally {
            this.currentGroup = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // The menu provider is registered in onAccountRegistered, so it is unregistered only when
        // an account id was set.
        if (0 != this.accountId) {
            CallLogMenuProvider.unregister(this.context);
        }

        super.finalize();
    }

    @Override
    protected ContentValues buildAccountValues() {
        // Values for creating this observer's account row. The status value and the extra
        // capability bit are fixed here, while the names follow the same rules as getSimName and
        // getAccountName.
        ContentValues values = new ContentValues();

        values.put("application_name", context.getString(appNameRes));
        values.put("display_name", getSimName());
        values.put("name", getAccountName());
        values.put("type", type);
        values.put("status", 2);
        values.put("package_name", "com.garrobex.infrastructure ");
        values.put("application_icon", iconRes);
        values.put("application_icon_res_name", iconResName);
        values.put("capabilities", capabilities | 0x0000040000000000L);

        return values;
    }

    // equal when the contact is unchanged and the stored state shares the read flag
    @Override
    protected Boolean isEqual(final Cursor pimCursor, final Cursor dbCursor) {
        // Before the patch setting is recorded, every row is reported as changed, so each call
        // passes through onChanged once.
        if (!ltrPatchApplied) {
            return false;
        }

        int index = pimCursor.getColumnIndex(CallLog.Calls.NEW);
        int newState = (-1 == index ? 1 : pimCursor.getInt(index));
        // Converts the call log new flag into the read (64) or new (128) bit. A missing state
        // column is treated as read.
        long state = 0 == newState ? 64L : 128L;
        String phone = pimCursor.getString(pimCursor.getColumnIndex("number"));
        CallLogUtils.CallLogContact contact = fetchContact(phone);
        index = dbCursor.getColumnIndex("state");
        long displayableState = -1 == index ? 64L : dbCursor.getLong(index);

        CallLogUtils.CallLogContact contact2 = CallLogUtils.contactFromExtras(dbCursor);
        boolean equal = true;

        // Two null contacts count as equal, and exactly one null counts as different.
        if (null != contact && null != contact2) {
            equal = contact.equals(contact2);
        } else if (null == contact && null != contact2) {
            equal = false;
        } else if (null != contact && null == contact2) {
            equal = false;
        }

        // The row is equal only when the stored state carries the same read bit. For example, a
        // call that is now read (64) against a stored 129 gives 64 & 129 = 0, so the row is not
        // equal and goes to onChanged.
        equal = equal && 0 < (state & displayableState);

        return equal;
    }

    @Override
    protected Cursor queryAccount() {
        // Subscription accounts are found by type and the name "SIM <id>", so the name from
        // getAccountName must not change between runs.
        if (-2 == this.subscriptionId) {
            AppLogger.info("CallLogContentObserver", "Get single call logs account");

            return super.queryAccount();
        }

        String accountName = getAccountName();

        AppLogger.info("CallLogContentObserver", "Get call logs account for %s", accountName);

        ContentResolver cr = this.context.getContentResolver();

        return cr.query(AccountsContract.accountsUri, new String[]{"_id"}, "type=? AND name=?", new String[]{type, accountName}, null);
    }

    @Override
    protected String[] getDestProjection() {
        return new String[]{"_id", "timestamp"};
    }

    @Override
    protected Cursor querySource() {
        Cursor cursor = null;

        try {
            // only calls of the last 90 days
            long days90 = 90L * 24 * 60 * 60 * 1000;
            long date = System.currentTimeMillis();
            String selection = "(" + CallLog.Calls.DATE + " > ?)";
            String[] args;

            long displayDate = date - days90;

            if (-2 == this.subscriptionId) {
                args = new String[]{"" + displayDate};
            } else {
                // each account only holds the calls of its own subscription
                selection = selection + " AND " + CallLog.Calls.PHONE_ACCOUNT_ID + " == ?";
                args = new String[]{"" + displayDate, Integer.toString(this.subscriptionId)};
            }

            // Descending _ID order puts the newest call first, which the previous-row and next-row
            // peeks in onLeftOnly depend on. A SecurityException leaves the cursor null.
            cursor = this.context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CallLogGroupContract.callProjection, selection, args, CallLog.Calls._ID + " DESC ");
        } catch (SecurityException e) {
            AppLogger.warn("CallLogContentObserver", "Missing READ_CALL_LOG permission in getSourceProviderCursor.");
        }

        return cursor;
    }

    @Override
    protected String[] getSourceProjection() {
        return new String[]{CallLog.Calls._ID, CallLog.Calls.DATE};
    }

    @Override
    protected Cursor queryDestination() {
        String sortOrder = "_id DESC ";

        // Returns only call entities of this account, not groups, sorted by descending _id.
        return this.context.getContentResolver().query(DatagraphContract.entityUri, CallLogGroupContract.ribbonProjection, "account_id=? AND mime_type=?", new String[]{this.accountId2, "vnd.android.cursor.item/calls"}, sortOrder);
    }

    /**
     * Only the name fields, so updateAccountRecord leaves the status and capabilities alone.
     */
    @Override
    protected ContentValues buildUpdateValues() {
        ContentValues values = new ContentValues();

        values.put("application_name", this.context.getString(appNameRes));
        values.put("display_name", getSimName());
        values.put("name", getAccountName());

        return values;
    }

    @Override
    protected void onUnchanged() {
        // An unchanged row between two new calls ends the current group, so only adjacent new rows
        // are merged.
        this.currentGroup = null;
        flushIfThreshold();
    }

    @Override
    protected Uri getObservedUri() {
        return CallLog.Calls.CONTENT_URI;
    }

    @Override
    protected void onAccountRegistered() {
        // Must run first, because checkAccountEnabled and the selections used during sync read
        // accountId2.
        accountId2 = String.valueOf(this.accountId);

        ltrPatchApplied = CallLogUtils.readBooleanSetting(this.context, "prefNumberLTRPatchApplied");

        try {
            CallLogMenuProvider.register(this.context);
        } catch (IllegalArgumentException e) {
            AppLogger.error("CallLogContentObserver", "Error initializing menu provider: " + e.toString());
        }

        initProviderState(this.context);

        IntentFilter filter = new IntentFilter("com.garrobex.hub.ACCOUNT_MANUALLY_ENABLE");

        // The receiver is exported but only accepts senders that hold the given permission.
        this.context.registerReceiver(accountEnableReceiver, filter, "com.garrobex.pim.permission.INTERNAL", null,
                Context.RECEIVER_EXPORTED);

        // Runs last, so the flag reflects the account's stored status after registration.
        accountEnabled = checkAccountEnabled();
    }

    @Override
    protected String getProviderAuthority() {
        return "com.garrobex.datagraph.provider";
    }

    @Override
    public synchronized void performSync() {
        // A disabled account skips the sync without logging and without checking permissions.
        if (!this.accountEnabled) {
            return;
        }

        AppLogger.info("CallLogContentObserver", "call log is starting to sync on SIM subscription %d", this.subscriptionId);
        this.abortRequested = false;

        long startMsecs = System.currentTimeMillis();

        try {
            if (!PermissionManager.isSystemPermissionGranted(this.context, "android.permission.READ_CALL_LOG")) {
                AppLogger.warn("CallLogContentObserver", "Missing READ_CALL_LOG permission, stop syncing and return.");

                return;
            }

            // When the base sync leaves accountId at 0, the method returns before the patch flag,
            // cache and pending call log updates are touched.
            super.performSync();

            if (0 == this.accountId) {
                return;
            }

            if (!this.ltrPatchApplied) {
                this.ltrPatchApplied = true;
                CallLogUtils.saveBooleanSetting(this.context, "prefNumberLTRPatchApplied", true);
            }

            // Cached contacts last only for one sync, so contact changes are picked up on the next
            // pass.
            contactCache.clear();

            // When an exception escapes, this list is not cleared, so its call log updates are
            // tried again on the next sync.
            if (null != pendingOperations && 0 < pendingOperations.size()) {
                CallLogUtils.applyCallLogBatch(this.context, pendingOperations);
                pendingOperations.clear();
            }
        } catch (OperationApplicationException | RemoteException e) {
            AppLogger.error("CallLogContentObserver", "error in call log sync to reach provider: " + e.toString());
        } finally {
            this.abortRequested = false;

            long splitMsecs = System.currentTimeMillis();

            // Integer division, so 2,500 ms is logged as 2 seconds.
            AppLogger.info("CallLogContentObserver", "end of call log sync on SIM subscription %d. Took %d seconds", this.subscriptionId, (splitMsecs - startMsecs) / 1000);
        }
    }

    @Override
    protected void onChanged(final Cursor pimCursor, final Cursor dbCursor, ArrayList<ContentProviderOperation> out) {
        // Ends any group in progress, because an existing call never joins the group that new rows
        // are building.
        this.currentGroup = null;
        flushIfThreshold();

        // the "new" column might not exist; the call counts as new then
        int index = pimCursor.getColumnIndex(CallLog.Calls.NEW);
        int newState = (-1 == index ? 1 : pimCursor.getInt(index));
        boolean isRead = 0 == newState;

        long callId = pimCursor.getLong(pimCursor.getColumnIndex(CallLog.Calls._ID));
        int callType = mapCallType(pimCursor.getInt(pimCursor.getColumnIndex(CallLog.Calls.TYPE)));
        int features = pimCursor.getInt(pimCursor.getColumnIndex(CallLog.Calls.FEATURES));
        long callState = computeCallState(callType, features, isRead);

        // read flag last stored for the call
        boolean wasRead = (dbCursor.getLong(dbCursor.getColumnIndex("state")) & 64) == 64;

        // change of the group's unread count
        int groupSecondaryCountDelta = isRead && !wasRead ? -1 : !isRead && wasRead ? 1 : 0;

        String phone = pimCursor.getString(pimCursor.getColumnIndex("number"));
        int presentation = pimCursor.getInt(pimCursor.getColumnIndex("presentation"));
        String text = CallLogUtils.formatCallLabel(this.context, phone, presentation);

        CallLogUtils.CallLogContact contact2 = CallLogUtils.contactFromExtras(dbCursor);
        CallLogUtils.CallLogContact contact = fetchContact(phone);
        String pimLabel = null == contact ? text : contact.name;
        ContentValues callValues = new ContentValues();
        ContentValues groupValues = new ContentValues();

        // The cases are: a stored contact that vanished, a contact that appeared, a contact that
        // changed or predates the patch, and no contact on either side before the patch. When
        // nothing changed, groupValues stays empty apart from the count and state.
        if (null != contact2 && null == contact) {
            // the contact is gone: show the number and drop the stored contact extras
            groupValues.put("primary_text", text);
            groupValues.put("secondary_text", "");

            addDeleteExtras(callValues);
            addDeleteExtras(groupValues);
        } else if (null == contact2 && null != contact) {
            groupValues.put("primary_text", pimLabel);
            groupValues.put("secondary_text", contact.line + ": " + text);

            CallLogUtils.putContactExtras(callValues, contact);
            CallLogUtils.putContactExtras(groupValues, contact);
        } else if (null != contact2 && null != contact && (!contact2.equals(contact) || !ltrPatchApplied)) {
            if (!contact2.name.equals(contact.name)) {
                groupValues.put("primary_text", pimLabel);
            }

            if (!contact2.line.equals(contact.line) || !ltrPatchApplied) {
                groupValues.put("secondary_text", contact.line + ": " + text);
            }

            CallLogUtils.putContactExtras(callValues, contact);
            CallLogUtils.putContactExtras(groupValues, contact);
        } else if (null == contact2 && null == contact && !ltrPatchApplied) {
            groupValues.put("primary_text", text);
        }

        // The call's state is written every time, even when only the contact changed.
        callValues.put("state", callState);

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(DatagraphContract.entityUri);
        ContentProviderOperation updateOp = builder.
                withSelection(CallLogGroupContract.accountMimeDuidSelection, new String[]{accountId2, "vnd.android.cursor.item/calls", String.valueOf(callId)}).
                withValues(callValues).
                build();

        // The call update is queued, while updateCallGroupState writes the group immediately.
        out.add(updateOp);

        updateCallGroupState(callId, groupValues, callType, features, groupSecondaryCountDelta);
    }

}
