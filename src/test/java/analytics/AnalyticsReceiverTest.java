package analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReceiverTest {

    private static Intent componentUse() {
        Intent intent = new Intent("com.garrobex.intent.action.RECORD_COMPONENT_USE");
        intent.putExtra("componentUseData", new String[] {"compose", "send", "email"});
        return intent;
    }

    @Test
    public void handsTheIntentToTheProcessorService() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        new AnalyticsReceiver().onReceive(application, componentUse());

        Intent started = shadowOf(application).getNextStartedService();
        assertEquals("com.garrobex.analytics.processor.AnalyticsDataProcessorService", started.getComponent().getClassName());
        assertEquals("com.garrobex.intent.action.RECORD_COMPONENT_USE", started.getAction());
    }
}
