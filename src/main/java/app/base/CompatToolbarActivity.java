package app.base;

import res.LayoutIds;
import res.ToolbarStyles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base class for those activities that want to use the same toolbar across all their screens,
 * built on {@link AppCompatActivity}. The framework version of this class is
 * {@link app.base.ToolbarActivity}.
 *
 * Toolbar options can be configured via {@link #getToolbarOptions()}.
 *
 * Subclasses are required to implement {@link #onSupportActionBarReady(ActionBar)}.
 */
public abstract class CompatToolbarActivity extends AppCompatActivity {

    protected ToolbarDelegate toolbarDelegate;
    protected CharSequence title;
    protected CharSequence subtitle;

    /**
     * Called when the action bar is ready.
     *
     * This method is not invoked if the activity has no support action bar.
     *
     * @param supportActionBar The action bar that can be used to further customize the toolbar.
     */
    protected abstract void onSupportActionBarReady(final ActionBar supportActionBar);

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

    protected void setToolbarDelegate(ToolbarDelegate delegate) {
        toolbarDelegate = delegate;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Same order as ToolbarActivity: the base layout and toolbar are set up, and
        // onSupportActionBarReady is called, before super.onCreate.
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
        // Stored so onResume can apply it again; needs onCreate to have set toolbarDelegate.
        toolbarDelegate.setToolbarTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        final LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; setContentView(View) places it in the content container.
        final View root = inflater.inflate(layoutResID, null, false);
        setContentView(root);
    }

    @Override
    public void setContentView(final View view) {
        // Replaces any earlier content; the toolbar stays.
        toolbarDelegate.replaceContent(view);
    }

    public void setSubtitleFromResource(int stringId) {
        setSubtitleText(getString(stringId));
    }

    public void setSubtitleText(CharSequence subtitleText) {
        // Kept so onResume reapplies the subtitle.
        subtitle = subtitleText;
        toolbarDelegate.setToolbarSubtitle(subtitle);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Null means never set, leaving the toolbar text as it is.
        if (title != null) {
            toolbarDelegate.setToolbarTitle(title);
        }

        if (subtitle != null) {
            toolbarDelegate.setToolbarSubtitle(subtitle);
        }
    }

    /**
     * Used to configure the toolbar layout.
     *
     * Bit flags: 1 and 4 select the title gravity, 8 applies the subtitle style.
     */
    public int getToolbarOptions() {
        // None of the bits 1, 4 or 8 is set: fallback gravity and no subtitle style.
        return 2;
    }

    /**
     * Installs the layout that holds the toolbar.
     */
    final void installBaseLayout() {
        // Bypasses the override, which would place the layout inside its own content container.
        super.setContentView(LayoutIds.compat_toolbar_activity);
    }
}
