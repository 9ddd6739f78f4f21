package com.garrobex.ui.appbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Controller to manage the custom inner title views within a {@link ToolbarHost} instance.
 */
public class ToolbarController {

    /**
     * Last saved translucent status bar state.
     */
    protected static boolean savedTranslucentStatusBar = false;

    protected final ToolbarHost toolbar;

    protected ViewGroup parentContainer;
    /**
     * One listener serves both the parent container and the action menu container, told apart by
     * parent identity. Changes in any other group that reaches it are ignored.
     */
    protected final ViewGroup.OnHierarchyChangeListener hierarchyListener =
            new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (parent == parentContainer) {
                        captureChild(child);
                    } else if (parent == actionMenuContainer) {
                        captureMenuTextView(child);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    if (parent == parentContainer) {
                        releaseChild(child);
                    } else if (parent == actionMenuContainer) {
                        releaseMenuTextView(child);
                    }
                }
            };
    protected ViewGroup titleContainer;
    protected ViewGroup actionMenuContainer;

    protected ImageView navigationButton;
    /**
     * Size of the navigation button when it was last detached. matchSize falls back to this when
     * no button is present; it stays 0 until a button has been detached once.
     */
    protected int navigationButtonWidth;
    protected int navigationButtonHeight;

    /**
     * first is the active mode, second is whether cancelling it animates. Null means no inline
     * action is in progress.
     */
    protected Pair<InlineActionMode, Boolean> inlineActionMode;
    /**
     * Set while a cancel is running so repeated cancel clicks are ignored. finishInlineAction
     * clears it.
     */
    protected boolean inlineActionBusy;
    protected final View.OnClickListener cancelClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelInlineAction();
                }
            };

    /**
     * Being a set, it ignores a TextView captured twice.
     */
    protected final Set<TextView> menuTextViews = new HashSet<>();

    /**
     * Parent children hidden for the inline action. They are made visible again and the set
     * cleared when the action ends.
     */
    protected final Set<View> hiddenViews = new HashSet<>();

    protected TextView titleView;
    protected TextView subtitleView;

    protected boolean translucentStatusBar;

    /**
     * Sets the text and visibility of a TextView. This method simply calls
     * {@link TextView#setText(CharSequence)} and sets the visibility of the view to
     * {@link View#GONE} if the given CharSequence is empty. If it is not empty, the visibility
     * will be set to {@link View#VISIBLE}.
     *
     * @param view    TextView to set the text and visibility for.
     * @param charSeq CharSequence to set the text to.
     */
    public static void setTextOrHide(TextView view, CharSequence charSeq) {
        view.setText(charSeq);
        view.setVisibility(TextUtils.isEmpty(charSeq) ? View.GONE : View.VISIBLE);
    }

    /**
     * Applies a text appearance style resource to a TextView.
     *
     * @param view       TextView to set the style on.
     * @param resourceId Style resource ID.
     */
    public static void applyTextAppearance(TextView view, int resourceId) {
        view.setTextAppearance(view.getContext(), resourceId);
    }

    /**
     * Applies a text color to a TextView.
     *
     * @param view  TextView to set the color on.
     * @param color Color.
     */
    public static void applyTextColor(TextView view, int color) {
        view.setTextColor(color);
    }

    /**
     * Applies a color tint to the compound drawables of a TextView, if any.
     *
     * @param view  TextView to set the tint on.
     * @param color Color to use as the tint.
     */
    public static void applyDrawableTint(TextView view, int color) {
        view.setCompoundDrawableTintList(ColorStateList.valueOf(color));
    }

    /**
     * Applies a title container gravity value to layout params.
     *
     * @param host   Toolbar.
     * @param layoutParams Layout params to set the gravity on.
     * @param gravity      2 to center, 1 to align to the end, any other value to align to the start.
     */
    public static void applyTitleGravity(ToolbarHost host, FrameLayout.LayoutParams layoutParams, int gravity) {
        // Also writes the gravity into the host's own layout params, but only for the three known
        // Toolbar and ActionBar param types. Any other params are left as they are.
        ViewGroup.LayoutParams parentParams = host.getLayoutParams();
        switch (gravity) {
            case 2:
                if (parentParams instanceof Toolbar.LayoutParams) {
                    ((Toolbar.LayoutParams) parentParams).gravity = Gravity.CENTER_HORIZONTAL;
                } else if (parentParams instanceof android.widget.Toolbar.LayoutParams) {
                    ((android.widget.Toolbar.LayoutParams) parentParams).gravity = Gravity.CENTER_HORIZONTAL;
                } else if (parentParams instanceof ActionBar.LayoutParams) {
                    ((ActionBar.LayoutParams) parentParams).gravity = Gravity.CENTER_HORIZONTAL;
                }
                layoutParams.gravity = Gravity.CENTER;
                break;
            case 1:
                if (parentParams instanceof Toolbar.LayoutParams) {
                    ((Toolbar.LayoutParams) parentParams).gravity = Gravity.END;
                } else if (parentParams instanceof android.widget.Toolbar.LayoutParams) {
                    ((android.widget.Toolbar.LayoutParams) parentParams).gravity = Gravity.END;
                } else if (parentParams instanceof ActionBar.LayoutParams) {
                    ((ActionBar.LayoutParams) parentParams).gravity = Gravity.END;
                }
                layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
            default:
                if (parentParams instanceof Toolbar.LayoutParams) {
                    ((Toolbar.LayoutParams) parentParams).gravity = Gravity.START;
                } else if (parentParams instanceof android.widget.Toolbar.LayoutParams) {
                    ((android.widget.Toolbar.LayoutParams) parentParams).gravity = Gravity.START;
                } else if (parentParams instanceof ActionBar.LayoutParams) {
                    ((ActionBar.LayoutParams) parentParams).gravity = Gravity.START;
                }
                layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                break;
        }
    }

    /**
     * Applies a start margin value to layout params, respecting layout direction semantics.
     *
     * @param layoutParams Layout params to set the margin on.
     * @param margin       Start margin.
     */
    public static void applyMarginStart(FrameLayout.LayoutParams layoutParams, int margin) {
        layoutParams.setMarginStart(margin);
    }

    /**
     * Applies a top margin value to layout params.
     *
     * @param layoutParams Layout params to set the margin on.
     * @param margin       Top margin.
     */
    public static void setTopMargin(FrameLayout.LayoutParams layoutParams, int margin) {
        layoutParams.topMargin = margin;
    }

    /**
     * Applies an end margin value to layout params, respecting layout direction semantics.
     *
     * @param layoutParams Layout params to set the margin on.
     * @param margin       End margin.
     */
    public static void applyMarginEnd(FrameLayout.LayoutParams layoutParams, int margin) {
        layoutParams.setMarginEnd(margin);
    }

    /**
     * Applies a bottom margin value to layout params.
     *
     * @param layoutParams Layout params to set the margin on.
     * @param margin       Bottom margin.
     */
    public static void setBottomMargin(FrameLayout.LayoutParams layoutParams, int margin) {
        layoutParams.bottomMargin = margin;
    }

    /**
     * Applies a gravity value to linear layout params.
     *
     * @param view    View containing the layout params.
     * @param gravity 2 to center, 1 to align to the end, any other value to align to the start.
     */
    public static void applyLinearGravity(View view, int gravity) {
        // The view's layout params must already be LinearLayout.LayoutParams, or this cast throws.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        switch (gravity) {
            case 2:
                layoutParams.gravity = Gravity.CENTER;
                break;
            case 1:
                layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
            default:
                layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                break;
        }
    }

    /**
     * Constructs a new ToolbarController that is attached to the specified ToolbarHost.
     *
     * @param host Toolbar to manage.
     */
    public ToolbarController(ToolbarHost host) {
        toolbar = host;
    }

    /**
     * Gets the list of current TextView children of the action menu container in the Toolbar.
     *
     * @return A new array list containing the menu TextViews, or an empty array list if there are
     * none, or if the action menu view hasn't been inflated.
     */
    public List<TextView> getMenuTextViews() {
        return new ArrayList<>(menuTextViews);
    }

    /**
     * Gets the current navigation button instance, if any.
     *
     * @return Navigation button instance, or {@code null} if none exists.
     */
    public ImageView getNavigationButton() {
        return navigationButton;
    }

    /**
     * Gets the current subtitle TextView instance, if any.
     *
     * @return Subtitle TextView, or {@code null} if none exists.
     */
    public TextView getSubtitleView() {
        return subtitleView;
    }

    /**
     * Gets the title container with the current TextView children.
     *
     * @return Title container containing child TextViews.
     */
    public ViewGroup getTitleContainer() {
        return titleContainer;
    }

    /**
     * Gets the current title TextView instance, if any.
     *
     * @return Title TextView, or {@code null} if none exists.
     */
    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Checks if there is currently an inline action mode in progress.
     *
     * @return {@code true} if an inline action mode is started, {@code false} if not.
     */
    public boolean hasInlineAction() {
        return inlineActionMode != null;
    }

    /**
     * Called when an ActionMode is finished. Hides the action mode layout.
     */
    protected void finishInlineAction() {
        // Precondition: a mode must be active. The mode is told it finished before its view is
        // removed, then the state is reset so a later cancel is accepted again.
        if (inlineActionMode == null) {
            throw new IllegalStateException("onActionModeFinished(): current inline action mode is null");
        }

        final InlineActionMode mode = inlineActionMode.first;
        mode.onFinished();

        if (parentContainer != null) {
            parentContainer.removeView(mode.getView());
        }

        inlineActionMode = null;
        inlineActionBusy = false;
    }

    /**
     * Called when an ActionMode is started. Notifies the inline action mode that its layout is shown.
     */
    protected void startedInlineAction() {
        if (inlineActionMode == null) {
            throw new IllegalStateException("onActionModeStarted(): current inline action mode is null");
        }

        inlineActionMode.first.onStarted();
    }

    /**
     * Callback for when the Toolbar is added to the window.
     */
    protected void attachToToolbar() {
        // The host must already have a ViewGroup parent when this runs. A ViewGroup keeps only one
        // hierarchy listener, so this replaces any listener set there before.
        parentContainer = (ViewGroup) toolbar.getParent();
        parentContainer.setOnHierarchyChangeListener(hierarchyListener);

        applyStatusBarInset(toolbar.getContext());

        final int count = parentContainer.getChildCount();

        // The listener only reports later additions, so children already present are captured by
        // hand.
        for (int i = 0; i < count; ++i) {
            View child = parentContainer.getChildAt(i);

            if (child != toolbar) {
                captureChild(child);
            }
        }

        // A mode that outlived a detach is shown again at once, without animation, when its view
        // is no longer attached.
        if (inlineActionMode != null) {
            if (!inlineActionMode.first.getView().isAttachedToWindow()) {
                startInlineAction(false);
            }
        }

        // Recorded after the inset is applied; applyStatusBarInset queries the translucent state
        // itself rather than reading this field.
        translucentStatusBar = ToolbarHost.isTranslucentStatusBar(toolbar.getContext());
    }

    /**
     * Saves the current status bar state.
     */
    protected void saveStatusBarState() {
        // The field is static, so every controller shares it and the last save wins.
        savedTranslucentStatusBar = translucentStatusBar;
    }

    /**
     * Captures a navigation button or an action menu view among the children of the parent
     * container, if none has been captured yet.
     *
     * @param child Child.
     */
    protected void captureChild(View child) {
        // Only the first ImageButton and the first action menu view are captured. Later ones are
        // ignored until the captured one is released.
        if (navigationButton == null && child instanceof ImageButton) {
            final ImageButton button = (ImageButton) child;

            attachNavigationButton(button);

            navigationButton = button;
        } else if (actionMenuContainer == null && (child instanceof ActionMenuView || child instanceof android.widget.ActionMenuView)) {
            final ViewGroup menuContainer = (ViewGroup) child;

            attachMenuView(menuContainer);

            actionMenuContainer = menuContainer;
        }
    }

    /**
     * Releases the specified child if it is the captured action menu view or navigation button.
     *
     * @param child Child.
     */
    protected void releaseChild(View child) {
        // Releasing the menu container removes this listener from it. Releasing the navigation
        // button records its last measured size.
        if (child == actionMenuContainer) {
            actionMenuContainer.setOnHierarchyChangeListener(null);
            actionMenuContainer = null;
            menuTextViews.clear();
        } else if (child == navigationButton) {
            detachNavigationButton();
        }
    }

    /**
     * Attaches an ActionMenuView to this controller, so that it may be managed properly.
     *
     * @param container ActionMenuView or compatible instance.
     */
    protected void attachMenuView(ViewGroup container) {
        container.setOnHierarchyChangeListener(hierarchyListener);

        final int childCount = container.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View view = container.getChildAt(i);

            captureMenuTextView(view);
        }

        // A menu view that arrives during an inline action is hidden at once and restored with the
        // other hidden views.
        if (inlineActionMode != null) {
            container.setVisibility(View.GONE);
            hiddenViews.add(container);
        }
    }

    /**
     * Tints and tracks a TextView child of the action menu view.
     *
     * @param child Child.
     */
    protected void captureMenuTextView(View child) {
        if (child instanceof TextView) {
            TextView textView = (TextView) child;

            int menuItemColor = toolbar.getMenuItemTint();
            // A tint of 0 means "no tint", so a fully transparent colour can never be applied.
            if (menuItemColor != 0) {
                applyDrawableTint(textView, menuItemColor);
            }

            menuTextViews.add(textView);
        }
    }

    /**
     * Stops tracking the specified TextView child of the action menu view.
     *
     * @param child Child view.
     */
    protected void releaseMenuTextView(View child) {
        if (child instanceof TextView) {
            menuTextViews.remove(child);
        }
    }

    /**
     * Attaches a navigation button, applying the navigation button tint and matching the size of
     * the inline action button, if any.
     *
     * @param button Navigation button.
     */
    protected void attachNavigationButton(ImageView button) {
        final int navigationButtonColor = toolbar.getNavigationButtonTint();

        if (navigationButtonColor != 0) {
            button.setColorFilter(navigationButtonColor);
        }

        if (inlineActionMode != null) {
            ImageView actionButton = inlineActionMode.first.getActionButton();

            if (actionButton != null) {
                matchSize(button, actionButton);
            }
        }
    }

    /**
     * Callback for when the current navigation button instance is removed from its parent view
     * group.
     */
    protected void detachNavigationButton() {
        if (navigationButton != null) {
            // Measured before the reference is dropped so matchSize can still size the action
            // button with no navigation button present.
            navigationButtonHeight = navigationButton.getMeasuredHeight();
            navigationButtonWidth = navigationButton.getMeasuredWidth();
        }

        navigationButton = null;
    }

    // title container management

    /**
     * Adds the current subtitle view. This method is called whenever the current TextView instance
     * is changed.
     *
     * @param oldView Old subtitle TextView instance to be removed.
     * @param newView New TextView to add to the group.
     * @param params  Layout params to apply to the new TextView.
     */
    protected void addSubtitleView(TextView oldView, TextView newView, ViewGroup.LayoutParams params) {
        final Context ctx = toolbar.getContext();

        if (titleContainer != null && oldView != null) {
            titleContainer.removeView(oldView);
        }

        // Creates and adds a container when none exists, so titleContainer is non-null below.
        ensureTitleContainer();

        CharSequence subtitle = toolbar.getSubtitle();

        // Empty text leaves whatever text newView already holds.
        if (!TextUtils.isEmpty(subtitle)) {
            newView.setText(subtitle);
        }

        int textAppearance = toolbar.getSubtitleTextAppearance();
        if (textAppearance != 0) {
            newView.setTextAppearance(ctx, textAppearance);
        }

        int textColor = toolbar.getSubtitleTextColor();
        if (textColor != 0) {
            newView.setTextColor(textColor);
        }

        // Index -1 appends the subtitle, while addTitleView inserts the title at index 0. That
        // keeps the title above the subtitle in a vertical container.
        titleContainer.addView(newView, -1, params);
        applyLinearGravity(newView, toolbar.getSubtitleViewGravity());
    }

    /**
     * Adds the current title container to the Toolbar. This method is called whenever the current
     * title container instance is changed.
     *
     * @param oldContainer Old title container instance to be removed.
     * @param newContainer New title container instance to be added.
     * @param params       Layout params.
     */
    protected void addTitleContainer(ViewGroup oldContainer, ViewGroup newContainer, FrameLayout.LayoutParams params) {
        if (oldContainer != null) {
            toolbar.removeView(oldContainer);
        }

        // Gravity and margins go into params before addView, so the container is added already
        // positioned.
        applyTitleGravity(toolbar, params, toolbar.getTitleContainerGravity());
        applyMarginStart(params, toolbar.getTitleStartMargin());
        setTopMargin(params, toolbar.getTitleTopMargin());
        applyMarginEnd(params, toolbar.getTitleEndMargin());
        setBottomMargin(params, toolbar.getTitleBottomMargin());

        toolbar.addView(newContainer, params);
    }

    /**
     * Adds the current title view. This method is called whenever the current TextView instance is
     * changed.
     *
     * @param oldView Old title TextView instance to be removed.
     * @param newView New TextView to add to the group.
     * @param params  Layout params to apply to the new TextView.
     */
    protected void addTitleView(TextView oldView, TextView newView, ViewGroup.LayoutParams params) {
        if (titleContainer != null && oldView != null) {
            titleContainer.removeView(oldView);
        }

        ensureTitleContainer();

        CharSequence title = toolbar.getTitle();

        if (!TextUtils.isEmpty(title)) {
            newView.setText(title);
        }

        int textAppearance = toolbar.getTitleTextAppearance();
        if (textAppearance != 0) {
            newView.setTextAppearance(toolbar.getContext(), textAppearance);
        }

        int textColor = toolbar.getTitleTextColor();
        if (textColor != 0) {
            newView.setTextColor(textColor);
        }

        titleContainer.addView(newView, 0, params);
        applyLinearGravity(newView, toolbar.getTitleViewGravity());
    }

    /**
     * Lays out the inline action mode layout.
     */
    protected void layoutInlineActionView() {
        if (hasInlineAction()) {
            int topOffset = 0;
            // Example: parent measured at 200 px with a 24 px status bar, padding enabled and the
            // status bar not translucent. Content height is 176, so the view is laid out from 24
            // to 200.
            int bottomOffset = getContentHeight();

            if (toolbar.isStatusBarPaddingEnabled() && !(translucentStatusBar && toolbar.isTranslucentStatusBarEnabled())) {
                int statusBarHeight = toolbar.getStatusBarHeight();
                topOffset += statusBarHeight;
                bottomOffset += statusBarHeight;
            }

            inlineActionMode.first.getView().layout(0, topOffset, parentContainer.getMeasuredWidth(), bottomOffset);
        }
    }

    /**
     * Measures the inline action layout, matching its action button to the navigation button size.
     *
     * @param widthSize  Width spec mode size.
     * @param heightSize Height spec mode size.
     */
    protected void measureInlineActionView(int widthSize, int heightSize) {
        if (hasInlineAction()) {
            InlineActionMode mode = inlineActionMode.first;
            ImageView actionButton = mode.getActionButton();

            if (actionButton != null) {
                matchSize(getNavigationButton(), actionButton);
            }

            // Forces the inline view to exactly the given width and the content height, whatever
            // it requests.
            int childWidthSpec = View.MeasureSpec.makeMeasureSpec(widthSize,
                    View.MeasureSpec.EXACTLY);
            int childHeightSpec = View.MeasureSpec.makeMeasureSpec(getContentHeight(),
                    View.MeasureSpec.EXACTLY);

            mode.getView().measure(childWidthSpec, childHeightSpec);
        }
    }

    /**
     * Starts the inline action mode layout.
     *
     * @param animate Set to {@code true} to animate the visibility changes, {@code false} to
     *                immediately change the visibility.
     */
    protected void startInlineAction(boolean animate) {
        // Precondition: the request must already be stored in inlineActionMode. The cancel
        // listener goes on the action button so it ends the mode.
        if (inlineActionMode == null) {
            throw new IllegalStateException("performStartInlineActionMode(): no inline action mode request to start");
        }

        ImageView actionButton = inlineActionMode.first.getActionButton();

        if (actionButton != null) {
            matchSize(getNavigationButton(), actionButton);
            actionButton.setOnClickListener(cancelClickListener);
        }

        // First phase of showing: hide the parent's visible children, then animateViews brings in
        // the inline view.
        animateViews(false, animate);
    }

    /**
     * Sets the TextView instance to serve as the subtitle for the Toolbar.
     *
     * @param subtitleView Subtitle view instance.
     */
    public void setSubtitleView(TextView subtitleView) {
        setSubtitleView(subtitleView, null);
    }

    /**
     * Sets the TextView instance to serve as the subtitle for the Toolbar.
     *
     * @param view   Subtitle view instance.
     * @param params Layout params to customize the positioning of the view.
     */
    public void setSubtitleView(TextView view, ViewGroup.LayoutParams params) {
        final TextView oldView = subtitleView;

        subtitleView = view;

        if (params == null) {
            params = defaultSubtitleParams();
        }

        addSubtitleView(oldView, view, params);
    }

    /**
     * Sets the ViewGroup instance to serve as the title container for the Toolbar, which should
     * contain all TextView title-related children.
     *
     * @param container Title container.
     */
    public void setTitleContainer(ViewGroup container) {
        setTitleContainer(container, null);
    }

    /**
     * Sets the ViewGroup instance to serve as the title container for the Toolbar, which should
     * contain all TextView title-related children.
     *
     * @param viewGroup Title container.
     * @param params    Layout params to customize the positioning of the view.
     */
    public void setTitleContainer(ViewGroup viewGroup, FrameLayout.LayoutParams params) {
        final ViewGroup oldContainer = titleContainer;

        titleContainer = viewGroup;

        if (params == null) {
            params = defaultTitleContainerParams();
        }

        addTitleContainer(oldContainer, viewGroup, params);
    }

    /**
     * Sets the TextView instance to serve as the title for the Toolbar.
     *
     * @param view Title view instance.
     */
    public void setTitleView(TextView view) {
        setTitleView(view, null);
    }

    /**
     * Sets the TextView instance to serve as the title for the Toolbar.
     *
     * @param view   Title view instance.
     * @param params Layout params to customize the positioning of the view.
     */
    public void setTitleView(TextView view, ViewGroup.LayoutParams params) {
        final TextView oldView = titleView;

        titleView = view;

        if (params == null) {
            params = defaultTitleParams();
        }

        addTitleView(oldView, view, params);
    }

    // show/hide animation

    /**
     * Animates visibility of views in the layout.
     *
     * @param reverse Reverse animation flag.
     * @param animate Set to {@code true} to animate the visibility changes, {@code false} to
     *                immediately change the visibility.
     */
    protected void animateViews(boolean reverse, boolean animate) {
        // reverse false hides the visible children and then shows the inline view. reverse true
        // restores the hidden children and then finishes the mode. The listener's endsInlineAction
        // equals reverse.
        List<Animator> animators;

        if (reverse) {
            animators = new ArrayList<>();

            for (View view : hiddenViews) {
                if (animate) {
                    // Fades in from zero, which also restores alpha left at 0 by an animated hide.
                    view.setAlpha(0);
                    animators.add(ObjectAnimator.ofFloat(view, "alpha", 1));
                } else {
                    view.setAlpha(1);
                }

                view.setVisibility(View.VISIBLE);
            }

            // Cleared here because restoring is complete once visibility is set; the end callback
            // only finishes the mode.
            hiddenViews.clear();
        } else {
            animators = collectViewAnimators(animate);
        }

        if (!animators.isEmpty()) {
            AnimatorSet animatorSet = new AnimatorSet();

            animatorSet.addListener(new VisibilityAnimatorListener(reverse) {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (endsInlineAction) {
                        finishInlineAction();
                    } else {
                        // After the fade-out, INVISIBLE stops the views drawing while they keep
                        // their layout space.
                        for (View view : hiddenViews) {
                            view.setVisibility(View.INVISIBLE);
                        }

                        animateInlineAction(true, true);
                    }
                }
            });
            animatorSet.playTogether(animators);
            animatorSet.start();
        } else if (reverse) {
            finishInlineAction();
        } else {
            // No visible children to fade out, so the inline view is shown directly.
            animateInlineAction(true, animate);
        }
    }

    /**
     * Animates visibility of the inline action layout.
     *
     * @param reverse Reverse animation flag.
     * @param animate Set to {@code true} to animate the visibility changes, {@code false} to
     *                immediately change the visibility.
     */
    protected void animateInlineAction(boolean reverse, boolean animate) {
        // No-op when no mode is active or the controller has no parent container.
        if (inlineActionMode != null && parentContainer != null) {
            final View actionView = inlineActionMode.first.getView();

            if (reverse) {
                // Removed from any current parent first, since adding a view that still has a
                // parent throws IllegalStateException.
                ViewParent viewParent = actionView.getParent();

                if (viewParent instanceof ViewGroup) {
                    ((ViewGroup) viewParent).removeView(actionView);
                }

                actionView.setVisibility(View.VISIBLE);
                if (animate) {
                    actionView.setAlpha(0);
                }
                // Added last, filling the parent, so it draws above the hidden children.
                parentContainer.addView(actionView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            if (animate) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(actionView, "alpha",
                        reverse ? 1 : 0);
                animator.addListener(new VisibilityAnimatorListener(reverse) {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (endsInlineAction) {
                            startedInlineAction();
                        } else {
                            actionView.setVisibility(View.GONE);
                            animateViews(true, true);
                        }
                    }
                });
                animator.start();
            } else if (reverse) {
                // Shown without animation, so the mode is told it started at once.
                startedInlineAction();
            } else {
                // Hiding without animation: the inline view goes GONE and the hidden children are
                // restored, which then finishes the mode.
                actionView.setVisibility(View.GONE);
                animateViews(true, false);
            }
        }
    }

    // misc helpers

    /**
     * Matches a pair of views in size. Used in inline action mode.
     *
     * @param sourceView View to match the size of.
     * @param otherView  View to alter the size of.
     */
    protected void matchSize(View sourceView, View otherView) {
        final int destWidth;
        final int destHeight;

        // A null source uses the size remembered at detach. If either dimension is 0 or less, the
        // params are left unchanged.
        if (sourceView == null) {
            destWidth = navigationButtonWidth;
            destHeight = navigationButtonHeight;
        } else {
            destWidth = sourceView.getMeasuredWidth();
            destHeight = sourceView.getMeasuredHeight();
        }

        if (destWidth > 0 && destHeight > 0) {
            final ViewGroup.LayoutParams actionLayoutParams = otherView.getLayoutParams();
            actionLayoutParams.width = destWidth;
            actionLayoutParams.height = destHeight;
        }
    }

    // title defaults

    /**
     * Creates a new subtitle TextView instance.
     *
     * @return Subtitle TextView instance.
     * @see #ensureSubtitleView()
     * @see #defaultSubtitleParams()
     */
    protected TextView createSubtitleView() {
        return new AppCompatTextView(toolbar.getContext());
    }

    /**
     * Creates a new title container instance.
     *
     * @return Title container instance.
     * @see #ensureTitleContainer()
     * @see #defaultTitleContainerParams()
     */
    protected ViewGroup createTitleContainer() {
        LinearLayout titleContainer = new LinearLayout(toolbar.getContext());
        titleContainer.setOrientation(LinearLayout.VERTICAL);
        return titleContainer;
    }

    /**
     * Creates a new title TextView instance.
     *
     * @return Title TextView instance.
     * @see #ensureTitleView()
     * @see #defaultTitleParams()
     */
    protected TextView createTitleView() {
        return new AppCompatTextView(toolbar.getContext());
    }

    // status bar

    /**
     * Applies the correct content padding based on status bar visibility.
     *
     * @param context Context.
     */
    protected void applyStatusBarInset(Context context) {
        if (parentContainer != null && toolbar.isStatusBarPaddingEnabled()) {
            WindowInsets insets = ToolbarHost.getRootWindowInsets(toolbar);
            int paddingTop;

            // When the translucent status bar is enabled and active, the pad is the top system
            // window inset if insets are usable, else 0. Otherwise it is the full status bar
            // height.
            if (toolbar.isTranslucentStatusBarEnabled() && ToolbarHost.isTranslucentStatusBar(context)) {
                if (toolbar.usesWindowInsets() && ToolbarHost.supportsWindowInsets(context) && insets != null) {
                    // Pad by the top system window inset
                    paddingTop = insets.getSystemWindowInsetTop();
                } else {
                    paddingTop = 0;
                }
            } else {
                paddingTop = toolbar.getStatusBarHeight();
            }

            parentContainer.setPaddingRelative(0, paddingTop, 0, 0);
        }
    }

    // title defaults

    /**
     * Creates a new subtitle TextView instances if one was not explicitly provided.
     *
     * @see #setSubtitleView(TextView, ViewGroup.LayoutParams)
     */
    protected void ensureSubtitleView() {
        ensureTitleContainer();

        if (subtitleView == null) {
            subtitleView = createSubtitleView();
            addSubtitleView(null, subtitleView, defaultSubtitleParams());
        }
    }

    /**
     * Creates a new title container instance if one was not explicitly provided.
     *
     * @see #setTitleContainer(ViewGroup)
     */
    protected void ensureTitleContainer() {
        if (titleContainer == null) {
            titleContainer = createTitleContainer();
            addTitleContainer(null, titleContainer, defaultTitleContainerParams());
        }
    }

    /**
     * Creates a new title TextView instance if one was not explicitly provided.
     *
     * @see #setTitleView(TextView, ViewGroup.LayoutParams)
     */
    protected void ensureTitleView() {
        ensureTitleContainer();

        if (titleView == null) {
            titleView = createTitleView();
            addTitleView(null, titleView, defaultTitleParams());
        }
    }

    // public utilities for host class

    /**
     * Cancels the active inline action mode.
     */
    public void cancelInlineAction() {
        // Ignored when no mode is active or a cancel is already running.
        if (!hasInlineAction() || inlineActionBusy)
        {
            return;
        }

        inlineActionBusy = true;
        // The mode is told of the cancel before its view fades out. The hide then restores the
        // other children and finally calls finishInlineAction.
        inlineActionMode.first.onCancelled();
        animateInlineAction(false, inlineActionMode.second);
        // Resets the saved state shared by all controllers.
        savedTranslucentStatusBar = false;
    }

    /**
     * Collects the animators for the visible children of the parent container, and marks them as
     * hidden.
     *
     * @param animate Set to {@code true} to animate the visibility changes, {@code false} to
     * change the visibility immediately.
     * @return List of the view animators.
     */
    protected List<Animator> collectViewAnimators(boolean animate) {
        List<Animator> animatorList = new ArrayList<>();

        // With no parent this returns an empty list, so the caller goes straight to showing the
        // inline view.
        final int count = parentContainer == null ? 0 : parentContainer.getChildCount();

        for (int i = 0; i < count; ++i) {
            View view = parentContainer.getChildAt(i);

            // Only VISIBLE children are hidden and recorded, so GONE or INVISIBLE children keep
            // their state when restored.
            if (view.getVisibility() == View.VISIBLE) {
                if (animate) {
                    animatorList.add(ObjectAnimator.ofFloat(view, "alpha", 0));
                } else {
                    view.setVisibility(View.INVISIBLE);
                }

                hiddenViews.add(view);
            }
        }

        return animatorList;
    }

    /**
     * Creates the default layout params for a new subtitle TextView instance.
     *
     * @return New layout params.
     * @see #createSubtitleView()
     */
    public ViewGroup.LayoutParams defaultSubtitleParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Creates the default layout params for a new group instance.
     *
     * @return New layout params.
     * @see #createTitleContainer()
     */
    public FrameLayout.LayoutParams defaultTitleContainerParams() {
        final FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity |= Gravity.CENTER_VERTICAL;
        // Also updates the host's own layout params for the current title gravity.
        applyTitleGravity(toolbar, layoutParams, toolbar.getTitleContainerGravity());
        return layoutParams;
    }

    /**
     * Creates the default layout params for a new title TextView instance.
     *
     * @return New layout params.
     * @see #createTitleView()
     */
    public ViewGroup.LayoutParams defaultTitleParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Gets the parent container of the Toolbar.
     *
     * @return Parent container.
     */
    public ViewGroup getParentContainer() {
        return parentContainer;
    }

    /**
     * Gets the content height of the layout. This is based on the measured height of the parent and
     * the presence of the status bar, if any.
     *
     * @return Toolbar content height.
     */
    public int getContentHeight() {
        // Example: parent measured at 200 px, a 24 px status bar, padding enabled and not
        // translucent gives 176. With no parent the start is 0, so the result can be negative.
        int height = parentContainer == null ? 0 : parentContainer.getMeasuredHeight();

        if (toolbar.isStatusBarPaddingEnabled() && !(translucentStatusBar && toolbar.isTranslucentStatusBarEnabled())) {
            height -= toolbar.getStatusBarHeight();
        }

        return height;
    }

    /**
     * Gets the current action menu child container instance, if any.
     *
     * @return Action menu container, or {@code null} if none exists.
     */
    public ViewGroup getActionMenuContainer() {
        return actionMenuContainer;
    }

    /**
     * Carries the direction for the end callback. The empty methods let the anonymous subclasses
     * override only onAnimationEnd.
     */
    protected static class VisibilityAnimatorListener implements Animator.AnimatorListener {
        protected final boolean endsInlineAction;

        public VisibilityAnimatorListener(boolean endsInlineAction) {
            this.endsInlineAction = endsInlineAction;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
