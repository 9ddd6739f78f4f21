/*
 * Applies user-created rules to an intercepted message and attaches one matching custom
 * notification to it. onIntercept times processMessages, which loads every rule and builds a
 * MessageValue from the intercepted values or from the message uri. It collects the row ids of the
 * rules that are enabled for and match the message, and findNotification picks one notification
 * among them. If that notification is enabled and level one, the message gets state 8192 and is
 * saved back. Whenever a notification is found, its content uri is added to the message extras.
 */
package com.garrobex.analytics.interceptor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.common.Logger2;
import app.common.UnifiedEmailConfig;

import analytics.provider.CustomNotificationTable;

import com.garrobex.analytics.provider.NotificationValue;
import com.garrobex.analytics.provider.UserCreatedRuleValue;
import com.garrobex.message.service.MessageValue;

import app.intercept.InterceptorReceiver;

import java.util.ArrayList;
import java.util.List;

public class MessagePrioritizationInterceptor extends InterceptorReceiver {

    private static final String logTag = UnifiedEmailConfig.getAppName();

    /**
     * Projection for the notification query; the first row of the resulting cursor is handed to
     * NotificationValue.
     */
    private static final String[] notificationColumns = {
            "_id",
            "name",
            "enabled",
            "notification_uri",
            "heads_up",
            "vibrate",
            "led_color",
            "is_level_one",
            "intrusive",
            "rule_id"
    };

    /**
     * Returns null before querying when no ids are given, since "rule_id IN ()" would not be valid
     * SQL.
     */
    private NotificationValue findNotification(ContentResolver resolver, List<String> ruleIds) {
        if (ruleIds.size() == 0) return null;

        // build our where clause
        StringBuilder query = new StringBuilder()
                .append("rule_id")
                .append(" IN (");
        // One placeholder per id, so three ids give "rule_id IN (?, ?, ?)"; the ids themselves are
        // bound as selection arguments.
        for (int i = 0; i < ruleIds.size(); i++) {
            if (i == 0) query.append("?");
            else query.append(", ?");
        }
        query.append(")");

        // We know that only 1 CustomNotification should ever be correct
        final String sort = String.format("%s DESC, %s DESC, %s LIMIT 1", "intrusive", "is_level_one", "_id");

        // The sort puts intrusive rows first, then level-one rows, then the lowest _id, and the
        // appended "LIMIT 1" keeps only the top row. For example, an intrusive row with _id 9 wins
        // over a non-intrusive level-one row with _id 3.
        Cursor cursor = resolver.query(CustomNotificationTable.contentUri,
                notificationColumns,
                query.toString(),
                ruleIds.toArray(new String[ruleIds.size()]),
                sort);

        // The cursor is closed in finally, both on the early return and if NotificationValue
        // throws.
        try {
            if (cursor != null && cursor.moveToFirst()) {
                Logger2.debug(logTag, "Found notification");
                return new NotificationValue(cursor);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    @Override
    public void onIntercept(Context context, Intent intent) {
        // Wall-clock time around processMessages, logged in milliseconds.
        long time = System.currentTimeMillis();

        // process the message that has been intercepted
        processMessages(context);

        Logger2.verbose(logTag, "MessagePrioritizationInterceptor.processMessage: execution time %d", System.currentTimeMillis() - time);
    }

    /**
     * Converts the intercepted ContentValues into a MessageValue, or loads the message by its uri
     * when there are no values.
     */
    MessageValue getMessageValue(Context context) {
        MessageValue msgValue = null;
        ContentValues cv = getMessageValues();
        // Non-empty intercepted values take precedence; null or empty values fall back to loading
        // the message by its uri.
        if (cv != null && cv.size() > 0) {
            msgValue =  new MessageValue();
            msgValue.readFromValues(cv);
        } else {
            msgValue = MessageValue.loadByUri(context, getMessageUri(), true);
        }
        // Contacts are refreshed only when a message was obtained.
        if (msgValue != null) {
            msgValue.refreshContacts(context);
        }
        return msgValue;
    }

    void processMessages(Context context) {
        List<UserCreatedRuleValue> rules = null;
        MessageValue msgValue = null;

        // Rules are loaded first, so no message work happens when none exist.
        rules = UserCreatedRuleValue.loadAll(context);

        Logger2.info(logTag, "Found %d rules", rules.size());

        if (rules.size() == 0) {
            Logger2.verbose(logTag, "MPP.processMessages() no rules");
            return;
        }

        // Convert the contentvalues to a MessageValue
        msgValue = getMessageValue(context);
        if (msgValue == null) {
            Logger2.error(logTag, "MPP.processMessages() null message");
            return;
        }

        List<String> matchingRuleIds = new ArrayList<String>();

        // isEnabledFor is tested first, so matches is skipped for rules not enabled for this
        // message; each matching rule contributes its rowId as a string.
        for (UserCreatedRuleValue rule : rules) {
            // test that the rule is enabled
            // test the rule
            if (rule.isEnabledFor(msgValue) && rule.matches(msgValue, context) ) {
                matchingRuleIds.add(Long.toString(rule.rowId));
            }
        }

        if (matchingRuleIds.size() == 0) {
            Logger2.verbose(logTag, "MPP.processMessages() no matching rules");
            return;
        }

        // find the notification for the matching rules
        NotificationValue notification = findNotification(context.getContentResolver(), matchingRuleIds);
        if (notification == null) {
            Logger2.error(logTag, "MPP.processMessages() no notification found");
            return;
        }

        // Both flags are required; otherwise the message state is not touched and only the extras
        // are updated.
        if (notification.isLevelOne && notification.enabled) {
            // mark as important
            msgValue.markStateSet(8192L);
            // save back to message
            saveMessageValues(msgValue.toContentValues(false));
        }

        // grab the extras or create a new one
        ContentValues extras = getMessageExtras();
        // Existing extras are kept and extended rather than replaced.
        if (extras == null) {
            extras = new ContentValues();
        }

        // For a notification with rowId 42 this is the table's content uri followed by "/42".
        String notificationUri = CustomNotificationTable.contentUri.toString() + "/" + Long.toString(notification.rowId);

        // add the uri to the extras
        extras.put("com.garrobex.intent.extra.CUSTOM_ALERT_URI", notificationUri );

        // add extras back to the message
        saveExtraMessageValues(extras);
    }
}
