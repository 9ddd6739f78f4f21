package com.garrobex.infrastructure.problems.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garrobex.ddt.telemetry.event.TelemetryEngine;
import com.garrobex.infrastructure.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ids3.ViewIds;
import telemetry.TelemetryStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrobex.ddt.telemetry", shadows = TelemetryEngine.ShadowNativeScheduler.class)
public class ReportProblemTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private Intent problem(Class<?> screen, String supportUri) {
        Intent intent = new Intent(application, screen)
                .putExtra("com.garrobex.infrastructure.problems.extra.APP_NAME", "Hub")
                .putExtra("com.garrobex.infrastructure.problems.extra.PACKAGE_NAME", "com.garrobex.hub");
        return supportUri == null ? intent : intent.putExtra("com.garrobex.infrastructure.problems.extra.SUPPORT_URI", supportUri);
    }

    @Test
    public void theAppsReportedForCanOpenBothScreens() throws Exception {
        for (Class<?> screen : new Class<?>[] {ReportProblem.class, ReportProblemActivity.class}) {
            assertTrue(application.getPackageManager().getActivityInfo(new ComponentName(application, screen), 0).exported);
        }
    }

    @Test
    public void reportProblemShowsTheSupportSiteAndReportsTheOpening() throws Exception {
        try (TelemetryStubServer server = new TelemetryStubServer()) {
            TelemetryEngine.accept(application, server);

            ReportProblem screen = Robolectric.buildActivity(ReportProblem.class, problem(ReportProblem.class, "https://help.example.com"))
                    .setup().get();
            assertEquals("For help with Hub, visit https://help.example.com",
                    ((TextView) screen.findViewById(R.id.support_info)).getText().toString());
            // No licence answer, so no purchase: the premium part stays hidden.
            assertEquals(View.GONE, screen.findViewById(R.id.subscribe).getVisibility());

            JSONObject data = TelemetryEngine.upload(application, server).getJSONObject(0).getJSONObject("data");
            assertEquals("opened", data.getString("action"));
            assertEquals("com.garrobex.hub", data.getString("value"));
        }
    }

    @Test
    public void reportProblemActivityFallsBackToTheErrorText() {
        ReportProblemActivity screen = Robolectric.buildActivity(ReportProblemActivity.class,
                problem(ReportProblemActivity.class, null)).setup().get();
        assertEquals("Hub stopped working. Try again later.",
                ((TextView) screen.findViewById(ViewIds.secondaryViewId)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(ViewIds.primaryViewId).getVisibility());
    }
}
