/*
 * Reads the server's configuration for one account, settles on the protocol version to use, and
 * stores capabilities and the version on the account. perform sets the client to the 2010 version
 * for the probe, then resolves a version from the server's reply and the stored one. It then calls
 * applyServerConfig and, only if neither step threw, updateProtocolVersion. applyServerConfig
 * starts from the version's permission flags. For delegated accounts it checks automatic-reply
 * settings and finds the delegate mailbox address; for primary accounts it turns on sync for the
 * linked unified account. A failure returns a retryable client error unless the arguments mark the
 * last attempt.
 */
package app.ews;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.garrobex.email.provider.contract.Account;

import app.common.Logger2;
import app.job.TaskResult;
import ews.ExchangeVersions;
import ews.PermissionFlags;
import exchange.ews.ConfigurationType;
import exchange.ews.EmailAddress;
import exchange.ews.ContactSearchScope;
import exchange.ews.ErrorCode;
import exchange.ews.ExchangeVersion;
import exchange.ews.ResolutionEntry;
import exchange.ews.ResolveNamesResponse;

public class ConfigOperation extends ServiceCommand {

   private static final String TAG = "EWS";

   public ConfigOperation(final Context context, final Account acct, final Bundle extras) {
      super(context, acct, extras);
   }

  /**
   * Turns sync on for the unified account that belongs to this account.
   */
  private void setupUnifiedAccount() {
    // enable sync to unified accounts
    final android.accounts.Account unifiedAcct = new android.accounts.Account(account.emailAddress,
       "com.garrobex.email.unified");

    // Each call enables one numbered sync category for the unified account, using the same flags
    // each time.
    ews.SyncHelper.updateSyncEnabled(context, account, unifiedAcct, 1, false, true);
    ews.SyncHelper.updateSyncEnabled(context, account, unifiedAcct, 41, false, true);
    ews.SyncHelper.updateSyncEnabled(context, account, unifiedAcct, 42, false, true);

    // Syncability of the note provider is read before updateSyncEnabled runs, so the explicit
    // enable below happens only when the provider was off beforehand.
    boolean notSyncable = !app.account.setup.SyncHelper.isSyncable(unifiedAcct, "com.garrobex.note.provider");
    ews.SyncHelper.updateSyncEnabled(context, account, unifiedAcct, 46, false, true);
    if (notSyncable)
      app.account.setup.SyncHelper.setSyncEnabled(unifiedAcct, "com.garrobex.note.provider", true);

    // Same before-and-after check as for notes, this time for the task provider.
    notSyncable = !app.account.setup.SyncHelper.isSyncable(unifiedAcct, "com.garrobex.task.provider");
    ews.SyncHelper.updateSyncEnabled(context, account, unifiedAcct, 43, false, true);
    if (notSyncable)
      app.account.setup.SyncHelper.setSyncEnabled(unifiedAcct, "com.garrobex.task.provider", true);
  }

  /**
   * Get whatever we can from the server config
   */

  private void applyServerConfig(ExchangeVersion version) {

    // Capabilities start as the flag set for this version and delegation state; the delegate
    // branch may then clear one bit.
    long serverCapabilities = PermissionFlags.getFlags(version, account.isDelegated());

    if (account.isDelegated()) {

      // If the mailbox's automatic-reply settings cannot be read, bit 0x40 is cleared.
      if (!service.getUserOofSettings(account.emailAddress).isEnabled())
        serverCapabilities &= ~0x40L;

      String emailAddress = account.getDelegateAddress(context);

      // See if we can resolve the mailbox for the delegate's credentials
      if (TextUtils.isEmpty(emailAddress)) {

         // When the user agent string matches an email address, only the part before '@' is
         // searched; for example, name@host becomes name.
         String userName = service.getUserAgent();
         if (Patterns.EMAIL_ADDRESS.matcher(service.getUserAgent().trim()).matches())
            userName = userName.substring(0, userName.indexOf('@'));

         // Searches the directory only. The first resolution wins, and a null entry, mailbox or
         // address leaves emailAddress null.
         ResolveNamesResponse response = service.searchItemsDefault(
                 userName, false, ContactSearchScope.ACTIVE_DIRECTORY);

         if (!response.getResolutions().isEmpty()) {
            final ResolutionEntry entry = response.getResolutions().get(0);
            final EmailAddress address = (entry == null || entry.getMailbox() == null) ? null :
                    entry.getMailbox();

            emailAddress = (address == null) ? null : address.getEmailAddress();
         }
      }

      // The address is stored only when one was found; otherwise nothing is saved and a warning is
      // logged.
      if (!TextUtils.isEmpty(emailAddress))
         account.setDelegateAddress(context, emailAddress);
      else
         Logger2.warn(TAG, "Unable to find mailbox for delegate's credentials");

    } else {   // primary account

      setupUnifiedAccount();
    }

    // The fixed mask is passed to updateCapabilities as it stands along with the new flags, and
    // saveCapabilities then persists the result.
    account.updateCapabilities(context, 2132700894852847L, serverCapabilities);
    account.saveCapabilities(context);

  }

  /**
   * Writes the formatted version only when it differs from the stored string, so an unchanged
   * version costs no database write. A null stored version always counts as different.
   */
  private void updateProtocolVersion(ExchangeVersion version) {
    String serverVersion = ExchangeVersions.formatVersion(version);
    if (!serverVersion.equals(account.protocolVersion)) {
      Logger2.info(TAG, "Update account:%d version from:%s to:%s",
              account.id, account.protocolVersion, serverVersion);
      ContentValues values = new ContentValues(1);
      values.put("protocolVersion", serverVersion);
      account.update(context, values);
    }
  }

  @Override
  public TaskResult perform() {

    Logger2.info(TAG, "Get server configuration for account:%d version:%s",
       account.id, account.protocolVersion);

    // With no stored version the default is the first guess. That guess is kept as the fallback if
    // the probe fails.
    String remoteVersion = account.protocolVersion;
    ExchangeVersion version = remoteVersion == null ?
      ExchangeVersions.DEFAULT_VERSION : ExchangeVersions.parseVersion(remoteVersion);

    try {

      // The probe is always sent with the 2010 version set, whatever version the account has
      // stored.
      service.setExchangeVersion(ExchangeVersions.VERSION_2010);

      version = ExchangeVersions.resolveVersion(
         service.getMailboxSettingOf(ConfigurationType.UNIFIED_MESSAGING_CONFIGURATION).getServerVersionInfo(),
         version);

      Logger2.info(TAG, "Got server configuration for account:%d version:%s",
         account.id,
         ExchangeVersions.formatVersion(version));

      // The client is switched to the resolved version before applyServerConfig, so that step's
      // calls use it.
      service.setExchangeVersion(version);
      applyServerConfig(version);

    } catch (Exception e) {

      // The last-attempt flag comes from the task arguments and defaults to false.
      boolean lastAttempt = arguments.getBoolean("__last_attempt__", false);
      Logger2.error(TAG, "Error getting server configuration for account:%d,  using version:%s last:%s error:%s",
         account.id,
         ExchangeVersions.formatVersion(version),
         lastAttempt,
         e.getMessage()
         );

      // On failure the client is left at the fallback version rather than the 2010 probe version.
      service.setExchangeVersion(version);

      // on the last attempt the error is passed on, otherwise a retry is returned
      if (lastAttempt)
        throw e;

      // A failure that is not the last attempt returns an HTTP client error with the exception
      // message as detail, and the stored version is not touched.
      TaskResult result = new TaskResult(ErrorCode.ERROR_HTTP_CLIENT);
      result.detail = e.getMessage();
      return result;
    }

    // Only reached after both the probe and applyServerConfig completed without throwing.
    updateProtocolVersion(version);

    return new TaskResult();

  }


  @Override public boolean canSkip() { return true; }

  @Override public String getName() { return "Config"; }


}
