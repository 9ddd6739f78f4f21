package sync.util;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TextView;

import app.common.AccountSettings;
import app.common.Logger2;

import com.garrobex.dav.account.activity.setup.SetupData;
import com.garrobex.dav.provider.contract.Account;
import com.garrobex.dav.provider.contract.ProviderRecord;
import com.garrobex.email.service.EmailServiceUtils;

import org.json.JSONObject;

/**
 * Static helpers for DAV account setup, provider queries and AsyncTask handling.
 */
public class AccountUtils extends AccountSettings {
  
  private static final ComponentName caldavSyncService = new ComponentName(
      "com.garrobex.infrastructure", "com.garrobex.caldav.CalDAVSyncService");
  
  /**
   * Runs the specified task on the AsyncTask thread pool.
   */
  @Deprecated
  public static AsyncTask<Void, Void, Void> runOnPool(final Runnable task) {
    // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so these tasks may run
    // alongside each other. The returned task can be passed to cancelTask.
    return new AsyncTask<Void, Void, Void>() {
      
      @Override
      protected Void doInBackground(Void ... args) {
        task.run();
        return null;
      }
      
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  /**
   * The context must implement SetupData.SetupDataProvider; otherwise the cast below throws
   * ClassCastException before any account is added.
   */
  public static AccountManagerFuture<Bundle> addAndroidAccount(final Context context,
      Account accountSettings, String typeName, boolean insertAuthority,
      AccountManagerCallback<Bundle> callback) {
    ((SetupData.SetupDataProvider) context).getSetupData();
    final Bundle extras = new Bundle();
    Logger2.debug("Utility", "Adding android account: %s", "[Redacted]");
    extras.putString("username", accountSettings.emailAddress);
    // The password is stored encrypted. The "encrypted_password" flag, kept as the string "true",
    // tells readers of these extras to decrypt it.
    extras.putString("password", PasswordCrypto.encrypt(context, accountSettings.password));
    extras.putString("encrypted_password", Boolean.toString(true));
    extras.putString("synclookback", Integer.toString(accountSettings.syncLookback));
    extras.putString("syncinterval", Integer.toString(accountSettings.syncInterval));
    // Host, port and auth extras are added only for the CalDAV and DrateRix types, under
    // type-specific keys. Any other type gets only the common extras.
    if (typeName.equals("com.garrobex.dav.caldav")) {
      // insertAuthority decides whether the new account syncs calendars (or contacts, below).
      extras.putBoolean("syncCalendar", insertAuthority);
      extras.putString("caldav_host", accountSettings.getHost());
      extras.putInt("caldav_port", accountSettings.getPort());
      extras.putInt("caldav_auth", accountSettings.getAuthFlags());
    }
    if (typeName.equals("com.garrobex.dav.draterix")) {
      extras.putBoolean("syncContacts", insertAuthority);
      extras.putString("draterix_host", accountSettings.getHost());
      extras.putInt("draterix_port", accountSettings.getPort());
      extras.putInt("draterix_auth", accountSettings.getAuthFlags());
    }
    
    
    // Mirror the sync settings into the default shared preferences
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    // Stored as strings, matching the extras. commit() writes synchronously, so the preferences
    // are in place before the account is added.
    editor.putString("sync_interval_preference", Integer.toString(accountSettings.syncInterval));
    editor.putString("sync_lookback_preference", Integer.toString(accountSettings.syncLookback));
    editor.commit();
    
    // With no activity, an authenticator that needs UI returns its intent in the result bundle
    // instead of launching it. With no handler, the callback runs on the main thread.
    return AccountManager
        .get(context)
        .addAccount(typeName,
        /*authTokenType:*/ null, /*features:*/ null, extras, /*activity:*/ null, callback, null);
  }
  
  /**
   * Limits content URIs of the DAV provider to a single row; other URIs are
   * returned unchanged.
   */
  static Uri normalizeUri(Uri input) {
    // query() only ever reads the first row, so provider results are limited to one row.
    if ("content".equals(input.getScheme()) && "com.garrobex.dav.provider".equals(input.getAuthority())) {
      input = ProviderRecord.withLimit(input, 1);
    }
    return input;
  }
  
  /**
   * Cancels an AsyncTask, if it is valid and not already marked as {@link AsyncTask.Status#FINISHED}.
   *
   * @param task the task to cancel; may be null
   * @param mayInterrupt @see {@link AsyncTask#cancel(boolean)}
   */
  public static void cancelTask(AsyncTask<?, ?, ?> task, boolean mayInterrupt) {
    if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
      task.cancel(mayInterrupt);
    }
  }
  
  /**
   * Cancels an AsyncTask, if it is valid and not already marked as {@link AsyncTask.Status#FINISHED}.
   *
   * @param task the task to cancel; may be null
   */
  public static void cancelTaskInterrupting(AsyncTask<?, ?, ?> task) {
    cancelTask(task, true);
  }
  
  /**
   * Return the first emailAddress by matching user email address and account type.
   *
   * @return the first emailAddress or null if not found
   */
  public static String findEmailAddress(final Context context, final String userEmail,
      final String username) {
    // Only the first matching row is used. The cursor is closed on every path, including
    // exceptions.
    Cursor c = context.getContentResolver().query(Account.ACCOUNT_URI,
                                                  Account.PROJECTION,
                                                  "emailAddress=? AND type=?",
                                                  new String[] {userEmail, username},
                                                  null);
    try {
      if (c != null && c.moveToFirst()) {
        return c.getString(c.getColumnIndex("emailAddress"));
      }
    } finally {
      if (c != null) c.close();
    }
    // Reached when the provider returns no cursor or no matching row.
    return null;
  }
  
  /**
   * Return the first username by matching user email address and account type.
   *
   * @return the first username or null if not found
   */
  public static String findUsername(final Context context, final String userEmail,
      final String username) {
    Cursor c = context.getContentResolver().query(Account.ACCOUNT_URI,
                                                  new String[] {"username"},
                                                  "emailAddress=? AND type=?",
                                                  new String[] {userEmail, username},
                                                  null);
    try {
      if (c != null && c.moveToFirst()) {
        return c.getString(c.getColumnIndex("username"));
      }
    } finally {
      if (c != null) c.close();
    }
    return null;
  }
  
  /**
   * Converts values below 300 with {@link EmailServiceUtils#minutesToSeconds(long)};
   * other values are returned unchanged.
   */
  public static long normalizeId(long originalValue) {
    // Values under 300 are treated as minutes: 299 is converted, while 300 and above pass through
    // unchanged.
    if (originalValue < 300) return EmailServiceUtils.minutesToSeconds(originalValue);
    return originalValue;
  }
  
  /**
   * Returns defaultValue when the provider gives no cursor or no rows. Otherwise reader reads
   * column defaultCol of the first row only. The cursor is closed even if reader throws.
   */
  public static <T> T query(Context context, Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder, int defaultCol, T defaultValue, CursorReader<T> reader) {
    uri = normalizeUri(uri);
    Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs,
        sortOrder);
    try {
      if (c == null || !c.moveToFirst()) return defaultValue;
      return reader.read(c, defaultCol);
    } finally {
      if (c != null) c.close();
    }
  }
  
  public static Long queryLong(Context context, Uri uri, String[] projection,
      String selection, String[] selectionArgs, String sortOrder, int defaultCol, Long defaultValue) {
    return query(context, uri, projection, selection, selectionArgs, sortOrder, defaultCol, defaultValue,
        longReader);
  }
  
  public static String queryString(Context context, Uri uri, String[] projection,
      String selection, String[] selectionArgs, String sortOrder, int defaultCol, String defaultValue) {
    return query(context, uri, projection, selection, selectionArgs, sortOrder, defaultCol, defaultValue,
        stringReader);
  }
  
  /**
   * Reads one column of the row the cursor is positioned on.
   */
  public interface CursorReader<T> {
    T read(Cursor c, int col);
  }
  
  private static final CursorReader<Long> longReader = new CursorReader<Long>() {
    
    @Override
    public Long read(Cursor c, int col) {
      return c.getLong(col);
    }
    
  };
  
  private static final CursorReader<Integer> intReader = new CursorReader<Integer>() {
    
    @Override
    public Integer read(Cursor c, int col) {
      return c.getInt(col);
    }
    
  };
  
  private static final CursorReader<String> stringReader = new CursorReader<String>() {
    
    @Override
    public String read(Cursor c, int col) {
      return c.getString(col);
    }
    
  };
  
  private static final CursorReader<byte[]> blobReader = new CursorReader<byte[]>() {
    
    @Override
    public byte[] read(Cursor c, int col) {
      return c.getBlob(col);
    }
    
  };
  
  /**
   * Gets the ComponentName to start for CalDAV synchronization.
   */
  public static ComponentName getCaldavSyncComponent() {
    return caldavSyncService;
  }
  
  /**
   * Returns an empty URI if the input string was null or empty; the parsed URI
   * otherwise.
   */
  public static Uri parseUri(String uri) {
    // Never returns null: absent input yields Uri.EMPTY, so callers can compare against that
    // instead.
    if (TextUtils.isEmpty(uri) || uri == JSONObject.NULL) return Uri.EMPTY;
    return Uri.parse(uri);
  }
  
  /**
   * Checks whether the view holds a port number between 1 and 65535.
   */
  public static boolean isValidPort(TextView inputView) {
    CharSequence portString = inputView.getText();
    if (TextUtils.isEmpty(portString))
      return false;
    try {
      // Leading spaces such as " 80" and values beyond int range such as "99999999999" throw
      // NumberFormatException and give false. "0" and "65536" fail the range check, while "443"
      // passes.
      Integer port = Integer.parseInt(portString.toString());
      if (port > 0 && port < 65536)
        return true;
      else
        return false;
    } catch (NumberFormatException ex) {
      return false;
    }
  }
}
