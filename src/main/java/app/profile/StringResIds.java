/*
 * Holds two string resource IDs, a title and a not-installed message.
 */
package app.profile;

import com.garrobex.infrastructure.R;

public final class StringResIds {

    public static final int titleRes = R.string.fc;
    public static final int messageRes = R.string.fc_not_installed;

}
