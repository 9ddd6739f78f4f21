/*
 * Turns an intent that describes an account into setup values, and passes them between components
 * as a Parcelable. The constructor reads the email, password, description and sync extras. When an
 * INCOMING URL is given, it also parses the URL's user info, scheme, host, path and port. The
 * scheme sets the account type and security bits (1 SSL, 2 TLS, 8 trust-all), and bit 4 records
 * whether the URL carried a username. writeToParcel and the Parcel constructor must handle the
 * fields in the same order.
 */
package com.garrobex.dav.account.activity.setup;

import static app.device2.BuildFlags.TAG;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.common.Logger2;

import java.net.URI;
import java.net.URISyntaxException;

public class AutoSetupData implements Parcelable {
  private String displayName = null;
  private String username = null;
  private String password = null;
  private String description = null;
  private String accountType = null;
  private String incomingUrl = null;
  private String serverAddress = null;
  private int port = -1;
  private int flags = 0;
  /**
   * -100 marks a sync setting that the intent did not supply.
   */
  private int syncFrequency = -100;
  private int syncWindow = -100;
  private boolean syncContacts = true;
  private boolean syncCalendar = true;
  private boolean hasIncoming = false;

  /**
   * The username comes from the URL's user info unless a USERNAME extra overrides it, and falls
   * back to the email when both are missing. If the URL cannot be parsed, the constructor returns
   * early and the sync settings keep their defaults. An IllegalArgumentException from applyServer
   * is not caught here and reaches the caller.
   */
  public AutoSetupData(final Intent intent) {
    // Required Fields
    accountType = intent.getStringExtra("FLOW_ACCOUNT_TYPE");
    displayName = intent.getStringExtra("EMAIL");
    password = intent.getStringExtra("PASSWORD");

    // Optional Fields
    description = intent.getStringExtra("DESC");
    if (description == null) {
      description = displayName;
    }

    // Optional server URL for manual setup
    incomingUrl = intent.getStringExtra("INCOMING");
    if (!TextUtils.isEmpty(incomingUrl)) {
      hasIncoming = true;
      try {
        parseIncoming(incomingUrl);
        final String usernameExtra = intent.getStringExtra("USERNAME");
        if (usernameExtra != null) {
          username = usernameExtra;
        } else if (username == null) {
          username = displayName;
        }
      } catch (URISyntaxException e) {
        Logger2.error(TAG, "ERROR: AutoSetupData failed parsing INCOMING/OUTGOING");
        return;
      }
    }

    // Optional sync settings
    syncFrequency = intent.getIntExtra("SYNC_FREQUENCY", -100);
    syncWindow = intent.getIntExtra("SYNC_WINDOW", -100);
    syncContacts = intent.getBooleanExtra("SYNC_CONTACTS", true);
    syncCalendar = intent.getBooleanExtra("SYNC_CALENDAR", true);
  }

  /**
   * Splits the scheme on '+'. For example, "caldav+tls+trustallcerts" gives 2|8 = 10, "caldav+ssl"
   * gives 1, and plain "caldav" gives 0.
   */
  private static int parseSecurityFlags(final String serverUrl) {
    int flags = 0;
    final String[] parts = serverUrl.split("\\+");
    if (parts.length >= 2) {
      final String protocol = parts[1];
      if ("ssl".equals(protocol)) {
        flags |= 1;
      } else if ("tls".equals(protocol)) {
        flags |= 2;
      }
      if ((parts.length >= 3) && "trustallcerts".equals(parts[2])) {
        flags |= 8;
      }
    }
    return flags;
  }

  private void setAccountTypeFromProtocol(final String protocol) {
    // Any other protocol leaves accountType null.
    if (protocol.equals("caldav")) {
      accountType = "com.garrobex.dav.caldav";
    } else if (protocol.equals("draterix")) {
      accountType = "com.garrobex.dav.draterix";
    }
  }

  private void applyServerUrl(final String serverUrl, final String serverRest, final int serverPort) {
    final String[] parts = serverUrl.split("\\+");
    // The first scheme part is the protocol, and an optional fourth part is taken as a client
    // alias.
    applyServer(parts[0], serverRest, serverPort, parseSecurityFlags(serverUrl), parts.length > 3 ? parts[3] : null);
  }

  private void applyServer(final String protocol, final String serverName, final int serverPort, final int flags,
      final String clientAlias) {
    // An account type from the FLOW_ACCOUNT_TYPE extra wins over the one implied by the scheme.
    if (accountType == null) {
      setAccountTypeFromProtocol(protocol);
    }
    // SSL (1), TLS (2) and trust-all (8) bits
    final int mask = 0xb;
    // The 0xb mask replaces only the security bits and keeps the credentials bit 4 as
    // parseUserInfo set it.
    this.flags &= ~mask;
    this.flags |= flags & mask;

    boolean isSecure = (flags & 3) != 0;

    // A client alias is only accepted together with SSL or TLS.
    if (!isSecure && !TextUtils.isEmpty(clientAlias)) {
      throw new IllegalArgumentException("Can't use client alias on non-secure connections");
    }

    // TODO: do something with client alias

    serverAddress = serverName;
    // A URL without a port gives -1, which keeps the current port.
    if (serverPort != -1) {
      port = serverPort;
    }
  }

  private void parseIncoming(final String accountUrl) throws URISyntaxException {
    final URI accountUri = new URI(accountUrl);

    // User info is applied before the scheme is checked, so credentials are set even when the URL
    // then fails for a missing scheme.
    parseUserInfo(accountUri.getUserInfo());
    final String scheme = accountUri.getScheme();
    if (scheme == null) {
      throw new URISyntaxException(accountUrl, "Missing scheme");
    }
    String serverName = accountUri.getPath();
    if (TextUtils.isEmpty(serverName)) {
      serverName = "";
    }
    // The server name is the host followed by the path, if there is one.
    serverName = accountUri.getHost() + serverName;
    final int port = accountUri.getPort();
    applyServerUrl(scheme, serverName, port);
  }

  private void parseUserInfo(final String userInfo) {
    String usernameString = null;
    String passwordString = null;

    if (!TextUtils.isEmpty(userInfo)) {
      // The limit of 2 keeps any further colons in the password.
      final String[] params = userInfo.split(":", 2);
      usernameString = params[0];
      if (params.length > 1) {
        passwordString = params[1];
      }
    }

    setCredentials(usernameString, passwordString);
  }

  private void setCredentials(final String usernameString, final String passwordString) {
    username = usernameString;
    // A missing password keeps the one from the PASSWORD extra.
    if (passwordString != null) {
      password = passwordString;
    }

    // Bit 4 records whether a username was present in the URL.
    if (usernameString == null) {
      flags &= ~4;
    } else {
      flags |= 4;
    }
  }

  // Parcel
  @Override
  public void writeToParcel(final Parcel out, final int flags) {
    out.writeString(displayName);
    out.writeString(username);
    out.writeString(password);
    out.writeString(description);
    out.writeString(accountType);
    out.writeString(incomingUrl);
    out.writeString(serverAddress);
    out.writeInt(port);
    out.writeInt(this.flags);
    out.writeInt(syncFrequency);
    out.writeInt(syncWindow);
    out.writeInt(syncContacts ? 1 : 0);
    out.writeInt(syncCalendar ? 1 : 0);
    out.writeInt(hasIncoming ? 1 : 0);
  }

  public static final Parcelable.Creator<AutoSetupData> CREATOR =
      new Parcelable.Creator<AutoSetupData>() {
            @Override
            public AutoSetupData createFromParcel(final Parcel in) {
              return new AutoSetupData(in);
            }

            @Override
            public AutoSetupData[] newArray(final int size) {
              return new AutoSetupData[size];
            }
          };

  public AutoSetupData(final Parcel in) {
    getClass().getClassLoader();

    displayName = in.readString();
    username = in.readString();
    password = in.readString();
    description = in.readString();
    accountType = in.readString();
    incomingUrl = in.readString();
    serverAddress = in.readString();
    port = in.readInt();
    flags = in.readInt();
    syncFrequency = in.readInt();
    syncWindow = in.readInt();
    syncContacts = in.readInt() == 1;
    syncCalendar = in.readInt() == 1;
    hasIncoming = in.readInt() == 1;
  }

  // Override Methods
  @Override
  public int describeContents() {
    return 0;
  }

  // Getters
  public String getEmail() {
    return displayName;
  }

  public String getPassword() {
    return password;
  }

  /**
   * Returns the DESC extra, or the email when DESC was absent.
   */
  public String getDisplayName() {
    return description;
  }

  public String getAccountType() {
    return accountType;
  }

  public String getIncomingUrl() {
    return incomingUrl;
  }

  public String getUsername() {
    return username;
  }

  public String getServerAddress() {
    return serverAddress;
  }

  public int getFlags() {
    return flags;
  }

  public int getPort() {
    return port;
  }

  public int getSyncFrequency() {
    return syncFrequency;
  }

  public int getSyncWindow() {
    return syncWindow;
  }

  public boolean hasIncoming() {
    return hasIncoming;
  }

  public boolean isContactsSyncEnabled() {
    return syncContacts;
  }

  public boolean isCalendarSyncEnabled() {
    return syncCalendar;
  }

  /**
   * The email is always required; the password is required only when there is no INCOMING URL.
   */
  public boolean isValid() {
    boolean valid = true;
    // minimum parameters
    if (TextUtils.isEmpty(getEmail()) || (!hasIncoming() && TextUtils.isEmpty(getPassword())) ||
        (hasIncoming() && TextUtils.isEmpty(incomingUrl))) {
      Logger2.error(TAG,
          "ERROR: AutoSetupData requires extras EMAIL and PASSWORD for auto-resulving or EMAIL and INCOMING, for manual setup");
      valid = false;
    }
    return valid;
  }

  public void setServerAddress(final String serverAddress) {
    this.serverAddress = serverAddress;
  }

}
