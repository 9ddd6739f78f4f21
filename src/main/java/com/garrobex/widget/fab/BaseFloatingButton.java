/*
 * Provides the shared machinery for the round icon buttons: a RippleDrawable whose layer 0 is a
 * GradientDrawable face, an alpha-only icon bitmap with its own Paint, a radius taken from the
 * size dimensions, and Enter-key handling. The constructor creates the ripple, and the color
 * setters, touch, state and draw callbacks all act on it. Subclasses draw the icon over the ripple
 * in their own onDraw and read the radius through getButtonRadius for their outlines. They also
 * supply notifyKeyListener, which onKey calls after a key-driven click.
 */
package com.garrobex.widget.fab;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * A Base Floating Action Button which is the parent of our FAB classes.
 *
 * @see{@link FloatingActionButton} and {@link FloatingButton}
 */
public abstract class BaseFloatingButton extends View implements View.OnKeyListener {

    /**
     * Last value given to setColor; setColorInternal can paint the face another color without
     * changing this.
     */
    private int color;
    /**
     * Last value given to setHighlightColor, kept apart from whatever setHighlightInternal
     * currently shows.
     */
    private int highlightColor;
    private int iconColor;
    /**
     * Resource ID of the current icon; loadIcon sets it to 0 while it discards an old bitmap, then
     * stores the new ID at the end.
     */
    private int iconResId;
    /**
     * Alpha-only copy of the decoded icon, so its drawn color comes from iconPaint; null until an
     * icon loads, or when the decoded source had no alpha channel.
     */
    private Bitmap iconBitmap;
    private Paint iconPaint;
    /**
     * Expected icon side in pixels, read from the default dimension; it is only used to log a size
     * mismatch.
     */
    private float iconSize;
    /**
     * Background of the button: layer 0 is the colored face, and the ripple color is the
     * highlight.
     */
    private RippleDrawable rippleDrawable;

    public enum ButtonSize {
        LARGE,
        SMALL
    }

    /**
     * Half of the pixel dimension chosen by setSize; for example, a 56 px dimension gives 28, and
     * onMeasure then wants 56 px.
     */
    private float radius;

    public BaseFloatingButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRest) {
        super(context, attrs, defStyleAttr, defStyleRest);
        iconSize = getResources().getDimensionPixelSize(FabDimenIds.defaultSize);

        // Gives the view an initial radius; subclasses may call setSize again once they have read
        // their attributes.
        setSize(ButtonSize.LARGE);
        initRipple();
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Note this or else the Ripple won't pulse
        rippleDrawable.setCallback(this);
        // Seeds the ripple with the view's current state so the first draw already matches it.
        rippleDrawable.setState(getDrawableState());

        // Attaches the animator resource so view properties animate as the view state changes.
        StateListAnimator animator = AnimatorInflater.loadStateListAnimator(context, FabAnimatorIds.stateAnimator);
        setStateListAnimator(animator);

        setClickable(true);
        // Sends hardware key events to onKey, which turns Enter into a press followed by a click.
        setOnKeyListener(this);
    }

    /**
     * Builds the ripple only once; both the face and the highlight start from the default color
     * resources.
     */
    private void initRipple() {
        if (rippleDrawable == null) {
            GradientDrawable faceDrawable = new GradientDrawable();
            faceDrawable.setColor(ColorStateList.valueOf(getResources().getColor(FabColorIds.defaultColor)));
            ColorStateList rippleColorList = ColorStateList.valueOf(getResources().getColor(FabColorIds.defaultHighlightColor));
            rippleDrawable = new RippleDrawable(rippleColorList, faceDrawable, null);
        }
    }

    /**
     * Frees any old bitmap, then decodes iconResId from res, or from the view's own resources when
     * res is null, and keeps only the alpha mask. If decoding gives null, the default icon is used
     * instead. If the image has no alpha channel, an error is logged and no icon is kept. A size
     * other than iconSize by iconSize is only logged, and the bitmap is still drawn at its own
     * size.
     */
    public void loadIcon(Resources res, int iconResId) {
        if (iconBitmap != null) {
            iconBitmap.recycle();
            iconBitmap = null;
            this.iconResId = 0;
        }

        Resources r = res == null ? getResources() : res;
        Bitmap icon = BitmapFactory.decodeResource(r, iconResId);
        if (icon != null) {
            if (icon.hasAlpha()) {
                iconBitmap = icon.extractAlpha();
            } else {
                Log.e(FloatingActionButton.class.getSimpleName(), "The provided icon does not have an alpha channel");
            }
            // Only the alpha copy is kept, so the full-color decode is freed at once.
            icon.recycle();
        } else {
            Bitmap defaultIcon = BitmapFactory.decodeResource(r, FabDrawableIds.defaultIcon);
            iconBitmap = defaultIcon.extractAlpha();
        }
        // Compares the integer sides with the float iconSize; for example, a 48x48 bitmap with
        // iconSize 48.0 logs nothing.
        if (iconBitmap != null &&
                (iconBitmap.getWidth() != iconSize ||
                        iconBitmap.getHeight() != iconSize)) {
            Log.d(FloatingActionButton.class.getSimpleName(),
                    "The provided icon size is not correct. Each side should be: " + iconSize + " pixels on this device.");
            Log.d(FloatingActionButton.class.getSimpleName(),
                    "Provided icon size: " + iconBitmap.getWidth() + "x" + iconBitmap.getHeight());
        }
        this.iconResId = iconResId;
        invalidate();
    }

    /**
     * Keeps the ripple's state in step with the view's, so that the ripple starts and ends its
     * press animation.
     */
    @Override
    protected void drawableStateChanged() {
        rippleDrawable.setState(getDrawableState());
        super.drawableStateChanged();
    }

    protected float getButtonRadius() {
        return radius;
    }

    public int getColor() {
        return color;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public int getIcon() {
        return iconResId;
    }

    protected Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public int getIconColor() {
        return iconColor;
    }

    protected Paint getIconPaint() {
        return iconPaint;
    }

    protected abstract void notifyKeyListener();

    @Override
    public void onDraw(Canvas canvas) {
        // The ripple fills the whole canvas; the outline set by a subclass clips it to a round
        // shape.
        rippleDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        rippleDrawable.draw(canvas);
    }

    /**
     * Enter is consumed for every action: down shows the pressed state, and up clears it, clicks,
     * then calls the subclass key hook. Other keys return false so that default handling runs.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                setPressed(true);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                setPressed(false);

                performClick();
                notifyKeyListener();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wants a square of twice the radius: EXACTLY takes the parent's size, AT_MOST caps the
        // wanted size at it, and UNSPECIFIED uses the wanted size. For example, radius 20 under
        // AT_MOST 30 measures 30.
        int dimen = (int)(radius * 2);
        int w;
        int h;

        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                w = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                w = Math.min(dimen, MeasureSpec.getSize(widthMeasureSpec));
                break;
            default:
                w = dimen;
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                h = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                h = Math.min(dimen, MeasureSpec.getSize(heightMeasureSpec));
                break;
            default:
                h = dimen;
        }

        setMeasuredDimension(w, h);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Moves the ripple's origin to the touch point before normal touch handling runs.
        rippleDrawable.setHotspot(event.getX(), event.getY());
        return super.onTouchEvent(event);
    }

    public void setColor(int color) {
        this.color = color;
        setColorInternal(this.color);
    }

    /**
     * Repaints only the face layer and leaves color untouched, so a subclass can show a passing
     * color and later return to the stored one.
     */
    protected void setColorInternal(int color) {
        // Layer 0 is the GradientDrawable face built in initRipple.
        GradientDrawable gd = (GradientDrawable)rippleDrawable.getDrawable(0);
        gd.setColor(ColorStateList.valueOf(color));
        invalidate();
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
        setHighlightInternal(this.highlightColor);
    }

    /**
     * Changes only the ripple color; highlightColor keeps the stored value.
     */
    protected void setHighlightInternal(int color) {
        rippleDrawable.setColor(ColorStateList.valueOf(color));
        invalidate();
    }

    public void setIcon(int iconResId) {
        loadIcon(null, iconResId);
    }

    public void setIconColor(int color) {
        iconPaint.setColor(color);
        invalidate();
        this.iconColor = color;
    }

    /**
     * Any size other than SMALL uses the large dimension. Since the radius drives measurement, the
     * outline and drawing, all three are refreshed.
     */
    public void setSize(ButtonSize size) {
        switch (size) {
            case SMALL:
                radius = getResources().getDimensionPixelSize(FabDimenIds.smallSize) * 0.5f;
                break;
            default:
                radius = getResources().getDimensionPixelSize(FabDimenIds.largeSize) * 0.5f;
                break;
        }
        requestLayout();
        invalidateOutline();
        invalidate();
    }

    /**
     * Accepts the ripple as this view's own drawable so that its invalidation callbacks redraw the
     * view.
     */
    @Override
    protected boolean verifyDrawable(Drawable dr) {
        return dr == rippleDrawable || super.verifyDrawable(dr) ;
    }
}
