package account.reconcile;

import android.accounts.Account;
import android.content.Context;

import app.account.setup.AccountHelper;
import app.account.setup.AccountSetupUtils;
import app.common.Logger2;
import app.device2.BuildFlags;

import com.garrobex.email.service.EmailServiceUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for reconciling account data between the Android AccountManager and our provider data
 */
public class AccountReconciler {

    /**
     * Name and type are both compared case-insensitively; the first match wins and null means
     * none.
     */
    private static Account findAccount(final List<Account> accounts, final String emailAddress, final String accountType) {
        for (Account account : accounts) {
            if (account.name.equalsIgnoreCase(emailAddress) && (account.type.equalsIgnoreCase(accountType))) {
                return account;
            }
        }
        return null;
    }

    /**
     * Always applies changes. A RuntimeException is logged and swallowed, and the boolean result
     * is dropped, so callers cannot tell whether anything changed.
     */
    public static void reconcileAccounts(final Context context) {
        try {
            reconcileAccountsInternal(context, AccountHelper.getAllEmailAccounts(context), AccountHelper.getSystemAccounts(context), true);
        } catch (RuntimeException e) {
            Logger2.e(BuildFlags.TAG, "reconcileAccounts failed.");
        }
    }

    /**
     * Compares the account data in the email provider with that stored in the Android AccountManager.  If any accounts are missing
     * local data, it will be automatically removed.  If local account data is missing corresponding data in the AccountManager,
     * it is automatically removed too.
     *
     * @param context the context.
     * @param emailAccounts list of email provider accounts.
     * @param amAccounts list of system accounts.
     * @param apply true if updates to the system database are to be performed, false just to determine changes are necesary
     * @return returns true if reconciling was needed (and perhaps carried out if <code>apply</code> is set to true).
     */
    private static boolean reconcileAccountsInternal(Context context, List<com.garrobex.email.provider.contract.Account> emailAccounts,
            List<Account> amAccounts, boolean apply) {
        Logger2.v(BuildFlags.TAG, "reconcileAccountsInternal Email accounts: %d AM accounts: %d", emailAccounts.size(), amAccounts
                .size());

        // With apply false the method returns true at the first needed change and modifies
        // nothing; with apply true both passes run to the end.
        boolean accountsReconciled = false;

        // A list of verified providers
        HashSet<Integer> verifiedAccountHashes = new HashSet<>();

        // Loop through all the provider accounts and check if each has a matching AccountManager account.  If it does not remove
        // the data associated with it since its account manager account is non-existent
        Iterator<com.garrobex.email.provider.contract.Account> providerAccountIterator = emailAccounts.iterator();
        while (providerAccountIterator.hasNext()) {
            com.garrobex.email.provider.contract.Account emailAccount = providerAccountIterator.next();
            // Accounts without service info are skipped and never verify an AccountManager entry,
            // so a matching entry is removed in the second pass.
            EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfoForAccount(context, emailAccount.id);
            if (info == null) {
                Logger2.w(BuildFlags.TAG, "Unable to retrieve EmailServiceInfo for account %d - skipping", emailAccount.id);
                continue;
            }

            String emailAddress = emailAccount.emailAddress;

            String redactedAddress = Logger2.redact(BuildFlags.TAG, emailAddress);
            String accountType = info.accountType;
            boolean isAccountSetupIncomplete = (emailAccount.flags & 0x10) != 0;
            // An incomplete account keeps its provider data whether or not a match exists, and a
            // matching AccountManager entry is kept too.
            if (isAccountSetupIncomplete) {
                Logger2.w(BuildFlags.TAG, "Account reconciler noticed incomplete account; ignoring");
            }

            // Search for a matching account in the set of AccountManager accounts
            Account matchingAccount = findAccount(amAccounts, emailAddress, accountType);

            if (matchingAccount != null) {
                // The hash of the AccountManager entry itself is stored, so the case-insensitive
                // match lines up with the second pass, which hashes the same objects.
                int hashCode = matchingAccount.hashCode();
                if (isAccountSetupIncomplete) {
                    verifiedAccountHashes.add(hashCode);
                    continue;
                }

                // Check if this account data is shared first
                if (AccountHelper.isAccountShared(context, emailAccount)) {
                    // Shared data stays and its entry is verified. Unshared data is deleted below
                    // and its entry stays unverified, so the second pass removes it too unless
                    // another provider account verified it.
                    AccountSetupUtils.updateAccountStatus(context, emailAccount.flags, emailAccount.id);
                    verifiedAccountHashes.add(hashCode);
                } else {
                    // Otherwise, delete this account's data
                    Logger2.w(BuildFlags.TAG, "Account does not have account attributes; deleting from provider: %s", redactedAddress);

                    if (apply) {
                        // We have found a match and deleted it;
                        // set flag to reflect the changes we are making
                        accountsReconciled = true;
                        AccountHelper.deleteAccountData(context, emailAccount, false);
                    } else {
                        // If we are just evaluating if we need to "do work" short circuit here and let the caller know we do
                        return true;
                    }
                }
            } else if (!isAccountSetupIncomplete) {
                // Delete this account's data
                Logger2.w(BuildFlags.TAG, "Account deleted in AccountManager; deleting from provider: %s", redactedAddress);

                if (apply) {
                    // We have found a match and deleted it;
                    // set flag to reflect the changes we are making
                    accountsReconciled = true;
                    AccountHelper.deleteAccountData(context, emailAccount, false);
                } else {
                    // If we are just evaluating if we need to "do work" short circuit here and let the caller know we do
                    return true;
                }
            }
        }


        // Put together a list of all account managers accounts that are not accounted for in the provider
        // and delete them since they are extraneous.
        for (Account account : amAccounts) {
            // Removed here: entries with no provider account, entries whose provider data was just
            // deleted, and entries matched only by skipped accounts.
            if (!verifiedAccountHashes.contains(account.hashCode())) {
                // Delete the account from the system database
                Logger2.d(BuildFlags.TAG, "Valid provider account not found; deleting from AccountManager: %s",
                        Logger2.redact(BuildFlags.TAG, account.name));

                if (apply) {
                    AccountHelper.removeAccount(context, account);
                    // We have found a match and deleted it
                    accountsReconciled = true;
                } else {
                    // If we are just evaluating if we need to "do work" short circuit here and let the caller know we do
                    return true;
                }
            }
        }

        // False only when apply is true and nothing was deleted or removed.
        return accountsReconciled;
    }

}
