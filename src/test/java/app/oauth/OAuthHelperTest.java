package app.oauth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OAuthHelperTest {

    @Test
    public void theMsalConfigurationIsWrittenWithTheBrokerFlagFilledIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(OAuthHelper.getMultipleAccountApp(context, "user@example.com"));
        String config = new String(Files.readAllBytes(new File(context.getFilesDir(), "msal_broker.json").toPath()));
        assertTrue(config.contains("\"broker_redirect_uri_registered\": true"));
        assertFalse(config.contains("<broker>"));
    }

    @Test
    public void aSilentRequestWithoutStoredConfigurationNeedsALogin() {
        Context context = RuntimeEnvironment.getApplication();
        OAuthHelper helper = OAuthHelperCache.getAzureInstance("nobody@example.com");
        assertFalse(helper.isConfigured(context));
        try {
            helper.acquireTokenSilently(context);
            fail();
        } catch (OAuthHelper.OAuthException e) {
            assertFalse(e.isRetryable());
        }
    }
}
