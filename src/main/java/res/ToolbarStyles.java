package res;

import com.garrobex.infrastructure.R;

/**
 * Text appearances of the toolbar title and subtitle.
 */
public final class ToolbarStyles {
    public static final int title = R.style.ToolbarTitle;

    public static final int subtitle = R.style.ToolbarSubtitle;

    private ToolbarStyles() {
    }
}
