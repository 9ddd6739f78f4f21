package social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.notification.NotificationCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericPackageStoreTest {

    @Test
    public void aSavedPackageIsAProviderOnlyWhileInstalled() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(GenericPackageStore.saveGenericPackage(context, "com.example.chat", 3));
        assertTrue(GenericPackageStore.saveGenericPackage(context, "com.example.gone", 3));
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = "com.example.chat";
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(context.getPackageManager()).installPackage(chat);

        ProviderRegistry.getAllProviders(context, true);

        NotificationCategory provider = ProviderRegistry.getProviderByPackage(context, "com.example.chat");
        assertEquals("Chat", provider.title);
        assertTrue(provider.enabled);
        assertTrue(ProviderRegistry.getEnabledProviderNames(context).contains("Chat"));
        assertNull(ProviderRegistry.getProviderByPackage(context, "com.example.gone"));
    }
}
