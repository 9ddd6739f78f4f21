package app.sync2;

import android.content.Context;

import com.garrobex.ews.service.syncadapter.EmailSyncAdapterService2;

/** The unified mail sync: IMAP and POP3 to the mail store's adapter, EAS and EWS to theirs. */
public class EmailSyncAdapter extends ProtocolSyncAdapter {

    public EmailSyncAdapter(Context context) {
        super(context, "Email", new app.sync4.EmailSyncAdapter(context), new EmailSyncAdapterService2(context),
                new com.garrobex.email.service.EmailSyncAdapter(context));
    }
}
