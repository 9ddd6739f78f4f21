package app.sync2;

import android.content.Context;

import com.garrobex.ews.service.syncadapter.ContactsSyncAdapterService;

/** The unified contacts sync, for EAS and EWS accounts. */
public class ContactsSyncAdapter extends ProtocolSyncAdapter {

    public ContactsSyncAdapter(Context context) {
        super(context, "Contacts", new app.sync4.ContactsSyncAdapter(context, null, null),
                new ContactsSyncAdapterService(context), null);
    }
}
