/*
 * Notes sync adapter for mailbox type 46; an automatic upload request goes on only when NoteUtils
 * reports upsync is required.
 */
package app.sync4;

import android.accounts.Account;
import android.content.Context;

import app.torrarel.NoteUtils;

public class NotesSyncAdapter extends BaseSyncAdapter {

    public NotesSyncAdapter(Context context) {
        super(context, 46, "Notes");
    }

    @Override
    protected  boolean hasPendingUpload(Account account)  {
        return NoteUtils.isUpsyncRequired(context, account);
    }
}
