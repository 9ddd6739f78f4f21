package com.garrobex.lbs.services.places;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacesServiceTest {

    @Test
    public void bindsEveryClientToOneBinder() {
        PlacesService service = Robolectric.buildService(PlacesService.class).create().get();
        assertTrue(service.onBind(new Intent()) instanceof PlacesBinder);
        assertSame(service.onBind(new Intent()), service.onBind(new Intent()));
    }
}
