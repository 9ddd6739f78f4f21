package com.garrobex.ui.appbar;

/**
 * The title and subtitle texts and styles that {@link BaseToolbar} and {@link BaseToolbarCompat}
 * keep for the inner views of their {@link ToolbarController}; a null controller (while the
 * toolbar's super constructor runs) only has the styles stored.
 */
final class ToolbarTexts {

    CharSequence title;
    CharSequence subtitle;
    int titleTextAppearance;
    int subtitleTextAppearance;
    int titleTextColor;
    int subtitleTextColor;
    int titleContainerGravity;

    void setTitle(ToolbarController controller, CharSequence title) {
        this.title = title;
        controller.ensureTitleView();
        ToolbarController.setTextOrHide(controller.getTitleView(), title);
    }

    void setSubtitle(ToolbarController controller, CharSequence subtitle) {
        this.subtitle = subtitle;
        controller.ensureSubtitleView();
        ToolbarController.setTextOrHide(controller.getSubtitleView(), subtitle);
    }

    void setTitleTextAppearance(ToolbarController controller, int resId) {
        titleTextAppearance = resId;
        if (controller != null && controller.getTitleView() != null) {
            ToolbarController.applyTextAppearance(controller.getTitleView(), resId);
        }
    }

    void setSubtitleTextAppearance(ToolbarController controller, int resId) {
        subtitleTextAppearance = resId;
        if (controller != null && controller.getSubtitleView() != null) {
            ToolbarController.applyTextAppearance(controller.getSubtitleView(), resId);
        }
    }

    void setTitleTextColor(ToolbarController controller, int color) {
        titleTextColor = color;
        if (controller != null && controller.getTitleView() != null) {
            ToolbarController.applyTextColor(controller.getTitleView(), color);
        }
    }

    void setSubtitleTextColor(ToolbarController controller, int color) {
        subtitleTextColor = color;
        if (controller != null && controller.getSubtitleView() != null) {
            ToolbarController.applyTextColor(controller.getSubtitleView(), color);
        }
    }

    void setTitleContainerGravity(ToolbarController controller, int gravity) {
        titleContainerGravity = gravity;
        if (controller.getTitleContainer() != null) {
            controller.setTitleContainer(controller.getTitleContainer());
        }
    }
}
