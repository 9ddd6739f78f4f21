package com.garrobex.common.connectionpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Parcel;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.garrobex.lbs.places.Location;
import com.garrobex.lbs.places.Place;
import com.garrobex.lbs.places.PlacesDatabaseHelper;
import com.garrobex.lbs.places.UnifiedPlace;
import com.garrobex.lbs.places.VirtualPlaceType;
import com.garrobex.pim.appbar.PIMToolbarCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectionPickerActivityTest {

    @Test
    public void listsStoredWifiConnectionsAndReturnsTheChosenOne() {
        Place place = new Place();
        place.setName("Office Wi-Fi");
        place.setLocation(new Location.LocationBuilder().setType(VirtualPlaceType.WIFI).build());
        Parcel parcel = Parcel.obtain();
        place.writeToParcel(parcel, 0);
        ContentValues values = new ContentValues();
        values.put("data", parcel.marshall());
        parcel.recycle();
        try (PlacesDatabaseHelper helper = new PlacesDatabaseHelper(RuntimeEnvironment.getApplication())) {
            helper.getWritableDatabase().insert("places", null, values);
        }

        ConnectionPickerActivity activity = Robolectric.setupActivity(ConnectionPickerActivity.class);
        ShadowLooper.idleMainLooper();
        PIMToolbarCompat toolbar = activity.findViewById(res.ToolbarViewIds.toolbar);
        assertEquals("Choose a connection", toolbar.getTitle().toString());
        assertEquals("Choose a connection", toolbar.getController().getTitleView().getText().toString());

        ListView list = activity.findViewById(com.garrobex.common.reminderpicker.R.id.list_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Wi-Fi", ((CheckedTextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertTrue(list.performItemClick(null, 1, 1));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        UnifiedPlace chosen = shadowOf(activity).getResultIntent().getParcelableExtra("connectionPlace");
        assertEquals("Office Wi-Fi", chosen.getPlace().getName());
    }
}
