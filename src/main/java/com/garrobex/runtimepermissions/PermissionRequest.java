package com.garrobex.runtimepermissions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.permissions.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Request handed to PermissionRequestActivity, either as a parcel extra or registered by id. Only
 * the fields written in writeToParcel survive parcelling. Context and listener are not written, so
 * an unparcelled request has both null until it is rebuilt through PermissionRequestBuilder.
 */
public class PermissionRequest implements Parcelable {
    private Context context = null;
    private final String requestText;
    private final PendingIntent pendingIntent;
    private final Intent resultIntent;
    private final List<RuntimePermission> permissions;
    private PermissionCallback listener = null;
    private final int requestCode;
    private final int flags;
    private final int iconRes;
    private final boolean enabled;
    private final boolean rationaleEnabled;
    private final boolean forceDialog;
    private final boolean settingsOption;

    Context getContext() {
        return context;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Intent getResultIntent() {
        return resultIntent;
    }

    public PermissionCallback getListener() {
        return listener;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public List<RuntimePermission> getPermissions() {
        return permissions;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isForceDialog() {
        return forceDialog;
    }

    boolean isSettingsOption() {
        return settingsOption;
    }

    /**
     * Indicates whether rationale is shown for permissions requested
     * @return True if rationale is enabled otherwise false
     */
    public boolean isRationaleEnabled() {
        return rationaleEnabled;
    }

    /**
     * Returns the configured enabled setting
     * @return True if the request is enabled otherwise false
     */
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel format. The Parcel constructor reads the same fields in
        // the same order, so adding, moving or dropping a field means changing both together.
        // Booleans go out as ints, except settingsOption, which is a single trailing byte.
        dest.writeInt(forceDialog   ? 1 : 0);
        dest.writeString(requestText);
        dest.writeParcelable(pendingIntent, 0);
        dest.writeParcelable(resultIntent, 0);
        // Each RuntimePermission writes its own state and reviewed flag, so progress on the
        // permissions travels with the request.
        dest.writeTypedList(permissions);
        dest.writeInt(requestCode);
        dest.writeInt(this.flags);
        dest.writeInt(iconRes);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(rationaleEnabled ? 1 : 0);
        // Written last so the reader can treat it as optional; the Parcel constructor keeps false
        // if this byte can't be read.
        dest.writeByte((byte)(settingsOption ? 1 : 0));
    }

    public static final Creator<PermissionRequest> CREATOR = new Creator<PermissionRequest>() {
        @Override
        public PermissionRequest createFromParcel(Parcel in) {
            return new PermissionRequest(in);
        }

        @Override
        public PermissionRequest[] newArray(int size) {
            return new PermissionRequest[size];
        }
    };

    private PermissionRequest(PermissionRequestBuilder builder) {
        requestText = builder.requestText;
        context = builder.context;
        forceDialog = builder.forceDialog;
        settingsOption = builder.settingsOption;
        // The builder's list is shared, not copied; the main builder constructor already made its
        // own copy.
        permissions = builder.permissions;
        listener = builder.listener;
        pendingIntent = builder.pendingIntent;
        resultIntent = builder.resultIntent;
        requestCode = builder.requestCode;
        flags = builder.flags;
        iconRes = builder.iconRes;
        enabled = builder.enabled;
        rationaleEnabled = builder.rationaleEnabled;
    }

    private PermissionRequest(Parcel in) {
        forceDialog = 1 == in.readInt();
        requestText = in.readString();
        // Both use this class's loader; a null written by writeParcelable reads back as null.
        pendingIntent = in.readParcelable(PermissionRequest.class.getClassLoader());
        resultIntent = in.readParcelable(PermissionRequest.class.getClassLoader());
        // Always a fresh list here, even when zero permissions were written.
        permissions = new ArrayList<>();
        in.readTypedList(permissions, RuntimePermission.CREATOR);
        requestCode = in.readInt();
        flags = in.readInt();
        iconRes = in.readInt();
        enabled = 1 == in.readInt();
        rationaleEnabled = 1 == in.readInt();
        boolean tempSettingsOption = false;
        try {
            tempSettingsOption = 0 != in.readByte();
        } catch (Exception ignored) {
            // Keep the default if the settings flag can't be read
        }
        settingsOption = tempSettingsOption;
    }

    public static class PermissionRequestBuilder {
        private boolean forceDialog;
        private boolean settingsOption;
        private String requestText;
        private Context context;
        private List<RuntimePermission> permissions;
        private PermissionCallback listener;
        private PendingIntent pendingIntent;
        private Intent resultIntent;
        private int requestCode;
        private int flags;
        private int iconRes;
        /**
         * Requests are enabled unless setEnabled(false) is called; rationale, forceDialog and
         * settingsOption default to false.
         */
        private boolean enabled = true;
        private boolean rationaleEnabled;

        /**
         * Constructs a builder with required values
         * @param context Context
         * @param permissions Permissions requested
         * @param listener Completion callback
         */
        public PermissionRequestBuilder(Context context, List<RuntimePermission> permissions, PermissionCallback listener) {
            // Context and listener are the only required values; both are checked before anything
            // is stored.
            if (context == null) {
                throw new IllegalArgumentException("Expect non-null context");
            }

            if (listener == null) {
                throw new IllegalArgumentException("Expect a valid listener");
            }

            this.context = context;
            this.listener = listener;

            // Other variables are initialized to default values
            forceDialog = false;
            settingsOption = false;
            requestText = "";
            // Copies the caller's list so later changes to it don't reach the request. A null list
            // throws NullPointerException here.
            this.permissions = new ArrayList<>(permissions);
            requestCode = 0;
            flags = 0;
            iconRes = 0;
        }

        /**
         * Rebuilds an existing request so a new context can be attached with setContext. The
         * permissions list is shared with the source request, so state changes made through either
         * are seen by both.
         */
        public PermissionRequestBuilder(final PermissionRequest request) {
            context = request.context;
            listener = request.listener;
            forceDialog = request.forceDialog;
            settingsOption = request.settingsOption;
            requestText = request.requestText;
            permissions = request.permissions;
            pendingIntent = request.pendingIntent;
            requestCode = request.requestCode;
            flags = request.flags;
            iconRes = request.iconRes;
            enabled = request.enabled;
            rationaleEnabled = request.rationaleEnabled;
        }

        /**
         * Builds the request.
         * @return PermissionRequest
         */
        public PermissionRequest build() {
            return new PermissionRequest(this);
        }

        /**
         * Sets the context for the request.
         * If the context isn't set, the request keeps the context passed in the constructor.
         * @param context The context to use with the request
         * @return PermissionRequestBuilder
         */
        PermissionRequestBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Sets whether or not the request should always show the dialog.
         * @param forceDialog True to force showing dialog
         * @return PermissionRequestBuilder
         */
        public PermissionRequestBuilder setForceDialog(boolean forceDialog) {
            this.forceDialog = forceDialog;
            return this;
        }

        /**
         * Sets the settings option flag
         * @param option True to enable the Settings option
         * @return PermissionRequestBuilder
         */
        public PermissionRequestBuilder setSettingsOption(boolean option){
            settingsOption = option;
            return this;
        }

        /**
         * Sets the listener for result callbacks.
         * @param listener PermissionCallback
         * @return PermissionRequestBuilder
         */
        PermissionRequestBuilder setListener(final PermissionCallback listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Sets the pending intent of the request.
         * @param pendingIntent PendingIntent
         * @return PermissionRequestBuilder
         */
        public PermissionRequestBuilder setPendingIntent(final PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }

        /**
         * Sets whether rationale should be shown for the permissions requested
         * @param enabled True for rationale, false for default behavior
         * @return PermissionRequestBuilder
         */
        public PermissionRequestBuilder setRationaleEnabled(final boolean enabled) {
            rationaleEnabled = enabled;
            return this;
        }

        /**
         * Enables or disables the entire request.
         * @param enabled Enables or disables the request
         * @return PermissionRequestBuilder
         */
        public PermissionRequestBuilder setEnabled(final boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }
}
