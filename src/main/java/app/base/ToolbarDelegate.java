/*
 * Builds the shared toolbar screen for either activity base class. The constructor has the
 * activity install its base layout, then looks up the content and toolbar containers in it.
 * setUpToolbar reads the activity's options and styles, configures the toolbar and registers it as
 * the action bar. The title, subtitle and content setters then write into those same two
 * containers. The cast chosen follows the activity's type, so the toolbar view must be a
 * PIMToolbar for ToolbarActivity and a PIMToolbarCompat for CompatToolbarActivity, or the cast
 * throws.
 */
package app.base;

import res.ToolbarViewIds;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.pim.appbar.PIMToolbar;
import com.garrobex.pim.appbar.PIMToolbarCompat;

/**
 * Installs and configures the toolbar of a {@link ToolbarActivity} or
 * {@link CompatToolbarActivity}.
 */
public class ToolbarDelegate {

    protected Activity activity;

    protected final ViewGroup toolbarContainer;
    protected final ViewGroup contentContainer;

    /**
     * Creates a new delegate instance.
     *
     * This automatically installs the layout that holds the toolbar.
     */
    public ToolbarDelegate(Activity activity) {
        this.activity = activity;

        // The base layout has to be installed before the findViewById calls below, because both
        // containers are looked up in that layout.
        if(activity instanceof ToolbarActivity) {
            ((ToolbarActivity) activity).installBaseLayout();
        } else if(activity instanceof CompatToolbarActivity) {
            ((CompatToolbarActivity) activity).installBaseLayout();
        }

        contentContainer = this.activity.findViewById(ToolbarViewIds.content);
        toolbarContainer = this.activity.findViewById(ToolbarViewIds.toolbar);
    }

    protected void setUpToolbar() {
        if (activity instanceof ToolbarActivity) {
            configureToolbar((PIMToolbar) toolbarContainer, (ToolbarActivity) activity);
        } else if (activity instanceof CompatToolbarActivity) {
            configureCompatToolbar((PIMToolbarCompat) toolbarContainer, (CompatToolbarActivity) activity);
        }
    }

    protected void configureToolbar(PIMToolbar toolbar, ToolbarActivity activity) {
        int options = activity.getToolbarOptions();
        toolbar.setTitleContainerGravity(toTitleGravity(options));

        toolbar.setTitleTextAppearance(activity, activity.getTitleStyle());
        // Bit 8 alone enables the subtitle style; with the default options of 2, 2 & 8 is 0, so
        // the subtitle keeps its default appearance.
        if ((options & 8) > 0) {
            toolbar.setSubtitleTextAppearance(activity, activity.getSubtitleStyle());
        }

        activity.setActionBar(toolbar);

        final ActionBar ab = activity.getActionBar();

        // The activity's ready callback runs only when the platform returns an action bar after
        // setActionBar.
        if (ab != null) {
            activity.onActionBarReady(ab);
        }
    }

    protected void configureCompatToolbar(PIMToolbarCompat toolbar, CompatToolbarActivity activity) {
        int options = activity.getToolbarOptions();
        toolbar.setTitleContainerGravity(toTitleGravity(options));

        toolbar.setTitleTextAppearance(activity, activity.getTitleStyle());
        if ((options & 8) > 0) {
            toolbar.setSubtitleTextAppearance(activity, activity.getSubtitleStyle());
        }

        activity.setSupportActionBar(toolbar);

        final androidx.appcompat.app.ActionBar ab = activity.getSupportActionBar();

        if (ab != null) {
            activity.onSupportActionBarReady(ab);
        }
    }

    /**
     * Set the content view.
     */
    public void replaceContent(final View view) {
        if (contentContainer == null) {
            throw new IllegalStateException("You must call super.onCreate(Bundle) before calling " +
                    "setContentView(View)");
        }

        // Replace any existing content.
        if (contentContainer.getChildCount() > 0) {
            // Clearing first keeps a single content child, so each setContentView call replaces
            // the previous content instead of stacking on it.
            contentContainer.removeAllViews();
        }

        // added to the content holder instead of the toolbar
        contentContainer.addView(view);
    }

    public void setToolbarSubtitle(final CharSequence subtitle) {
        // A null container, or one of neither toolbar type, fails both instanceof checks, so the
        // call is then silently ignored.
        if (toolbarContainer instanceof PIMToolbar) {
            ((PIMToolbar) toolbarContainer).setSubtitle(subtitle);
        } else if (toolbarContainer instanceof PIMToolbarCompat) {
            ((PIMToolbarCompat) toolbarContainer).setSubtitle(subtitle);
        }
    }

    public void setToolbarTitle(final CharSequence title) {
        if (toolbarContainer instanceof PIMToolbar) {
            ((PIMToolbar) toolbarContainer).setTitle(title);
        } else if (toolbarContainer instanceof PIMToolbarCompat) {
            ((PIMToolbarCompat) toolbarContainer).setTitle(title);
        }
    }

    /**
     * Bit 1 is tested before bit 4, so it wins when both are set: options 5 gives 0, options 4
     * gives 1, and the default 2 sets neither bit and gives 2.
     */
    private static int toTitleGravity(int toolbarOptions) {
        if ((toolbarOptions & 1) > 0) {
            return 0;
        }

        if ((toolbarOptions & 4) > 0) {
            return 1;
        }

        return 2;
    }
}
