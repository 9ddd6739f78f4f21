package infrastructure;

import com.garrobex.infrastructure.R;

/**
 * Names under which the call log account is registered.
 */
public final class ProviderKinds {
    public static final int CALL_LOG = R.string.pimproviders_call_logs_app_name;

    private ProviderKinds() {
    }
}
