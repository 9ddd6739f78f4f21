package res;

import com.garrobex.infrastructure.R;

/**
 * Defaults and codes of the managed account restrictions (app.accounts.DordaRex).
 */
public final class IntegerResources {
    public static final int defaultPort = R.integer.restrictions_default_port;
    public static final int defaultServerType = R.integer.restrictions_default_server_type;
    public static final int defaultSecurityType = R.integer.restrictions_default_security_type;
    public static final int defaultUntrustedConnection = R.integer.restrictions_default_untrusted_connection;
    public static final int defaultMaxBodyCellular = R.integer.restrictions_default_max_body_cellular;
    public static final int defaultMaxBodyRoaming = R.integer.restrictions_default_max_body_roaming;
    public static final int defaultMaxBodyWifi = R.integer.restrictions_default_max_body_wifi;
    public static final int defaultMaxAttachmentSize = R.integer.restrictions_default_max_attachment_size;
    public static final int securityTypeSslTls = R.integer.restrictions_security_type_ssl_tls;
    public static final int securityTypeStartTls = R.integer.restrictions_security_type_start_tls;
    public static final int securityTypeSslTlsTrustAll = R.integer.restrictions_security_type_ssl_tls_trust_all;
    public static final int securityTypeStartTlsTrustAll = R.integer.restrictions_security_type_start_tls_trust_all;
    public static final int untrustedConnectionStrict = R.integer.restrictions_untrusted_connection_strict;
    public static final int untrustedConnectionAllowed = R.integer.restrictions_untrusted_connection_allowed;
    public static final int serverTypeEas = R.integer.restrictions_server_type_eas;
    public static final int serverTypeEws = R.integer.restrictions_server_type_ews;

    private IntegerResources() {
    }
}
