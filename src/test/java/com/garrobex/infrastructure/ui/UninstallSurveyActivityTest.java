package com.garrobex.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import telemetry.TelemetryStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garrobex.ddt.telemetry", shadows = TelemetryEngine.ShadowNativeScheduler.class)
public class UninstallSurveyActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void checkedReasonsAndTextAreSubmittedOnce() throws Exception {
        try (TelemetryStubServer server = new TelemetryStubServer()) {
            TelemetryEngine.accept(application, server);
            ReflectionHelpers.setStaticField(SurveyData.class, "surveyPackages", null);
            SurveyData.uninstalledPackages = new ArrayList<>(Arrays.asList("com.garrobex.notes", "com.garrobex.tasks"));
            SurveyData.saveUninstalledPackages(application);
            SurveyData.uninstalledPackages = null;

            UninstallSurveyActivity activity = Robolectric.buildActivity(UninstallSurveyActivity.class).setup().get();
            assertEquals("Why Notes and others?", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
            LinearLayout reasons = activity.findViewById(R.id.uninstall_reasons_list);
            assertEquals(3, reasons.getChildCount());
            View submit = activity.findViewById(R.id.submit_button);
            assertEquals(View.GONE, submit.getVisibility());

            CheckedTextView other = (CheckedTextView) reasons.getChildAt(2);
            other.performClick();
            assertEquals(View.VISIBLE, submit.getVisibility());
            submit.performClick();
            assertEquals("Tell us a little more about your reason", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            ((EditText) activity.findViewById(R.id.feedback_freeform)).setText("too slow");
            submit.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            SurveyData.loadUninstalledPackages(application);
            assertTrue(SurveyData.uninstalledPackages.isEmpty());

            JSONObject data = TelemetryEngine.upload(application, server).getJSONObject(0).getJSONObject("data");
            assertEquals("submitted", data.getString("action"));
            assertEquals("true", data.getString("reason_other"));
            assertEquals("too slow", data.getString("reason_feedback_freeform"));
            assertEquals("[com.garrobex.notes, com.garrobex.tasks]", data.getString("uninstalled_packages"));
        }
    }
}
