package com.garrobex.widget.tags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.profile2.CircularBitmapDrawable;
import codec.AddressListCodec.TagFlag;
import io.util.IOUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.EnumSet;

/**
 * This is a base class for tags.
 */
public class BaseTag {

    Context context;
    private boolean expanded = false;
    private boolean visible = false;
    /**
     * Stays -1 until buildDrawable runs. Before that, updateWidth returns false for any
     * non-negative width unless the text is ellipsized.
     */
    private int textWidth = -1;
    /**
     * Indicates that the text has been ellipsized.
     */
    private boolean ellipsized = false;

    Bitmap icon;

    private TagChangeListener listener = null;

    /**
     * The underlying datatype this Tag represents
     */
    private Object data;

    TextPaint paint;

    TagStyle style;

    /**
     * Upper bound on the tag width. buildDrawable subtracts the icon, the gap and the end margin
     * from it before ellipsizing the text.
     */
    int maxWidth;

    /**
     * @param width The width of the image.
     * @param image The image.
     * @param text  The string to draw.
     * @param pad   The horizontal padding.
     */
    private Drawable drawTag(int width, Bitmap image, CharSequence text, int pad) {
        // An alignment of 1 places the image on the right.
        boolean alignRight = style.alignment == 1;
        int imgWidth = style.iconWidth;
        int margin = style.gap;
        int imgPadding = style.padding;
        // The tag is as tall as the icon plus padding above and below. For example, iconWidth 32
        // and padding 4 give a 40 px bitmap.
        int height = imgWidth + 2 * imgPadding;
        // Needs a positive width and height, and a non-null style. buildDrawable therefore
        // requires init to have been given a style.
        Bitmap empty = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable drawable = new BitmapDrawable(context.getResources(), empty);
        drawable.setBounds(0, 0, width, height);
        Canvas canvas = new Canvas(empty);
        int imgMaxX = width - pad;
        int imgMaxY = height - imgPadding;

        // The background is drawn first so that the image and the text paint over it. It is inset
        // by pad horizontally and by the padding vertically.
        int drawableId = getIconRes();
        if (drawableId > 0) {
            Drawable backgroundImg = context.getResources().getDrawable(drawableId);
            backgroundImg.setBounds(pad, imgPadding, imgMaxX, imgMaxY);
            backgroundImg.draw(canvas);
        }

        if (image != null) {
            // Calculate the translation for the image.
            int imgXOffset = alignRight ? width - imgMaxY - pad : 0;

            // Offset everything we draw by this amount.
            canvas.translate(imgXOffset, 0);

            // Create the circular bitmap drawable, and draw it on the canvas.
            Rect bounds = new Rect(0, 0, height, height);
            CircularBitmapDrawable img = new CircularBitmapDrawable(image, bounds);
            img.setBounds(pad, imgPadding, imgMaxY, imgMaxY);
            img.draw(canvas);

            // Remove the translation caused by us drawing the icon.
            canvas.translate(-imgXOffset, 0);
        }

        float xAxis;
        float yAxis = baselineY(paint, height);

        // This is more or less dependant on the alignment option.
        if (image != null) {
            // With an image, the text starts after the gap and the space pad. When left-aligned it
            // also skips the icon width.
            xAxis = margin + pad;

            if (!alignRight)
                xAxis += imgWidth;
        } else {
            // Without an image, the text is centred with integer division. For example, width 121
            // and text 60 give x = 30.
            xAxis = (width - (int) Math.floor(paint.measureText(text, 0, text.length()))) / 2;
        }

        // The colour is set on every draw so that a subclass's getTextColorRes takes effect on
        // this tag's own paint copy.
        paint.setColor(context.getResources().getColor(getTextColorRes()));
        canvas.drawText(text, 0, text.length(), xAxis, yAxis, paint);
        return drawable;
    }

    /**
     * Computes baseline y coordinate of text, vertically centered within given layout.
     *
     * @param paint  Paint to get dimensions of text.
     * @param layout Layout to center vertically within.
     * @return Baseline corresponding to vertical center of layout within paint's text size.
     */
    protected static float baselineY(TextPaint paint, int layout) {
        // The bounds of "a" stand in for the text height. For example, layout 40 and textHeight 10
        // give a baseline of 40 - 15 = 25.
        Rect bounds = new Rect();
        paint.getTextBounds("a", 0, 1, bounds);
        int textHeight = bounds.bottom - bounds.top;
        return layout - (layout - textHeight) / 2;
    }

    protected void setListener(TagChangeListener listener) {
        this.listener = listener;
    }

    public void setExpanded(boolean isExpanded) {
        this.expanded = isExpanded;
    }

    /**
     * setData registers this on BaseTagData, so changes to the data reach the tag listener.
     */
    private final BaseTagData.DataChangeListener dataListener = new BaseTagData.DataChangeListener() {
        @Override
        public void onDataChanged() {
            notifyListener();
        }
    };

    protected void notifyListener() {
        // Reads the field once so that a listener swapped between the check and the call cannot
        // cause a null dereference.
        TagChangeListener lis = listener;
        if (lis != null)
            lis.onTagChanged(this);
    }

    /**
     * Update the tag width.
     *
     * @param width The width of the tag.
     * @return true if the underlying Drawable has changed, false otherwise.
     */
    public boolean updateWidth(int width) {
        // An unchanged width never needs a redraw. Ellipsized text may gain or lose characters on
        // any change. Full text only needs a redraw when the width shrinks below textWidth.
        if (width == maxWidth)
            return false;

        maxWidth = width;

        if (ellipsized)
            return true;

        return width < textWidth;
    }

    public CharSequence getText() {
        // Prefers the BaseTagData text and falls back to getDataString when that text is null or
        // empty.
        CharSequence dataString = null;
        Object o = data;
        if (o instanceof BaseTagData)
            dataString = ((BaseTagData) o).getText(getContext());

        if (TextUtils.isEmpty(dataString))
            dataString = getDataString();

        return dataString;

    }

    public int getIconRes() {
        if (style != null && style.rounded)
            return TagDrawableIds.ROUNDED_TAG_BACKGROUND;

        return TagDrawableIds.TAG_BACKGROUND;
    }

    Bitmap getIcon() {
        return icon;
    }

    public Context getContext() {
        return context;
    }

    public Object getData() {
        return data;
    }

    public Drawable buildDrawable() {
        int imgWidth = style.iconWidth;
        int margin = style.gap;
        int trailingMargin = style.endMargin;

        // With no icon, no space is reserved for one.
        Bitmap icon = loadIcon(imgWidth);
        imgWidth = icon == null ? 0 : imgWidth;

        float[] widths = new float[1];
        paint.getTextWidths(" ", widths);
        // One space width, rounded. For example, 7.4 px becomes 7.
        int pad = Math.round(widths[0]);
        // Reserve the width of two spaces around the text.
        imgWidth += 2 * pad;

        String dataString = getDataString();

        // The room left for the text. For example, 300 - (32 + 14 + 8 + 8) = 238.
        CharSequence ellipsized = TextUtils.ellipsize(dataString, paint, maxWidth - (imgWidth + margin + trailingMargin), TextUtils.TruncateAt.END);
        int twidth = (int) Math.floor(paint.measureText(ellipsized, 0, ellipsized.length()));
        // The minimum tag width is 50 dp, rounded to pixels. At density 2.0 that is 100 px.
        int minSize = (int) ((50 * context.getResources().getDisplayMetrics().density) + 0.5f);
        twidth = Math.max(minSize, twidth + margin + trailingMargin + imgWidth);
        this.ellipsized = !dataString.contentEquals(ellipsized);

        // Stores the width the full text would need with the same decorations, so updateWidth can
        // tell when a wider tag would show more of it.
        if (this.ellipsized) {
            this.textWidth = (int) Math.floor(paint.measureText(dataString));
            this.textWidth = Math.max(minSize, textWidth + margin + trailingMargin + imgWidth);
        } else {
            this.textWidth = twidth;
        }
        // Draws with the local icon and the fitted width, not with the icon field or maxWidth.
        return drawTag(twidth, icon, ellipsized, pad);
    }

    /**
     * Loads the icon for this tag.
     *
     * @return The icon bitmap, or null if there is no icon.
     */
    protected Bitmap loadIcon(int size) {
        // The data's own icon comes first, then the cache, then the URI. In this class the cache
        // and URI steps return null.
        if (hasIcon())
            return getIcon();

        Bitmap bitmap = loadCachedBitmap(size, size);

        if (bitmap == null)
            bitmap = loadBitmap(getUri());

        return bitmap;
    }

    protected Uri getUri() {
        return null;
    }

    protected Bitmap loadCachedBitmap(int width, int height) {
        return null;
    }

    /**
     * Never returns null. Null data gives "", which buildDrawable relies on for contentEquals.
     */
    protected String getDataString() {
        Object o = getData();
        if (o == null)
            return "";

        return o.toString();
    }

    public TextPaint getPaint() {
        return paint;
    }

    /**
     * @param streamUri The uri of the image as a stream.
     * @return The loaded image, or null on error.
     */
    protected Bitmap loadBitmap(Uri streamUri) {
        // Returns null for a null URI or a missing file. BitmapFactory also yields null when the
        // stream cannot be decoded.
        Bitmap image = null;
        if (streamUri == null)
            return image;

        InputStream s;
        try {
            s = context.getContentResolver().openInputStream(streamUri);
        } catch (FileNotFoundException e) {
            Log.e("BaseTag", "Failed to load bitmap", e);
            return null;
        }

        try {
            image = BitmapFactory.decodeStream(s);
        } finally {
            IOUtils.closeQuietly(s);
        }
        return image;
    }


    protected EnumSet<TagFlag> getOptions() {
        return EnumSet.noneOf(TagFlag.class);
    }

    protected String getDisplayText() {
        return getDataString();

    }

    public interface ChangeCallback {
        void onChanged();
    }

    public interface OnDeleteClickable {
        void setOnDeleteClickListener(TagClickListener listener);
    }

    /**
     * rounded selects the rounded background and makes the text single-line. textSize is applied
     * to the paint in init.
     */
    public static class TagStyle {
        public int iconWidth;
        public int gap;
        public int endMargin;
        public float textSize;
        public int padding;
        public int alignment;
        public boolean rounded;
    }

    public int getTextColorRes() {
        return ColorRes.TAG_TEXT;
    }

    public void init(Context context, Object data, TextPaint paint, int maxWidth, TagStyle style) {
        this.context = context;
        setData(data);
        // Copies the caller's paint, so later setColor and setTextSize calls here do not change
        // it.
        if (paint == null)
            this.paint = new TextPaint();
        else
            this.paint = new TextPaint(paint);
        if (style != null)
            this.paint.setTextSize(style.textSize);
        this.maxWidth = maxWidth;
        this.style = style;
    }

    public boolean isTextSingleLine() {
        return style != null && style.rounded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    boolean hasIcon() {
        final Object o = data;
        if (o != null && o instanceof BaseTagData)
            return ((BaseTagData) o).hasIcon();
        return false;
    }

    protected boolean hasData() {
        return getData() != null;
    }

    void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    /**
     * Unregisters from the old data first so it stops notifying this tag. Passing the same object
     * again unregisters and then re-registers it.
     */
    public void setData(Object data) {
        final Object o = this.data;
        if (o != null && o instanceof BaseTagData)
            ((BaseTagData) o).setDataChangeListener(null);

        this.data = data;

        if (data != null && data instanceof BaseTagData)
            ((BaseTagData) data).setDataChangeListener(dataListener);
    }

    public View getView() {
        return null;
    }

    public interface TagChangeListener {
        void onTagChanged(BaseTag tag);
    }

    public interface TagClickListener {
        void onTagClicked(BaseTag tag);
    }
}
