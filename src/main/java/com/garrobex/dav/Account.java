/*
 * Holds one account's identity, URIs, capability bits, sync status and settings in mostly final
 * fields, and converts them between four forms: a JSON string (toJson and fromJson), a database
 * Cursor row, a Parcel, and a column-name map. Each reader has to match its writer's keys or
 * order, most strictly the Parcel pair, where writeToParcel and the Parcel constructor share one
 * fixed sequence that ends in a settings presence flag. Bit tests on capabilities and syncStatus
 * answer feature and sync questions. getPlatformAccount lazily builds and caches a framework
 * account.
 */
package com.garrobex.dav;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.common.utils.LogSanitizer;
import com.garrobex.dav.util.UriUtils;
import com.google.common.base.Objects;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//Class to wrap account properties.
public class Account implements Parcelable {
    /**
     * Tag passed to every LogSanitizer call in this class.
     */
    private static final String LOG_TAG = "com.garrobex.caldav.Account";

    /**
     * Builds a JSONObject from the fields, using the keys the JSON constructor reads back, and
     * nests settings under SETTINGS_KEY when they are present. With org.json, putting a null value
     * removes the key, so null URIs are simply absent from the output. If a put throws, the error
     * is logged and the partly filled object is still returned as text. The method is synchronized
     * on the instance.
     */
    public synchronized String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("type", type);
            json.put("accountManagerName", accountManagerName);
            json.put("providerVersion", providerVersion);
            json.put("accountUri", uri);
            json.put("capabilities", capabilities);
            json.put("searchUri", searchUri);
            json.put("undoUri", undoUri);
            json.put("accountSettingsIntentUri", accountSettingsIntentUri);
            json.put("helpIntentUri", helpIntentUri);
            json.put("sendFeedbackIntentUri", sendFeedbackIntentUri);
            json.put("reauthenticationUri", reauthenticationUri);
            json.put("syncStatus", syncStatus);
            json.put("composeUri", composeUri);
            json.put("mimeType", mimeType);
            json.put("manualSyncUri", manualSyncUri);
            json.put("viewProxyUri", viewProxyUri);
            json.put("accountCookieUri", accountCookieUri);
            json.put("updateSettingsUri", updateSettingsUri);
            json.put("syncAuthority", syncAuthority);
            json.put("quickResponseUri", quickResponseUri);
            if (settings != null) {
                json.put(SETTINGS_KEY, settings.toJson());
            }
        } catch (final JSONException e) {
            LogSanitizer.f(LOG_TAG, e, "Could not serialize account with name %s", name);
        }

        return json.toString();
    }

    /**
     * Key shared by toJson and the JSON constructor for the nested settings object.
     */
    private static final String SETTINGS_KEY = "settings";

    public final String name;
    public final String type;
    private final String accountManagerName;
    public final int providerVersion;
    public final Uri uri;
    public final int capabilities;
    public final Uri searchUri;
    public final Uri undoUri;
    public final Uri accountSettingsIntentUri;
    public final Uri helpIntentUri;
    public final Uri sendFeedbackIntentUri;
    public final Uri reauthenticationUri;
    public final int syncStatus;
    public final Uri composeUri;
    public final String mimeType;
    public final Uri manualSyncUri;
    public final Uri viewProxyUri;
    public final Uri accountCookieUri;
    public final Uri updateSettingsUri;
    public final String syncAuthority;
    public final Uri quickResponseUri;
    /**
     * Unlike the other account values, this field is not final and can be reassigned after
     * construction. equals, hashCode and differsFrom all include it.
     */
    public String accountFromAddresses;
    public final Settings settings;
    /**
     * Built on first use by getPlatformAccount and then reused. It is left out of the Parcel,
     * JSON, equals and hashCode.
     */
    private android.accounts.Account platformAccount;

    /**
     * Parses the input only to read name and type, then hands the whole string to the private
     * constructor, which parses it again for the other values. A JSONException from either step is
     * logged and the method returns null, so callers must check for null. Such an exception comes
     * from a missing name, providerVersion or capabilities key.
     */
    public static Account fromJson(final String input) {
        Account account = null;

        try {
            final JSONObject json = new JSONObject(input);
            final String name = (String) json.get("name");
            final String type = (String) json.get("type");
            account = new Account(name, type, input);

        } catch (final JSONException e) {
            LogSanitizer.d(LOG_TAG, e, "Could not create an account from this input: \"%s\"", input);
        }

        return account;
    }

    /**
     * Most keys are read with optString or optInt, so an absent key becomes an empty string or 0.
     * providerVersion and capabilities use getInt and throw when missing. For example,
     * {"name":"a","type":"t"} fails on providerVersion.
     */
    private Account(final String name, final String type, final String jsonAccount) throws JSONException {
        this.name = name;
        this.type = type;
        final JSONObject json = new JSONObject(jsonAccount);
        final String temp = json.optString("accountManagerName");
        // An empty or missing accountManagerName falls back to name, so getEmailAddress and
        // getPlatformAccount have a value whenever name has one.
        if (TextUtils.isEmpty(temp)) {
            this.accountManagerName = this.name;
        } else {
            this.accountManagerName = temp;
        }
        this.providerVersion = json.getInt("providerVersion");
        // Unlike the other URIs, the account URI goes straight through Uri.parse, so a missing key
        // gives a Uri parsed from the empty string.
        this.uri = Uri.parse(json.optString("accountUri"));
        this.capabilities = json.getInt("capabilities");
        this.searchUri = UriUtils.toUri(json.optString("searchUri"));
        this.accountFromAddresses = json.optString("accountFromAddresses", "");
        this.undoUri = UriUtils.toUri(json.optString("undoUri"));
        this.accountSettingsIntentUri = UriUtils.toUri(json.optString("accountSettingsIntentUri"));
        this.helpIntentUri = UriUtils.toUri(json.optString("helpIntentUri"));
        this.sendFeedbackIntentUri = UriUtils.toUri(json.optString("sendFeedbackIntentUri"));
        this.reauthenticationUri = UriUtils.toUri(json.optString("reauthenticationUri"));
        this.syncStatus = json.optInt("syncStatus");
        this.composeUri = UriUtils.toUri(json.optString("composeUri"));
        this.mimeType = json.optString("mimeType");
        this.manualSyncUri = UriUtils.toUri(json.optString("manualSyncUri"));
        this.viewProxyUri = UriUtils.toUri(json.optString("viewProxyUri"));
        this.accountCookieUri = UriUtils.toUri(json.optString("accountCookieUri"));
        this.updateSettingsUri = UriUtils.toUri(json.optString("updateSettingsUri"));
        this.syncAuthority = json.optString("syncAuthority");
        this.quickResponseUri = UriUtils.toUri(json.optString("quickResponseUri"));
        // When no settings object comes back, the problem is logged with a stack trace and
        // Settings.DEFAULT is used, so this constructor never leaves settings null.
        final Settings settingsObject = Settings.fromJson(json.optJSONObject(SETTINGS_KEY));
        if (settingsObject != null) {
            this.settings = settingsObject;
        } else {
            LogSanitizer.e(LOG_TAG, new Throwable(), "Unexpected null settings in Account(name, type, jsonAccount)");
            this.settings = Settings.DEFAULT;
        }
    }

    /**
     * Reads one row by column name, so the cursor must already sit on that row. Only capabilities
     * tolerates a missing column (getColumnIndex returning -1) and then defaults to 0. Every other
     * column is looked up without that check. Settings are built from the same row.
     */
    public Account(final Cursor cursor) {
        name = cursor.getString(cursor.getColumnIndex("name"));
        type = cursor.getString(cursor.getColumnIndex("type"));
        accountManagerName = cursor.getString(cursor.getColumnIndex("accountManagerName"));
        accountFromAddresses = cursor.getString(cursor.getColumnIndex("accountFromAddresses"));
        final int capabilitiesColumn = cursor.getColumnIndex("capabilities");
        if (capabilitiesColumn != -1) {
            capabilities = cursor.getInt(capabilitiesColumn);
        } else {
            capabilities = 0;
        }
        providerVersion = cursor.getInt(cursor.getColumnIndex("providerVersion"));
        uri = Uri.parse(cursor.getString(cursor.getColumnIndex("accountUri")));
        searchUri = UriUtils.toUri(cursor.getString(cursor.getColumnIndex("searchUri")));
        undoUri = UriUtils.toUri(cursor.getString(cursor.getColumnIndex("undoUri")));
        accountSettingsIntentUri = UriUtils.toUri(cursor.getString(cursor.getColumnIndex("accountSettingsIntentUri")));
        helpIntentUri = UriUtils.toUri(cursor.getString(cursor.getColumnIndex("helpIntentUri")));
        sendFeedbackIntentUri = UriUtils.toUri(cursor.getString(cursor.getColumnIndex("sendFeedbackIntentUri")));
        reauthenticationUri = UriUtils.toUri(cursor.getString(cursor.getColumnIndex("reauthenticationUri")));
        syncStatus = cursor.getInt(cursor.getColumnIndex("syncStatus"));
        composeUri = UriUtils.toUri(cursor.getString(cursor.getColumnIndex("composeUri")));
        mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
        manualSyncUri = UriUtils.toUri(cursor.getString(cursor.getColumnIndex("manualSyncUri")));
        viewProxyUri = UriUtils.toUri(cursor.getString(cursor.getColumnIndex("viewProxyUri")));
        accountCookieUri = UriUtils.toUri(cursor.getString(cursor.getColumnIndex("accountCookieUri")));
        updateSettingsUri = UriUtils.toUri(cursor.getString(cursor.getColumnIndex("updateSettingsUri")));
        syncAuthority = cursor.getString(cursor.getColumnIndex("syncAuthority"));
        // An empty sync authority is only logged, and construction goes on with the value as read.
        if (TextUtils.isEmpty(syncAuthority)) {
            LogSanitizer.e(LOG_TAG, "Unexpected empty syncAuthority from cursor");
        }
        quickResponseUri = UriUtils.toUri(cursor.getString(cursor.getColumnIndex("quickResponseUri")));
        settings = new Settings(cursor);
    }

    /**
     * Lets an ObjectCursor build one Account per row. It is declared as a raw CursorCreator, so
     * createFromCursor is typed to return Object.
     */
    public static final com.garrobex.common.content.CursorCreator<Account> CURSOR_CREATOR = new com.garrobex.common.content.CursorCreator() {
        @Override
        public Object createFromCursor(final Cursor cursor) {
            return new Account(cursor);
        }

        @Override
        public String toString() {
            return "Account CursorCreator";
        }
    };

    /**
     * Returns an empty array when the count is zero or moveToFirst fails. Otherwise it walks from
     * the first row to the last, storing each row's model in an array sized by getCount, and
     * leaves the cursor past the last row. The assert checks that the walk visited exactly
     * getCount rows, and it runs only when assertions are enabled.
     */
    public static Account[] toArray(final com.garrobex.common.content.ObjectCursor<Account> cursor) {
        Account[] array;
        int size = cursor.getCount();
        if ((size <= 0) || !cursor.moveToFirst()) {
            array = new Account[0];
        } else {
            array = new Account[size];
            int i = 0;
            do {
                array[i++] = cursor.getModel();
            } while (cursor.moveToNext());
            assert i == size;
        }
        return array;
    }

    /**
     * The framework account is built from accountManagerName rather than name, and it is cached
     * after the first call.
     */
    public android.accounts.Account getPlatformAccount() {
        if (platformAccount == null) {
            platformAccount = new android.accounts.Account(accountManagerName, type);
        }
        return platformAccount;
    }

    public boolean hasCapability(final int capability) {
        // True when any bit of capability is also set in capabilities. For example, capabilities 6
        // (binary 110) with capability 3 (binary 011) gives 6 & 3 = 2, which is true even though
        // bit value 1 is absent. To require several bits, test them one at a time.
        return (capabilities & capability) != 0;
    }

    public boolean isSyncBlocked() {
        // Tests bit value 8 of syncStatus. For example, syncStatus 12 gives 12 & 8 = 8, so the
        // account counts as blocked.
        return (syncStatus & 8) == 8;
    }

    public boolean isSyncSuspended() {
        // Tests bit value 32 (0x20). For example, syncStatus 40 gives 40 & 32 = 32, so the account
        // counts as suspended.
        return (syncStatus & 0x20) == 32;
    }

    public boolean isSyncActive() {
        // Active only when neither bit is set. For example, syncStatus 4 is active, while 8, 32
        // and 40 are not.
        return (!isSyncSuspended()) && (!isSyncBlocked());
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them, and changing one side
     * without the other shifts every later read. The URIs are read with a null class loader, and
     * the supplied loader is used only for the settings object.
     */
    public Account(final Parcel parcel, final ClassLoader loader) {
        name = parcel.readString();
        type = parcel.readString();
        accountManagerName = parcel.readString();
        providerVersion = parcel.readInt();
        uri = parcel.readParcelable(null);
        capabilities = parcel.readInt();
        searchUri = parcel.readParcelable(null);
        accountFromAddresses = parcel.readString();
        undoUri = parcel.readParcelable(null);
        accountSettingsIntentUri = parcel.readParcelable(null);
        helpIntentUri = parcel.readParcelable(null);
        sendFeedbackIntentUri = parcel.readParcelable(null);
        reauthenticationUri = parcel.readParcelable(null);
        syncStatus = parcel.readInt();
        composeUri = parcel.readParcelable(null);
        mimeType = parcel.readString();
        manualSyncUri = parcel.readParcelable(null);
        viewProxyUri = parcel.readParcelable(null);
        accountCookieUri = parcel.readParcelable(null);
        updateSettingsUri = parcel.readParcelable(null);
        syncAuthority = parcel.readString();
        if (TextUtils.isEmpty(syncAuthority)) {
            LogSanitizer.e(LOG_TAG, "Unexpected empty syncAuthority from Parcel");
        }
        quickResponseUri = parcel.readParcelable(null);
        // A leading flag tells whether a settings object follows.
        if (parcel.readInt() == 0) {
            LogSanitizer.e(LOG_TAG, new Throwable(), "Unexpected null settings in Account(Parcel)");
            settings = Settings.DEFAULT;
        } else {
            settings = parcel.readParcelable(loader);
        }
    }

    /**
     * As a ClassLoaderCreator, this lets the framework pass a loader for the nested settings. The
     * one-argument form passes null instead.
     */
    public static final ClassLoaderCreator<Account> CREATOR = new ClassLoaderCreator<Account>() {
        @Override
        public Account createFromParcel(final Parcel parcel, final ClassLoader loader) {
            return new Account(parcel, loader);
        }

        @Override
        public Account createFromParcel(final Parcel parcel) {
            return new Account(parcel, null);
        }

        @Override
        public Account[] newArray(final int size) {
            return new Account[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the values in the fixed order that the Parcel constructor reads them back. The
     * incoming flags are not forwarded, and every nested parcelable is written with 0.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(accountManagerName);
        dest.writeInt(providerVersion);
        dest.writeParcelable(uri, 0);
        dest.writeInt(capabilities);
        dest.writeParcelable(searchUri, 0);
        dest.writeString(accountFromAddresses);
        dest.writeParcelable(undoUri, 0);
        dest.writeParcelable(accountSettingsIntentUri, 0);
        dest.writeParcelable(helpIntentUri, 0);
        dest.writeParcelable(sendFeedbackIntentUri, 0);
        dest.writeParcelable(reauthenticationUri, 0);
        dest.writeInt(syncStatus);
        dest.writeParcelable(composeUri, 0);
        dest.writeString(mimeType);
        dest.writeParcelable(manualSyncUri, 0);
        dest.writeParcelable(viewProxyUri, 0);
        dest.writeParcelable(accountCookieUri, 0);
        dest.writeParcelable(updateSettingsUri, 0);
        dest.writeString(syncAuthority);
        dest.writeParcelable(quickResponseUri, 0);
        // Write a flag first so the reader knows whether settings follow.
        if (settings == null) {
            LogSanitizer.e(LOG_TAG, "unexpected null settings object in writeToParcel");
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeParcelable(settings, 0);
        }
    }

    @Override
    public String toString() {
        // Returns the toJson text, so it also takes the instance lock.
        return toJson();
    }

    @Override
    public boolean equals(final Object object) {
        // Identity short-circuits the check. Otherwise the other object must have exactly the same
        // runtime class, so an instance of a subclass never equals an Account. Strings are
        // compared with TextUtils.equals and URIs, addresses and settings with Objects.equal, and
        // both treat two nulls as equal.
        boolean equalsResult = object == this;
        if (!equalsResult) {
            equalsResult = (object != null) && (object.getClass() == getClass());
            if (equalsResult) {
                final Account account = (Account) object;
                equalsResult = (TextUtils.equals(name, account.name)) && (TextUtils.equals(accountManagerName, account.accountManagerName)) && (TextUtils
                        .equals(type, account.type)) && (capabilities == account.capabilities) && (providerVersion == account.providerVersion) && (Objects
                        .equal(uri, account.uri)) && (Objects.equal(searchUri, account.searchUri)) && (Objects.equal(accountFromAddresses,
                        account.accountFromAddresses)) && (Objects.equal(undoUri, account.undoUri)) && (Objects
                        .equal(accountSettingsIntentUri, account.accountSettingsIntentUri)) && (Objects.equal(helpIntentUri, account.helpIntentUri)) && (Objects
                        .equal(sendFeedbackIntentUri, account.sendFeedbackIntentUri)) && (Objects.equal(reauthenticationUri, account.reauthenticationUri))
                        && (syncStatus == account.syncStatus) && (Objects.equal(composeUri, account.composeUri)) && (TextUtils.equals(mimeType,
                        account.mimeType)) && (Objects
                        .equal(viewProxyUri, account.viewProxyUri)) && (Objects.equal(accountCookieUri, account.accountCookieUri)) && (Objects
                        .equal(updateSettingsUri, account.updateSettingsUri)) && (Objects.equal(syncAuthority, account.syncAuthority)) && (Objects
                        .equal(quickResponseUri, account.quickResponseUri)) && (Objects.equal(settings, account.settings));
            }
        }
        return equalsResult;
    }

    public final boolean differsFrom(final Account other) {
        // This check is narrower than equals. It reports a change when other is null, or when
        // syncStatus, accountFromAddresses or the settings hash code differ, and it ignores all
        // URIs and names. Because settings are compared only by hash code, two different settings
        // with equal hashes count as unchanged. Both settings must be non-null.
        return (other == null) || (syncStatus != other.syncStatus) || !Objects
                .equal(accountFromAddresses, other.accountFromAddresses) || (settings.hashCode() != other.settings.hashCode());
    }

    @Override
    public int hashCode() {
        // Combines the listed fields through Objects.hashCode. settings is not among them, so
        // accounts that differ only in settings can share a hash.
        return Objects.hashCode(name, accountManagerName, type, capabilities, providerVersion, uri, searchUri, accountFromAddresses, undoUri,
                accountSettingsIntentUri, helpIntentUri, sendFeedbackIntentUri, reauthenticationUri, syncStatus, composeUri, mimeType, viewProxyUri,
                accountCookieUri, updateSettingsUri, syncAuthority, quickResponseUri);
    }

    public boolean sharesUriWith(final Account other) {
        // Compares only the account URI and is null-safe on both sides. A null other gives false.
        return (other != null) && Objects.equal(uri, other.uri);
    }

    /**
     * Returns the account manager name, which serves as this account's email address.
     *
     * @return The email address this account is associated with.
     */
    public String getEmailAddress() {
        return accountManagerName;
    }

    /**
     * Converts this object to a map of column names to values, including the settings.
     *
     * @return A map containing the values of this account.
     */
    public Map<String, Object> toMap() {
        // Builds a map keyed by the same column names the Cursor constructor reads, plus "_id",
        // which is fixed at 0 for every account. Unlike toJson, the map includes
        // accountFromAddresses. settings then adds its own entries to the same map, so settings
        // must be non-null here.
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("_id", 0);

        map.put("name", name);
        map.put("type", type);
        map.put("accountManagerName", accountManagerName);
        map.put("providerVersion", providerVersion);
        map.put("accountUri", uri);
        map.put("capabilities", capabilities);
        map.put("searchUri", searchUri);
        map.put("accountFromAddresses", accountFromAddresses);
        map.put("undoUri", undoUri);
        map.put("accountSettingsIntentUri", accountSettingsIntentUri);
        map.put("helpIntentUri", helpIntentUri);
        map.put("sendFeedbackIntentUri", sendFeedbackIntentUri);
        map.put("reauthenticationUri", reauthenticationUri);
        map.put("syncStatus", syncStatus);
        map.put("composeUri", composeUri);
        map.put("mimeType", mimeType);
        map.put("manualSyncUri", manualSyncUri);
        map.put("viewProxyUri", viewProxyUri);
        map.put("accountCookieUri", accountCookieUri);
        map.put("updateSettingsUri", updateSettingsUri);
        map.put("syncAuthority", syncAuthority);
        map.put("quickResponseUri", quickResponseUri);

        settings.addToMap(map);

        return map;
    }

}
