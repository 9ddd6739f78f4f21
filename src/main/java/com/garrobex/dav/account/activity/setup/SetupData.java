/*
 * Holds the state that the setup screens share: the setup mode, the account being edited, names
 * and the server URL, the authenticator response, and any auto-setup data. It is Parcelable so
 * that it can be passed on and restored. Host activities expose it through SetupDataProvider, and
 * setup fragments cast their activity to that interface to fetch it. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them.
 */
package com.garrobex.dav.account.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.dav.provider.contract.Account;

/**
 * Parcelable container for account setup data.
 */
public class SetupData implements Parcelable {
  private int setupMode = 0;
  private Account account;

  private String username;
  private String extra;
  private String accountType;
  private String displayName;
  private String serverUrl;
  private String serverName;
  private int port;
  private int flags = 0;
  private boolean enabled = true;
  private AccountAuthenticatorResponse authenticatorResponse = null;
  private AutoSetupData autoSetup;

  /**
   * AccountSetupServerFragment casts its activity to this interface in onActivityCreated.
   */
  public interface SetupDataProvider {
    public SetupData getSetupData();
  }

  /**
   * Reads in writeToParcel's order, with extra and username last; any change to one side must be
   * made to the other.
   */
  public SetupData(final Parcel in) {
    final ClassLoader classLoader = getClass().getClassLoader();

    setupMode = in.readInt();
    account = in.readParcelable(classLoader);
    displayName = in.readString();
    accountType = in.readString();
    serverUrl = in.readString();
    serverName = in.readString();
    port = in.readInt();
    flags = in.readInt();
    enabled = (in.readInt() == 1);
    authenticatorResponse =
        in.<AccountAuthenticatorResponse>readParcelable(classLoader);
    autoSetup =
        in.<AutoSetupData>readParcelable(classLoader);
    extra = in.readString();
    username = in.readString();
  }

  @Override
  public void writeToParcel(final Parcel out, final int flags) {
    out.writeInt(setupMode);
    out.writeParcelable(account, 0);
    out.writeString(displayName);
    out.writeString(accountType);
    out.writeString(serverUrl);
    out.writeString(serverName);
    out.writeInt(port);
    out.writeInt(this.flags);
    out.writeInt(enabled ? 1 : 0);
    out.writeParcelable(authenticatorResponse, 0);
    out.writeParcelable(autoSetup, 0);
    out.writeString(extra);
    out.writeString(username);
  }

  public static final Parcelable.Creator<SetupData> CREATOR =
      new Parcelable.Creator<SetupData>() {
      @Override
    public SetupData createFromParcel(Parcel source) {
      return new SetupData(source);
    }

      @Override
      public SetupData[] newArray(int size) {
      return new SetupData[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Starts with a new empty Account, so getAccount returns non-null unless a null account is set
   * or passed in.
   */
  public SetupData() {
    account = new Account();
    displayName = null;
    accountType = null;
    serverUrl = null;
    serverName = null;
    port = 0;
    authenticatorResponse = null;
    autoSetup = null;
    extra = null;
  }

  public SetupData(int mode, Account _account) {
    this();
    setupMode = mode;
    account = _account;
  }

  /**
   * Chains through SetupData(int), which creates a fresh Account, so account is non-null before
   * this constructor configures it.
   */
  public SetupData(int mode, String username) {
    this(mode);
    this.username = username;
    account.setAccountType(username);
  }

  public SetupData(final int mode) {
    this();
    setupMode = mode;
  }

  public Account getAccount() {
    return account;
  }

  public AccountAuthenticatorResponse getAuthenticatorResponse() {
    return authenticatorResponse;
  }

  public AutoSetupData getAutoSetupData() {
    return autoSetup;
  }

  public String getUsername() {
    return username;
  }

  public int getSetupMode() {
    return setupMode;
  }

  public String getAccountType() {
    return accountType;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setAccount(final Account account) {
    this.account = account;
  }

  public void setAuthenticatorResponse(final AccountAuthenticatorResponse authenticatorResponse) {
    this.authenticatorResponse = authenticatorResponse;
  }

  public void setAutoSetupData(final AutoSetupData as) {
    autoSetup = as;
  }

  public void setUsername(final String _username) {
    username = _username;
  }

  /**
   * AccountSetupServerFragment stores the account's host here when it saves the form.
   */
  public void setServerUrl(final String _serverUrl) {
    serverUrl = _serverUrl;
  }

  public void setAccountType(final String _accountType) {
    accountType = _accountType;
  }

  public void setDisplayName(final String _displayName) {
    displayName = _displayName;
  }
}
