/*
 * Calendar sync adapter for mailbox type 41; an automatic upload request goes on only when
 * CalendarUtilities reports pending changes for the account.
 */
package app.sync4;

import android.accounts.Account;
import android.content.Context;

import app.torrarel.CalendarUtilities;

public class CalendarSyncAdapter extends BaseSyncAdapter {

    public CalendarSyncAdapter(Context context) {
        super(context, 41, "Calendar");
    }

    @Override
    protected  boolean hasPendingUpload(Account account)  {
       return CalendarUtilities.hasPendingChanges(context, account);
    }

}
