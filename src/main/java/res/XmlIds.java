package res;

import com.garrobex.infrastructure.R;

/**
 * The declarations of the social providers.
 */
public final class XmlIds {
    public static final int social_providers = R.xml.social_providers;

    private XmlIds() {
    }
}
