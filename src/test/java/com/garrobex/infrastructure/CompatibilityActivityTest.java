package com.garrobex.infrastructure;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompatibilityActivityTest {
    @Test
    public void itClosesAsSoonAsItOpens() {
        assertTrue(Robolectric.setupActivity(CompatibilityActivity.class).isFinishing());
    }
}
