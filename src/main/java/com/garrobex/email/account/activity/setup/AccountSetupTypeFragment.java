/*
 * Fragment that adds one button for each email service that is available and offered for setup,
 * plus a hub entry built from the base service, and then a manual-setup button. Service buttons
 * get sequential ids starting at 1. onClick compares a view's id with serviceButtonCount to tell
 * them apart from other views, then hands the tagged service to the host activity, which must
 * implement ServiceSelectListener. Whether a button is clickable, and whether it shows an icon,
 * depends on case-insensitive matches of its label against string resources, or on whether the hub
 * package is installed.
 */
package com.garrobex.email.account.activity.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.common.PackageStatus;
import resources.DrawableIds;
import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import resources.ViewIds;
import app.account.setup.ViewUtils;

import com.garrobex.email.service.EmailServiceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class AccountSetupTypeFragment
        extends AccountSetupFragment {
    /**
     * Number of service buttons added in onCreateView; their ids run from 1 to this value.
     */
    private int serviceButtonCount;

    public interface ServiceSelectListener extends AccountSetupCallbacks {
        void onServiceSelected(EmailServiceUtils.EmailServiceInfo info);
    }

    /**
     * Build a list of EmailServiceUtils.EmailServiceInfo objects.
     * @param context the current Context.
     * @return the list of services that we wish to display.
     */
    private Collection<EmailServiceUtils.EmailServiceInfo> buildServiceList(final Context context) {
        final Map<String, EmailServiceUtils.EmailServiceInfo> serviceMap =
                EmailServiceUtils.getServiceInfoMap(context);

        // Looked up by the protocol string from resources; the hub entry is built from this
        // service's info.
        final EmailServiceUtils.EmailServiceInfo exservice =
                serviceMap.get(getString(ResourceIds.baseServiceProtocol));

        final EmailServiceUtils.EmailServiceInfo info =
                new EmailServiceUtils.EmailServiceInfo(exservice);

        // className holds the label shown on the button, and it is also the text that the label
        // checks below compare against.
        info.hubEntry = true;
        info.className = getString(ResourceIds.hubServiceLabel);

        final ArrayList<EmailServiceUtils.EmailServiceInfo> serviceList =
            new ArrayList<>(serviceMap.values());

        // Added last, so its button comes after the map's services, provided it passes the
        // availability filter in onCreateView.
        serviceList.add(info);

        return serviceList;
    }

    private void addServiceButton(final int nextId, final EmailServiceUtils.EmailServiceInfo info,
                                  final Button button) {
        button.setId(nextId);
        button.setTag(info);
        button.setText(info.className);

        // The button gets a click listener when its label is supported or the hub package is
        // installed; otherwise it is disabled and cannot start a selection.
        if (isSupportedService(info.className) ||
                PackageStatus.isPackageInstalled(getActivity(), "com.garrobex.hub")) {
            button.setOnClickListener(this);
        } else {
            button.setEnabled(false);
        }

        if (isSpecialService(info.className)) {
            // Special services get an icon on the right side of the button
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.serviceIcon, 0);
        }
    }

    private boolean isSpecialService (final String className) {
        // Both comparisons ignore case, so label capitalisation does not matter.
        return className.equalsIgnoreCase(getString(ResourceIds.iconServiceLabel)) ||
                className.equalsIgnoreCase(getString(ResourceIds.hubServiceLabel));
    }

    private boolean isSupportedService (final String className) {
        return className.equalsIgnoreCase(getString(ResourceIds.enabledServiceLabel)) ||
                isSpecialService(className);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AccountSetupAutoHelper.applyType(getActivity());
    }

    @Override
    public void onClick(View v) {
        // Ids up to serviceButtonCount belong to service buttons; any other view, such as the
        // manual setup button, goes to the base class handler.
        if (v.getId() <= serviceButtonCount) {
            // When the network check fails, no service is passed on and the screen stays as it is.
            if (!checkNetworkAvailable(getActivity())) {
                return;
            }
            final EmailServiceUtils.EmailServiceInfo info =
                    (EmailServiceUtils.EmailServiceInfo) v.getTag();
            ((ServiceSelectListener) getActivity()).onServiceSelected(info);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = createContentView(inflater, container, LayoutIds.fragmentSetupType,
                ResourceIds.setupTypeTitle);
        final Context context = inflater.getContext().getApplicationContext();
        final ViewGroup parentView = (ViewGroup) ViewUtils.findViewInView(view, ViewIds.serviceButtonContainer);
        // Child 0 is a view that is already in the container layout; the first service button is
        // placed below it.
        View lastView = parentView.getChildAt(0);
        // Retrieve all valid services for addable accounts
        final Collection<EmailServiceUtils.EmailServiceInfo> serviceList = buildServiceList(context);
        int nextId = 1;

        for (final EmailServiceUtils.EmailServiceInfo info
                : serviceList) {
            // Skip any accounts that aren't entirely supported
            if (!EmailServiceUtils.isServiceAvailable(context, info.protocol)
                    || !info.offerSetup) {
                // Skipped services use up no id, so ids stay contiguous.
                continue;
            }

            // Build view and add it to layout
            inflater.inflate(LayoutIds.serviceButton, parentView);
            // Each inflate appends one child after child 0 and the earlier buttons, so the child
            // index equals nextId; for example, the second available service becomes child 2 and
            // gets id 2.
            final Button button = (Button) parentView.getChildAt(nextId);

            if (parentView instanceof RelativeLayout) {
                final RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) button.getLayoutParams();
                // In a RelativeLayout, each button is stacked directly below the previous one.
                params.addRule(RelativeLayout.BELOW, lastView.getId());
            }

            addServiceButton (nextId, info, button);

            ++nextId;
            lastView = button;
        }
        // Appended after the loop and given no service id here; its clicks reach the base class
        // handler.
        inflater.inflate(LayoutIds.manualSetupButton, parentView);

        // nextId ends one past the last id used; three added buttons leave nextId at 4, so the
        // count is 3.
        serviceButtonCount = nextId - 1;

        // The Next button is hidden; the step moves forward only when a service button is tapped.
        setNextVisibility(View.INVISIBLE);

        return view;
    }
}
