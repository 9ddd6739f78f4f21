package app.kerberos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.security.krb5.svc.KerberosAccountSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KerberosAuthenticatorTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void addingAnAccountOpensTheSetupScreenWhoseSubmitWaitsForBothFields() {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        Bundle result = new KerberosAuthenticator(application)
                .addAccount(null, "com.garrobex.security.krb5.svc", null, null, new Bundle());
        Intent setup = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(KerberosAccountSetupActivity.class.getName(), setup.getComponent().getClassName());

        KerberosAccountSetupActivity activity = Robolectric.buildActivity(KerberosAccountSetupActivity.class, setup).setup().get();
        assertEquals(application.getString(R.string.kerberos_setup_message),
                ((TextView) activity.findViewById(R.id.kerberos_status)).getText().toString());
        Button submit = activity.findViewById(R.id.kerberos_submit);
        assertFalse(submit.isEnabled());
        ((EditText) activity.findViewById(R.id.kerberos_username)).setText("alice@EXAMPLE.COM");
        assertFalse(submit.isEnabled());
        ((EditText) activity.findViewById(R.id.kerberos_password)).setText("secret");
        assertTrue(submit.isEnabled());
    }
}
