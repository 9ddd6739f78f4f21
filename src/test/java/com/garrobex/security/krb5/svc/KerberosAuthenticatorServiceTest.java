package com.garrobex.security.krb5.svc;

import static org.junit.Assert.assertEquals;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KerberosAuthenticatorServiceTest {

    @Test
    public void theAuthenticatorActionBindsTheKerberosAuthenticatorForTheTypeTheLdapLookupAsksFor() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent action = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(application.getPackageName());
        List<ResolveInfo> services = application.getPackageManager()
                .queryIntentServices(action, PackageManager.GET_META_DATA);
        ResolveInfo kerberos = null;
        for (ResolveInfo info : services) {
            if (KerberosAuthenticatorService.class.getName().equals(info.serviceInfo.name)) {
                kerberos = info;
            }
        }

        XmlResourceParser xml = kerberos.serviceInfo.loadXmlMetaData(application.getPackageManager(),
                AccountManager.AUTHENTICATOR_META_DATA_NAME);
        while (xml.getEventType() != XmlPullParser.START_TAG) {
            xml.next();
        }
        assertEquals("com.garrobex.security.krb5.svc",
                xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));

        IBinder binder = Robolectric.setupService(KerberosAuthenticatorService.class).onBind(action);
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
    }
}
