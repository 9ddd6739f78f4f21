package app.sync2;

import android.content.Context;

/** The unified tasks sync, for EAS and EWS accounts. */
public class TasksSyncAdapter extends ProtocolSyncAdapter {

    public TasksSyncAdapter(Context context) {
        super(context, "Tasks", new app.sync4.TasksSyncAdapter(context),
                new com.garrobex.ews.service.syncadapter.TasksSyncAdapter(context), null);
    }
}
