/*
 * Holds one sync account's server and sync settings as public fields and lets them be passed
 * between components as a Parcelable. A Parcel carries no field names, so writeToParcel and the
 * Parcel constructor must handle the fields in the same order and with the same types. CREATOR is
 * what Android uses to rebuild an instance.
 */
package com.garrobex.lib.belnono;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountDetails implements android.os.Parcelable {
    public String name;
    public String url;
    public String resolvedUrl;
    public boolean secure;
    public String username;
    public String password;
    public int syncInterval;
    public boolean needsCleanup;
    public long lastSyncTime;
    public long lastUpdateTime;
    public String timeZone;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(resolvedUrl);
        // Booleans travel as the ints 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(secure ? 1 : 0);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeInt(syncInterval);
        dest.writeInt(needsCleanup ? 1 : 0);
        dest.writeLong(lastSyncTime);
        dest.writeLong(lastUpdateTime);
        dest.writeString(timeZone);
    }

    public AccountDetails() {
    }

    /**
     * Reads in the order writeToParcel wrote, so a new field must be added at the same position in
     * both.
     */
    private AccountDetails(Parcel in) {
        name = in.readString();
        url = in.readString();
        resolvedUrl = in.readString();
        secure = in.readInt() == 1 ? true : false;
        username = in.readString();
        password = in.readString();
        syncInterval = in.readInt();
        needsCleanup = in.readInt() == 1 ? true : false;
        lastSyncTime = in.readLong();
        lastUpdateTime = in.readLong();
        timeZone = in.readString();
    }

    public static final Parcelable.Creator<AccountDetails> CREATOR = new Parcelable.Creator<AccountDetails>() {
        public AccountDetails createFromParcel(Parcel in) {
            return new AccountDetails(in);
        }

        public AccountDetails[] newArray(int size) {
            return new AccountDetails[size];
        }
    };
}
