package com.garrobex.common.connectionpicker;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrobex.common.reminderpicker.R;
import com.garrobex.lbs.places.BluetoothContent;
import com.garrobex.lbs.places.Place;
import com.garrobex.lbs.places.PlaceContent;
import com.garrobex.lbs.places.PlaceContentType;
import com.garrobex.lbs.places.PlaceError;
import com.garrobex.lbs.places.PlaceSearch;
import com.garrobex.lbs.places.PlaceTag;
import com.garrobex.lbs.places.SearchCallback;
import com.garrobex.lbs.places.SearchGroup;
import com.garrobex.lbs.places.SearchRequest;
import com.garrobex.lbs.places.SearchResult;
import com.garrobex.lbs.places.UnifiedPlace;
import com.garrobex.lbs.places.VirtualPlaceType;
import com.garrobex.pim.appbar.activity.AppBarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity that shows a list of connections and allows the user to choose one
 * of them.
 */
public class ConnectionPickerActivity extends AppBarActivity
        implements AdapterView.OnItemClickListener {
    /**
     * List view adapter.
     */
    protected ConnectionPickerAdapter adapter;

    /**
     * The listview.
     */
    protected ListView listView;

    /**
     * Wifi connections associated with this phone.
     */
    protected List<ConnectionItem> connections = new ArrayList<>();

    /**
     * Bluetooth connections associated with this phone.
     */
    protected List<ConnectionItem> bluetoothConnections = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int theme;

        // The caller picks the theme through "pk_dark_theme"; the light theme is the default.
        if (getIntent().getBooleanExtra("pk_dark_theme", false)) {
            theme = R.style.Theme_Hub_Dark;
        } else {
            theme = R.style.Theme_Hub_Light;
        }

        // setTheme must come before super.onCreate so the window is created with this theme.
        setTheme(theme);

        super.onCreate(savedInstanceState);

        // Applied again so the picker theme is the last one set after the base class's onCreate.
        setTheme(theme);

        setContentView(R.layout.apilbspickers_connections_list);

        listView = (ListView) findViewById(R.id.list_view);
        listView.setDivider(null);
        listView.setOnItemClickListener(this);

        // Loading is asynchronous; adapter stays null until the first page of results is shown.
        loadConnections();

        setTitle(R.string.apilbspickers_title_activity_connection_picker);
    }

    @Override
    public void setupActionBar(ActionBar supportActionBar) {
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Up navigation returns RESULT_CANCELED with no place.
            setResult(RESULT_CANCELED);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Handler when user taps on one of the items, returns it to listener activities via a result.
     *
     * @param adapterView The list view that was clicked.
     * @param view The clicked item view.
     * @param position Position of the clicked item.
     * @param id Row id of the clicked item.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ConnectionItem item = adapter.getItems().get(position);

        // Headers and the more button are not selectable. A chosen connection is returned as the
        // UnifiedPlace under "connectionPlace".
        if (item.type != ConnectionItem.ConnectionItemType.HEADER && item.type != ConnectionItem.ConnectionItemType.MORE_BUTTON) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("connectionPlace",
                    item.place);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Load up the list of connections for display.
     */
    protected void loadConnections() {
        /**
         * Initial request with no filter to try to gather up all connections at the start.
         */
        SearchRequest request =
                new SearchRequest.SearchRequestBuilder(SearchGroup.ALL_CONNECTIONS).build();
        // Starts paging at the first result; searchPlaces requests further pages until none
        // remain.
        searchPlaces(request);
    }

    /**
     * Searches for places using the place search manager.  This method is called recursively
     * while more results remain.
     * @param request The search request.
     */
    private void searchPlaces(final SearchRequest request) {
        // This device's Wi-Fi id decides which Wi-Fi entry is marked selected.
        final String wifiId = ConnectionUtils.getSelfId(getBaseContext());
        PlaceSearch placeSearch = new PlaceSearch(getBaseContext());

        placeSearch.search(request, new SearchCallback() {
            @Override
            public void onResult(SearchResult results) {
                if (results.getError() == PlaceError.NONE) {
                    if (results.getPlaces().size() >= 0) {
                        // Results accumulate across pages, so each call appends this page to what
                        // earlier pages added.
                        addPlaces(ConnectionPickerActivity.this, results, wifiId, "");

                        // now get the rest of the results, if any.
                        if (results.hasMoreResults()) {
                            SearchRequest prevReq = results.getRequest();

                            // The next page starts after the items already received: offset 0 with
                            // 20 places requests offset 20.
                            SearchRequest nextReq =
                                    new SearchRequest.SearchRequestBuilder(prevReq).
                                            withOffset(prevReq.getOffset() + results.getPlaces().
                                                    size()).build();

                            searchPlaces(nextReq);
                        }
                    }
                } else {
                    // A failed page stops paging; entries from earlier pages stay in the list.
                    Log.e("ConnPickerActivity", "Places search failed, error: " +
                            results.getError());
                }
            }
        });
    }

    /**
     * Helper function to add place objects to the list.
     */
    static void addPlaces(final ConnectionPickerActivity activity, SearchResult results,
            String wifiId, String bluetoothId) {
        // add the places that were just returned.
        for (UnifiedPlace uPlace : results.getPlaces()) {
            Place place = uPlace.getPlace();
            VirtualPlaceType type = place.getLocation().getType();

            // Places of other types are not listed. A place tagged as any Wi-Fi gets a localized
            // title instead of its name.
            if (type == VirtualPlaceType.WIFI) {
                final ConnectionItem wifiItem =
                        new ConnectionItem.ConnectionItemBuilder()
                                .setType(ConnectionItem.ConnectionItemType.CONNECTION)
                                .setTitle(place.hasTag(PlaceTag.ANY_WIFI_CONNECTION) ?
                                        activity.getResources().getString(R.string.apilbspickers_anyWifi) :
                                        place.getName())
                                .setIconId(402).
                                        setSelected(wifiId.equals(place.getExternalId()))
                                .setPlace(uPlace)
                                .build();
                activity.connections.add(wifiItem);
            } else if (type == VirtualPlaceType.BLUETOOTH) {
                PlaceContent content;
                BluetoothContent bluetoothDeviceClass;

                // Bluetooth places without content are skipped; the first content entry supplies
                // the device class.
                if (!place.getContents().isEmpty()) {
                    content = place.getContents().get(0);
                    bluetoothDeviceClass = (BluetoothContent) content.getContent(PlaceContentType.BLUETOOTH);

                    final ConnectionItem bluetoothItem =
                            new ConnectionItem.ConnectionItemBuilder()
                                    .setType(ConnectionItem.ConnectionItemType.CONNECTION)
                                    .setTitle(place.getName())
                                    .setIconId(401)
                                    .setSelected(bluetoothId.equals(place.getExternalId()))
                                    .setPlace(uPlace)
                                    .setDeviceClass(bluetoothDeviceClass.getDeviceClass())
                                    .build();
                    activity.bluetoothConnections.add(bluetoothItem);
                }
            }
        }

        // Show the collected connections on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.adapter = new ConnectionPickerAdapter(activity.getBaseContext(),
                        activity.connections, activity.bluetoothConnections);
                activity.listView.setAdapter(activity.adapter);
            }
        } );
    }
}
