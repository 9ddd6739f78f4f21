/*
 * Tasks sync adapter for mailbox type 43; an automatic upload request goes on only when TaskHelper
 * reports upsync is required.
 */
package app.sync4;

import android.accounts.Account;
import android.content.Context;

import app.torrarel.TaskHelper;

public class TasksSyncAdapter extends BaseSyncAdapter {

    public TasksSyncAdapter(Context context) {
        super(context, 43, "Tasks");
    }

    @Override
    protected  boolean hasPendingUpload(Account account)  {
       return TaskHelper.isUpsyncRequired(context, account);
    }
}
