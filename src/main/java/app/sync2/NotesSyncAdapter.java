package app.sync2;

import android.content.Context;

/** The unified notes sync, for EAS and EWS accounts. */
public class NotesSyncAdapter extends ProtocolSyncAdapter {

    public NotesSyncAdapter(Context context) {
        super(context, "Notes", new app.sync4.NotesSyncAdapter(context),
                new com.garrobex.ews.service.syncadapter.NotesSyncAdapter(context), null);
    }
}
