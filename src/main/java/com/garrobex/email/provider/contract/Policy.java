package com.garrobex.email.provider.contract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the email provider's Policy table: the security policy a server sets for an account.
 * Sizes and lookbacks of 0 mean no limit.
 */
public class Policy extends EmailContent implements Parcelable {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI_BASE + "/policy");
    public static final String[] CONTENT_PROJECTION = {"_id", "passwordMode", "passwordMinLength",
            "passwordMaxFails", "maxScreenLockTime", "requireRemoteWipe", "requireEncryption", "dontAllowAttachments",
            "dontAllowHtml", "maxAttachmentSize", "maxTextTruncationSize", "maxHTMLTruncationSize", "maxEmailLookback",
            "maxCalendarLookback", "protocolPoliciesEnforced", "protocolPoliciesUnsupported", "dontAllowCamera",
            "requireManualSyncRoaming"};

    public static final Parcelable.Creator<Policy> CREATOR = new Parcelable.Creator<Policy>() {
        @Override
        public Policy createFromParcel(final Parcel parcel) {
            return new Policy(parcel);
        }

        @Override
        public Policy[] newArray(final int size) {
            return new Policy[size];
        }
    };

    public int passwordMode;
    public int passwordMinLength;
    public int passwordMaxFails;
    public int maxScreenLockTime;
    public boolean requireRemoteWipe;
    public boolean requireEncryption;
    public boolean dontAllowCamera;
    /** Push is off while roaming (column requireManualSyncRoaming). */
    public boolean pushDisabledWhileRoaming;
    public boolean dontAllowAttachments;
    public boolean htmlBlocked;
    public int maxAttachmentSize;
    public int maxTextSize;
    public int maxHtmlSize;
    public int maxEmailLookback;
    public int maxCalendarLookback;
    /** Comma-separated ids of the protocol policies the server enforces. */
    public String protocolPoliciesEnforced;
    /** Comma-separated ids of the policies this device can't honour. */
    public String protocolPoliciesUnsupported;

    public Policy() {
        this.baseUri = CONTENT_URI;
    }

    private Policy(final Parcel parcel) {
        this.baseUri = CONTENT_URI;
        this.id = parcel.readLong();
        this.passwordMode = parcel.readInt();
        this.passwordMinLength = parcel.readInt();
        this.passwordMaxFails = parcel.readInt();
        this.maxScreenLockTime = parcel.readInt();
        this.requireRemoteWipe = parcel.readInt() != 0;
        this.requireEncryption = parcel.readInt() != 0;
        this.dontAllowAttachments = parcel.readInt() != 0;
        this.htmlBlocked = parcel.readInt() != 0;
        this.maxAttachmentSize = parcel.readInt();
        this.maxTextSize = parcel.readInt();
        this.maxHtmlSize = parcel.readInt();
        this.maxEmailLookback = parcel.readInt();
        this.maxCalendarLookback = parcel.readInt();
        this.protocolPoliciesEnforced = parcel.readString();
        this.protocolPoliciesUnsupported = parcel.readString();
        this.dontAllowCamera = parcel.readInt() != 0;
        this.pushDisabledWhileRoaming = parcel.readInt() != 0;
    }

    public static Policy load(final Context context, final long id) {
        return restoreContentWithId(context, Policy.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /** The largest attachment that may be downloaded: none when attachments are barred, any without a limit. */
    public static int getMaxAttachmentDownloadSize(final Policy policy) {
        if (policy == null) {
            return Integer.MAX_VALUE;
        }
        if (policy.dontAllowAttachments) {
            return 0;
        }
        return policy.maxAttachmentSize > 0 ? policy.maxAttachmentSize : Integer.MAX_VALUE;
    }

    public boolean isPasswordRequired() {
        return this.passwordMode != 0;
    }

    public boolean isEnforced() {
        return !TextUtils.isEmpty(this.protocolPoliciesEnforced);
    }

    public boolean hasUnsupportedPolicies() {
        return !TextUtils.isEmpty(this.protocolPoliciesUnsupported);
    }

    public List<Integer> getUnsupportedPolicies() {
        final List<Integer> list = new ArrayList<Integer>();
        if (hasUnsupportedPolicies()) {
            for (final String policyId : this.protocolPoliciesUnsupported.split(",")) {
                list.add(Integer.valueOf(policyId));
            }
        }
        return list;
    }

    public void setUnsupportedPolicies(final ArrayList<Integer> unsupportedPolicies) {
        this.protocolPoliciesUnsupported = unsupportedPolicies == null || unsupportedPolicies.isEmpty()
                ? null : TextUtils.join(",", unsupportedPolicies);
    }

    public void clearUnsupportedPolicies() {
        this.protocolPoliciesUnsupported = null;
    }

    @Override
    public void restoreFromCursor(final Cursor cursor) {
        this.baseUri = CONTENT_URI;
        this.id = cursor.getLong(0);
        this.passwordMode = cursor.getInt(1);
        this.passwordMinLength = cursor.getInt(2);
        this.passwordMaxFails = cursor.getInt(3);
        this.maxScreenLockTime = cursor.getInt(4);
        this.requireRemoteWipe = cursor.getInt(5) != 0;
        this.requireEncryption = cursor.getInt(6) != 0;
        this.dontAllowAttachments = cursor.getInt(7) != 0;
        this.htmlBlocked = cursor.getInt(8) != 0;
        this.maxAttachmentSize = cursor.getInt(9);
        this.maxTextSize = cursor.getInt(10);
        this.maxHtmlSize = cursor.getInt(11);
        this.maxEmailLookback = cursor.getInt(12);
        this.maxCalendarLookback = cursor.getInt(13);
        this.protocolPoliciesEnforced = cursor.getString(14);
        this.protocolPoliciesUnsupported = cursor.getString(15);
        this.dontAllowCamera = cursor.getInt(16) != 0;
        this.pushDisabledWhileRoaming = cursor.getInt(17) != 0;
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        values.put("passwordMode", this.passwordMode);
        values.put("passwordMinLength", this.passwordMinLength);
        values.put("passwordMaxFails", this.passwordMaxFails);
        values.put("maxScreenLockTime", this.maxScreenLockTime);
        values.put("requireRemoteWipe", this.requireRemoteWipe);
        values.put("requireEncryption", this.requireEncryption);
        values.put("dontAllowAttachments", this.dontAllowAttachments);
        values.put("dontAllowHtml", this.htmlBlocked);
        values.put("maxAttachmentSize", this.maxAttachmentSize);
        values.put("maxTextTruncationSize", this.maxTextSize);
        values.put("maxHTMLTruncationSize", this.maxHtmlSize);
        values.put("maxEmailLookback", this.maxEmailLookback);
        values.put("maxCalendarLookback", this.maxCalendarLookback);
        values.put("protocolPoliciesEnforced", this.protocolPoliciesEnforced);
        values.put("protocolPoliciesUnsupported", this.protocolPoliciesUnsupported);
        values.put("dontAllowCamera", this.dontAllowCamera);
        values.put("requireManualSyncRoaming", this.pushDisabledWhileRoaming);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeLong(this.id);
        parcel.writeInt(this.passwordMode);
        parcel.writeInt(this.passwordMinLength);
        parcel.writeInt(this.passwordMaxFails);
        parcel.writeInt(this.maxScreenLockTime);
        parcel.writeInt(this.requireRemoteWipe ? 1 : 0);
        parcel.writeInt(this.requireEncryption ? 1 : 0);
        parcel.writeInt(this.dontAllowAttachments ? 1 : 0);
        parcel.writeInt(this.htmlBlocked ? 1 : 0);
        parcel.writeInt(this.maxAttachmentSize);
        parcel.writeInt(this.maxTextSize);
        parcel.writeInt(this.maxHtmlSize);
        parcel.writeInt(this.maxEmailLookback);
        parcel.writeInt(this.maxCalendarLookback);
        parcel.writeString(this.protocolPoliciesEnforced);
        parcel.writeString(this.protocolPoliciesUnsupported);
        parcel.writeInt(this.dontAllowCamera ? 1 : 0);
        parcel.writeInt(this.pushDisabledWhileRoaming ? 1 : 0);
    }
}
