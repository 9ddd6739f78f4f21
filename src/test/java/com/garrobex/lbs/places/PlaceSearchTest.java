package com.garrobex.lbs.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void store(String name, VirtualPlaceType type) {
        Place place = new Place();
        place.setName(name);
        place.setLocation(new Location.LocationBuilder().setType(type).build());
        Parcel parcel = Parcel.obtain();
        place.writeToParcel(parcel, 0);
        ContentValues values = new ContentValues();
        values.put(PlacesDatabaseHelper.COLUMN_DATA, parcel.marshall());
        parcel.recycle();
        try (PlacesDatabaseHelper helper = new PlacesDatabaseHelper(context)) {
            helper.getWritableDatabase().insert(PlacesDatabaseHelper.TABLE_PLACES, null, values);
        }
    }

    private SearchResult search(SearchRequest request) {
        List<SearchResult> results = new ArrayList<>();
        new PlaceSearch(context).search(request, results::add);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void pagesThroughConnectionPlaces() {
        store("Office Wi-Fi", VirtualPlaceType.WIFI);
        store("Car kit", VirtualPlaceType.BLUETOOTH);
        store("Home Wi-Fi", VirtualPlaceType.WIFI);

        SearchRequest first = new SearchRequest.SearchRequestBuilder(SearchGroup.CONNECTION_WIFI)
                .withCount(1).build();
        SearchResult page = search(first);
        assertEquals(PlaceError.NONE, page.getError());
        assertEquals("Office Wi-Fi", page.getPlaces().get(0).getPlace().getName());
        assertTrue(page.hasMoreResults());

        SearchResult next = search(new SearchRequest.SearchRequestBuilder(first).withOffset(1).build());
        assertEquals("Home Wi-Fi", next.getPlaces().get(0).getPlace().getName());
        assertFalse(next.hasMoreResults());

        assertEquals(3, search(new SearchRequest.SearchRequestBuilder(SearchGroup.ALL_CONNECTIONS)
                .build()).getPlaces().size());
    }

    @Test
    public void requestWithoutGroupIsInvalid() {
        SearchResult result = search(new SearchRequest.SearchRequestBuilder(SearchGroup.NONE).build());
        assertEquals(PlaceError.INVALID_SEARCH_REQUEST, result.getError());
        assertTrue(result.getPlaces().isEmpty());
    }

    @Test
    public void typedContentOnlyForItsType() {
        PlaceContent plain = new PlaceContent(PlaceContentType.BLUETOOTH);
        plain.putInt("deviceClass", 1028);
        BluetoothContent bluetooth = plain.getContent(PlaceContentType.BLUETOOTH);
        assertEquals(1028, bluetooth.getDeviceClass());
        assertFalse(bluetooth.hasDeviceClass());
        assertSame(bluetooth, bluetooth.getContent(PlaceContentType.BLUETOOTH));
        assertNull(plain.getContent(PlaceContentType.PROXIMITY));
    }
}
