package app.autosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MasterSyncObserverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void disabledAutoSyncIsShownAndItsActionTurnsItOn() throws Exception {
        ContentResolver.setMasterSyncAutomatically(false);
        MasterSyncObserver observer = new MasterSyncObserver(app);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(manager).getNotification(41216);
        assertEquals("Auto-sync is off", shadowOf(notice).getContentTitle().toString());

        notice.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ContentResolver.getMasterSyncAutomatically());

        observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
        assertNull(shadowOf(manager).getNotification(41216));
    }
}
