package app.base;

import res.LayoutIds;
import res.ToolbarStyles;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Base class for those activities that want to use the same toolbar across all their screens.
 *
 * Toolbar options can be configured via {@link #getToolbarOptions()}.
 *
 * Subclasses are required to implement {@link #onActionBarReady(ActionBar)}.
 */
public abstract class ToolbarActivity extends Activity {

    protected ToolbarDelegate toolbarDelegate;
    protected CharSequence title;
    protected CharSequence subtitle;

    protected void setToolbarDelegate(ToolbarDelegate delegate) {
        toolbarDelegate = delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate installs the base layout and configures the toolbar before super.onCreate
        // runs, so onActionBarReady is called before the framework onCreate.
        setToolbarDelegate(new ToolbarDelegate(this));
        toolbarDelegate.setUpToolbar();
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the title that will be used whenever the activity resumes.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        // Needs toolbarDelegate, which is null until onCreate has run.
        toolbarDelegate.setToolbarTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        final LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; the delegate then adds the view to the content container.
        final View root = inflater.inflate(layoutResID, null, false);
        setContentView(root);
    }

    @Override
    public void setContentView(final View view) {
        // Content goes under the content container, replacing earlier content and leaving the
        // toolbar in place.
        toolbarDelegate.replaceContent(view);
    }

    /**
     * @return The subtitle style that should be applied to the action bar.
     */
    public int getSubtitleStyle() {
        return ToolbarStyles.subtitle;
    }

    /**
     * @return The title style that should be applied to the action bar.
     */
    public int getTitleStyle() {
        return ToolbarStyles.title;
    }

    /**
     * Used to configure the toolbar layout.
     *
     * Bit flags: 1 and 4 select the title gravity, 8 applies the subtitle style.
     */
    public int getToolbarOptions() {
        // 2 sets none of the bits 1, 4 or 8: fallback title gravity and no subtitle style.
        return 2;
    }

    /**
     * Called when the action bar is ready.
     *
     * This method is not invoked if the activity has no action bar.
     *
     * @param ab The action bar that can be used to further customize the toolbar.
     */
    protected abstract void onActionBarReady(ActionBar ab);

    @Override
    protected void onResume() {
        super.onResume();

        if (title != null) {
            toolbarDelegate.setToolbarTitle(title);
        }

        if (subtitle != null) {
            toolbarDelegate.setToolbarSubtitle(subtitle);
        }
    }

    /**
     * Installs the layout that holds the toolbar.
     */
    final void installBaseLayout() {
        // Calls the framework method directly, since the override would route into the content
        // container this layout provides.
        super.setContentView(LayoutIds.toolbar_activity);
    }
}
