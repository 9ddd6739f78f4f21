package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Each part's keep-alive service answers pings, and its keep-alive provider is up. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveServicesTest {

    private static void answersPingsAndKeepsTheProviderUp(Class<? extends KeepAliveService> type, String authority)
            throws Exception {
        KeepAliveService service = Robolectric.setupService(type);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));

        IBinder binder = service.onBind(intent);
        assertNotNull(binder);
        new Messenger(binder).send(Message.obtain(null, 1));
        ShadowLooper.idleMainLooper();

        assertEquals("KeepAlive", RuntimeEnvironment.getApplication().getContentResolver()
                .getType(Uri.parse("content://" + authority + "/ping")));
    }

    @Test
    public void analyticsKeepAlive() throws Exception {
        answersPingsAndKeepsTheProviderUp(com.garrobex.analytics.KeepAliveService.class, "com.garrobex.analytics.keepalive");
    }

    @Test
    public void davKeepAlive() throws Exception {
        answersPingsAndKeepsTheProviderUp(com.garrobex.dav.service.KeepAliveService.class, "com.garrobex.dav.keepalive");
    }

    @Test
    public void securityKeepAlive() throws Exception {
        answersPingsAndKeepsTheProviderUp(com.garrobex.security.KeepAliveService.class, "com.garrobex.security.keepalive");
    }
}
