package app.resources;

import com.garrobex.infrastructure.R;

/**
 * Strings of the notification messages of the hub.
 */
public final class AppResources {
    /**
     * The ticker of a notification that brings none, filled with the application name.
     */
    public static final int tickerTextFormat = R.string.pim_ticker_text_format;

    private AppResources() {
    }
}
