/*
 * Records one component use entry carried by an intent. Only intents with the record-component-use
 * action and the analytics processor category are handled; all others are dropped silently. After
 * the runtime permission check, three strings from "componentUseData", the account id (default -1)
 * and the account mime type are passed to ComponentUse.insert.
 */
package com.garrobex.analytics.processor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.common.NotificationHelper;
import app.common.UnifiedEmailConfig;
import app.common.Logger2;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.pimbase.service.PimIntentServiceBase;

import analytics.provider.ComponentUse;

import java.util.Set;

public class ComponentUseProcessor extends PimIntentServiceBase {
    private static final String logTag = UnifiedEmailConfig.getAppName();

    public ComponentUseProcessor() {
        super(ComponentUseProcessor.class);
    }

    protected boolean isRecordComponentUseIntent(Intent intent) {
        String action = intent.getAction();
        Set<String> categories = intent.getCategories();

        // The constant-first equals handles a null action, and categories are checked for null
        // because an intent with no categories returns null here.
        return "com.garrobex.intent.action.RECORD_COMPONENT_USE".equals(action) && categories != null
                && categories.contains("com.garrobex.intent.category.ANALYTICS_PROCESSOR");
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {
        boolean isRecordComponentUseIntent = isRecordComponentUseIntent(intent);
        if (!isRecordComponentUseIntent) {
            // message was not to me so just ignore it
            return;
        }
        //Wrap in svc to get foreground status
        Context context = getApplicationContext();
        intent.setClass(context, getClass());
        PendingIntent pi = NotificationHelper.getForegroundPendingIntent(context, 0, intent, 0);
        if (!ConciergeManager.getInstance().checkPermissionsWithIntent(context, pi, intent).getAllGranted()) {
            Logger2.warn(logTag, "%s: Missing runtime permission handling %s",
                    this.getClass().getName(), intent.getAction());
            return;
        }
        //Process component use data
        final long startTime = System.currentTimeMillis();
        String[] componentData = intent.getStringArrayExtra("componentUseData");
        long accountId = intent.getLongExtra("account", -1);
        String accountType = intent.getStringExtra("account_mime_type");
        // Fewer than three entries is logged as an error and nothing is inserted; entries past the
        // third are ignored.
        if (componentData == null || componentData.length < 3) {
            Logger2.error(logTag, "ComponentUseProcessor.onHandleIntent(%s): intent is missing component use data", intent);
        } else {
            // record the dorrorel details.
            ComponentUse.insert(getBaseContext(),
                    componentData[0],
                    componentData[1],
                    componentData[2],
                    accountId, accountType, null);

            // Elapsed time covers only reading the extras and the insert, not the permission
            // check.
            final long elapsed = System.currentTimeMillis() - startTime;
            Logger2.verbose(logTag, "ComponentUseProcessor.onHandleIntent(%s) ended in %sms", intent, elapsed);
        }
    }
}
