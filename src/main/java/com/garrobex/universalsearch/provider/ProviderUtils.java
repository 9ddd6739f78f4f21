package com.garrobex.universalsearch.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.garrobex.profile.ProfileManager;

import java.io.ByteArrayOutputStream;

/**
 * Helpers shared by the universal search providers.
 */
public final class ProviderUtils {

    private ProviderUtils() {
    }

    /**
     * The value of a 'limit' query parameter; 0 when it is missing or not a number.
     */
    public static int parseLimit(String limit) {
        if (limit == null) {
            return 0;
        }
        try {
            return Integer.parseInt(limit.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whether the hybrid agent can reach the other profile, so results of both profiles may be
     * shown.
     */
    public static boolean isHybridAgentAvailable(Context context) {
        return ProfileManager.isCrossProfileEnabled(context);
    }

    /**
     * The drawable resource as PNG bytes; null when it cannot be loaded.
     */
    public static byte[] loadDrawableBytes(Context context, int drawableResId) {
        try {
            return toBytes(context.getDrawable(drawableResId));
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * The drawable as PNG bytes, drawn at its own size (at least 1x1); null without a drawable.
     */
    public static byte[] toBytes(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
