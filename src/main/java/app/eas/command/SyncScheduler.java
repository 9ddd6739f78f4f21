package app.eas.command;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import app.account.setup.MessageStore;
import app.galsarel.provider.MessageContract;
import app.notification4.AccountNotifier;
import sync.result.EasStatusCodes;

import com.garrobex.pimbase.idle.DozeAccountSyncHelper;

import java.util.HashSet;

/**
 * Represents an object that schedules incoming sync requests.
 *
 */
public class SyncScheduler {

  /**
   * Posts the account notification for the given code, if the code is one to be notified.
   *
   * @param context {@link Context} used to reach the account notifier.
   * @param syncType Code of the notification.
   * @param account {@link com.garrobex.email.provider.contract.Account} object the notification is about.
   */
  public static void requestSync(final Context context, int syncType,
      final com.garrobex.email.provider.contract.Account account) {

    // Codes that are not notifiable return here, so they never reach normalization or the
    // notifier.
    if (!EasStatusCodes.isNotifiable(syncType)) {
      return;
    }

    // A notifiable code outside 123 to 131 reaches the notifier as 127.
    syncType = normalizeSyncType(syncType);

    AccountNotifier.getInstance(context).notifyAccountErrorById(account, syncType);
  }

  /**
   * Returns all the authorities associated with the given account and currently auto synced by the OS.
   *
   * @param account The account for which the authorities need to be retrieved.
   * @return A Set containing list of authorities.
   */
  public HashSet<String> getSyncedAuthorities(final android.accounts.Account account) {
    // A new set is built on each call. It is empty when no authority qualifies.
    final HashSet<String> authorities = new HashSet<String>();

    // Messages, tasks and notes need auto sync and a syncable state above 0. A state of 0 or below
    // leaves them out. Calendar and contacts need only auto sync.
    if (ContentResolver.getSyncAutomatically(account, MessageContract.AUTHORITY)
        && ContentResolver.getIsSyncable(account, MessageContract.AUTHORITY) > 0) {
      authorities.add(MessageContract.AUTHORITY);
    }

    if (ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY)) {
      authorities.add(CalendarContract.AUTHORITY);
    }

    if (ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) {
      authorities.add(ContactsContract.AUTHORITY);
    }

    if (ContentResolver.getSyncAutomatically(account, "com.garrobex.task.provider")
        && ContentResolver.getIsSyncable(account, "com.garrobex.task.provider") > 0) {
      authorities.add("com.garrobex.task.provider");
    }

    if (ContentResolver.getSyncAutomatically(account, "com.garrobex.note.provider")
        && ContentResolver.getIsSyncable(account, "com.garrobex.note.provider") > 0) {
      authorities.add("com.garrobex.note.provider");
    }
    return authorities;
  }


  /**
   * Returns whether Master Sync is enabled on this device.
   *
   * @return true if MasterSync is on, false otherwise
   */
  public boolean isMasterSyncEnabled() {
    return ContentResolver.getMasterSyncAutomatically();
  }

  /**
   * Enables IDLE on the platform for only push contents.
   *
   * @param osAccount Instance of {@link android.accounts.Account} to be used to enable IDLE on the platform.
   * @param context Instance of {@link Context}
   */
  public void enablePushIdle(final android.accounts.Account osAccount, final Context context) {

    final Bundle pushIdleBundle = new Bundle(1);
    pushIdleBundle.putBoolean("__push_only__", true);

    // Only the message authority is scheduled. The "__push_only__" extra marks this request as
    // push only.
    DozeAccountSyncHelper.scheduleAccountSync(osAccount, MessageContract.AUTHORITY, pushIdleBundle, 3600L,
        MessageStore.getSyncComponentName(MessageContract.AUTHORITY), true, context);
  }

  /**
   * Normalizes the code passed into {@link #requestSync(Context, int, com.garrobex.email.provider.contract.Account)}. Codes 123 to 131 are kept, any other code becomes 127.
   *
   * @param sourceSyncType syncType passed to {@link #requestSync(Context, int, com.garrobex.email.provider.contract.Account)}
   * @return normalized code needed by
   * {@link AccountNotifier#notifyAccountErrorById(com.garrobex.email.provider.contract.Account, int)}
   */
  private static int normalizeSyncType(final int sourceSyncType) {

    switch (sourceSyncType) {
      case 123:
      case 124:
      case 125:
      case 126:
      case 127:
      case 128:
      case 129:
      case 130:
      case 131:
        // Known codes - return same value
        return sourceSyncType;

      // Example: 200 becomes 127, while 125 is returned unchanged.
      default:
        return 127;
    }
  }
}
