package com.garrobex.universalsearch.utils;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListItemCursorWrapperTest {

    @Test
    public void anAliasFindsItsColumn() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "subject"});
        HashMap<String, String> aliases = new HashMap<>();
        aliases.put("primary_text", "subject");
        ListItemCursorWrapper wrapper = new ListItemCursorWrapper(cursor,
                Arrays.asList("_id", "primary_text"), aliases);
        assertEquals(1, wrapper.getColumnIndex("primary_text"));
        assertEquals(0, wrapper.getColumnIndex("_id"));
    }
}
