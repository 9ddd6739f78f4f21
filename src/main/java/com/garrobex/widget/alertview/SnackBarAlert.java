/*
 * Describes a snack bar alert made of a message inherited from InternalAlert, an optional text
 * button set from a string or a resource id, an optional content description for that button, and
 * a display duration in milliseconds. Callers configure it directly or through the chained
 * Builder, and every setter calls ensureModifiable, so configuration fails once the alert is
 * realized. realizeView checks that a message is set, marks the alert realized and passes the
 * alert to a SnackBarView; createView is not used on this path and returns null.
 */
package com.garrobex.widget.alertview;

import android.content.Context;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

public final class SnackBarAlert extends InternalAlert {

    private final Button button = new Button();
    /**
     * Stays zero until a duration is set, and setDurationMillis rejects negative values, so it is
     * never below zero.
     */
    private long duration = 0;



    /*package*/ Button getButton() {
        return button;
    }

    public void setButtonText(CharSequence text) {
        ensureModifiable();
        button.setText(text);
    }

    public void setButtonResId(int resourceId) {
        ensureModifiable();
        button.setResourceId(resourceId);
    }

    public void setButtonContentDescription(CharSequence contentDescription) {
        ensureModifiable();
        button.setContentDescription(contentDescription);
    }

    public void setDurationMillis(long millis) {
        ensureModifiable();
        if(millis < 0) {
            throw new IllegalArgumentException("Duration cannot be negative");
        }
        duration = millis;
    }

    public void setDuration(Duration duration) {
        ensureModifiable();
        if(duration == null) {
            throw new IllegalArgumentException("Duration cannot be null");
        }
        // Delegates to setDurationMillis, so a Duration that reports a negative value is rejected
        // there as well.
        setDurationMillis(duration.getMillis());
    }

    /*package*/ long getDurationMillis() { return duration; }

    private void validateMessage() {
        message.validate();
    }

    @Override
    View realizeView(Context context, ViewGroup parent, AlertView.SavedState savedState, final int[] insets) {
        // Order matters: validation throws before markRealized, so an alert with no message stays
        // in the CREATED state and can still be changed.
        validateMessage();
        markRealized();
        return new SnackBarView(context, this, savedState, insets);
    }

    @Override
    protected View createView(Context context, ViewGroup parent) {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    static final class Button {

        /**
         * NONE until either button setter runs, and both setters switch it to TEXT.
         */
        enum ButtonType {
            NONE,
            TEXT
        }

        CharSequence text;
        int resourceId;
        ButtonType type = ButtonType.NONE;
        CharSequence contentDescription;

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if(o != null) {
                if(o == this) {
                    result = true;
                } else if(o instanceof Button) {
                    Button button = (Button)o;
                    result = true;
                    // Text and content description are compared only when they are set on this
                    // instance, while type and resource id are always compared.
                    if(text != null) { result = text.equals(button.text); }
                    if(contentDescription != null) { result = result && contentDescription.equals(button.contentDescription); }
                    result = result && (type == button.type);
                    result = result && (resourceId == button.resourceId);
                }
            }
            return result;
        }

        public void setText(CharSequence text) {
            checkMessage(text);
            if(text == null || text.length() == 0) {
                throw new IllegalArgumentException("Cannot set an empty text for the button");
            }
            type = ButtonType.TEXT;
            this.text = text;
            // Clearing the id keeps text and resource id mutually exclusive, as with the message
            // in InternalAlert.
            resourceId = NO_RESOURCE_ID;
        }

        public void setResourceId(int resourceId) {
            checkResourceId(resourceId);
            type = ButtonType.TEXT;
            text = null;
            this.resourceId = resourceId;
        }

        public void setContentDescription(CharSequence contentDescription) {
            // The content description must be non-null and non-empty, and it is stored
            // independently of the text or the id.
            checkMessage(contentDescription);
            this.contentDescription = contentDescription;
        }
    }

    /**
     * Builder helper for building a SnackBar
     */
    public static class Builder {

        /**
         * Every Builder call changes this one instance, and build returns it without a copy, so
         * calls made on the builder after build still change the returned alert until it is
         * realized.
         */
        private final SnackBarAlert alert;

        public Builder() {
            alert = new SnackBarAlert();
        }

        public Builder addAction(AlertAction action) {
            alert.addAction(action);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            alert.setMessage(message);
            return this;
        }

        public Builder setMessageResId(int resourceId) {
            alert.setMessageResId(resourceId);
            return this;
        }

        public Builder setButtonText(CharSequence text) {
            alert.setButtonText(text);
            return this;
        }

        public Builder setButtonResId(int resourceId) {
            alert.setButtonResId(resourceId);
            return this;
        }

        public Builder setButtonContentDescription(CharSequence contentDescription) {
            alert.setButtonContentDescription(contentDescription);
            return this;
        }

        public Builder setDurationMillis(long millis) {
            alert.setDurationMillis(millis);
            return this;
        }

        public Builder setDuration(Duration duration) {
            alert.setDuration(duration);
            return this;
        }

        public SnackBarAlert build() {
            return alert;
        }
    }
}
