/*
 * Adds a close state to the base button. setCloseState takes a progress where 0 shows only the
 * regular icon and user colors, and 1 shows only the close icon in closedColor. In between, the
 * regular icon fades and turns as the close icon turns in, and the outline shrinks toward the
 * small size. The constructor reads color, icon, highlight, icon color and size from styled
 * attributes, falling back to color resources. Package-level handlers set through
 * setInternalClickHandler and setInternalKey can take over clicks and observe Enter-key presses.
 */
package com.garrobex.widget.fab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * A Floating Action Button which is rendered on a parent view.
 *
 * @see {@link FloatingButton} and {@link BaseFloatingButton}
 */
public class FloatingActionButton extends BaseFloatingButton {

    private class FabOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            // Example: a 28 px button radius, a 20 px small half-size and progress 0.5 give radius
            // 24, that is a 48 px rounded square centered in the view; l and t are clamped to 0
            // when the view is smaller than the diameter.
            float buttonRadius = getButtonRadius();
            // Shrinks from the button radius towards half the small size as the close state progresses
            float radius = buttonRadius - (buttonRadius -
                    (getResources().getDimensionPixelSize(FabDimenIds.smallSize) * 0.5f))
                            * closeProgress;
            float diameter = radius * 2f;

            int l = Math.max(0, (int)((view.getWidth() - diameter) * 0.5f));
            int t = Math.max(0, (int)((view.getHeight() - diameter) * 0.5f));
            outline.setRoundRect(l, t,
                    (int)(l + diameter), (int)(t + diameter),
                    radius);
        }
    }

    interface OnClickHandler {
        void onClick(View view);
    }

    interface OnKeyHandler {
        void onKeyPressed(View view);
    }

    /**
     * Alpha mask of the close icon; initIcon creates it on the first setCloseState call, together
     * with closedPaint and iconMatrix.
     */
    private Bitmap closedIcon;
    /**
     * Color the face and the highlight are blended toward as the close progress rises.
     */
    private int closedColor = getResources().getColor(FabColorIds.closedColor);
    private Paint closedPaint;
    private OnKeyHandler keyListener;
    private OnClickHandler clickListener;
    /**
     * At 0 only the regular icon is drawn, unrotated; above 0 both icons are drawn through
     * iconMatrix.
     */
    private float closeProgress = 0.0f;
    private Matrix iconMatrix;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // These defaults apply when there is no AttributeSet or an attribute is missing.
        int colorNormal = getResources().getColor(FabColorIds.defaultColor);
        int colorHighlight = getResources().getColor(FabColorIds.defaultHighlightColor);
        int colorIcon = getResources().getColor(FabColorIds.defaultIconColor);

        TypedArray a = null;
        // No AttributeSet if we're inflating programmatically so only look if we have one
        if (attrs != null) {
            a = context.obtainStyledAttributes(attrs, FabStyleable.attrs, defStyleAttr, defStyleRes);
            // Reads android:focusable straight from the set, and stays focusable when the
            // attribute is absent.
            setFocusable(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "focusable", true));
        } else {
            setFocusable(true);
        }
        int iconId = 0;
        int size = 0;
        if (a != null) {
            colorNormal = a.getColor(FabStyleable.colorAttr, colorNormal);
            // 0 marks a missing icon attribute and is passed to setIcon as it is.
            iconId = a.getResourceId(FabStyleable.iconAttr, 0);
            colorHighlight = a.getColor(FabStyleable.highlightColorAttr, colorHighlight);
            colorIcon = a.getColor(FabStyleable.iconColorAttr, colorIcon);
            size = a.getInt(FabStyleable.sizeAttr, 0);
            // Recycled only after every value has been read; the TypedArray must not be used after
            // this.
            a.recycle();
        }

        if (size != 1) { // If there is no size attribute it defaults to large
            setSize(ButtonSize.LARGE);
        } else {
            setSize(ButtonSize.SMALL);
        }
        // Overrides the colors and radius the base constructor set from its defaults.
        setColor(colorNormal);
        setIcon(iconId);
        setHighlightColor(colorHighlight);
        setIconColor(colorIcon);

        // Clipping to this outline gives the full-canvas ripple its rounded shape.
        setOutlineProvider(new FabOutlineProvider());
        setClipToOutline(true);
    }

    private void initIcon() {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), FabDrawableIds.closeIcon);
        if (icon != null) {
            if (icon.hasAlpha()) {
                closedIcon = icon.extractAlpha();
            } else {
                Log.e(FloatingActionButton.class.getSimpleName(), "The closed state icon does not have an alpha channel");
            }
            icon.recycle();
        }
        closedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        closedPaint.setColor(getResources().getColor(FabColorIds.closedIconColor));
        iconMatrix = new Matrix();
    }

    /**
     * Mixes each RGB channel linearly, with ratio weighting color1, and takes alpha from color2.
     * For example, black and white at ratio 0.25 give 0.75*255 = 191.25, truncated to 191 per
     * channel.
     */
    private int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.argb(Color.alpha(color2), (int) r, (int) g, (int) b);
    }

    @Override
    protected void notifyKeyListener() {
        if (keyListener != null) {
            keyListener.onKeyPressed(this);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap iconBitmap = getIconBitmap();
        if (iconBitmap != null) {
            Paint iconPaint = getIconPaint();
            // The regular icon fades as progress grows; progress 0.5 gives alpha (int)127.5 = 127.
            iconPaint.setAlpha((int) ((1f - closeProgress) * 0xFF));
            if (closeProgress > 0f) {
                // Turns the bitmap about its own center, then moves that center to the canvas
                // center; at full progress it has turned 135 degrees.
                iconMatrix.setRotate(closeProgress * 135f, iconBitmap.getWidth() * 0.5f, iconBitmap.getHeight() * 0.5f);
                iconMatrix.postTranslate(canvas.getWidth() * 0.5f - iconBitmap.getWidth() * 0.5f,
                        canvas.getHeight() * 0.5f - iconBitmap.getHeight() * 0.5f);
                canvas.drawBitmap(iconBitmap, iconMatrix, iconPaint);
            } else {
                canvas.drawBitmap(iconBitmap, canvas.getWidth() * 0.5f - iconBitmap.getWidth() * 0.5f,
                        canvas.getHeight() * 0.5f - iconBitmap.getHeight() * 0.5f, iconPaint);
            }
        }
        if (closeProgress > 0f && closedIcon != null) {
            closedPaint.setAlpha((int) (closeProgress * 0xFF));
            // The close icon starts 135 degrees back and reaches 0 at full progress while it fades
            // in.
            iconMatrix.setRotate((closeProgress * 135f) - 135f, closedIcon.getWidth() * 0.5f, closedIcon.getHeight() * 0.5f);
            iconMatrix.postTranslate(canvas.getWidth() * 0.5f - closedIcon.getWidth() * 0.5f,
                    canvas.getHeight() * 0.5f - closedIcon.getHeight() * 0.5f);
            canvas.drawBitmap(closedIcon, iconMatrix, closedPaint);
        }
    }

    @Override
    public boolean performClick() {
        if (clickListener != null) {
            clickListener.onClick(this);
            return false;
        }

        return super.performClick();
    }

    /**
     * Blends from the stored user colors on each call, so repeated calls do not compound; progress
     * 0 gives back the user colors exactly. The outline is invalidated because its radius depends
     * on closeProgress.
     */
    void setCloseState(float value) {
        closeProgress = value;
        if (closedIcon == null) {
            initIcon();
        }
        setColorInternal(blendColors(closedColor, getColor(), closeProgress));
        setHighlightInternal(blendColors(closedColor, getHighlightColor(), closeProgress));
        invalidate();
        invalidateOutline();
    }

    /**
     * Handler that performClick calls in place of the normal click path.
     */
    void setInternalClickHandler(OnClickHandler handler) {
        clickListener = handler;
    }

    /**
     * Handler told of Enter-key clicks through notifyKeyListener.
     */
    void setInternalKey(OnKeyHandler handler) {
        keyListener = handler;
    }
}
