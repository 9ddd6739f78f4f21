/*
 * Gives readable names to integer identifiers, mostly for the incoming-server setup views; most
 * are copied from fields of R, while three are written as fixed literal numbers.
 */
package resources;

import com.garrobex.infrastructure.R;

/**
 * Each string constant is one greater than the one before it.
 */
public final class ResourceIds {
    // Views of the incoming server setup.
    public static final int accountName = R.id.email_setup_username;
    public static final int accountPassword = R.id.email_setup_password;
    public static final int accountServer = R.id.email_setup_server;
    public static final int allowCertificateSpinner = R.id.email_setup_allow_certificate;
    public static final int sustainCertificateSpinner = R.id.email_setup_sustain_certificate;
    public static final int focusHolder = R.id.email_setup_focus;
    public static final int setupFragment = R.id.email_setup_incoming_fragment;
    /**
     * These three are plain literals, so unlike the field references around them they keep exactly
     * the values written here and change only when edited here.
     */
    public static final int activity_start_error = 2131887867;
    public static final int managed_profile_name = 2131887868;
    public static final int unmanaged_profile_name = 2131887869;
    public static final int lockIcon = R.drawable.core_ic_lock;
}
