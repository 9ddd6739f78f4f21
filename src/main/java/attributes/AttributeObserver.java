package attributes;

import android.accounts.AccountManagerFuture;
import android.os.Bundle;

/**
 * Observes the removal of an account that a settings screen asked for.
 */
public final class AttributeObserver {

    /** Told the result of the account removal. */
    public interface Listener {
        void onRemoveAccountResult(AccountManagerFuture<Bundle> future);
    }

    private AttributeObserver() {
    }
}
