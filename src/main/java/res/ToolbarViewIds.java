package res;

import com.garrobex.infrastructure.R;

/**
 * Views of the toolbar activities' base layouts.
 */
public final class ToolbarViewIds {
    public static final int content = R.id.toolbar_content;

    public static final int toolbar = R.id.toolbar;

    private ToolbarViewIds() {
    }
}
