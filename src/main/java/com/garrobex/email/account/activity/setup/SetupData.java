/*
 * Holds the state of an account setup or edit flow, such as mode, credentials, host name, account,
 * policy, check results and the current step, and can be written into a Parcel and rebuilt from
 * one. Callers fill it through the setters as the flow advances and read it back through the
 * getters. setPolicy also writes into the held Account, so the two share one Policy object.
 * writeToParcel and SetupData(Parcel) handle a fixed sequence of values that must line up on both
 * sides. Components that own an instance expose it through the nested SetupDataCallback interface.
 */
package com.garrobex.email.account.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.Policy;

/**
 * Container object for the persistent data associated with account setup or editing.
 */
public class SetupData implements Parcelable {
    /**
     * Android looks up this static field by name to unmarshal a SetupData; createFromParcel hands
     * the Parcel to SetupData(Parcel), and newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<SetupData> CREATOR
        = new Parcelable.Creator<SetupData>() {
        @Override
        public SetupData createFromParcel(Parcel in) {
            return new SetupData(in);
        }

        @Override
        public SetupData[] newArray(int size) {
            return new SetupData[size];
        }
    };

    /**
     * Flow mode for this account.
     */
    private int mode;

    private AccountAuthenticatorResponse authenticatorResponse;
    private boolean autodiscoverAllowed;
    private boolean settingsCheckEnabled;
    private boolean manualSetup;

    /**
     * The host name for the Exchange server, if the user is doing manual setup.
     */
    private String hostName;

    /**
     * Stays -1 from the constructors until setCheckSettingsResult stores a value.
     */
    private int checkSettingsResult;
    private int errorCode;
    private String email;
    private int accountId;

    /**
     * The currently displayed setup step
     */
    private int setupStep;
    /**
     * autoDiscoveryEnabled, passwordRequired, progressStep, statusMessage, pendingRequestId and
     * lastStep are not written by writeToParcel. An instance rebuilt from a Parcel therefore holds
     * false, 0 or null in them.
     */
    private boolean autoDiscoveryEnabled;
    private boolean passwordRequired;
    private int progressStep;
    private String statusMessage;
    private int pendingRequestId;
    private int lastStep;

    private int setupMode;
    private Bundle extras;
    private Policy policy;
    private int checkSettingsMode;
    private Account account;
    private String username;
    private String password;

    /**
     * Used for automatic setup.
     */
    private AutoSetupData autoSetupData;

    /**
     * Set only by SetupData(int, String) or from a Parcel; the other constructors leave it null.
     */
    private String accountType;

    public SetupData() {
        mode = 0;
        authenticatorResponse = null;
        autodiscoverAllowed = true;
        settingsCheckEnabled = true;
        manualSetup = false;
        hostName = null;
        checkSettingsResult = -1;
        errorCode = 0;
        email = null;
        accountId = -1;
        setupStep = 0;
        setupMode = 3;
        extras = null;
        policy = null;
        checkSettingsMode = 0;
        // A fresh Account gives getAccount and setPolicy an object to work on. SetupData(int,
        // Account) and setAccount replace it.
        account = new Account();
        username = null;
        password = null;
        autoSetupData = null;
    }

    public SetupData(int mode) {
        // this() runs first so every default is in place before mode is overridden. For example,
        // new SetupData(2) ends with mode 2, accountId -1 and setupMode 3.
        this();
        this.mode = mode;
    }

    public SetupData(int mode, String accountType) {
        this(mode);
        this.accountType = accountType;
    }

    public SetupData(int mode, Account account) {
        this(mode);
        // Replaces the empty Account that this() created. A null argument leaves account null, and
        // a later setPolicy call would then throw NullPointerException.
        this.account = account;
    }

    public void setSetupStep(int setupStep) {
        this.setupStep = setupStep;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setCheckSettingsMode(int checkSettingsMode) {
        this.checkSettingsMode = checkSettingsMode;
    }

    public void setSettingsCheckEnabled(boolean settingsCheckEnabled) {
        this.settingsCheckEnabled = settingsCheckEnabled;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Set the policy and attach it to the account being set up.
     */
    public void setPolicy(Policy policy) {
        this.policy = policy;
        // Mirrors the policy into the held Account so both refer to the same object. An Account
        // installed later through setAccount does not receive it; setPolicy must be called again.
        account.policy = policy;
    }

    public void setManualSetup(boolean manualSetup) {
        this.manualSetup = manualSetup;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public Account getAccount() {
        return account;
    }

    public AccountAuthenticatorResponse getAuthenticatorResponse() {
        return authenticatorResponse;
    }

    public int getSetupMode() {
        return setupMode;
    }

    public AutoSetupData getAutoSetupData() {
        return autoSetupData;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getHostName() {
        return hostName;
    }

    public int getCheckSettingsResult() {
        return checkSettingsResult;
    }

    public boolean isAutodiscoverAllowed() {
        return autodiscoverAllowed;
    }

    public void setAutoDiscoveryEnabled(boolean autoDiscoveryEnabled) {
        this.autoDiscoveryEnabled = autoDiscoveryEnabled;
    }

    public boolean getAutoDiscoveryEnabled() {
        return autoDiscoveryEnabled;
    }

    /** Calendar sync is set up when the setup flags enable it (see setAutoDiscoveryEnabled). */
    public boolean isCalendarEnabled() {
        // Reads the same autoDiscoveryEnabled flag as getAutoDiscoveryEnabled, so the two results
        // always agree.
        return autoDiscoveryEnabled;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public boolean getPasswordRequired() {
        return passwordRequired;
    }

    public int getProgressStep() {
        return progressStep;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getPendingRequestId() {
        return pendingRequestId;
    }

    public int getLastStep() {
        return lastStep;
    }

    public int getSetupStep() {
        return setupStep;
    }

    public String getEmail() {
        return email;
    }

    public int getAccountId() {
        return accountId;
    }

    public boolean isSettingsCheckEnabled() {
        return settingsCheckEnabled;
    }

    public int getMode() {
        return mode;
    }

    public String getPassword() {
        return password;
    }

    public Policy getPolicy() {
        return policy;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the extras, or an empty bundle if none were set.
     */
    public Bundle getExtras() {
        // When no extras are stored, a new empty Bundle is made on each call and not kept. Values
        // put into it are lost, so extras that must persist have to go through setExtras.
        Bundle bundle = extras;
        if (bundle != null) {
            return bundle;
        }
        return new Bundle();
    }

    public boolean isManualSetup() {
        return manualSetup;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setAuthenticatorResponse(AccountAuthenticatorResponse authenticatorResponse) {
        this.authenticatorResponse = authenticatorResponse;
    }

    public void setSetupMode(int setupMode) {
        this.setupMode = setupMode;
    }

    public void setAutoSetupData(AutoSetupData autoSetupData) {
        this.autoSetupData = autoSetupData;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setCheckSettingsResult(int checkSettingsResult) {
        this.checkSettingsResult = checkSettingsResult;
    }

    public void setAutodiscoverAllowed(boolean autodiscoverAllowed) {
        this.autodiscoverAllowed = autodiscoverAllowed;
    }

    ///////////////////////////////////////////////////////////////////
    // PARCELABLE METHODS

    // Note: the read order in SetupData(Parcel) must match writeToParcel

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the Parcel layout. Inserting a value shifts everything after it, so a
        // new field has to be read at the same position in SetupData(Parcel). For example, adding
        // a String before username would make username read that String.
        dest.writeInt(mode);
        dest.writeString(accountType);
        // writeParcelable accepts null and records it, so readParcelable later returns null for an
        // unset account, policy, authenticatorResponse or autoSetupData.
        dest.writeParcelable(account, 0);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeInt(checkSettingsMode);
        dest.writeInt(setupMode);
        dest.writeParcelable(policy, 0);
        dest.writeParcelable(authenticatorResponse, 0);
        // Booleans go out as int 1 or 0 and are decoded by comparing the value with 1.
        dest.writeInt(autodiscoverAllowed ? 1 : 0);
        dest.writeInt(settingsCheckEnabled ? 1 : 0);
        dest.writeParcelable(autoSetupData, 0);
        dest.writeInt(manualSetup ? 1 : 0);
        dest.writeString(hostName);
        dest.writeInt(checkSettingsResult);
        dest.writeInt(errorCode);
        dest.writeString(email);
        dest.writeInt(accountId);
        dest.writeInt(setupStep);
        // A null extras is written as a null bundle. readBundle gives null back, and getExtras
        // turns that into an empty Bundle.
        dest.writeBundle(extras);
    }

    public SetupData(Parcel in) {
        // These defaults match the no-argument constructor. Every one of them is then reassigned
        // by the reads below.
        mode = 0;
        checkSettingsMode = 0;
        authenticatorResponse = null;
        autodiscoverAllowed = true;
        settingsCheckEnabled = true;
        manualSetup = false;
        hostName = null;
        checkSettingsResult = -1;
        errorCode = 0;
        email = null;
        accountId = -1;
        setupStep = 0;
        setupMode = 3;
        extras = null;
        // The class's own loader is passed so that readParcelable can instantiate Account, Policy,
        // AutoSetupData and AccountAuthenticatorResponse by name.
        ClassLoader loader = getClass().getClassLoader();
        mode = in.readInt();
        accountType = in.readString();
        account = (Account) in.readParcelable(loader);
        username = in.readString();
        password = in.readString();
        checkSettingsMode = in.readInt();
        setupMode = in.readInt();
        policy = (Policy) in.readParcelable(loader);
        authenticatorResponse = (AccountAuthenticatorResponse) in.readParcelable(loader);
        // Any stored value other than 1 reads as false.
        autodiscoverAllowed = in.readInt() == 1;
        settingsCheckEnabled = in.readInt() == 1;
        autoSetupData = (AutoSetupData) in.readParcelable(loader);
        manualSetup = in.readInt() == 1;
        hostName = in.readString();
        checkSettingsResult = in.readInt();
        errorCode = in.readInt();
        email = in.readString();
        accountId = in.readInt();
        setupStep = in.readInt();
        // This is the last value written by writeToParcel, so nothing may be read after it unless
        // a matching write is appended there too.
        extras = in.readBundle();
    }

    /**
     * Implemented by components that hold a SetupData instance.
     */
    public interface SetupDataCallback {
        SetupData getSetupData();

        void applySetupData(SetupData setupData);
    }
}
