package com.garrobex.menu;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public final class MenuItemMerger {

    /*
     * Both details are present and have same label resource id.
     */
    static boolean hasSameLabelResource(final Context context, final MenuItemDetails details1,
            final MenuItemDetails details2) {

        return details1 != null && details2 != null &&
                details1.getLabelResource(context) == details2.getLabelResource(context);
    }

    /*
     * Both details are present and have same non-localized label.
     */
    static boolean hasSameLabel(final MenuItemDetails details1, final MenuItemDetails details2) {

        return details1 != null && details1.getNonLocalizedLabel() != null && details2 != null &&
                TextUtils.equals(details1.getNonLocalizedLabel(), details2.getNonLocalizedLabel());
    }

    /**
     * <p>
     * For each {@link MenuItemDetails} in the provided list, set the listener, and copy the details and return a
     * list of copied {@link MenuItemDetails}.
     * </p>
     * 
     * @param detailList
     *            the details to prepare.
     * @param listeners
     *            the listener to set on each entry.
     * @return the copied details.
     */
    public static ArrayList<MenuItemDetails> prepareAll(final ArrayList<MenuItemDetails> detailList,
            final MenuItemListeners listeners) {

        final ArrayList<MenuItemDetails> newList = new ArrayList<MenuItemDetails>(detailList.size());

        // Create copies of each item
        for (final MenuItemDetails d : detailList) {
            if (d != null) {
                d.setListener(listeners);
                newList.add(new MenuItemDetails(d));
            }
        }

        return newList;
    }

    /**
     * <p>
     * Returns true if both the source package and the type parameters of the two {@link MenuItemDetails} are set and
     * identical.
     * </p>
     * 
     * @param context
     *            a context.
     * @param idetails1
     *            a {@link MenuItemDetails}.
     * @param idetails2
     *            a {@link MenuItemDetails}.
     * @return true if type and source package match.
     */
    static boolean sameTypeAndPackage(final Context context, final MenuItemDetails idetails1,
            final MenuItemDetails idetails2) {

        return idetails1.copyIntent().getType() != null && idetails2.copyIntent().getType() != null &&
                idetails1.getSourcePackage(context) != null && idetails2.getSourcePackage(context) != null &&
                TextUtils.equals(idetails1.getSourcePackage(context), idetails2.getSourcePackage(context)) &&
                TextUtils.equals(idetails1.copyIntent().getType(), idetails2.copyIntent().getType());
    }

}
