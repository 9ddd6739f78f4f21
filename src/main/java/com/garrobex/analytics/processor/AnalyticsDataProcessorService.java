/*
 * Fans an intent out to every service that declares the analytics processor category. The category
 * is added and the explicit component cleared so the package manager resolves targets by action,
 * category and data. Each resolved service is then started in turn with the same intent object,
 * its component reset to that service.
 */
package com.garrobex.analytics.processor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import app.common.NotificationHelper;

import com.garrobex.pimbase.service.PimIntentServiceBase;

import java.util.List;

public class AnalyticsDataProcessorService extends PimIntentServiceBase {
    public AnalyticsDataProcessorService() {
        super(AnalyticsDataProcessorService.class);
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {

        intent.addCategory("com.garrobex.intent.category.ANALYTICS_PROCESSOR");

        //need to clear component name and set it up per processor component
        intent.setComponent(null);

        List<ResolveInfo> components = getPackageManager().queryIntentServices(intent, 0);

        // Entries without serviceInfo are skipped; setComponent overwrites the previous target on
        // every pass.
        for (ResolveInfo ri : components) {
            if (ri.serviceInfo != null) {
                intent.setComponent(new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name));
                NotificationHelper.startForegroundServiceSafely(this, intent);
            }
        }
    }
}
