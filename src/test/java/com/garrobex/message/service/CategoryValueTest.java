package com.garrobex.message.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import app.galsarel.provider.AccountContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.message.provider.ChangeLogExecutors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryValueTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Test
    public void storedCategoryWithoutUsageDatesSurvivesAParcel() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The category table refers to the account row the message store keeps.
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "7", null);
        ContentValues row = new ContentValues();
        row.put("account_id", 7L);
        row.put("name", "Travel");
        row.put("color", "BLUE");
        resolver.insert(AccountContract.CategoryContract.categoryUri, row);
        CategoryValue category;
        try (Cursor c = resolver.query(AccountContract.CategoryContract.categoryUri,
                AccountContract.CategoryContract.fullCategoryProjection, null, null, null)) {
            assertTrue(c.moveToFirst());
            category = new CategoryValue(c);
        }

        Parcel parcel = Parcel.obtain();
        category.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CategoryValue read = CategoryValue.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(category, read);
        assertFalse(read.toContentValues(false).containsKey("lastTimeUsed"));
    }
}
