/*
 * Shows up to eight recently used Wi-Fi and Bluetooth connection places as tappable slots in a
 * grid, and turns a tapped place into an LbsInvocation result for the hosting activity.
 * onCreateView sets the grid shape from the orientation. On the first creation only, it runs a
 * search whose results fill places before refreshLayout binds the slots; the retained instance
 * reuses that list on later creations. refreshLayout binds each place slot, then one trailing add
 * slot, then the edit button and the row padding. A tapped place goes through launchInvocation,
 * which may wait for a location permission and resume through the PermissionResultListener
 * callbacks before sendResult hands the URI to the listener or removes the fragment.
 */
package com.garrobex.common.reminderpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.common.connectionpicker.AddConnectionLauncher;
import com.garrobex.common.connectionpicker.ConnectionPickerUtils;
import com.garrobex.common.connectionpicker.EditConnectionActivity;
import com.garrobex.common.lbsinvocation.LbsInvocation;
import com.garrobex.common.reminderpicker.util.LocationPermissionRequester;
import com.garrobex.common.utils.Logger2;
import com.garrobex.lbs.places.BluetoothContent;
import com.garrobex.lbs.places.Place;
import com.garrobex.lbs.places.PlaceCallback;
import com.garrobex.lbs.places.PlaceContentType;
import com.garrobex.lbs.places.PlaceError;
import com.garrobex.lbs.places.PlaceTag;
import com.garrobex.lbs.places.PlacesManager;
import com.garrobex.lbs.places.SearchCallback;
import com.garrobex.lbs.places.SearchGroup;
import com.garrobex.lbs.places.SearchRequest;
import com.garrobex.lbs.places.SearchResult;
import com.garrobex.lbs.places.SortOption;
import com.garrobex.lbs.places.UnifiedPlace;
import com.garrobex.lbs.places.VirtualPlaceType;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionResultListener;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the PermissionResultListener for its own location request, so the three callbacks at the
 * end complete or drop a launch that launchInvocation deferred.
 */
public class ConnectionReminderFragment extends Fragment implements PermissionResultListener {

    private Context context;
    private SnoozeResultListener listener;
    private LinearLayout rootLayout;
    /**
     * Recently used places, newest first. The list survives re-creation because the instance is
     * retained, and whether it is empty decides if onCreateView searches. It is package-private
     * and replaced wholesale by updatePlaces.
     */
    ArrayList<UnifiedPlace> places = new ArrayList<>();
    private String wifiLabel;
    /**
     * Both stay -1 until the first onCreateView sets them to 3; launchInvocation passes them to
     * LbsInvocation unchanged.
     */
    private int wifiInvocationType = -1;
    private int bluetoothInvocationType = -1;
    /**
     * The grid shape is set from the orientation on every onCreateView. columns feeds the largest
     * case of updateRowPadding, perRow splits slots into rows, and maxConnections caps the number
     * of place slots.
     */
    private int maxConnections;
    private int columns;
    private int perRow;
    /**
     * Holds the value from ConnectionPickerUtils.getCurrentWifi, which is compared with each Wi-Fi
     * place's external id to pick the connected icon. It is re-read before each rebind.
     */
    private String currentWifi;
    /**
     * The place waiting on the location permission answer; every permission callback clears it, so
     * a later callback cannot launch it again.
     */
    private UnifiedPlace pendingPlace;
    /**
     * Passed on to the add-connection and edit-connections screens; set through setDarkTheme.
     */
    boolean darkTheme = false;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.apilbspickers_connectivity_layout, null);

        context = this.getActivity().getBaseContext();

        // Landscape gives rows of five (perRow 5, columns 2) and portrait gives rows of three
        // (perRow 3, columns 3). Both keep eight place slots, so the add tile is at most slot 9.
        if (this.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = 2;
            perRow = 5;
            maxConnections = 8;
        } else {
            columns = 3;
            perRow = 3;
            maxConnections = 8;
        }

        // Get a list of recently used (wifi/bluetooth) places, but only the first time the dialog
        // is created.
        setRetainInstance(true);
        if (places.isEmpty()) {
            // Set the label for the generic wifi connection and the edit connections link.
            try {
                wifiLabel = getResources().getString(R.string.apilbspickers_connection_reminder_value_generic_wifi_label);
            } catch (Resources.NotFoundException e) {
                Log.e("CRFG::loadConn()", "Failed to load a label resource.");
            }

            // These are set only on this first-load branch; a re-created retained instance skips
            // the branch but keeps the values.
            wifiInvocationType = 3;
            bluetoothInvocationType = 3;

            TextView editConnectionsLabel = (TextView) rootLayout.findViewById(R.id.editConnectionsLabel);
            if(null != editConnectionsLabel) {
                editConnectionsLabel.setText(getResources().getString(R.string.apilbspickers_connection_reminder_edit_connections_link));
            }

            // Read before the search so that the first bind can mark the connected network.
            currentWifi = ConnectionPickerUtils.getCurrentWifi(context);

            // Asks for up to 20 deduplicated connection places, most recently used first; the size
            // check in markPlaceUsed depends on this count.
            SearchRequest req = new SearchRequest.SearchRequestBuilder(SearchGroup.ALL_CONNECTIONS)
                    .withSortOption(SortOption.MOST_RECENTLY_USED)
                    .withCount(20).withDeduplicate(true).build();

            // Captured now so the callback posts through the activity that started the search; the
            // null check below covers a fragment that had no activity.
            final Activity activity = getActivity();
            new PlacesManager(activity).search(req, new SearchCallback() {
                @Override
                public void onSearchComplete(SearchResult result) {
                    // On error, places stays empty and the refresh below still runs, showing only
                    // the add tile.
                    if (result.getError() == PlaceError.NONE) {
                        for (UnifiedPlace place : result.getPlaces()) {
                            // Places whose last used time is below zero are dropped.
                            if (place.getPlace().getLastUsedTime() > -1) {
                                // The search returns places newest first. Appending each keeps
                                // that order, so the list stays newest first. For example,
                                // results A, B, C (A newest) become [A, B, C].
                                // markPlaceUsed() relies on the last index holding the oldest place.
                                places.add(place);
                            }
                        }
                    } else {
                        Logger2.e("CRFG", "::loadRecentlyUsedConnectionPlaces() %s, %s %s", "- Searching for most recently used wifi/bluetooth places", "returned error code: ", result.getError());
                    }
                    if (activity != null) {
                        // View work is posted to the UI thread. isAdded() skips it if the fragment
                        // was detached in the meantime, because refreshLayout needs getResources()
                        // and getActivity().
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    refreshLayout();
                                } else {
                                    Logger2.d("CRFG",  "::loadRecentlyUsedConnectionPlaces() %s", "Skipped button action setup - fragment not attached to activity");
                                }
                            }
                        });
                    }
                }
            });
        }
        else
        {
            // This is a re-created view of a retained instance: places is already loaded, so the
            // slots are bound at once without a search.
            refreshLayout();

            TextView editConnectionsLabel = (TextView) rootLayout.findViewById(R.id.editConnectionsLabel);
            if(null != editConnectionsLabel) {
                editConnectionsLabel.setText(getResources().getString(R.string.apilbspickers_connection_reminder_edit_connections_link));
            }
        }

        return rootLayout;
    }

    /**
     * With no listener set, sendResult removes this fragment instead of notifying anyone.
     */
    public void setListener(SnoozeResultListener l) {
        listener = l;
    }

    /**
     * Hides the old slots before swapping lists, so slots beyond the new list's length do not keep
     * stale content. The loop runs up to size inclusive so that it also hides the trailing add
     * tile; for example, 3 old places hide slots 1 to 4.
     */
    public void updatePlaces(ArrayList<UnifiedPlace> places)
    {
        for(int i=0; i <= this.places.size(); i++)
        {
            LinearLayout button = (LinearLayout) rootLayout.findViewById(getConnectionContentId(i+1));

            if(null != button)
            {
                button.setVisibility(View.GONE);
            }
        }

        // Keeps the caller's list object itself, so changes the caller makes later show up on the
        // next refresh.
        this.places = places;
        currentWifi = ConnectionPickerUtils.getCurrentWifi(context);

        refreshLayout();
    }

    /**
     * Maps slot numbers 1 to 10 to their container view ids; any other number gives -1, and
     * callers check the looked-up view for null.
     */
    private static int getConnectionContentId(int index)
    {
        switch (index) {
            case 1: {
                return R.id.connectionContent1;
            }
            case 2: {
                return R.id.connectionContent2;
            }
            case 3: {
                return R.id.connectionContent3;
            }
            case 4: {
                return R.id.connectionContent4;
            }
            case 5: {
                return R.id.connectionContent5;
            }
            case 6: {
                return R.id.connectionContent6;
            }
            case 7: {
                return R.id.connectionContent7;
            }
            case 8: {
                return R.id.connectionContent8;
            }
            case 9: {
                return R.id.connectionContent9;
            }
            case 10: {
                return R.id.connectionContent10;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Fills the 1-based slot index with a place, or with the add tile when place is null, then
     * shows the slot and sets its click handler. showAddButton only matters for the add tile: true
     * opens the add-connection flow, and false shows the maximum-connections info dialog. Nothing
     * happens when index has no slot view.
     */
    private void bindPlaceRow(final UnifiedPlace place, int index, final boolean showAddButton)
    {
        final LinearLayout connectionContent = (LinearLayout) rootLayout.findViewById(getConnectionContentId(index));

        if (null != connectionContent)
        {
            // The image and label ids follow the same 1 to 10 numbering as getConnectionContentId.
            int imageId = -1;
            switch (index) {
                case 1: {
                    imageId = R.id.connectionImg1;
                    break;
                }
                case 2: {
                    imageId = R.id.connectionImg2;
                    break;
                }
                case 3: {
                    imageId = R.id.connectionImg3;
                    break;
                }
                case 4: {
                    imageId = R.id.connectionImg4;
                    break;
                }
                case 5: {
                    imageId = R.id.connectionImg5;
                    break;
                }
                case 6: {
                    imageId = R.id.connectionImg6;
                    break;
                }
                case 7: {
                    imageId = R.id.connectionImg7;
                    break;
                }
                case 8: {
                    imageId = R.id.connectionImg8;
                    break;
                }
                case 9: {
                    imageId = R.id.connectionImg9;
                    break;
                }
                case 10: {
                    imageId = R.id.connectionImg10;
                    break;
                }
            }
            final ImageView img = (ImageView) rootLayout.findViewById(imageId);

            int labelId = -1;
            switch (index) {
                case 1: {
                    labelId = R.id.connectionLabel1;
                    break;
                }
                case 2: {
                    labelId = R.id.connectionLabel2;
                    break;
                }
                case 3: {
                    labelId = R.id.connectionLabel3;
                    break;
                }
                case 4: {
                    labelId = R.id.connectionLabel4;
                    break;
                }
                case 5: {
                    labelId = R.id.connectionLabel5;
                    break;
                }
                case 6: {
                    labelId = R.id.connectionLabel6;
                    break;
                }
                case 7: {
                    labelId = R.id.connectionLabel7;
                    break;
                }
                case 8: {
                    labelId = R.id.connectionLabel8;
                    break;
                }
                case 9: {
                    labelId = R.id.connectionLabel9;
                    break;
                }
                case 10: {
                    labelId = R.id.connectionLabel10;
                    break;
                }
            }
            final TextView label = (TextView) rootLayout.findViewById(labelId);
            if (null == place) {
                img.setImageResource(R.drawable.apilbspickers_ic_add_grey600_24dp);
                label.setSingleLine(false);
                label.setLines(2);
                label.setText(getResources().getString(R.string.apilbspickers_connection_add_label));

                // With no places, the add tile sits alone in row 1, so the row is centred (gravity
                // 1 is Gravity.CENTER_HORIZONTAL) and the tile's side padding is removed.
                if(places.size() == 0)
                {
                    LinearLayout row = (LinearLayout) rootLayout.findViewById(R.id.connectivitySnoozeRow1);
                    row.setGravity(1);
                    connectionContent.setPadding(0, connectionContent.getPaddingTop(), 0, connectionContent.getPaddingBottom());
                }
            } else {
                final Place prs = place.getPlace();
                final VirtualPlaceType t = prs.getLocation().getVirtualPlaceType();

                String name = prs.getName();

                // The Bluetooth icon comes from the device class of the first content; without
                // one, the slot keeps the icon it already had. Places that are neither Bluetooth
                // nor Wi-Fi change neither the image nor the label.
                if ((t == VirtualPlaceType.BLUETOOTH) && !prs.getContents().isEmpty()) {
                    BluetoothContent btc = ((BluetoothContent) (prs.getContents().get(0).getContent(PlaceContentType.BLUETOOTH)));
                    if (null != btc && btc.hasDeviceClass()) {
                        img.setImageResource(LocationPermissionRequester.getBluetoothIcon(btc.getDeviceClass()));
                    }
                    label.setText(prs.getName());
                } else if (prs.hasTag(PlaceTag.ANY_WIFI_CONNECTION) || (t == VirtualPlaceType.WIFI)) {
                    //Check if the wifi connection is currently connected.
                    if (prs.getExternalId().equals(currentWifi)) {
                        img.setImageResource(R.drawable.apilbspickers_ic_network_wifi_grey600_24dp);
                    } else {
                        img.setImageResource(R.drawable.apilbspickers_ic_signal_wifi_statusbar_null_grey600_24dp);
                    }
                    // The label is single line by default. The generic any-Wi-Fi label and names
                    // with a space get two lines; for example, "Home Network" wraps while
                    // "HomeNet" stays on one line.
                    label.setSingleLine(true);
                    if (prs.hasTag(PlaceTag.ANY_WIFI_CONNECTION)) {
                        label.setSingleLine(false);
                        label.setLines(2);
                        label.setText(wifiLabel);
                    } else {
                        if (name.contains(" ")) {
                            label.setSingleLine(false);
                            label.setLines(2);
                        }
                        label.setText(name);
                    }
                }
            }
            // The listener captures place and showAddButton, and replaces any listener an earlier
            // bind set on this slot.
            connectionContent.setVisibility(View.VISIBLE);
            final Activity activity = getActivity();
            connectionContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(null == place)
                    {
                        if(showAddButton)
                        {
                            AddConnectionLauncher launcher = new AddConnectionLauncher();
                            launcher.launch(activity, darkTheme);
                        }
                        else
                        {
                            InfoDialogFragment dialog = InfoDialogFragment.newInstance(-1, R.string.apilbspickers_maximum_recent_connections_shown, -1);
                            dialog.show(getFragmentManager(), "infoDialog");
                        }
                    }
                    else
                    {
                        // The permission check is on here, so a named Wi-Fi place may first
                        // trigger the location request.
                        launchInvocation(place, true);
                    }
                }
            });
        }
    }

    /**
     * Responsible for organizing the layout:
     * Puts as many of the recently used wifi/bluetooth connections as fit into the connection
     * selection area, followed by a single "Add" button.
     */
    final void refreshLayout() {
        // Example with 12 places: slots 1 to 8 take the first eight, and updateEditButton(8) shows
        // the edit button and returns false, so slot 9 is an add tile that opens the info dialog.
        // With 3 places, slots 1 to 3 are filled and slot 4 adds a connection.
        final int maxVisibleSlots = maxConnections;

        // With an empty list, only the add tile in slot 1 is shown, the edit button is hidden, and
        // the row padding is left as it was.
        if(places.size() == 0) {

            bindPlaceRow(null, 1, true);

            updateEditButton(0);
        }
        else {
            int count = 0;
            for(; count < places.size() && count != maxVisibleSlots; count++) {
                bindPlaceRow(places.get(count), count+1, true);
            }
            int index = count+1;

            boolean showAddButton = updateEditButton(count);

            bindPlaceRow(null, index, showAddButton);

            // Passes the add tile's slot number, which equals the total number of visible slots.
            updateRowPadding(index);
        }
    }

    /**
     * Picks how many rows the padding assumes from the number of visible slots. In portrait
     * (perRow 3), 3 slots give 1, 4 give 2, and 9 give columns, which is 3. In landscape, at most
     * 9 slots with perRow 5 means 2 is the largest value reached.
     */
    private void updateRowPadding(int rowCount)
    {
        // Adjust the vertical padding depending on the number of rows of connections.
        // No padding is used for the case of only one row of connections.
        int padding = 0;
        if (rowCount <= perRow) {
            padding = 1;
        } else if (rowCount <= perRow * 2) {
            padding = 2;
        } else {
            padding = columns;
        }

        applyRowPadding(padding);

        // Clear the side padding of the slot when it is the second one in its row.
        if ((rowCount % perRow) == 2) {
            // In portrait, 2 slots (one place plus the add tile) give 2 % 3 == 2, so slot 2 loses
            // its side padding; 5 slots do the same for slot 5.
            int contentId = getConnectionContentId(rowCount);
            LinearLayout connectionContent = (LinearLayout) rootLayout.findViewById(contentId);
            if (null != connectionContent) {
                connectionContent.setPadding(0, connectionContent.getPaddingTop(), 0, connectionContent.getPaddingBottom());
            }
        }
    }

    /**
     * Shows the edit button only when the place slots are full, that is, when numberOfPlaces
     * equals maxConnections. Returns whether the trailing tile should open the add flow, which is
     * false when full.
     */
    private boolean updateEditButton(int numberOfPlaces)
    {
        LinearLayout editConnectionsButton = (LinearLayout) rootLayout.findViewById(R.id.editConnectionsContent);

        if(numberOfPlaces == maxConnections)
        {
            if(null != editConnectionsButton) {
                editConnectionsButton.setVisibility(View.VISIBLE);
                editConnectionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Activity activity = getActivity();
                        // The editor receives the current list, the connected network and the
                        // theme; 101 is the request code its result returns under in the activity.
                        Intent i = new Intent(activity, EditConnectionActivity.class);
                        i.putParcelableArrayListExtra("currentConnectionPlaces", places);
                        i.putExtra("currentConnectedWifi", currentWifi);
                        i.putExtra("pk_dark_theme", darkTheme);
                        activity.startActivityForResult(i, 101);
                    }
                });
            }

            return false;
        }
        else
        {
            if(null != editConnectionsButton) {
                editConnectionsButton.setVisibility(View.GONE);
            }
            return true;
        }
    }

    /**
     * Any orientation other than landscape, including an undefined one, counts as portrait.
     */
    private boolean isPortrait()
    {
        return this.getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The parameter is the row count chosen by updateRowPadding. 1 clears the bottom padding of
     * row 1, 2 spaces rows 1 and 2, and any other value spaces rows 1 to 3 with the smaller gap.
     * Only bottom padding is changed.
     */
    private void applyRowPadding(int rowCount)
    {
        int twoRowPadding = LocationPermissionRequester.dpToPx(36.0F, context);
        int threeRowPadding = LocationPermissionRequester.dpToPx(6.0F, context);
        LinearLayout row1 = (LinearLayout) rootLayout.findViewById(R.id.connectivitySnoozeRow1);
        LinearLayout row2 = (LinearLayout) rootLayout.findViewById(R.id.connectivitySnoozeRow2);
        LinearLayout row3 = (LinearLayout) rootLayout.findViewById(R.id.connectivitySnoozeRow3);

        switch(rowCount)
        {
            case 1:
            {
                clearRowPadding(row1);
                break;
            }
            case 2:
            {
                applyTwoRowPadding(twoRowPadding, row1, row2);
                break;
            }
            default:
            {
                applyThreeRowPadding(threeRowPadding, row1, row2, row3);
                break;
            }
        }
    }

    private static void clearRowPadding(LinearLayout row1)
    {
        if(null != row1) {
            row1.setPadding(row1.getPaddingLeft(), row1.getPaddingTop(), row1.getPaddingRight(), 0);
        }
    }

    private void applyTwoRowPadding(int twoRowPadding, LinearLayout row1, LinearLayout row2)
    {
        // The two-row gap under row 1 applies only in portrait; in landscape, row 1 keeps its
        // existing bottom padding.
        if(null != row1 && isPortrait()) {
            row1.setPadding(row1.getPaddingLeft(), row1.getPaddingTop(), row1.getPaddingRight(), twoRowPadding);
        }
        if(null != row2) {
            row2.setPadding(row2.getPaddingLeft(), row2.getPaddingTop(), row2.getPaddingRight(), 0);
        }
    }

    /**
     * Rows 1 and 2 get the three-row gap, and the last row gets none.
     */
    private static void applyThreeRowPadding(int threeRowPadding, LinearLayout row1, LinearLayout row2, LinearLayout row3)
    {
        if(null != row1) {
            row1.setPadding(row1.getPaddingLeft(), row1.getPaddingTop(), row1.getPaddingRight(), threeRowPadding);
        }
        if(null != row2) {
            row2.setPadding(row2.getPaddingLeft(), row2.getPaddingTop(), row2.getPaddingRight(), threeRowPadding);
        }
        if(null != row3) {
            row3.setPadding(row3.getPaddingLeft(), row3.getPaddingTop(), row3.getPaddingRight(), 0);
        }
    }

    /**
     * Re-reads the connected network and, when the list has reached the search limit, forces its
     * oldest place. It then marks the given place as used and launches it once that succeeds. The
     * forcePlace result is not waited for; the mark request is sent right after it, and only the
     * mark's success leads to launchInvocation.
     */
    public void markPlaceUsed(final UnifiedPlace place)
    {
        currentWifi = ConnectionPickerUtils.getCurrentWifi(context);
        // 20 matches the withCount(20) of the initial search, so a full list means the search
        // limit was reached. The last index is the oldest entry because of how the search results
        // were inserted.
        if(places.size() == 20)
        {
            new PlacesManager(getActivity()).forcePlace(places.get(places.size() - 1), new PlaceCallback() {
                @Override
                public void onError(PlaceError error) {
                    Logger2.e("CRFG", "::forcePlace():  got PlaceError: %s", error.name());
                }
                @Override
                public void onResult(UnifiedPlace place) {}
            });
        }

        new PlacesManager(getActivity()).markPlaceAsUsed(place, new PlaceCallback() {
            @Override
            public void onResult(UnifiedPlace place) {
                // Launches the place handed back by the manager, not the argument, with the
                // permission check on.
                launchInvocation(place, true);
            }
            @Override
            public void onError(PlaceError error) {
                Logger2.e("CRFG", "::markPlaceAsUsed(): got PlaceError: %s", error.name());
            }
        });
    }

    /**
     * Builds and sends an invocation for a Wi-Fi or Bluetooth place; other place types send
     * nothing. With checkPermission true, a named Wi-Fi place on API level above 26 first requests
     * location permission and returns. The grant callback calls back with false, so it does not
     * ask again.
     */
    private void launchInvocation(UnifiedPlace place, boolean checkPermission) {
        final com.garrobex.lbs.places.Place prs = place.getPlace();
        final VirtualPlaceType t = prs.getLocation().getVirtualPlaceType();
        final boolean isAnyWifi = prs.hasTag(PlaceTag.ANY_WIFI_CONNECTION);

        if (checkPermission && !isAnyWifi && t == VirtualPlaceType.WIFI && android.os.Build.VERSION.SDK_INT > 26) {

            // Ask for the permission first; the invocation is retried from onPermissionGranted().
            pendingPlace = place;
            LocationPermissionRequester.requestLocationPermission(this.getActivity(), this);
            return;
        }

        // Maps each profile to the place's id in that profile as a string. The current profile
        // then gets the place's own id, overwriting any entry copied from ids.
        final HashMap<com.garrobex.profile.ProfileValue, String> originatingInstances = new HashMap<>();

        final Map<com.garrobex.profile.ProfileValue, Long> ids = place.getIds();

        for( com.garrobex.profile.ProfileValue profile : ids.keySet()) {
            originatingInstances.put(profile, String.valueOf(ids.get(profile)));
        }

        originatingInstances.put(com.garrobex.profile.USProvidersCache.getCurrentProfile(getActivity()), String.valueOf(prs.getId()));

        // Any-Wi-Fi places use the generic label as the identifier, and named networks use the
        // place name.
        if (isAnyWifi || t == VirtualPlaceType.WIFI) {
            final String identifierName = isAnyWifi ? wifiLabel : prs.getName();

            LbsInvocation invocation = new LbsInvocation(
                    getActivity(),
                    originatingInstances,
                    wifiInvocationType,
                    402,
                    identifierName);
            invocation.setAnyWifi(isAnyWifi);
            sendResult(invocation);
        } else if (t == VirtualPlaceType.BLUETOOTH) {
            String name = prs.getName();

            LbsInvocation invocation = new LbsInvocation(
                    getActivity(),
                    originatingInstances,
                    bluetoothInvocationType,
                    401,
                    name);
            sendResult(invocation);
        }
    }

    /**
     * Writes the invocation URI into the listener's intent and sets that intent as the activity's
     * RESULT_OK result. It then notifies the listener or, when none is set, removes this fragment.
     * Without a listener, no result is set.
     */
    private void sendResult (LbsInvocation invocation) {
        final Activity activity = getActivity();
        try {
            if(null != this.listener) {
                Intent resultIntent = this.listener.getResultIntent();

                resultIntent.putExtra("com.garrobex.common.reminderpicker.reminderUri", invocation.toUri().toString());
                activity.setResult(Activity.RESULT_OK, resultIntent);
            }

        } catch(ActivityNotFoundException anfe) {
            Logger2.e("CRFG",  anfe, "::sendIntent Activity not found!");
        }

        if(null != this.listener)
        {
            this.listener.onResultSet();
        }
        else
        {
            this.getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    public void setDarkTheme(boolean value)
    {
        darkTheme = value;
    }

    @Override
    public void onPermissionGranted(PermissionRequest permissionRequest) {
        if (null != pendingPlace) {
            launchInvocation(pendingPlace, false);
            pendingPlace = null;
        }
    }

    @Override
    public void onPermissionDenied(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
        Logger2.d("CRFG","Permission Denied");
        // Drops the pending place so that a later grant for some other request does not launch it.
        pendingPlace = null;
    }

    @Override
    public void onEssentialPermissionMissing(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
        Logger2.d("CRFG","Never asked for essential permissions. Detected API error.");
        pendingPlace = null;
    }


}
