package com.garrobex.ui.appbar;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.Toolbar;

import toolbar.ExpiringCache;

/**
 * AppCompat toolbar whose title and subtitle are shown in the inner views of its
 * {@link ToolbarController}.
 */
public abstract class BaseToolbarCompat extends Toolbar implements ToolbarHost {

    protected final ToolbarController controller;

    /** Made on first use: the super constructor already sets the text styles. */
    private ToolbarTexts texts;

    public BaseToolbarCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = createExpiringCache(attrs, 0);
    }

    protected abstract ExpiringCache createExpiringCache(AttributeSet attrs, int defStyleAttr);

    public ToolbarController getController() {
        return controller;
    }

    @Override
    public ToolbarTexts getToolbarTexts() {
        return texts != null ? texts : (texts = new ToolbarTexts());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        controller.attachToToolbar();
    }

    @Override
    protected void onDetachedFromWindow() {
        controller.saveStatusBarState();
        super.onDetachedFromWindow();
    }

    @Override
    public void setTitle(CharSequence title) {
        // The framework constructor sets a styled title before the controller exists.
        if (controller == null) {
            super.setTitle(title);
            return;
        }
        getToolbarTexts().setTitle(controller, title);
    }

    @Override
    public CharSequence getTitle() {
        return controller == null ? super.getTitle() : getToolbarTexts().title;
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (controller == null) {
            super.setSubtitle(subtitle);
            return;
        }
        getToolbarTexts().setSubtitle(controller, subtitle);
    }

    @Override
    public CharSequence getSubtitle() {
        return controller == null ? super.getSubtitle() : getToolbarTexts().subtitle;
    }

    @Override
    public void setTitleTextAppearance(Context context, int resId) {
        super.setTitleTextAppearance(context, resId);
        getToolbarTexts().setTitleTextAppearance(controller, resId);
    }

    @Override
    public void setSubtitleTextAppearance(Context context, int resId) {
        super.setSubtitleTextAppearance(context, resId);
        getToolbarTexts().setSubtitleTextAppearance(controller, resId);
    }

    @Override
    public void setTitleTextColor(int color) {
        super.setTitleTextColor(color);
        getToolbarTexts().setTitleTextColor(controller, color);
    }

    @Override
    public void setSubtitleTextColor(int color) {
        super.setSubtitleTextColor(color);
        getToolbarTexts().setSubtitleTextColor(controller, color);
    }

    /**
     * @param gravity 2 to center, 1 to align to the end, any other value to align to the start.
     */
    public void setTitleContainerGravity(int gravity) {
        getToolbarTexts().setTitleContainerGravity(controller, gravity);
    }
}
