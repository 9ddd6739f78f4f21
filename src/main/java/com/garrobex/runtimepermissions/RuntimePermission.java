/*
 * Describes one permission that a request asks for. Its fixed traits, such as name, dangerous,
 * locked, label and description, come from RuntimePermissionBuilder. Its state and reviewed flag
 * change as PermissionRequestActivity works through the request. It is carried between components
 * as a Parcelable. The read order in the parcel constructor must match writeToParcel exactly.
 * equals and hashCode cover only the fixed traits, so a permission can still be found after its
 * state changes.
 */
package com.garrobex.runtimepermissions;

import android.os.Parcel;
import android.os.Parcelable;

public class RuntimePermission implements Parcelable {
    private final String permissionName;
    private final boolean dangerous;
    private final boolean locked;
    private final int labelRes;
    private final String description;
    private final LearnMoreActivity.LearnMoreInfo learnMoreInfo;
    private boolean overrideRequired;

    public LearnMoreActivity.LearnMoreInfo getLearnMoreInfo() {
        return learnMoreInfo;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getDescription() {
        return description;
    }

    public int getLabelRes() {
        return labelRes;
    }

    /**
     * Starts as Unknown on build. It is parceled by ordinal, so the declaration order of
     * PermissionState is part of the parcel format.
     */
    private PermissionState state;

    PermissionState getState() {
        return state;
    }

    /**
     * Leaves out state and reviewed, so List.remove and lookups in pendingPermissions still match
     * after setState or setReviewed. learnMoreInfo is compared by reference, not with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RuntimePermission that = (RuntimePermission) o;

        if (dangerous != that.dangerous) return false;
        if (locked != that.locked) return false;
        if (labelRes != that.labelRes) return false;
        if (description == null && that.description != null) return false;
        if (description != null && !description.equals(that.description)) return false;
        if (learnMoreInfo != that.learnMoreInfo) return false;
        if (overrideRequired != that.overrideRequired) return false;
        return permissionName.equals(that.permissionName);
    }

    boolean isOverrideRequired() {
        return overrideRequired;
    }

    /**
     * Set by createRationaleDialog. It is parceled but left out of equals and hashCode.
     */
    private boolean reviewed;

    boolean isReviewed() {
        return reviewed;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Uses the same fields as equals, so equal permissions hash alike. A null description or
     * learnMoreInfo simply skips its mixing step.
     */
    @Override
    public int hashCode() {
        int result = permissionName.hashCode();
        result = 31 * result + (dangerous ? 1 : 0);
        result = 31 * result + (locked ? 1 : 0);
        result = 31 * result + labelRes;
        if (description != null) {
            result = 31 * result + description.hashCode();
        }
        if (learnMoreInfo != null) {
            result = 31 * result + learnMoreInfo.hashCode();
        }

        result = 31 * result + (overrideRequired ? 1 : 0);
        return result;
    }

    public static class RuntimePermissionBuilder {
        private final String permissionName;
        private boolean dangerous;
        private boolean locked;
        private int labelRes;
        private String description;
        private LearnMoreActivity.LearnMoreInfo learnMoreInfo;
        private boolean overrideRequired;

        /**
         * A name is required and must be non-empty. The other traits default to false, 0 or null
         * until their setters are called.
         */
        public RuntimePermissionBuilder(String permissionName) {
            if (permissionName == null || permissionName.isEmpty()) {
                throw new IllegalArgumentException("Invalid permission name");
            }

            this.permissionName = permissionName;
        }

        public RuntimePermission build() {
            return new RuntimePermission(this);
        }

        public RuntimePermissionBuilder setDangerous(boolean dangerous) {
            this.dangerous = dangerous;
            return this;
        }

        public RuntimePermissionBuilder setLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public RuntimePermissionBuilder setLearnMoreInfo(final LearnMoreActivity.LearnMoreInfo info) {
            this.learnMoreInfo = info;
            return this;
        }

        public RuntimePermissionBuilder setOverrideRequired(final boolean overrideRequired) {
            this.overrideRequired = overrideRequired;
            return this;
        }

        public RuntimePermissionBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public RuntimePermissionBuilder setLabelRes(int labelRes) {
            this.labelRes = labelRes;
            return this;
        }
    }

    public boolean isDangerous() {
        return dangerous;
    }

    /**
     * Only Granted counts; Unknown, Denied and Blocked all read as not granted.
     */
    public boolean isGranted() {
        return getState() == PermissionState.Granted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    void setReviewed(boolean reviewed) {
        this.reviewed = reviewed;
    }

    void setState(PermissionState state) {
        this.state = state;
    }

    /**
     * The write order must match the parcel constructor. state must be non-null here, since its
     * ordinal is written. learnMoreInfo travels as its string form, or as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(permissionName);
        dest.writeByte((byte)(dangerous ? 1 : 0));
        dest.writeInt(labelRes);
        dest.writeString(description);
        dest.writeInt(state.ordinal());
        dest.writeByte((byte)(reviewed ? 1 : 0));
        dest.writeString((learnMoreInfo != null) ? learnMoreInfo.toString() : null);
        dest.writeByte((byte)(overrideRequired ? 1 : 0));
        dest.writeByte((byte)(locked ? 1 : 0));
    }

    public static final Creator<RuntimePermission> CREATOR = new Creator<RuntimePermission>() {
        @Override
        public RuntimePermission createFromParcel(Parcel in) {
            return new RuntimePermission(in);
        }

        @Override
        public RuntimePermission[] newArray(int size) {
            return new RuntimePermission[size];
        }
    };

    private RuntimePermission(RuntimePermissionBuilder builder) {
        permissionName = builder.permissionName;
        dangerous = builder.dangerous;
        locked = builder.locked;
        labelRes = builder.labelRes;
        description = builder.description;
        learnMoreInfo = builder.learnMoreInfo;
        overrideRequired = builder.overrideRequired;
        setState(PermissionState.Unknown);
    }

    private RuntimePermission(Parcel in) {
        permissionName = in.readString();
        dangerous = (0 != in.readByte());
        labelRes = in.readInt();
        description = in.readString();
        // An ordinal outside the enum's range makes this index throw.
        state = PermissionState.values()[in.readInt()];
        reviewed = (0 != in.readByte());
        final String learnMoreInfoString = in.readString();
        if (learnMoreInfoString != null) {
            // The round trip depends on valueOf accepting the string that writeToParcel wrote with
            // toString.
            learnMoreInfo = LearnMoreActivity.LearnMoreInfo.valueOf(learnMoreInfoString);
        } else {
            learnMoreInfo = null;
        }
        overrideRequired = (0 != in.readByte());
        locked = (0 != in.readByte());
    }

    /**
     * The declaration order fixes the parcel values: Unknown 0, Granted 1, Denied 2, Blocked 3.
     */
    enum PermissionState {
        Unknown,
        Granted,
        Denied,
        Blocked
    }
}
