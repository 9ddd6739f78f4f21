package com.garrobex.ui.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toolbar;

import toolbar.ExpiringCache;

/**
 * Framework toolbar whose title and subtitle are shown in the inner views of its
 * {@link ToolbarController}.
 */
public abstract class BaseToolbar extends Toolbar implements ToolbarHost {

    protected final ToolbarController controller;

    private CharSequence title;
    private CharSequence subtitle;
    private int titleTextAppearance;
    private int subtitleTextAppearance;
    private int titleTextColor;
    private int subtitleTextColor;
    private int titleContainerGravity;

    public BaseToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        controller = createExpiringCache(attrs, 0, 0);
    }

    protected abstract ExpiringCache createExpiringCache(AttributeSet attrs, int defStyleAttr, int defStyleRes);

    public ToolbarController getController() {
        return controller;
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
        this.title = title;
        controller.ensureTitleView();
        ToolbarController.setTextOrHide(controller.getTitleView(), title);
    }

    @Override
    public CharSequence getTitle() {
        return controller == null ? super.getTitle() : title;
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (controller == null) {
            super.setSubtitle(subtitle);
            return;
        }
        this.subtitle = subtitle;
        controller.ensureSubtitleView();
        ToolbarController.setTextOrHide(controller.getSubtitleView(), subtitle);
    }

    @Override
    public CharSequence getSubtitle() {
        return controller == null ? super.getSubtitle() : subtitle;
    }

    @Override
    public void setTitleTextAppearance(Context context, int resId) {
        super.setTitleTextAppearance(context, resId);
        titleTextAppearance = resId;
        if (controller != null && controller.getTitleView() != null) {
            ToolbarController.applyTextAppearance(controller.getTitleView(), resId);
        }
    }

    @Override
    public void setSubtitleTextAppearance(Context context, int resId) {
        super.setSubtitleTextAppearance(context, resId);
        subtitleTextAppearance = resId;
        if (controller != null && controller.getSubtitleView() != null) {
            ToolbarController.applyTextAppearance(controller.getSubtitleView(), resId);
        }
    }

    @Override
    public void setTitleTextColor(int color) {
        super.setTitleTextColor(color);
        titleTextColor = color;
        if (controller != null && controller.getTitleView() != null) {
            ToolbarController.applyTextColor(controller.getTitleView(), color);
        }
    }

    @Override
    public void setSubtitleTextColor(int color) {
        super.setSubtitleTextColor(color);
        subtitleTextColor = color;
        if (controller != null && controller.getSubtitleView() != null) {
            ToolbarController.applyTextColor(controller.getSubtitleView(), color);
        }
    }

    /**
     * @param gravity 2 to center, 1 to align to the end, any other value to align to the start.
     */
    public void setTitleContainerGravity(int gravity) {
        titleContainerGravity = gravity;
        if (controller.getTitleContainer() != null) {
            controller.setTitleContainer(controller.getTitleContainer());
        }
    }

    @Override
    public int getTitleContainerGravity() {
        return titleContainerGravity;
    }

    @Override
    public int getTitleTextAppearance() {
        return titleTextAppearance;
    }

    @Override
    public int getSubtitleTextAppearance() {
        return subtitleTextAppearance;
    }

    @Override
    public int getTitleTextColor() {
        return titleTextColor;
    }

    @Override
    public int getSubtitleTextColor() {
        return subtitleTextColor;
    }
}
