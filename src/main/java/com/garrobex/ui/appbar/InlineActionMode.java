package com.garrobex.ui.appbar;

import android.view.View;
import android.widget.ImageView;

/**
 * An action shown in place of the toolbar's contents by {@link ToolbarController}.
 */
public interface InlineActionMode {

    /** The view that covers the toolbar while the action runs. */
    View getView();

    /** The button that cancels the action, sized like the navigation button; may be null. */
    ImageView getActionButton();

    void onStarted();

    void onCancelled();

    void onFinished();
}
