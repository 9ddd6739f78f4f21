package accounts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.net.Uri;
import android.os.Bundle;

import app.common.BitmaskUtils;
import app.common.Logger2;
import app.galsarel.provider.AccountsContract;

import com.garrobex.message.service.AccountValue;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;
import com.garrobex.pimbase.idle.DozeJobInfo;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The add and update account calls of the AccountProvider, and the ids of its new accounts.
 */
public final class AccountOperations {

    private static final String TAG = "AccountOperations";

    private static final AtomicLong lastAccountId = new AtomicLong();

    private AccountOperations() {
    }

    /**
     * An id taken from the clock and above every id handed out before, so the id of a deleted
     * account is not given to a new one.
     */
    public static long generateAccountId() {
        final long now = System.currentTimeMillis();
        return lastAccountId.updateAndGet(last -> Math.max(last + 1, now));
    }

    /**
     * Adds the account, or updates it when the method is the update call and the account has an
     * id.
     *
     * @return the uri of the account row as the return result, or the error code 48
     */
    public static Bundle handleAccountRequest(Context context, String method, AccountValue accountValue) {
        final ContentResolver resolver = context.getContentResolver();
        final Bundle result = new Bundle(2);
        Uri accountUri = null;
        if ("com.garrobex.account.ACTION_UPDATE_ACCOUNT".equals(method) && accountValue.id > 0) {
            final Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountValue.id);
            if (resolver.update(uri, accountValue.toContentValues(false), null, null) > 0) {
                accountUri = uri;
            }
        } else {
            final ContentValues values = accountValue.toContentValues(true);
            final Object showSplat = values.get("show_splat");
            if (showSplat instanceof String) {
                // A new row has no bits to keep, so the mask is applied to 0.
                final BitmaskUtils.MaskPair pair = BitmaskUtils.parseMask("show_splat", (String) showSplat);
                values.put("show_splat", pair.addMask & ~pair.removeMask);
            }
            accountUri = resolver.insert(AccountsContract.CONTENT_URI, values);
        }
        if (accountUri != null) {
            accountValue.id = ContentUris.parseId(accountUri);
            result.putParcelable(Intent.EXTRA_RETURN_RESULT, accountUri);
            result.putLong("ACCOUNT_SETUP_RET_ACCOUNT_ID", accountValue.id);
        } else {
            Logger2.warn(TAG, "%s failed for %s", method, Logger2.maskPii(accountValue.name));
            result.putInt(Intent.EXTRA_RETURN_RESULT, 48);
        }
        return result;
    }

    /**
     * Removes the doze sync jobs of the accounts that no longer have a row.
     */
    public static void onAccountsDeleted(Context context) {
        for (DozeJobInfo job : DozeAccountSyncHelper.getAccountJobs(context)) {
            final PeriodicSync sync = job.getExtras() != null
                    ? job.getExtras().<PeriodicSync>getParcelable("com.garrobex.extras.job.account.SYNC_DATA") : null;
            if (sync != null && AccountValue.findByNameAndType(context, sync.account.name, sync.account.type) == null) {
                Logger2.info(TAG, "Removing the sync jobs of deleted account %s", Logger2.maskPii(sync.account.name));
                DozeAccountSyncHelper.removeAccountJobs(sync.account, context);
            }
        }
    }
}
