package resources;

import com.garrobex.infrastructure.R;

/**
 * Each string constant is one greater than the one before it.
 */
public final class ResourceIds {
    public static final int activity_start_error = 2131887867;
    public static final int managed_profile_name = 2131887868;
    public static final int unmanaged_profile_name = 2131887869;
    public static final int lockIcon = R.drawable.core_ic_lock;
}
