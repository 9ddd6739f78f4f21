package app.preferences;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import app.base.CompatToolbarActivity;

/**
 * Base activity that reports its result to the AccountAuthenticatorResponse passed in its intent.
 */
public abstract class AuthenticatorActivity extends CompatToolbarActivity {
    /**
     * The response passed in by the AccountManager.
     */
    private AccountAuthenticatorResponse authenticatorResponse = null;

    /**
     * The bundle used to store the result if the user permitted the request.
     */
    private Bundle resultBundle = null;

    /**
     * Method to set the result bundle.  Setting this indicates that the user accepted the request.
     * Failure to call this while finishing the activity will result in denial of the request.
     */
    public final void setResultBundle(final Bundle resultBundle) {
        this.resultBundle = resultBundle;
    }

    /**
     * Replies to the response at most once. A set result bundle means accepted and anything else
     * means canceled. Clearing the field stops a second finish() from replying again.
     */
    @Override
    public void finish() {
        if (authenticatorResponse != null) {
            if (resultBundle != null) {
                // If a result has been set, this means the user accepted the request.
                authenticatorResponse.onResult(resultBundle);
            } else {
                // The user didn't accept.
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            authenticatorResponse = null;
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the activity was not started by AccountManager. In that case finish() reports
        // nothing.
        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            // Tells the caller the request is still being handled while the user works in this
            // screen.
            authenticatorResponse.onRequestContinued();
        }
    }
}
