package app.sync2;

import android.content.Context;

import com.garrobex.ews.service.syncadapter.CalendarSyncAdapterService;

/** The unified calendar sync, for EAS and EWS accounts. */
public class CalendarSyncAdapter extends ProtocolSyncAdapter {

    public CalendarSyncAdapter(Context context) {
        super(context, "Calendar", new app.sync4.CalendarSyncAdapter(context), new CalendarSyncAdapterService(context), null);
    }
}
