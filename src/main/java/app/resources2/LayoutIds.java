package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Layouts of the email settings screens.
 */
public final class LayoutIds {
    public static final int delegateEdit = R.layout.email_delegate_edit;

    private LayoutIds() {
    }
}
