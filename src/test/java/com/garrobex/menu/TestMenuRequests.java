package com.garrobex.menu;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** Test helper: menu requests as the menu service sends them to a menu provider. */
public final class TestMenuRequests {
    private TestMenuRequests() {
    }

    /** A requested item with the menu service's extras, parcelled as the menu service does. */
    public static RequestedItem item(String uri, String mime, long accountId, Bundle extra) {
        Bundle bundle = new Bundle();
        bundle.putString("ITEM", uri);
        bundle.putString("MIME", mime);
        bundle.putLong("ACCOUNT_ID", accountId);
        bundle.putBundle("EXTRA", extra);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        parcel.setDataPosition(0);
        RequestedItem item = RequestedItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return item;
    }

    /** Asks the provider for its menu items for the one item; its answer. */
    public static Bundle getMenuItems(String authority, int type, int previousItemsCount, RequestedItem item) {
        Bundle extras = new Bundle();
        extras.putInt("com.garrobex.menu.service.type", type);
        extras.putInt("com.garrobex.menu.service.previousItemsCount", previousItemsCount);
        extras.putParcelableArrayList("com.garrobex.menu.service.items", new ArrayList<>(Collections.singletonList(item)));
        return classLoaded(RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://" + authority), "getMenuItems", null, extras));
    }

    /** Asks the provider for the next page of an answer given page by page; the page. */
    public static Bundle getResultMenuItemDetails(String authority) {
        return classLoaded(RuntimeEnvironment.getApplication().getContentResolver()
                .call(Uri.parse("content://" + authority), "getResultMenuItemDetails", null, new Bundle()));
    }

    private static Bundle classLoaded(Bundle answer) {
        if (answer != null) {
            answer.setClassLoader(MenuItemDetails.class.getClassLoader());
        }
        return answer;
    }
}
