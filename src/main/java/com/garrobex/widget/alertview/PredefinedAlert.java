/*
 * Models an alert's layout, header, body text and zero, one or two action buttons, compares them
 * by value, and flattens them to and from an Android Parcel. writeToParcel writes the fields in a
 * fixed order, and the private Parcel constructor reads them back in the same order, with
 * writeButton and readButton handling each button. CREATOR is the hook the platform uses to
 * rebuild an instance. Optional values are preceded by an int flag, 1 when present and 0 when
 * absent, and enums travel as ordinals. The mode in ActionState decides how many buttons follow in
 * the stream.
 */
package com.garrobex.widget.alertview;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import app.ui.TooltipStyle;

/**
 * Predefined alert model which can be written to and read from a Parcel
 */
public final class PredefinedAlert extends AlertViewBase {

    /**
     * Alert theme
     */
    public enum AlertTheme {
        /**
         * Written to the Parcel by ordinal, so the writer and the reader must agree on the order
         * of these constants.
         */
        NONE,
        DARK,
        BRIGHT
    }

    /**
     * This class defines the button which is displayed on the alert
     */
    public static final class AlertButton {
        /**
         * Defines the text for the button
         */
        CharSequence text;

        /**
         * Defines the drawable which will be the icon on the button
         */
        Drawable image;

        /**
         * Defines the button color
         */
        int color;

        /**
         * Defines the timeout of the button
         */
        long timeout;

        /**
         * Defines the tag of the button
         */
        String tag = "";

        /**
         * Travels as its ordinal in writeButton and is read back through values().
         */
        ButtonType type = ButtonType.NONE;

        /**
         * Parcelled as an int 1 or 0, unlike bold in the text content, which uses a byte.
         */
        boolean enabled;

        AlertButton() {
        }

        /**
         * All available content types of a button
         */
        enum ButtonType {
            NONE,
            TEXT,
            DRAWABLE,
            DISMISS
        }

        /**
         * A null text matches only a null text. The tag is compared only when this side's tag is
         * non-null. The image uses the drawable's own equals.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o == this) {
                return true;
            }

            if (!(o instanceof AlertButton)) {
                return false;
            }
            AlertButton ab = (AlertButton) o;

            boolean isEqual = true;

            // Items can be null
            if (text != null) {
                isEqual = text.equals(ab.text);
            } else {
                isEqual = ab.text == null;
            }

            if (tag != null) {
                isEqual = isEqual && tag.equals(ab.tag);
            }

            if (image != null) {
                isEqual = isEqual && image.equals(ab.image);
            } else {
                isEqual = isEqual && ab.image == null;
            }

            return (isEqual && this.type == ab.type
                    && this.color == ab.color
                    && this.timeout == ab.timeout
                    && this.enabled == ab.enabled);
        }
    }

    /**
     * Base class for all grouped actions.
     */
    static public abstract class ActionGroup {
        ActionGroup() {
        }
    }

    /**
     * Dual action group.
     * Contains a positive and negative action.
     */
    static public final class DualAction extends ActionGroup {
        /**
         * Both buttons are created with the group and never reassigned, so readButton fills them
         * in place.
         */
        final AlertButton negative = new AlertButton();
        final AlertButton positive = new AlertButton();

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o == this) {
                return true;
            }

            if (!(o instanceof DualAction)) {
                return false;
            }
            DualAction sd = (DualAction) o;
            return this.positive.equals(sd.positive) &&
                    this.negative.equals(sd.negative);
        }
    }

    /**
     * Single action group.
     * Contains a single action.
     */
    static public final class SingleAction extends ActionGroup {
        final AlertButton button = new AlertButton();

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o == this) {
                return true;
            }
            if (!(o instanceof SingleAction)) {
                return false;
            }

            SingleAction sa = (SingleAction) o;

            return this.button.equals(sa.button);
        }
    }

    /**
     * Its five fields go into the Parcel as the first five ints, in declaration order.
     */
    static class AlertLayout {
        /**
         * Defines the style of the alert
         */
        TooltipStyle style = TooltipStyle.DEFAULT;

        /**
         * Defines the padding of the alert
         */
        int padding = 0;

        /**
         * Defines the theme of the alert
         */
        AlertTheme theme = AlertTheme.NONE;

        /**
         * Defines the alert width.
         */
        int width;

        /**
         * Defines an alert height.
         */
        int height;

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o == this) {
                return true;
            }

            if (!(o instanceof AlertLayout)) {
                return false;
            }

            AlertLayout al = (AlertLayout) o;

            return this.style == al.style
                    && this.padding == al.padding
                    && this.theme == al.theme
                    && this.width == al.width
                    && this.height == al.height;
        }
    }

    /**
     * The title defaults to an empty string. writeToParcel calls isEmpty on it, so it must not be
     * set to null.
     */
    static class Header2 {
        /**
         * Defines the drawable which will be shown in the header
         */
        Drawable image;

        /**
         * Defines the color of the header
         */
        int color = 0;

        /**
         * Defines the title of the alert
         */
        String title = "";

        Header2() {
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o == this)
                return true;

            if (!(o instanceof Header2))
                return false;

            Header2 h = (Header2) o;

            boolean isEqual = true;

            // Items could be null
            if (this.image != null) {
                isEqual = this.image.equals(h.image);
            } else {
                isEqual = h.image == null;
            }

            if (this.title != null) {
                isEqual = isEqual && this.title.equals(h.title);
            }

            return isEqual && this.color == h.color;
        }
    }

    private final AlertLayout layout = new AlertLayout();
    private final Header2 header = new Header2();

    /**
     * The mode says which of single or dual is in use. After reading from a Parcel, the unused one
     * stays null.
     */
    static class ActionState {

        enum ActionMode {
            NONE,
            SINGLE,
            DUAL
        }

        ActionMode mode = ActionMode.NONE;

        /**
         * Must be non-null when mode is SINGLE, and dual when mode is DUAL, because writeToParcel
         * dereferences them without a check.
         */
        SingleAction single;
        DualAction dual;

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o == this) {
                return true;
            }

            if (!(o instanceof ActionState)) {
                return false;
            }

            ActionState as = (ActionState) o;

            boolean isEqual = true;

            // A null single or dual on this side skips that comparison, leaving the result to the
            // remaining checks.
            if (this.single != null)
                isEqual = this.single.equals(as.single);

            if (this.dual != null)
                isEqual = isEqual && this.dual.equals(as.dual);

            return isEqual && this.mode == as.mode;
        }
    }

    private final ActionState actions = new ActionState();

    public PredefinedAlert() {
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof PredefinedAlert)) {
            return false;
        }

        PredefinedAlert pd = (PredefinedAlert) o;

        // Includes textContent, which is inherited from the base class, alongside the three parts
        // declared here.
        return this.actions.equals(pd.actions) &&
                this.textContent.equals(pd.textContent) &&
                this.header.equals(pd.header) &&
                this.layout.equals(pd.layout);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout comes first as five ints, in the same order the constructor reads them back.
        dest.writeInt(layout.style.ordinal());
        dest.writeInt(layout.padding);
        dest.writeInt(layout.theme.ordinal());
        dest.writeInt(layout.width);
        dest.writeInt(layout.height);

        // Header and button images must be BitmapDrawable instances, or the cast throws
        // ClassCastException. Only the Bitmap is parcelled, and the reader wraps it in a new
        // BitmapDrawable.
        if (header.image != null) {
            dest.writeInt(1);
            dest.writeParcelable(((BitmapDrawable) header.image).getBitmap(), flags);
        } else {
            dest.writeInt(0);
        }

        dest.writeInt(header.color);

        // An empty title is written as absent. The reader then keeps its default empty title, so
        // the value survives the round trip.
        if (!header.title.isEmpty()) {
            dest.writeInt(1);
            dest.writeString(header.title);
        } else {
            dest.writeInt(0);
        }

        // The text is flattened with toString, so any styling spans are dropped. Null and empty
        // text are both written as absent and read back as null.
        if (textContent.text != null && !textContent.text.toString().isEmpty()) {
            dest.writeInt(1);
            dest.writeString(textContent.text.toString());
        } else {
            dest.writeInt(0);
        }

        dest.writeInt(textContent.textColor);
        // Written as a single byte. The reader treats any non-zero byte as true.
        dest.writeByte((byte) (textContent.bold ? 1 : 0));
        // The mode ordinal tells the reader how many buttons follow. For example, DUAL writes 2,
        // then all the positive button's fields, then all the negative's. NONE writes nothing
        // more.
        dest.writeInt(actions.mode.ordinal());

        if (actions.mode == ActionState.ActionMode.SINGLE) {
            writeButton(dest, flags, actions.single.button);
        } else if (actions.mode == ActionState.ActionMode.DUAL) {
            writeButton(dest, flags, actions.dual.positive);
            writeButton(dest, flags, actions.dual.negative);
        }
    }

    /**
     * Writes, in order: the type ordinal, the tag flag and tag, the image flag and bitmap, the
     * text flag and text, the color int, the timeout long and the enabled int. readButton must
     * consume exactly this sequence.
     */
    private void writeButton(Parcel dest, int flags, AlertButton button) {
        dest.writeInt(button.type.ordinal());

        // Calls isEmpty directly, so the tag must be non-null. An empty tag is written as absent
        // and reads back as the default.
        if (!button.tag.isEmpty()) {
            dest.writeInt(1);
            dest.writeString(button.tag);
        } else {
            dest.writeInt(0);
        }

        if (button.image != null) {
            dest.writeInt(1);
            dest.writeParcelable(((BitmapDrawable) button.image).getBitmap(), flags);
        } else {
            dest.writeInt(0);
        }

        // As with the body text, an empty button text becomes absent and is null after reading.
        if (button.text != null && !button.text.toString().isEmpty()) {
            dest.writeInt(1);
            dest.writeString(button.text.toString());
        } else {
            dest.writeInt(0);
        }

        dest.writeInt(button.color);
        dest.writeLong(button.timeout);
        if (button.enabled) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * The overload that takes a loader ignores it and delegates to the one-argument version.
     * Bitmaps are always read with this class's own loader.
     */
    public static final Parcelable.Creator<PredefinedAlert> CREATOR = new Parcelable.ClassLoaderCreator<PredefinedAlert>() {

        @Override
        public PredefinedAlert[] newArray(int size) {
            return new PredefinedAlert[size];
        }

        @Override
        public PredefinedAlert createFromParcel(Parcel in) {
            return new PredefinedAlert(in);
        }

        @Override
        public PredefinedAlert createFromParcel(Parcel source, ClassLoader loader) {
            return createFromParcel(source);
        }
    };

    /**
     * Reads fields in exactly the order and width that writeToParcel wrote them. One mismatched
     * read shifts every later value.
     */
    private PredefinedAlert(Parcel in) {
        this();

        // values()[ordinal] throws ArrayIndexOutOfBoundsException if the stored ordinal is out of
        // range for the enum.
        layout.style = TooltipStyle.values()[in.readInt()];
        layout.padding = in.readInt();
        layout.theme = AlertTheme.values()[in.readInt()];
        layout.width = in.readInt();
        layout.height = in.readInt();

        if (in.readInt() == 1) {
            Bitmap hb = in.readParcelable(PredefinedAlert.class.getClassLoader());
            // Rebuilds the drawable from the bitmap alone, so no other drawable state from before
            // writing is restored.
            header.image = new BitmapDrawable(hb);
        }

        header.color = in.readInt();

        if (in.readInt() == 1) {
            header.title = in.readString();
        }

        if (in.readInt() == 1) {
            // readString yields a String, so the text comes back as a plain String whatever
            // CharSequence was written.
            textContent.text = in.readString();
        }

        textContent.textColor = in.readInt();
        textContent.bold = in.readByte() != 0;
        // single and dual are created only for the mode just read. For NONE both stay null.
        actions.mode = ActionState.ActionMode.values()[in.readInt()];

        if (actions.mode == ActionState.ActionMode.SINGLE) {
            actions.single = new SingleAction();
            readButton(in, actions.single.button);
        } else if (actions.mode == ActionState.ActionMode.DUAL) {
            actions.dual = new DualAction();
            readButton(in, actions.dual.positive);
            readButton(in, actions.dual.negative);
        }
    }

    /**
     * Fills the given button in place. An absent tag keeps the default, and an absent image or
     * text stays null.
     */
    private void readButton(Parcel in, AlertButton button) {
        button.type = AlertButton.ButtonType.values()[in.readInt()];

        if (in.readInt() == 1) {
            button.tag = in.readString();
        }

        if (in.readInt() == 1) {
            Bitmap ib = in.readParcelable(PredefinedAlert.class.getClassLoader());
            button.image = new BitmapDrawable(ib);
        }

        if (in.readInt() == 1) {
            button.text = in.readString();
        }

        button.color = in.readInt();
        button.timeout = in.readLong();
        // Only exactly 1 means enabled, matching the 1 or 0 that writeButton emits.
        button.enabled = in.readInt() == 1;
    }
}
