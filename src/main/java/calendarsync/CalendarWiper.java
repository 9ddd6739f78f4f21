package calendarsync;

import android.content.Context;
import android.provider.CalendarContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.Logger2;

import com.garrobex.email.provider.contract.Account;

import sync.result.ResultTracker;

import app.torrarel.CalendarUtilities;

import eas.parser.FolderResyncBase;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Wipes the calendar folders in the Calendar DB and requests their resync.
 */
public class CalendarWiper extends FolderResyncBase {
    private static final String TAG = "EAS";

    /**
     * Wipe the calendar folders and requests to resync them.
     *
     * @param context       application context
     * @param account       account details
     * @param amAccount     a matching {@link android.accounts.Account}
     * @param resyncFolders the calendar folders
     */
    @Override
    public void syncFolders(@NonNull Context context, @NonNull Account account,
                            @NonNull android.accounts.Account amAccount,
                            @Nullable ArrayList<ResultTracker.Entry> resyncFolders) {
        // A null or empty list only logs and returns; no wipe or resync is requested.
        if (resyncFolders == null || resyncFolders.isEmpty()) {
            Logger2.warn(TAG, "no calendar folder to reset");
            return;
        }

        // Names are gathered first so every folder is wiped in one call, before any per-folder
        // resync request is issued.
        final String[] folderNames = new String[resyncFolders.size()];
        int i = 0;
        for (ResultTracker.Entry entry : resyncFolders) {
            folderNames[i++] = entry.name;
        }
        Logger2.warn(TAG, "Wiping calendars %s for account %d", Arrays.toString(folderNames), account.id);
        CalendarUtilities.wipeAccountFolders(context, account.getEmailAddress(), folderNames);
        for (final ResultTracker.Entry entry : resyncFolders) {
            // wipe the folder sync state and request a resync
            clearSyncState(context.getContentResolver(), entry.id);
            requestResync(entry, CalendarContract.AUTHORITY, amAccount, context);
        }
    }
}
