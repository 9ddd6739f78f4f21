package com.garrobex.alert;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

/**
 * An alert object that can be used to display inline alerts in the Hub.
 */
public final class AlertMessage implements Parcelable {

    /**
     * The mode in which the inline alert is to be displayed.
     */
    public enum AlertMode {
        DEFAULT,

        COACH_MARK,

        HIGH_PRIORITY,

        CONFIRMATION,

        ATTENTION,

        IFTTT,

        CANCEL,

        DEFAULT_CENTERED
    };

    /**
     * The source of the alert message. Passing {@link AlertSource#HUB_NAVIGATION_ALL}
     * or {@link AlertSource#EMAIL_ACCOUNT_ALL} with any mode other than
     * {@link AlertMode#CANCEL} makes {@link #show(Context)} throw an
     * {@link IllegalArgumentException} when the Hub receives the alert object itself.
     */
    public enum AlertSource {
        REMOTE_SEARCH_NO_NETWORK,

        SEARCH,

        FILTER,

        EMAIL_FOLDER_SYNC_STATUS,

        SOCIAL_NOTIFICATION_ACCESS,

        EMAIL_ACCOUNT_SECURITY,

        EMAIL_ACCOUNT_ERROR,

        SNOOZE_CONNECTIVITY_REQUIRED,

        EMAIL_ACCOUNT_SYNCING,

        HUB_NAVIGATION_ALL,

        EMAIL_ACCOUNT_ALL,

        UNSPECIFIED
    }

    /**
     * Mode of that alert.
     */
    private AlertMode mode = AlertMode.DEFAULT;

    /**
     * The source of the alert message.
     */
    private AlertSource source = AlertSource.UNSPECIFIED;

    /**
     * Message text of the alert.
     */
    private CharSequence message = "";

    /**
     * Resource id of the icon to be used when displaying the alert.
     * The resource must be defined in the package provided by {@link #packageName}.
     */
    private int iconResourceId;

    /**
     * The string representation of the resource ID of the icon to be used when displaying the alert.
     */
    private String iconResourceString;

    /**
     * Intent filled in by the developer to launch an activity when clicked.
     */
    private Intent inlineIntent;

    /**
     * Source package name of the message, sent along with the icon so that the
     * resource id can be resolved. Defaults to the infrastructure package, or to
     * the package name of the Context when one is given.
     */
    private String packageName = "com.garrobex.infrastructure";

    /**
     * Builder for an {@link AlertMessage}.
     * @see AlertMessage
     */
    public static final class Builder {

        AlertMessage mAlert;

        /**
         * Constructs a new builder with an empty alert that uses the default
         * infrastructure package name.
         * @see #Builder(Context)
         */
        public Builder() {
            mAlert = new AlertMessage();
        }

        /**
         * Constructs a new builder around the given alert. Changes made through
         * this builder modify that alert.
         * @param other the alert to base the new builder on.
         */
        public Builder(AlertMessage other) {
            // Wraps the given instance without copying it, so setters here also change that alert.
            mAlert = Preconditions.checkNotNull(other, "alert cannot be null");
        }

        /**
         * Constructs a new builder with an empty alert.
         * @param context the application context that will be displaying the alert
         */
        public Builder(Context context) {
            mAlert = new AlertMessage(context);
        }

        /**
         * Returns the alert configured by this builder.
         * @return the alert object
         */
        public AlertMessage build() {
            // Returns the same instance on every call, so setters called after build still change
            // the built alert.
            return mAlert;
        }

        /**
         * @param resId resource id of the icon to be used when displaying the alert.
         *              The resource must be defined in the package provided by packageName.
         * @return the builder
         */
        public Builder setIconResourceId(int resId) {
            // Any int is accepted; unlike the string form, it is not validated.
            mAlert.setIconResourceId(resId);
            return this;
        }

        /**
         * @param resId string representation of the resource ID of the icon to be used when displaying the alert.
         *              The resource must be defined in the package provided by packageName.
         * @return this builder
         * @throws IllegalArgumentException if resId is null or empty
         */
        public Builder setIconResourceString(String resId) {
            mAlert.setIconResourceString(resId);
            return this;
        }

        /**
         * If set, the intent is sent along with the alert.
         * @param intent the intent for the clickable element of the alert
         * @return the builder
         */
        public Builder setIntent(Intent intent) {
            mAlert.setIntent(intent);
            return this;
        }

        /**
         * This is the text that will be shown in the Hub when using an inline alert.
         * <p>Calling this method with null or an empty string throws an {@link IllegalArgumentException}.
         * @param message the message text
         * @return the builder
         */
        public Builder setMessage(CharSequence message) {
            mAlert.setMessage(message);
            return this;
        }

        /**
         * Specifies the mode in which the alert is to be displayed.
         * @param mode the mode to display the alert in
         * @return the builder
         */
        public Builder setMode(AlertMode mode) {
            mAlert.setMode(mode);
            return this;
        }

        /**
         * Sets the source of the alert, which tells what is cancelled when
         * {@link AlertMode#CANCEL} is used.
         * @param source of the {@link AlertMessage}
         * @return the builder
         */
        public Builder setSource(AlertSource source) {
            mAlert.setSource(source);
            return this;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums go out as ordinals. The parcel constructor reads fields in exactly this order, and
        // reordering the enum constants changes what the other side decodes.
        dest.writeInt(mode.ordinal());
        dest.writeInt(source.ordinal());
        TextUtils.writeToParcel(message, dest, flags);
        dest.writeValue(inlineIntent);
        dest.writeString(packageName);
        // A null icon string goes out as "", so a parceled copy holds "" instead of null.
        dest.writeString(iconResourceString == null ? "" : iconResourceString);
        dest.writeInt(iconResourceId);
    }

    public static final Creator<AlertMessage> CREATOR = new Creator<AlertMessage>() {
        @Override
        public AlertMessage createFromParcel(Parcel in) {
            return new AlertMessage(in);
        }

        @Override
        public AlertMessage[] newArray(int size) {
            return new AlertMessage[size];
        }
    };

    /**
     * Legacy extras for older Hub versions. Only the icon string is sent, never iconResourceId,
     * and the source is reduced to one boolean.
     */
    private void putExtras(Intent intent) {
        intent.putExtra("info_icon", iconResourceString);
        intent.putExtra("package_name", packageName);
        intent.putExtra("type", mode);
        intent.putExtra("message", message);
        // SOCIAL_NOTIFICATION_ACCESS is the only source the legacy format can express.
        intent.putExtra("notificationAccessAlert", source == AlertSource.SOCIAL_NOTIFICATION_ACCESS);
        intent.putExtra("inlineAlertIntent", inlineIntent);

    }

    /**
     * Throws an exception if the string is null or empty. Strings set explicitly
     * by the developer cannot be empty.
     * @param string the string to be validated
     * @throws java.lang.IllegalArgumentException if the string is null or empty
     */
    private void checkNotEmpty(CharSequence string) {
        if (string == null) {
            throw new IllegalArgumentException("Cannot set null string");
        }
        if (string.length() == 0) {
            throw new IllegalArgumentException("Cannot set an empty string");
        }
    }

    /**
     * Helper function used to determine if two Intents are functionally
     * equivalent
     *
     * @param intentA the first Intent
     * @param intentB the second Intent
     * @return true if the Intents are functionally equivalent
     * @see android.content.Intent#filterEquals(android.content.Intent)
     */
    private boolean intentsEqual(Intent intentA, Intent intentB) {
        // Two null intents are equal. filterEquals compares action, data, type, component and
        // categories but not extras.
        return intentA == null ? intentB == null : intentA.filterEquals(intentB);
    }

    /**
     * Hub versions compared per component. For example, "1.5.7-20000" is below because 7 < 8,
     * while "1.5.8.14155" is not.
     */
    private static final int[] HUB_VERSION_THRESHOLDS = new int[]{1, 5, 8, 14155};

    /**
     * Returns true only if the first differing numeric component is lower. A different component
     * count, all components equal, or a "DEV" component before any difference all give false.
     */
    private boolean isVersionBelowMinimum(String version) {
        // split the version into its parts
        final String[] tokens = version.split("[\\.-]");

        // lengths should match, otherwise something odd happened
        if (tokens.length != HUB_VERSION_THRESHOLDS.length) {
            return false;
        }

        for (int i = 0; i < tokens.length; i++) {
            try {
                // A non-numeric component other than "DEV" is skipped, and comparison goes on with
                // the next one.
                int value = Integer.parseInt(tokens[i]);
                if (value == HUB_VERSION_THRESHOLDS[i]) {
                    continue;
                } else if (value < HUB_VERSION_THRESHOLDS[i]) {
                    return true;
                } else {
                    return false;
                }
            } catch (NumberFormatException e) {
                if ("DEV".equals(tokens[i])) {
                    // assume that someone built their own version
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Broadcasts the intent to the lowest serial profile when cross-profile is
     * enabled, otherwise to the profile named by the intent or the current one.
     *
     * @param context the application context
     * @param intent the alert intent
     */
    private void sendAlert(Context context, Intent intent) {
        // With cross-profile enabled the alert always goes to the lowest serial profile, whatever
        // targetProfile holds.
        if (ProfileManager.isCrossProfileEnabled(context)) {
            ProfileManager.sendBroadcast(context, ProfileManager.getLowestSerialProfile(context), intent);
        } else {
            // A missing or negative serial means the current profile.
            long targetProfileSerial = intent.getLongExtra("targetProfile", -1L);
            if (targetProfileSerial < 0 || ProfileManager.isCurrentProfile(context, ProfileValue.fromSerialNumber(targetProfileSerial))) {
                context.sendBroadcast(intent);
            } else {
                ProfileManager.sendBroadcast(context, ProfileValue.fromSerialNumber(targetProfileSerial), intent);
            }
        }
    }

    /**
     * Sends an alert broadcast to the Hub.
     *
     * @param context the application context
     */
    public void show(Context context) {
        try {
            // An uninstalled Hub throws NameNotFoundException, caught below, so show does nothing.
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    "com.garrobex.hub", 0);
            if (pi == null) {
                return;
            }

            // setup the latest iteration of the broadcast
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.garrobex.hub",
                    "com.garrobex.hub.ui.HubBroadcastReceiver"));
            intent.setAction("com.garrobex.hub.ui.IN_LINE_ALERT");

            // maintain the package name of the sender, so that we can properly handle icon resources
            packageName = context.getPackageName();

            // Older Hubs get flat extras. Newer ones get the parceled alert, and only for these is
            // the source and mode combination checked.
            if (isVersionBelowMinimum(pi.versionName)) {
                // send the extras for backwards compatibility
                putExtras(intent);
            } else {
                // we can only use our custom inline alert if supported
                // throw exception if the combination of mode and the given source is invalid.
                if ((source == AlertSource.EMAIL_ACCOUNT_ALL || source == AlertSource.HUB_NAVIGATION_ALL) && mode != AlertMode.CANCEL) {
                    // Not caught here; it propagates to the caller of show.
                    throw new IllegalArgumentException("The specified source can only be used with CANCEL");
                }

                // pass in the current alert configuration
                intent.putExtra("alert", this);
            }

            // Sent only after packageName was overwritten with the sender's package, which also
            // changes this object's equality.
            sendAlert(context, intent);
        } catch (PackageManager.NameNotFoundException e) {
            // the hub is not installed
        }
    }

    /**
     * Returns a hash code for this object. Equal objects always have equal hash
     * codes.
     *
     * @return a hash code for this object.
     */
    @Override
    public int hashCode() {
        // Hashes only the message. Equal alerts always share a message, so this stays consistent
        // with equals.
        return toString().hashCode();
    }

    /**
     * Two {@link AlertMessage} objects are considered equal if their mode, source,
     * message, intent, icon and package name are equal.
     *
     * @param obj the reference object with which to compare.
     * @return {@code true} if this object is the same as the obj argument;
     * {@code false} otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AlertMessage) {
            AlertMessage that = (AlertMessage) obj;
            // compare each field individually
            return that.mode == mode
                    && that.source == source
                    && TextUtils.equals(that.message, message)
                    && intentsEqual(that.inlineIntent, inlineIntent)
                    && that.iconResourceId == iconResourceId
                    && TextUtils.equals(that.packageName, packageName)
                    && TextUtils.equals(that.iconResourceString, iconResourceString);
        }
        return false;
    }

    /**
     * Fills this field with the provided resource id.
     * @param resId the resource id of the icon to be displayed in the Hub.
     */
    void setIconResourceId(final int resId) {
        iconResourceId = resId;
    }

    /**
     * Fills this field with the provided string.
     * @param resId the resource id of the icon to be displayed in the Hub as a string.
     */
    void setIconResourceString(String resId) {
        checkNotEmpty(resId);
        iconResourceString = resId;
    }

    /**
     * Fills this field with the provided {@link Intent}.
     * @param intent the intent to be sent with the alert.
     */
    void setIntent(Intent intent) {
        inlineIntent = intent;
    }

    /**
     * Fills this field with the provided text.
     * @param message the message to be displayed in the Hub.
     */
    void setMessage(CharSequence message) {
        checkNotEmpty(message);
        this.message = message;
    }

    /**
     * Fills this field with the provided {@link AlertMode}.
     * @param mode the {@link AlertMode} to be used when displaying the {@link AlertMessage}
     */
    void setMode(AlertMode mode) {
        this.mode = mode;
    }

    /**
     * Fills this field with the provided {@link AlertSource}.
     * @param source the {@link AlertSource} of the {@link AlertMessage}
     */
    void setSource(AlertSource source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // Only the message text, which hashCode depends on.
        return message.toString();
    }

    /**
     * Keeps the field defaults: DEFAULT mode, UNSPECIFIED source, empty message and the
     * infrastructure package.
     */
    private AlertMessage() {
        // defaults set at instantiation time
    }

    private AlertMessage(Context context) {
        // Icon resources are then resolved against the caller's package.
        packageName = context.getPackageName();
    }

    /**
     * Restores all fields from the parcel.
     */
    private AlertMessage(Parcel in) {
        // Must read in writeToParcel order. An ordinal outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        mode = AlertMode.values()[in.readInt()];
        source = AlertSource.values()[in.readInt()];
        message = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        inlineIntent = (Intent) in.readValue(AlertMessage.class.getClassLoader());
        packageName = in.readString();
        iconResourceString = in.readString();
        iconResourceId = in.readInt();
    }
}
