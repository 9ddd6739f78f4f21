/*
 * Picks a sync interval from a spinner, along with a checkbox value. getIntervalSeconds maps the
 * spinner position to seconds, and bindAccountDetails writes that number and the checkbox state
 * into the details. The page reads no arguments, and navigation is enabled once in onCreateView
 * because every choice is accepted.
 */
package belnono.setup.pages;

import app.sync.LayoutIds;
import app.sync.ResourceIds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.garrobex.lib.belnono.AccountDetails;
import com.garrobex.lib.belnono.ui.setup.SetupContentFragment;

public class SyncIntervalPage extends SetupContentFragment {

    private Spinner intervalSpinner;
    private CheckBox syncCheckBox;

    public static SyncIntervalPage newInstance(AccountDetails details) {

        return new SyncIntervalPage();
    }

    /**
     * Positions 0 to 4 give 6, 12, 24, 48 and 168 hours in seconds. For example, position 4 is
     * 168*60*60 = 604800. Any other position, including -1 when nothing is selected, gives 0.
     */
    private int getIntervalSeconds() {
        switch (intervalSpinner.getSelectedItemPosition()) {
            case 0:
                return 6*60*60;
            case 1:
                return 12*60*60;
            case 2:
                return 24*60*60;
            case 3:
                return 48*60*60;
            case 4:
                return 168*60*60;
            default:
                return 0;
        }
    }

    private boolean isSyncEnabled() {

        return syncCheckBox.isChecked();
    }

    @Override
    public void bindAccountDetails(AccountDetails details) {

        details.syncInterval = getIntervalSeconds();
        details.needsCleanup = isSyncEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(LayoutIds.sync_interval_page, container, false);

        intervalSpinner = (Spinner) rootView.findViewById(ResourceIds.interval_spinner);
        syncCheckBox = (CheckBox) rootView.findViewById(ResourceIds.sync_checkbox);

        // Position 1 makes 12 hours, or 43200 seconds, the default choice.
        intervalSpinner.setSelection(1);

        // Always enabled
        notifyNavigationEnabled(true);

        return rootView;
    }
}
