package app.kerberos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.security.krb5.svc.KerberosAccountUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KerberosAccountUpdateActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void theUpdateScreenLocksTheUserAndRefusesAnAccountThatIsNotThere() throws Exception {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        Intent intent = new Intent(application, KerberosAccountUpdateActivity.class)
                .putExtra("account_type", "com.garrobex.security.krb5.svc")
                .putExtra("account_username", "alice@EXAMPLE.COM");
        KerberosAccountUpdateActivity activity =
                Robolectric.buildActivity(KerberosAccountUpdateActivity.class, intent).setup().get();

        EditText username = activity.findViewById(R.id.kerberos_username);
        assertEquals("alice@EXAMPLE.COM", username.getText().toString());
        assertFalse(username.isEnabled());
        assertEquals(application.getString(R.string.kerberos_update_message),
                ((TextView) activity.findViewById(R.id.kerberos_status)).getText().toString());

        ((EditText) activity.findViewById(R.id.kerberos_password)).setText("new-secret");
        Button submit = activity.findViewById(R.id.kerberos_submit);
        assertTrue(submit.isEnabled());
        submit.performClick();

        DialogFragment error = null;
        for (int i = 0; i < 500 && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            error = (DialogFragment) activity.getFragmentManager().findFragmentByTag("krb5-error-dialog-fragment");
            Thread.sleep(10);
        }
        assertNotNull(error);
        assertEquals(R.string.kerberos_error_account_missing, error.getArguments().getInt("message-id"));
    }
}
