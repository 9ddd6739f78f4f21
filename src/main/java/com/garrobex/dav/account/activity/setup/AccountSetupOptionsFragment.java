/*
 * Shows the account options step of setup: a sync interval spinner for every account, plus a
 * calendar sync spinner and layout with a CalDAV checkbox, or a draterix checkbox, only for the
 * matching account type. onCreateView binds the views, then onActivityCreated loads the spinner
 * value arrays and preselects values from the account held by the hosting AccountSetupOptions
 * activity. The public getters read the selections back.
 */
package com.garrobex.dav.account.activity.setup;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.garrobex.dav.provider.contract.Account;

import app.accountsetup.AutoSetupHelper;
import app.accountsetup.SpinnerItem;
import app.ids4.ResourceIdsB;
import app.ids4.DialogStringIds;
import app.ids4.IdRes;
import app.ids4.LayoutRes;

import app.account.setup.ViewUtils;

public class AccountSetupOptionsFragment extends AccountSetupFragment {

    /**
     * Resource arrays that map spinner positions to values; releaseTypedArrays recycles and nulls
     * them, so they hold data only between onActivityCreated and onDestroy.
     */
    private TypedArray syncIntervalValues = null;
    private TypedArray calendarSyncValues = null;
    private Spinner syncIntervalSpinner;
    private Spinner calendarSyncSpinner;
    private View caldavSyncLayout;
    private CheckBox caldavCheckBox;
    private CheckBox draterixCheckBox;

    /**
     * Returns null instead of a value while the calendar sync layout is not visible, and only the
     * CalDAV account type makes it visible here, so callers must accept null.
     */
    public Integer getCalendarSyncInterval() {
        if (caldavSyncLayout.getVisibility() != View.VISIBLE) {
            return null;
        }

        return SpinnerItem.getSelectedArrayValue(calendarSyncSpinner, calendarSyncValues, 90);
    }

    public Integer getSyncInterval() {
        return SpinnerItem.getSelectedArrayValue(syncIntervalSpinner, syncIntervalValues, 900);
    }

    public boolean isCaldavEnabled() {
        return caldavCheckBox.isChecked();
    }

    public boolean isDraterixEnabled() {
        return draterixCheckBox.isChecked();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final SetupData setupData = ((AccountSetupOptions) getActivity()).getSetupData();

        final Account account = setupData.getAccount();
        final Resources res = getResources();

        // Recycles arrays left from an earlier call first, so running onActivityCreated again does
        // not leave the old TypedArrays unrecycled.
        releaseTypedArrays();
        syncIntervalValues = res.obtainTypedArray(ResourceIdsB.firstId);
        SpinnerItem.selectItemByArrayValue(syncIntervalSpinner, syncIntervalValues, account.getSyncInterval());

        // calendarSyncValues is obtained only in this branch, so for any other account type it
        // stays null.
        if (account.accountType.equals("com.garrobex.dav.caldav")) {
            caldavSyncLayout.setVisibility(View.VISIBLE);
            calendarSyncValues = res.obtainTypedArray(ResourceIdsB.secondId);
            SpinnerItem.selectItemByArrayValue(calendarSyncSpinner, calendarSyncValues, account.getSyncLookback());
            caldavCheckBox.setVisibility(View.VISIBLE);
            caldavCheckBox.setChecked(true);
        }

        if (account.accountType.equals("com.garrobex.dav.draterix")) {
            draterixCheckBox.setVisibility(View.VISIBLE);
            draterixCheckBox.setChecked(true);
        }

        AutoSetupHelper.autoFillOptions(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View contentView = createContentView(inflater,
                container,
                LayoutRes.accountSetupOptions,
                DialogStringIds.accountSetupOptionsTitle);

        // Views are bound here because the framework calls onCreateView before onActivityCreated,
        // which reads and sets them.
        syncIntervalSpinner = (Spinner) ViewUtils.findViewInView(contentView, IdRes.syncInterval);
        calendarSyncSpinner = (Spinner) ViewUtils.findViewInView(contentView, IdRes.calendarSync);
        draterixCheckBox = (CheckBox) ViewUtils.findViewInView(contentView, IdRes.draterixCheckBox);
        caldavCheckBox = (CheckBox) ViewUtils.findViewInView(contentView, IdRes.caldavCheckBox);
        caldavSyncLayout = ViewUtils.findViewInView(contentView, IdRes.caldavSyncLayout);

        return contentView;
    }

    @Override
    public void onDestroy() {
        // Releasing before super means that after this point both arrays are null, and the getters
        // that read them should not be relied on.
        releaseTypedArrays();
        super.onDestroy();
    }

    private void releaseTypedArrays() {
        if (syncIntervalValues != null) {
            syncIntervalValues.recycle();
            syncIntervalValues = null;
        }
        if (calendarSyncValues != null) {
            calendarSyncValues.recycle();
            calendarSyncValues = null;
        }
    }

}
