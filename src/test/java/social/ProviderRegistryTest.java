package social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.notification.NotificationCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderRegistryTest {

    @Test
    public void readsTheDeclaredProviders() {
        Context context = RuntimeEnvironment.getApplication();

        NotificationCategory facebook = ProviderRegistry.getProviderByPackage(context, "com.facebook.katana");
        assertEquals("facebook", facebook.title);
        assertEquals("Facebook", facebook.name);
        assertEquals(res.DrawableIds.social_facebook_unread, facebook.unreadIconRes);
        assertTrue(ProviderRegistry.getAllProviderNames(context, true).contains("sms"));
        // sms keeps its accounts whatever is installed; it is listed by each of its packages
        assertTrue(ProviderRegistry.getProviderForApplication(context, "sms").bypassDnd);
        assertTrue(ProviderRegistry.isPackageSupported("com.textra", context, "test"));
    }

    @Test
    public void refusesUnknownPackagesAndCallLogsWithoutADialer() {
        Context context = RuntimeEnvironment.getApplication();

        assertFalse(ProviderRegistry.isPackageSupported("com.example.calculator", context, "test"));
        assertNull(ProviderRegistry.getProviderByPackage(context, "com.example.calculator"));
        // no default dialer on the device: the call logs provider is listed but unsupported
        assertFalse(ProviderRegistry.getProviderForApplication(context, "calllogs").lockscreenVisible);
        assertFalse(ProviderRegistry.isPackageSupported("com.android.dialer", context, "test"));
    }
}
