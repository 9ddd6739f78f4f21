package app.profile2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * This class is used to create and render {@link Bitmap}s as a circle
 */
public class CircularBitmapDrawable extends Drawable {
    /**
     * This paint carries the BitmapShader set in initFromBitmapAndRect, so drawing an oval with it
     * fills the oval with bitmap pixels.
     */
    private final Paint bitmapPaint = new Paint();
    private Bitmap bitmap;
    private RectF bounds;
    /**
     * When the border is hidden this is the same object as bounds, not a copy.
     */
    private RectF strokeBounds;
    private final Paint borderPaint = new Paint();
    private boolean borderVisible = false;

//-------------------------------------------------------------------
//Ctor
//-------------------------------------------------------------------
    /**
     * Create a {@link CircularBitmapDrawable} object
     * @param resources a {@link Resources} object
     * @param bitmapResId a drawable resource Id
     */
    public CircularBitmapDrawable(final Resources resources, final int bitmapResId) {
        initFromBitmap(BitmapFactory.decodeResource(resources, bitmapResId));
    }

    /**
     * Create a {@link CircularBitmapDrawable} from {@link Bitmap}
     * @param bitmap the {@link Bitmap} to use
     */
    public CircularBitmapDrawable(Bitmap bitmap) {
        initFromBitmap(bitmap);
    }

    /**
     * Create a {@link CircularBitmapDrawable} from {@link Bitmap}
     * scaled to a given {@link Rect}
     * @param bitmap the {@link Bitmap} to use
     * @param rect the rect to use as bounds
     */
    public CircularBitmapDrawable(final Bitmap bitmap, final Rect rect) {
        initFromBitmapAndRect(bitmap, rect);
    }
//-------------------------------------------------------------------
// Public Methods
//-------------------------------------------------------------------

    /**
     * Set the width of the border.
     * @param width the stroke width of the border
     */
    public void setBorderWidth(final float width){
        borderPaint.setStrokeWidth(width);
        // The inset depends on the stroke width, so the draw rect must be rebuilt after the width
        // changes.
        strokeBounds = computeDrawBounds();
    }

    @Override
    public void draw(Canvas canvas) {
        // The image is also drawn into the inset rect. With 100x100 bounds and a stroke width of
        // 4, both ovals span 2 to 98, so the centred stroke stays inside the bounds.
        canvas.drawOval(strokeBounds, bitmapPaint);
        if (borderVisible){
            canvas.drawOval(strokeBounds, borderPaint);
        }
    }

    @Override
    public int getAlpha() {
        return bitmapPaint.getAlpha();
    }

    @Override
    public int getIntrinsicHeight() {
        // This is the size of the scaled bitmap, which is the rect given at construction, not the
        // size of the source bitmap.
        return bitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getOpacity() {
        // The area outside the circle is never drawn, so the drawable cannot be opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The rect is updated in place, so a strokeBounds that aliases bounds follows the change
        // as well.
        this.bounds.set(bounds);
        strokeBounds = computeDrawBounds();
        super.onBoundsChange(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        // Skips invalidation when the alpha value has not changed.
        if (bitmapPaint.getAlpha() != alpha){
            bitmapPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Makes the border of the circle visible or not
     * @param visible true to make it visible, invisible otherwise
     */
    public void setBorderVisible(final boolean visible){
        borderVisible = visible;
        // Calls invalidateSelf so the new rect is used on the next draw.
        strokeBounds = computeDrawBounds();
        invalidateSelf();
    }
    //-------------------------------------------------------------------
    // Private
    //-------------------------------------------------------------------
    private void initFromBitmap(Bitmap bitmap){
        // If decodeResource fails it returns null, and getWidth then throws a
        // NullPointerException.
        initFromBitmapAndRect(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }

    private void initFromBitmapAndRect(final Bitmap bitmap, final Rect rect){
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFF989897);
        borderPaint.setAntiAlias(true);
        // bounds must exist before setBounds, because setBounds triggers onBoundsChange, which
        // writes into it.
        bounds = new RectF(rect);
        setBounds(rect);
        // A zero-width or zero-height rect makes createScaledBitmap throw. Passing false means the
        // scaling is not filtered.
        this.bitmap = Bitmap.createScaledBitmap(bitmap, rect.width(), rect.height(), false);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        // With CLAMP, edge pixels are repeated wherever the oval reaches past the bitmap.
        bitmapPaint.setShader(new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

    }

    private RectF computeDrawBounds(){
        if (!borderVisible){
            // Returns bounds itself, so later changes to bounds apply without recomputing.
            return  bounds;
        }
        // A fresh copy is made on every call, so the inset never builds up over repeated calls.
        strokeBounds = new RectF(bounds);
        strokeBounds.inset(borderPaint.getStrokeWidth() / 2, borderPaint.getStrokeWidth() / 2);
        return strokeBounds;
    }
}
