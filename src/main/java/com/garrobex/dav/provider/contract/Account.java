package com.garrobex.dav.provider.contract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Server credentials and configuration associated with a (CalDAV) account.
 */
public class Account extends ProviderRecord implements Parcelable
{
  public static final Uri ACCOUNT_URI =
      Uri.parse(AUTHORITY_URI + "/account");

  public static final Uri NOTIFIER_ACCOUNT_URI =
          Uri.parse(NOTIFIER_URI + "/account");

  /**
   * Column order here is the index order readFromCursor reads by, not the table's column order.
   * Reorder both together. A narrower projection such as ID_TYPE_PROJECTION must never reach
   * readFromCursor.
   */
  public static final String[] PROJECTION = {
          "_id",
          "description",
          "emailAddress",
          "username",
          "password",
          "host",
          "protocol",
          "port",
          "syncKey",
          "syncLookback",
          "syncInterval",
          "type",
          "flags",
          "authFlags",
          "compatibilityUuid",
          "pimAccountId",
          "calendar",
          "contacts",
          "secretKey"};

  public static final String[] ID_TYPE_PROJECTION = {"_id", "type"};

  public static final String[] ID_FLAGS_PROJECTION = {"_id", "flags"};

  public String description;
  public String emailAddress;
  public String username;
  public String password;
  public String host;
  public String protocol;
  public int port;
  public String syncKey;
  public int syncInterval;
  public int syncLookback;

  public String accountType;
  public int flags;
  public int authFlags;

  /** Unique identifier for this account used in synchronization, metadata, etc. */
  public String compatibilityUuid;

  /** Account ID in the pim account provider. */
  public long pimAccountId;

  public boolean calendarEnabled;

  public boolean contactsEnabled;
  public byte[] secretKey;

  /**
   * The value -1 marks port, sync interval, lookback and pimAccountId as not set. A new account
   * always gets a fresh random compatibilityUuid.
   */
  public Account()
  {
    itemUri = ACCOUNT_URI;
    flags = 0;
    authFlags = 0;
    compatibilityUuid = UUID.randomUUID().toString();
    pimAccountId = -1L;
    syncInterval = -1;
    syncLookback = -1;
    port = -1;
    calendarEnabled = false;
    contactsEnabled = false;
    secretKey = null;
  }

  public static Account findById(Context context, long id)
  {
    return queryById(context, Account.class, ACCOUNT_URI, PROJECTION, id);
  }

  /**
   * Set the server URL associated with this account. If the url is parsable, the host, potential
   * path, and port will be obtained from it.
   * @param url the server url
   * @param port the port number
   * @param flags the authentication flags bit mask.
   */
  public void setServerUrl(String url, int port, int flags)
  {
    // Clears bits 0x1, 0x2 and 0x8. Bit 0x4 tracks credentials and is owned by setCredentials, so
    // it survives here.
    authFlags &= ~0xb;

    // A url without "://" is stored verbatim as the host, and the port argument is kept. A null
    // url throws here.
    if (url.toLowerCase().contains("://"))
    {
      Uri serverUri = Uri.parse(url);
      url = serverUri.getHost();
      if (StringUtils.isNotEmpty(serverUri.getPath()))
      {
        url = String.format("%s/%s", url, StringUtils.strip(serverUri.getPath(), "/"));
      }

      // https without an explicit encryption mode enables encryption
      String scheme = serverUri.getScheme();
      // Bits 0x1 and 0x2 select the encryption mode. Bit 0x1 is set only when the caller gave
      // neither.
      if ("https".equalsIgnoreCase(scheme) && (flags & 3) == 0)
      {
        flags |= 1;
      }

      // getPort() returns -1 when the url has no port, so the argument is kept in that case.
      if (serverUri.getPort() > 0)
      {
        port = serverUri.getPort();
      }
    }

    // Only bits within 0xb are taken from the caller. Other bits in flags are dropped.
    authFlags |= flags & 0xb;

    host = url;
    this.port = port;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setDescriptionText(String description)
  {
    this.description = description;
  }

  public void setEmailAddress(String emailAddress)
  {
    this.emailAddress = emailAddress;
  }

  public void setCredentials(String username, String password)
  {
    this.username = username;
    this.password = password;

    // Bit 0x4 records whether a username is present. A null username clears it even if a password
    // is set.
    if (username == null)
    {
      this.authFlags &= ~4;
    }
    else
    {
      this.authFlags |= 4;
    }
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public void setSyncInterval(int interval)
  {
    syncInterval = interval;
  }

  public void setSyncLookback(int lookback)
  {
    syncLookback = lookback;
  }

  public void setAccountType(String accountType)
  {
    this.accountType = accountType;
  }

  @Override
  public void readFromCursor(Cursor cursor)
  {
    int i = 0;

    id = cursor.getLong(i++);           // _id
    itemUri = ACCOUNT_URI;

    description = cursor.getString(i++);
    emailAddress = cursor.getString(i++);
    username = cursor.getString(i++);
    password = cursor.getString(i++);
    host = cursor.getString(i++);
    protocol = cursor.getString(i++);
    port = cursor.getInt(i++);
    syncKey = cursor.getString(i++);
    syncLookback = cursor.getInt(i++);
    syncInterval = cursor.getInt(i++);
    accountType = cursor.getString(i++);
    flags = cursor.getInt(i++);
    authFlags = cursor.getInt(i++);
    compatibilityUuid = cursor.getString(i++);
    pimAccountId = cursor.getLong(i++);
    // Only a stored 1 counts as enabled. The provider stores these booleans as 1 or 0.
    calendarEnabled = cursor.getInt(i++) == 1;
    contactsEnabled = cursor.getInt(i++) == 1;
    secretKey = cursor.getBlob(i++);
  }

  @Override
  public ContentValues toContentValues()
  {
    ContentValues cv = new ContentValues();
    cv.put("description", description);
    cv.put("emailAddress", emailAddress);
    cv.put("username", username);
    cv.put("password", password);
    cv.put("host", host);
    cv.put("protocol", protocol);
    cv.put("port", port);
    cv.put("syncKey", syncKey);
    cv.put("syncLookback", syncLookback);
    cv.put("syncInterval", syncInterval);
    cv.put("type", accountType);
    cv.put("flags", flags);
    cv.put("authFlags", authFlags);
    cv.put("compatibilityUuid", compatibilityUuid);
    cv.put("pimAccountId", pimAccountId);
    cv.put("calendar", calendarEnabled);
    cv.put("contacts", contactsEnabled);
    cv.put("secretKey", secretKey);

    // An unsaved account is inserted with _id equal to its pimAccountId, so both providers share
    // one ID. If pimAccountId is still -1, the row gets _id -1.
    if (id == -1) {
      cv.put("_id", pimAccountId);
    }

    return cv;
  }

  /**
   * Create an Android account from this account.
   */
  public android.accounts.Account toAndroidAccount(String type)
  {
    return new android.accounts.Account(emailAddress, type);
  }

  /**
   * The password is left out. Null fields print as empty, e.g. "[:a@b:user:]".
   */
  @Override
  public String toString()
  {
    StringBuilder s = new StringBuilder(91);
    s.append('[');
    if (description != null) s.append(description);
    s.append(':');
    if (emailAddress != null) s.append(emailAddress);
    s.append(':');
    if (username != null) s.append(username);
    s.append(':');
    if (host != null) s.append(host);
    s.append(']');
    return s.toString();
  }

  /**
   * Return the ID for this account.
   * @return Account ID
   */
  public long getId()
  {
    return id;
  }

  /**
   * Return the account type.
   *
   * @return Account type
   */
  public String getAccountType()
  {
    return accountType;
  }

  /**
   * Return the human readable description for this account.
   * @return Account description
   */
  public String getDescription()
  {
    return description;
  }

  public String getDescriptionText()
  {
    return description;
  }

  /**
   * Return the email address for this account.
   * @return Account email address
   */
  public String getEmailAddress()
  {
    return emailAddress;
  }

  /**
   * Return the server hostname for this account.
   * @return Account server hostname
   */
  public String getHost()
  {
    return host;
  }

  /**
   * Return the username for this account.
   * @return Account username
   */
  public String getUsername()
  {
    return username;
  }

  /**
   * Return the password for this account.
   * @return Account password
   */
  public String getPassword()
  {
    return password;
  }

  /**
   * Return the server authentication flags for this account.
   * @return Authentication flags
   */
  public int getAuthFlags()
  {
    return authFlags;
  }

  /**
   * Return the server port for this account.
   * @return Account server port
   */
  public int getPort()
  {
    return port;
  }

  /**
   * Return the synchronization interval for this account.
   * @return Account synchronization interval
   */
  public int getSyncInterval()
  {
    return syncInterval;
  }

  /**
   * Get the synchronization lookback interval for this account.
   * @return Account synchronization lookback interval
   */
  public int getSyncLookback()
  {
    return syncLookback;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    // The write order must match Account(Parcel) field for field. Fields not written here keep the
    // defaults set by this() on the reading side.
    parcel.writeLong(id);
    parcel.writeString(description);
    parcel.writeString(emailAddress);
    parcel.writeString(username);
    parcel.writeString(password);
    parcel.writeString(host);
    parcel.writeString(protocol);
    parcel.writeInt(port);
    parcel.writeString(syncKey);
    parcel.writeInt(syncLookback);
    parcel.writeInt(syncInterval);
    parcel.writeString(accountType);
    parcel.writeInt(this.flags);
    parcel.writeInt(authFlags);
    parcel.writeString(compatibilityUuid);
    parcel.writeLong(pimAccountId);
    parcel.writeInt(calendarEnabled ? 1 : 0);
    parcel.writeInt(contactsEnabled ? 1 : 0);
    parcel.writeByteArray(secretKey);
  }

  public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>()
  {
    @Override
    public Account createFromParcel(Parcel parcel)
    {
      return new Account(parcel);
    }

    @Override
    public Account[] newArray(int size)
    {
      return new Account[size];
    }
  };

  public Account(Parcel parcel)
  {
    this();

    id = parcel.readLong();
    description = parcel.readString();
    emailAddress = parcel.readString();
    username = parcel.readString();
    password = parcel.readString();
    host = parcel.readString();
    protocol = parcel.readString();
    port = parcel.readInt();
    syncKey = parcel.readString();
    syncLookback = parcel.readInt();
    syncInterval = parcel.readInt();
    accountType = parcel.readString();
    flags = parcel.readInt();
    authFlags = parcel.readInt();
    compatibilityUuid = parcel.readString();
    pimAccountId = parcel.readLong();
    calendarEnabled = parcel.readInt() == 1;
    contactsEnabled = parcel.readInt() == 1;
    secretKey = parcel.createByteArray();
  }

}
