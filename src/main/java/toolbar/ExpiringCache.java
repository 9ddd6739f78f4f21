package toolbar;

import android.util.AttributeSet;

import com.garrobex.ui.appbar.ToolbarController;
import com.garrobex.ui.appbar.ToolbarHost;

/**
 * The controller a PIM toolbar creates for its inner title views.
 */
public class ExpiringCache extends ToolbarController {

    public ExpiringCache(ToolbarHost host, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(host);
    }
}
