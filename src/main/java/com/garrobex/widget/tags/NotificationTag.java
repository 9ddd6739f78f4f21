/*
 * Inflates a notification layout into itself and keeps references to its sub-views. It then offers
 * text, visibility, margin and theme setters that act directly on those views. The constructor
 * must finish first, because every other method relies on the fields it fills. Three separate
 * theme routines recolor the same views: one uses overridable color getters, one a dark
 * color-state-list scheme with a background resource, and one a light scheme. A soft-focus flag
 * adds an extra drawable state, so backgrounds can show focus without the view holding real focus.
 */
package com.garrobex.widget.tags;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A notification tag view with title, status, description, information and message fields.
 */
public class NotificationTag extends TagLayout implements SoftFocusable {

    /**
     * The single state that onCreateDrawableState merges in while soft focus is on.
     */
    private static final int[] SOFT_FOCUS_STATE = { AttrIds.TAG_STATE_ATTR };

    private boolean softFocus;

    private LinearLayout container;
    private ImageView leftImage;
    private TextView titleView;
    private TextView statusView;
    private TextView descriptionView;
    private TextView informationView;
    private TextView messageView;
    private ImageView rightImage;
    private ImageView deleteImage;
    private TextView viewDetailsView;

    /**
     * Delegates with a null AttributeSet, so both constructors inflate and look up the sub-views
     * the same way.
     */
    public NotificationTag(Context context) {
        this(context, null);
    }

    /**
     * Sets the view details link to be gone.
     */
    public void hideViewDetails() {
        viewDetailsView.setVisibility(View.GONE);
    }

    /**
     * Applies the theme colours to the widget
     */
    public void applyThemeColors() {

        // The background comes from a color resource, while every other getter below returns
        // white. Subclasses change the palette by overriding these protected getters.
        setBackgroundColor(getBackgroundColor());

        int titleTextColor = getTitleTextColor();
        titleView.setTextColor(titleTextColor);
        int descriptionTextColor = getDescriptionTextColor();
        descriptionView.setTextColor(descriptionTextColor);
        int informationTextColor = getInformationTextColor();
        informationView.setTextColor(informationTextColor);
        int viewDetailsTextColor = getViewDetailsTextColor();
        viewDetailsView.setTextColor(viewDetailsTextColor);

        int deleteButtonColor = getDeleteButtonColor();
        deleteImage.setColorFilter(deleteButtonColor);

        int leftImageColor = getLeftImageColor();
        // Goes through getLeftImageView, so a subclass override of that getter is the view that
        // gets tinted.
        getLeftImageView().setColorFilter(leftImageColor);
    }

    protected int getBackgroundColor() {
        return getResources().getColor(ColorRes.NOTIFICATION_BACKGROUND);
    }

    protected int getDeleteButtonColor() {
        return getResources().getColor(android.R.color.white);
    }

    public ImageView getDeleteImageView() {
        return deleteImage;
    }

    public String getDescription() {
        return descriptionView.getText().toString();
    }

    protected int getDescriptionTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    /**
     * Returns the CharSequence as-is, so any spans set through setInformation are kept. The other
     * getters return plain Strings.
     */
    public CharSequence getInformation() {
        return informationView.getText();
    }

    protected int getInformationTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    protected int getLeftImageColor() {
        return getResources().getColor(android.R.color.white);
    }

    /**
     * Gets the left ImageView
     *
     * @return the left ImageView
     */
    public ImageView getLeftImageView() {
        return leftImage;
    }

    public String getMessage() {
        return messageView.getText().toString();
    }

    /**
     * Gets the right ImageView
     *
     * @return the right ImageView
     */
    public ImageView getRightImageView() {
        return rightImage;
    }

    public String getStatus() {
        return statusView.getText().toString();
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    protected int getTitleTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    protected int getViewDetailsTextColor() {
        return getResources().getColor(android.R.color.white);
    }

    /**
     * Applies the theme colours to the widget
     */
    public void applyDarkTheme() {
        // Uses color state lists, so text can change color with the view's drawable state,
        // including the soft-focus state.
        int primary = ColorRes.DARK_THEME_PRIMARY_TEXT;
        int secondary = ColorRes.DARK_THEME_SECONDARY_TEXT;
        ColorStateList cPrimary = getResources().getColorStateList(primary);
        ColorStateList cSecondary = getResources().getColorStateList(secondary);
        setBackgroundResource(TagDrawableIds.NOTIFICATION_DARK_BACKGROUND);
        titleView.setTextColor(cPrimary);
        descriptionView.setTextColor(cSecondary);
        informationView.setTextColor(cSecondary);
        viewDetailsView.setTextColor(cPrimary);

        // Removes the tints that applyThemeColors may have set, so the icons show their own colors
        // on the dark background.
        deleteImage.clearColorFilter();

        getLeftImageView().clearColorFilter();
    }

    /**
     * Applies the theme colours to the widget
     */
    public void applyLightTheme() {
        // Unlike the dark theme, this recolors only the container and the text. Tints from
        // applyThemeColors stay on the icons, and the widget's own background is left as it was.
        int primary = ColorRes.LIGHT_THEME_PRIMARY_TEXT;
        int secondary = ColorRes.LIGHT_THEME_SECONDARY_TEXT;
        ColorStateList cPrimary = getResources().getColorStateList(primary);
        ColorStateList cSecondary = getResources().getColorStateList(secondary);
        container.setBackgroundColor(Color.WHITE);
        titleView.setTextColor(cPrimary);
        descriptionView.setTextColor(cSecondary);
        informationView.setTextColor(cSecondary);
        viewDetailsView.setTextColor(cPrimary);
    }

    /**
     * Adjust the description's margins
     *
     * @param left   left margin
     * @param top    top margin
     * @param right  right margin
     * @param bottom bottom margin
     */
    public void setDescriptionMargins(int left, int top, int right, int bottom) {
        // The cast only works if the description sits in a parent whose layout params are
        // MarginLayoutParams. Otherwise it throws ClassCastException.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) descriptionView.getLayoutParams();
        mlp.setMargins(left, top, right, bottom);
        // Setting the params again makes the view request a new layout pass, so the margins take
        // effect.
        descriptionView.setLayoutParams(mlp);
    }

    /**
     * Adjust the title margins
     *
     * @param left   left margin
     * @param top    top margin
     * @param right  right margin
     * @param bottom bottom margin
     */
    public void setTitleMargins(int left, int top, int right, int bottom) {
        // Same rule as setDescriptionMargins: the title's layout params must be
        // MarginLayoutParams.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        mlp.setMargins(left, top, right, bottom);
        titleView.setLayoutParams(mlp);
    }

    /**
     * Sets the view details link to be visible.
     */
    public void showViewDetails() {
        viewDetailsView.setVisibility(View.VISIBLE);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (softFocus) {
            // Asks for one extra free slot so that mergeDrawableStates has room to append the
            // soft-focus state.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, SOFT_FOCUS_STATE);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    /**
     * Sets the maximum lines for the description
     */
    public void setDescriptionMaxLines(final int lines) {
        if (lines > 1)
            descriptionView.setSingleLine(false);
        else
            descriptionView.setSingleLine(true);

        // setSingleLine changes the line limits itself, so this call comes after it to keep the
        // requested limit.
        descriptionView.setMaxLines(lines);
    }

    public void setDescriptionVisibility(int visibility) {
        descriptionView.setVisibility(visibility);
    }

    public void setInformation(CharSequence information) {
        informationView.setText(information);
    }

    public void setInformationVisibility(int visibility) {
        informationView.setVisibility(visibility);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessageVisibility(int visibility) {
        messageView.setVisibility(visibility);
    }

    @Override
    public void setSoftFocus(boolean softFocus) {
        this.softFocus = softFocus;
        // Rebuilds the drawable state through onCreateDrawableState, so the new flag reaches the
        // background at once.
        refreshDrawableState();
    }

    public void setStatus(String status) {
        statusView.setText(status);
    }

    public void setStatusVisibility(int visibility) {
        statusView.setVisibility(visibility);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    /**
     * Sets the on click listener for the 'View Details' link.
     *
     * @param l the onClickListener
     */
    public void setViewDetailsOnClickListener(View.OnClickListener l) {
        viewDetailsView.setOnClickListener(l);
    }

    public NotificationTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout as children of this view. The lookups below
        // then find them.
        inflater.inflate(TagLayoutIds.NOTIFICATION_TAG, this, true);

        // Get references to our sub-views.
        container = (LinearLayout) findViewById(TagViewIds.CONTAINER);
        // Each id must exist in the inflated layout. A missing one leaves its field null, and any
        // method that uses that field then throws NullPointerException.
        leftImage = (ImageView) findViewById(TagViewIds.LEFT_IMAGE);
        titleView = (TextView) findViewById(TagViewIds.TITLE);
        statusView = (TextView) findViewById(TagViewIds.STATUS);
        descriptionView = (TextView) findViewById(TagViewIds.DESCRIPTION);
        informationView = (TextView) findViewById(TagViewIds.INFORMATION);
        messageView = (TextView) findViewById(TagViewIds.MESSAGE);
        rightImage = (ImageView) findViewById(TagViewIds.RIGHT_IMAGE);
        deleteImage = (ImageView) findViewById(TagViewIds.DELETE_IMAGE);
        viewDetailsView = (TextView) findViewById(TagViewIds.VIEW_DETAILS);
    }
}
