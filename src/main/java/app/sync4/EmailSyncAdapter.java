/*
 * Email sync adapter for mailbox type 30; upload requests are never skipped.
 */
package app.sync4;

import android.content.Context;

public class EmailSyncAdapter extends BaseSyncAdapter {

    public EmailSyncAdapter(Context context) {
        super(context, 30, "Email");
    }
}
