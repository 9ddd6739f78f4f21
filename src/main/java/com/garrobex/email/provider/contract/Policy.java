package com.garrobex.email.provider.contract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The security policy a server gave an account (row of the Policy table): password rules, wipe
 * and encryption demands, and limits on what is synced.
 */
public class Policy extends EmailContent implements Parcelable {

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI_BASE + "/policy");
    public static final String[] CONTENT_PROJECTION = {"_id", "passwordMode", "passwordMinLength",
            "passwordMaxFails", "maxScreenLockTime", "requireRemoteWipe", "requireEncryption",
            "requireManualSyncRoaming", "dontAllowCamera", "dontAllowAttachments", "dontAllowHtml",
            "maxAttachmentSize", "maxTextTruncationSize", "maxHTMLTruncationSize", "maxEmailLookback",
            "maxCalendarLookback", "protocolPoliciesEnforced", "protocolPoliciesUnsupported"};

    public static final int PASSWORD_MODE_NONE = 0;

    public static final Parcelable.Creator<Policy> CREATOR = new Parcelable.Creator<Policy>() {
        @Override
        public Policy createFromParcel(Parcel in) {
            return new Policy(in);
        }

        @Override
        public Policy[] newArray(int size) {
            return new Policy[size];
        }
    };

    public int passwordMode;
    public int passwordMinLength;
    public int passwordMaxFails;
    public int maxScreenLockTime;
    public boolean requireRemoteWipe;
    public boolean requireEncryption;
    public boolean pushDisabledWhileRoaming;
    public boolean dontAllowCamera;
    public boolean dontAllowAttachments;
    public boolean htmlBlocked;
    /** 0 means no limit. */
    public int maxAttachmentSize;
    public int maxTextSize;
    public int maxHtmlSize;
    public int maxEmailLookback;
    public int maxCalendarLookback;
    /** Policies the protocol enforces itself, comma separated. */
    public String protocolPoliciesEnforced;
    private final ArrayList<Integer> unsupportedPolicies = new ArrayList<>();

    public Policy() {
        this.baseUri = CONTENT_URI;
    }

    public Policy(Parcel in) {
        this();
        id = in.readLong();
        passwordMode = in.readInt();
        passwordMinLength = in.readInt();
        passwordMaxFails = in.readInt();
        maxScreenLockTime = in.readInt();
        requireRemoteWipe = in.readInt() != 0;
        requireEncryption = in.readInt() != 0;
        pushDisabledWhileRoaming = in.readInt() != 0;
        dontAllowCamera = in.readInt() != 0;
        dontAllowAttachments = in.readInt() != 0;
        htmlBlocked = in.readInt() != 0;
        maxAttachmentSize = in.readInt();
        maxTextSize = in.readInt();
        maxHtmlSize = in.readInt();
        maxEmailLookback = in.readInt();
        maxCalendarLookback = in.readInt();
        protocolPoliciesEnforced = in.readString();
        in.readList(unsupportedPolicies, Integer.class.getClassLoader());
    }

    public static Policy load(Context context, long id) {
        return restoreContentWithId(context, Policy.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /** The largest attachment the policy lets the device download; any size without a policy limit. */
    public static int getMaxAttachmentDownloadSize(Policy policy) {
        return policy == null || policy.maxAttachmentSize <= 0 ? Integer.MAX_VALUE : policy.maxAttachmentSize;
    }

    public boolean isPasswordRequired() {
        return passwordMode != PASSWORD_MODE_NONE;
    }

    /** True when the server enforces some of the policies itself. */
    public boolean isEnforced() {
        return !TextUtils.isEmpty(protocolPoliciesEnforced);
    }

    public void setUnsupportedPolicies(ArrayList<Integer> policies) {
        unsupportedPolicies.clear();
        unsupportedPolicies.addAll(policies);
    }

    public boolean hasUnsupportedPolicies() {
        return !unsupportedPolicies.isEmpty();
    }

    public ArrayList<Integer> getUnsupportedPolicies() {
        return new ArrayList<>(unsupportedPolicies);
    }

    public void clearUnsupportedPolicies() {
        unsupportedPolicies.clear();
    }

    @Override
    public void restoreFromCursor(Cursor c) {
        baseUri = CONTENT_URI;
        id = c.getLong(0);
        passwordMode = c.getInt(1);
        passwordMinLength = c.getInt(2);
        passwordMaxFails = c.getInt(3);
        maxScreenLockTime = c.getInt(4);
        requireRemoteWipe = c.getInt(5) != 0;
        requireEncryption = c.getInt(6) != 0;
        pushDisabledWhileRoaming = c.getInt(7) != 0;
        dontAllowCamera = c.getInt(8) != 0;
        dontAllowAttachments = c.getInt(9) != 0;
        htmlBlocked = c.getInt(10) != 0;
        maxAttachmentSize = c.getInt(11);
        maxTextSize = c.getInt(12);
        maxHtmlSize = c.getInt(13);
        maxEmailLookback = c.getInt(14);
        maxCalendarLookback = c.getInt(15);
        protocolPoliciesEnforced = c.getString(16);
        unsupportedPolicies.clear();
        String unsupported = c.getString(17);
        if (!TextUtils.isEmpty(unsupported)) {
            for (String policy : unsupported.split(",")) {
                unsupportedPolicies.add(Integer.parseInt(policy));
            }
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("passwordMode", passwordMode);
        values.put("passwordMinLength", passwordMinLength);
        values.put("passwordMaxFails", passwordMaxFails);
        values.put("maxScreenLockTime", maxScreenLockTime);
        values.put("requireRemoteWipe", requireRemoteWipe);
        values.put("requireEncryption", requireEncryption);
        values.put("requireManualSyncRoaming", pushDisabledWhileRoaming);
        values.put("dontAllowCamera", dontAllowCamera);
        values.put("dontAllowAttachments", dontAllowAttachments);
        values.put("dontAllowHtml", htmlBlocked);
        values.put("maxAttachmentSize", maxAttachmentSize);
        values.put("maxTextTruncationSize", maxTextSize);
        values.put("maxHTMLTruncationSize", maxHtmlSize);
        values.put("maxEmailLookback", maxEmailLookback);
        values.put("maxCalendarLookback", maxCalendarLookback);
        values.put("protocolPoliciesEnforced", protocolPoliciesEnforced);
        values.put("protocolPoliciesUnsupported", TextUtils.join(",", unsupportedPolicies));
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(passwordMode);
        dest.writeInt(passwordMinLength);
        dest.writeInt(passwordMaxFails);
        dest.writeInt(maxScreenLockTime);
        dest.writeInt(requireRemoteWipe ? 1 : 0);
        dest.writeInt(requireEncryption ? 1 : 0);
        dest.writeInt(pushDisabledWhileRoaming ? 1 : 0);
        dest.writeInt(dontAllowCamera ? 1 : 0);
        dest.writeInt(dontAllowAttachments ? 1 : 0);
        dest.writeInt(htmlBlocked ? 1 : 0);
        dest.writeInt(maxAttachmentSize);
        dest.writeInt(maxTextSize);
        dest.writeInt(maxHtmlSize);
        dest.writeInt(maxEmailLookback);
        dest.writeInt(maxCalendarLookback);
        dest.writeString(protocolPoliciesEnforced);
        dest.writeList(unsupportedPolicies);
    }
}
