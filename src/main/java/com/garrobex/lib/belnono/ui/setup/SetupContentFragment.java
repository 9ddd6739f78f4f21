/*
 * Base for wizard pages. Each page copies its input into the shared AccountDetails when asked and
 * tells the host activity, which must implement ContentListener, whether navigation may go on.
 */
package com.garrobex.lib.belnono.ui.setup;

import android.app.Activity;

import app.dialog.StatefulFragment;

import com.garrobex.lib.belnono.AccountDetails;

public abstract class SetupContentFragment extends StatefulFragment {
    private ContentListener listener;

    public abstract void bindAccountDetails(AccountDetails account);

    protected void notifyNavigationEnabled(boolean enabled) {
        if (listener != null) {
            listener.setNavigationEnabled(enabled);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = (ContentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Called after an error dialog is dismissed; it does nothing unless a page overrides it.
     */
    public void onRetry() {
    }

    public interface ContentListener {
        void setNavigationEnabled(boolean enabled);
    }
}
