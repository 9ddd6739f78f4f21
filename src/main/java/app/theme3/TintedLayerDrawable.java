/*
 * Tints a layer drawable with one color through a color filter, using a darker color while it is
 * pressed or focused. The blend mode comes from tintModes, keyed by the tint color, and falls back
 * to SRC_ATOP. isStateful returns true so that state changes reach onStateChange.
 */
package app.theme3;

import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseArray;

public class TintedLayerDrawable
        extends LayerDrawable {
    private final int tintColor;
    private SparseArray<Mode> tintModes;

    public TintedLayerDrawable(Drawable[] layers, int tintColor, SparseArray<Mode> tintModes) {
        super(layers);
        this.tintColor = tintColor;
        this.tintModes = tintModes;
    }

    /**
     * Scales the HSV value by 0.7 and keeps hue and saturation, so a value of 1.0 becomes 0.7; the
     * result is fully opaque whatever the input alpha.
     */
    private int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] * 0.7f;
        return Color.HSVToColor(hsv);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        int state;
        int length = stateSet.length;
        boolean pressed = false;
        for (int i = 0; i < length; i++) {
            if (stateSet[i] == android.R.attr.state_pressed || stateSet[i] == android.R.attr.state_focused) {
                pressed = true;
                break;
            }
        }
        Mode mode = Mode.SRC_ATOP;
        SparseArray sparseArray = this.tintModes;
        if (sparseArray != null) {
            // The lookup key is the tint color value, not a layer index.
            Mode mode2 = (Mode) sparseArray.get(this.tintColor);
            if (mode2 != null) {
                mode = mode2;
            }
        }
        if (pressed) {
            state = darkenColor(this.tintColor);
        } else {
            state = this.tintColor;
        }
        super.setColorFilter(state, mode);
        return super.onStateChange(stateSet);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
