package com.garrobex.menu;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.profile.ProfileValue;

/**
 * A basic item that can be handed to another party.
 * 
 */
public class RequestedItem implements Parcelable {
    /**
     * A {@link android.os.Parcelable.Creator} that generates {@link RequestedItem} instances.
     */
    public static final Parcelable.Creator<RequestedItem> CREATOR = new Parcelable.Creator<RequestedItem>() {

        @Override
        public RequestedItem createFromParcel(final Parcel source) {

            return new RequestedItem(source);
        }

        @Override
        public RequestedItem[] newArray(final int size) {

            return new RequestedItem[size];
        }
    };

    /**
     * The account ID.
     */
    private long accountId = -1;

    /**
     * A bundle of extra data.
     */
    private Bundle extras;

    /**
     * The target item.
     */
    private Uri item;

    /**
     * The MIME type.
     */
    private String mimeType;

    /**
     * The state of the item.
     */
    private long state;
    private ProfileValue profile;

    /**
     * Constructor.
     * 
     * @param item
     *            an item.
     * @param mime
     *            a MIME type.
     * @param state
     *            an state.
     */
    public RequestedItem(final Uri item, final String mime, final long state) {

        this(item, mime, state, -1);
    }

    /**
     * Get the account ID.
     * 
     * @return the account ID, or -1 if not set.
     */
    public long getAccountId() {
        return accountId;
    }

    /**
     * Get the extras bundle.
     * 
     * @return extras.
     */
    public Bundle getExtras() {

        return extras;
    }

    /**
     * Get the item of interest.
     * 
     * @return item.
     */
    public Uri getItem() {

        return item;
    }

    /**
     * Get the item MIME type.
     * 
     * @return MIME.
     */
    public String getMimeType() {

        return mimeType;
    }

    /**
     * @return a copy of the {@link ProfileValue}, or null if none is set.
     */
    public ProfileValue getProfile() {

        if (profile == null) {

            return null;
        }

        return ProfileValue.fromSerialNumber(profile.serialNumber);
    }

    /**
     * Get the state.
     * 
     * @return state.
     */
    public long getState() {

        return state;
    }

    /**
     * Inflate a {@link RequestedItem} from a parcel.
     * 
     * @param in
     *            a parcel.
     */
    public void readFromParcel(final Parcel in) {

        final Bundle bundle = in.readBundle(getClass().getClassLoader());

        item = Uri.parse(bundle.getString("ITEM")); //$NON-NLS-1$
        mimeType = bundle.getString("MIME"); //$NON-NLS-1$
        state = bundle.getLong("STATE"); //$NON-NLS-1$
        accountId = bundle.getLong("ACCOUNT_ID", -1);
        if (bundle.getBoolean("HAS_PROFILE", false)) {
            profile = ProfileValue.fromSerialNumber(bundle.getLong("PROFILE")); //$NON-NLS-1$
        } else {
            profile = null;
        }

        extras = bundle.getBundle("EXTRA"); //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {

        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        final Bundle bundle = new Bundle();
        bundle.putString("ITEM", item.toString()); //$NON-NLS-1$
        bundle.putString("MIME", mimeType); //$NON-NLS-1$
        bundle.putLong("STATE", state); //$NON-NLS-1$
        bundle.putLong("ACCOUNT_ID", accountId);

        if (this.profile == null) {
            bundle.putBoolean("HAS_PROFILE", false);
        } else {
            bundle.putBoolean("HAS_PROFILE", true);
            bundle.putLong("PROFILE", this.profile.serialNumber); //$NON-NLS-1$
        }

        bundle.putBundle("EXTRA", extras); //$NON-NLS-1$

        dest.writeBundle(bundle);
    }

    /**
     * Constructor.
     * 
     * @param item
     *            an item.
     * @param mime
     *            a MIME type.
     * @param state
     *            an state.
     * @param accountId
     *            the identifier of the account.
     */
    public RequestedItem(final Uri item, final String mime, final long state, final long accountId) {

        if (item == null || TextUtils.isEmpty(mime)) {
            throw new IllegalArgumentException("Item and MIME must not be null or empty."); //$NON-NLS-1$
        }

        this.item = item;
        mimeType = mime;
        this.state = state;
        this.accountId = accountId;
        profile = null;
    }

    /**
     * @param item
     *            an item.
     * @param mime
     *            a MIME type.
     * @param state
     *            an state.
     * @param profile
     *            a {@link ProfileValue}.
     */
    public RequestedItem(final Uri item, final String mime, final long state, final ProfileValue profile) {

        if (item == null || TextUtils.isEmpty(mime)) {
            throw new IllegalArgumentException("Item and MIME must not be null or empty."); //$NON-NLS-1$
        }

        this.item = item;
        mimeType = mime;
        this.state = state;
        this.profile = profile;
    }

    /**
     * @param item
     *            an item.
     * @param mime
     *            a MIME type.
     * @param state
     *            an state.
     * @param accountId
     *            the identifier of the account.
     * @param profile
     *            a {@link ProfileValue}.
     */
    public RequestedItem(final Uri item, final String mime, final long state, final long accountId,
            final ProfileValue profile) {

        if (item == null || TextUtils.isEmpty(mime)) {
            throw new IllegalArgumentException("Item and MIME must not be null or empty."); //$NON-NLS-1$
        }

        this.item = item;
        mimeType = mime;
        this.state = state;
        this.accountId = accountId;
        this.profile = profile;
    }

    /**
     * Create a {@link RequestedItem} from a parcel.
     * 
     * @param source
     *            a parcel.
     */
    protected RequestedItem(final Parcel source) {
        readFromParcel(source);
    }
}
