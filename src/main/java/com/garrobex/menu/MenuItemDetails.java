package com.garrobex.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import common.Logger;
import app.common.NotificationHelper;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.List;

import resources.MenuResourceResolver;

/**
 * <p>
 * A set of MenuItemDetails make up a menu; they contain the information required to invoke a menu action.
 * </p>
 */
public class MenuItemDetails implements Parcelable {
    /**
     * A {@link android.os.Parcelable.Creator} that generates instances of its {@link MenuItemDetails}'s class.
     */
    public static final Parcelable.Creator<MenuItemDetails> CREATOR = new Parcelable.Creator<MenuItemDetails>() {

        @Override
        public MenuItemDetails createFromParcel(final Parcel source) {

            return new MenuItemDetails(source);
        }

        @Override
        public MenuItemDetails[] newArray(final int size) {

            return new MenuItemDetails[size];
        }
    };

    private static void appendToMultiSelect(final MenuItemDetails details, final MenuItemDetails other) {

        details.intent.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
        final ArrayList<MenuItemDetails> multiSelectContents =
                details.intent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
        multiSelectContents.add(MenuItemDetails.copyDetails(other));
        details.intent.removeExtra("com.garrobex.menu.service.multiselect");
        details.intent.putExtra("com.garrobex.menu.service.multiselect", multiSelectContents);
    }

    /*
     * Copies the intent, action, profile and start-as-service flag.
     */
    private static MenuItemDetails copyDetails(final MenuItemDetails details) {

        final MenuItemDetails details2 = new MenuItemDetails(details.copyIntent(), details.getMenuAction());
        details2.setProfile(details.getProfile());
        details2.setStartAsService(details.isStartAsService());
        return details2;
    }

    private static MenuItemDetails combine(final MenuItemDetails details1, final MenuItemDetails details2) {

        // if both are multi select, combine
        if (details1.isMultiSelect() && details2.isMultiSelect()) {
            MenuItemDetails.mergeMultiSelectExtras(details1, details2);
            MenuItemDetails.mergeState(details1, details1, details2);
            return details1;
        }

        // first is already multi select, add second, second may or may not be
        if (details1.isMultiSelect()) {
            MenuItemDetails.appendToMultiSelect(details1, details2);
            MenuItemDetails.mergeState(details1, details1, details2);
            return details1;
        }

        // second is multi select. Bring in first
        if (details2.isMultiSelect()) {
            MenuItemDetails.appendToMultiSelect(details2, details1);
            MenuItemDetails.mergeState(details2, details1, details2);
            return details2;
        }

        return null;
    }

    private static MenuItemDetails createMerged(final Context context, final MenuItemDetails details1,
            final MenuItemDetails details2, final String sourcePackage, final int labelResource,
            final CharSequence label, final int iconResource, final Intent intent) {

        if (sourcePackage != null) {
            if (label != null) {
                return new MenuItemDetails(intent, details1.getMenuAction(), sourcePackage, label, iconResource);
            } else {
                return new MenuItemDetails(intent, details1.getMenuAction(), sourcePackage, labelResource, iconResource);
            }
        } else if (MenuItemMerger.sameTypeAndPackage(context, details1, details2)) {
            if (MenuItemMerger.hasSameLabel(details1, details2)) {
                return new MenuItemDetails(intent, details1.getMenuAction(), details1.getSourcePackage(context),
                        details1
                                .getNonLocalizedLabel(), details1.getIconResource(context));
            } else if (MenuItemMerger.hasSameLabelResource(context, details1, details2)) {

                return new MenuItemDetails(intent, details1.getMenuAction(), details1.getSourcePackage(context),
                        details1
                                .getLabelResource(context), details1.getIconResource(context));
            } else {

                return new MenuItemDetails(intent, details1.getMenuAction());
            }
        } else {

            return new MenuItemDetails(intent, details1.getMenuAction());
        }
    }

    private static void mergeMultiSelectExtras(final MenuItemDetails details1, final MenuItemDetails details2) {

        // Get two arrays of multi select details
        // Read the extras with this class's class loader.
        details1.intent.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
        details2.intent.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
        final ArrayList<MenuItemDetails> array1 =
                details1.intent
                        .getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
        final ArrayList<MenuItemDetails> array2 =
                details2.intent
                        .getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");

        // combine them
        array1.addAll(array2);

        // update the intent in details1 to include the new array
        details1.intent
                .removeExtra("com.garrobex.menu.service.multiselect");
        details1.intent.putExtra("com.garrobex.menu.service.multiselect",
                array1);
    }

    private static void mergeState(final MenuItemDetails details1, final MenuItemDetails details2,
            final MenuItemDetails details3) {

        details1.addListeners(details2.getListeners());
        details1.addListeners(details3.getListeners());
        details1.setShowAsAction(details2.getShowAsAction());
        if (details2.getAlphabeticShortcut() == details3.getAlphabeticShortcut()) {
            details1.setAlphabeticShortcut(details2.getAlphabeticShortcut());
        } else {
            details1.setAlphabeticShortcut((char) 0);
        }
    }

    /**
     * <p>
     * Merge two {@link MenuItemDetails}.
     * </p>
     * <p>
     * Two {@link MenuItemDetails} can be merged if their menu actions match.
     * </p>
     * 
     * @param context
     *            a context.
     * @param details1
     *            a {@link MenuItemDetails}.
     * @param details2
     *            a {@link MenuItemDetails}.
     * @param sourcePackage
     *            a source package to use, or null.
     * @param labelResource
     *            a resource id of the label to use with the source package.
     * @param iconResource
     *            a resource id of the icon to use with the source package.
     * @return a merged {@link MenuItemDetails}; or null if the actions do not match or the two entries are not
     *         mergeable.
     */
    public static MenuItemDetails mergeWithLabel(final Context context, final MenuItemDetails details1,
            final MenuItemDetails details2, final String sourcePackage, final int labelResource,
            final int iconResource) {

        // if menu actions don't match, don't merge
        if (details1.getMenuAction() != details2.getMenuAction()) {

            return null;
        }

        // if one or both entries are multi select, use the combine action
        if (details1.isMultiSelect() || details2.isMultiSelect()) {
            return MenuItemDetails.combine(details1, details2);
        } else {
            // neither are multi select, create new merged entry
            final Intent multiIntent = new Intent("com.garrobex.menu.MultiIntent"); //$NON-NLS-1$
            multiIntent.setClass(context, MultiIntentActivity.class);
            multiIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // the list for the multiselect array
            final ArrayList<MenuItemDetails> details = new ArrayList<MenuItemDetails>();
            // add these two entries to the multiselect array
            details.add(details1);
            details.add(details2);
            multiIntent.putParcelableArrayListExtra("com.garrobex.menu.service.multiselect", details);

            final MenuItemDetails merged =
                    MenuItemDetails.createMerged(context, details1, details2, sourcePackage, labelResource, null,
                            iconResource, multiIntent);
            MenuItemDetails.mergeState(merged, details1, details2);
            return merged;
        }
    }

    /**
     * <p>
     * Merge two {@link MenuItemDetails}.
     * </p>
     * <p>
     * Two {@link MenuItemDetails} can be merged if their menu actions match.
     * </p>
     * 
     * @param context
     *            a context.
     * @param details1
     *            a {@link MenuItemDetails}.
     * @param details2
     *            a {@link MenuItemDetails}.
     * @return a merged {@link MenuItemDetails}; or null if the actions do not match or the two entries are not
     *         mergeable.
     */
    public static MenuItemDetails merge(final Context context, final MenuItemDetails details1,
            final MenuItemDetails details2) {
        return MenuItemDetails
                .mergeWithLabel(context, details1, details2, null, 0, 0);
    }

    private LabeledIntent intent = null;
    private int secondaryLabelResource = 0;
    private CharSequence secondaryLabel = null;
    private boolean startAsService = false;
    private int showAsAction = 0;
    private int menuType = 1; // default menu type
    private char alphabeticShortcut = (char) 0; // default to none
    private MenuItemListeners listeners = new MenuItemListeners();
    private ProfileValue profile = null;
    // if true, this entry will never be combined
    private boolean doNotMerge = false;
    private int menuAction;

    /**
     * Create a {@link MenuItemDetails} based on the provided {@link Intent} and menu action.
     * 
     * @param intent
     *            an {@link Intent}.
     * @param action
     *            a menu action.
     */
    public MenuItemDetails(final Intent intent, final int action) {

        this.intent = new LabeledIntent(intent, "", 0, 0); //$NON-NLS-1$

        menuAction = action;
        profile = null;
    }

    /**
     * Create a {@link MenuItemDetails} based on the provided {@link Intent}. Parameters correspond to intent creation
     * parameters.
     * 
     * @param intent
     *            an {@link Intent}.
     * @param action
     *            a menu action.
     * @param sourcePackageName
     *            a source package.
     * @param labelRes
     *            a label resource.
     * @param icon
     *            an icon resource.
     */
    public MenuItemDetails(final Intent intent, final int action, final String sourcePackageName, final int labelRes,
            final int icon) {

        this.intent = new LabeledIntent(intent, sourcePackageName, labelRes, icon);
        menuAction = action;
        profile = null;
    }

    /**
     * Create a {@link MenuItemDetails} based on the provided {@link Intent}. Parameters correspond to intent creation
     * parameters.
     * 
     * @param intent
     *            an {@link Intent}.
     * @param action
     *            a menu action.
     * @param sourcePackageName
     *            a source package.
     * @param label
     *            a non-localized label.
     * @param icon
     *            an icon resource.
     */
    public MenuItemDetails(final Intent intent, final int action, final String sourcePackageName,
            final CharSequence label, final int icon) {

        this.intent = new LabeledIntent(intent, sourcePackageName, label, icon);
        menuAction = action;
        profile = null;
    }

    /**
     * 
     * Copy a {@link MenuItemDetails}.
     * 
     * @param details
     *            a {@link MenuItemDetails} to copy
     */
    public MenuItemDetails(final MenuItemDetails details) {

        if (details.getNonLocalizedLabel() == null) {
            intent =
                    new LabeledIntent(details.intent, details.intent.getSourcePackage(), details.intent
                            .getLabelResource(), details.intent.getIconResource());
        } else {
            intent =
                    new LabeledIntent(details.intent, details.intent.getSourcePackage(), details.intent
                            .getNonLocalizedLabel(), details.intent.getIconResource());
        }
        menuAction = details.menuAction;
        showAsAction = details.showAsAction;
        menuType = details.menuType;
        listeners = details.listeners;
        startAsService = details.startAsService;
        alphabeticShortcut = details.alphabeticShortcut;
        profile = details.profile;
        secondaryLabel = details.secondaryLabel;
        secondaryLabelResource = details.secondaryLabelResource;
        doNotMerge = details.doNotMerge;
    }

    /**
     * Create a new {@link MenuItemDetails} from a parcel.
     * 
     * @param source
     *            a parcel.
     */
    protected MenuItemDetails(final Parcel source) {
        readFromParcel(source);
    }

    /**
     * Put a long extra into the intent.
     * 
     * @param name
     *            the name of the intent field.
     * @param value
     *            the value of the field.
     */
    public void putLongExtra(final String name, final long value) {
        intent.putExtra(name, value);
    }

    /**
     * Put a bundle extra into the intent.
     * 
     * @param name
     *            the name of the intent field.
     * @param value
     *            the value of the field.
     */
    public void putBundleExtra(final String name, final Bundle value) {
        intent.putExtra(name, value);
    }

    /**
     * Put a string extra into the intent.
     * 
     * @param name
     *            the name of the intent field.
     * @param value
     *            the value of the field.
     */
    public void putStringExtra(final String name, final String value) {
        intent.putExtra(name, value);
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation.
     * 
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public int describeContents() {

        return 0;
    }

    /**
     * Restore a {@link MenuItemDetails} from a parcel.
     * 
     * @param in
     *            a parcel.
     */
    public void readFromParcel(final Parcel in) {

        final Bundle b = in.readBundle(getClass().getClassLoader());

        intent = (LabeledIntent) b.getParcelable("MENU_INTENT"); //$NON-NLS-1$

        menuAction = b.getInt("MENU_ACTION"); //$NON-NLS-1$

        showAsAction = b.getInt("SHOW_AS_ACTION"); //$NON-NLS-1$

        menuType = b.getInt("MTYPE"); //$NON-NLS-1$

        startAsService = b.getBoolean("M_START_AS_SERVICE"); //$NON-NLS-1$

        alphabeticShortcut = b.getChar("M_ALPHABETIC_SHORTCUT"); //$NON-NLS-1$

        if (b.containsKey("PROFILE")) { //$NON-NLS-1$
            profile = ProfileValue.fromSerialNumber(b.getLong("PROFILE")); //$NON-NLS-1$
        } else {
            profile = null;
        }

        secondaryLabelResource = b.getInt("SECONDARY_LABEL_RESOURCE", 0); //$NON-NLS-1$
        secondaryLabel = b.getCharSequence("SECONDARY_LABEL", null); //$NON-NLS-1$

        doNotMerge = b.getBoolean("DO_NOT_MERGE", false); //$NON-NLS-1$
    }

    /**
     * Set alphabetic shortcut for this menu item. '|' means no shortcut.
     * 
     * @param alphabeticShortcut
     *            the shortcut character.
     */
    public void setAlphabeticShortcut(char alphabeticShortcut) {

        if (alphabeticShortcut == '|') {
            this.alphabeticShortcut = (char) 0;
        } else {
            this.alphabeticShortcut = alphabeticShortcut;
        }
    }

    /**
     * @see LabeledIntent#setClass(Context, Class)
     */
    public Intent setTargetActivity(final Context packageContext, final Class<?> cls) {

        return intent.setClass(packageContext, cls);
    }

    /**
     * Never merge this with other entries
     * 
     * @param b
     *            if true, this entry will never be merged
     */
    public void setDoNotMerge(final boolean b) {

        doNotMerge = b;
    }

    /**
     * @see LabeledIntent#setExtrasClassLoader(ClassLoader)
     */
    public void setExtrasClassLoader(final ClassLoader loader) {

        intent.setExtrasClassLoader(loader);
    }

    /**
     * @param label
     *            the second label.
     */
    public void setSecondaryLabel(final CharSequence label) {

        secondaryLabel = label;
    }

    /**
     * Set a single listener.
     * 
     * @param listener
     *            the listener.
     */
    public void setListener(final MenuItemDetails.MenuItemCallback listener) {

        listeners.clearListeners();
        listeners.addListener(listener);
    }

    /**
     * Set the {@link ProfileValue} used to execute this {@link MenuItemDetails}.
     * 
     * @param profile
     *            a new {@link ProfileValue}.
     */
    public void setProfile(final ProfileValue profile) {

        this.profile = profile;
    }

    /**
     * See {@link MenuItem#setShowAsAction(int)}.
     * 
     * @param flags
     *            flags for displaying menu item as action item.
     */
    public void setShowAsAction(final int flags) {

        showAsAction = flags;
    }

    /**
     * If set to start as service, then the menu intent will be started as a service. If not set to start as service,
     * then the menu intent will be started as an activity (using startActivity(...)).
     * 
     * @param startAsService
     *            set start as service flag.
     */
    public void setStartAsService(final boolean startAsService) {
        this.startAsService = startAsService;
    }

    /**
     * @param menuTypeArg
     *            a bitmask representing the various menu types
     */
    public void setMenuType(final int menuTypeArg) {

        if (menuTypeArg != 0 && ((menuTypeArg | 0x1ff) == 0x1ff)) {

            menuType = menuTypeArg;
        } else {

            menuType = 1;
        }
    }

    /**
     * Execute the {@link MenuItemDetails}.
     * 
     * @param context
     *            a {@link Context}.
     * @return false if there is no intent; true otherwise.
     */
    public boolean execute(final Context context) {

        if (intent == null) {
            return false;
        }

        try {

            intent.setExtrasClassLoader(context.getClassLoader());
            if (startAsService) {
                // start as a service
                if (profile != null) {
                    ProfileManager.startForegroundService(context, profile, copyIntent());
                } else {
                    NotificationHelper.startForegroundServiceSafely(context, copyIntent());
                }
            } else {
                // start as an activity
                if (profile == null) {
                    context.startActivity(copyIntent());
                } else {
                    ProfileManager.startActivity(context, profile, copyIntent());
                }
            }
        } catch (final Exception e) {
            Logger.error("MenuService", "failed to execute MenuItem", e);
        }
        return true;
    }

    /**
     * Add a list of listeners.
     * 
     * @param listeners
     *            list of listeners.
     */
    void addListeners(final List<MenuItemDetails.MenuItemCallback> listeners) {

        for (final MenuItemDetails.MenuItemCallback listener : listeners) {
            if (!this.listeners.getListeners().contains(listener)) {
                this.listeners.addListener(listener);
            }
        }
    }

    /**
     * Get the alphabetic shortcut.
     * 
     * @return alphabetic shortcut.
     */
    public char getAlphabeticShortcut() {

        return alphabeticShortcut;
    }

    /**
     * See {@link LabeledIntent#getBooleanExtra(String, boolean)}
     */
    public boolean getBooleanExtra(final String name, final boolean defaultValue) {

        return intent.getBooleanExtra(name, defaultValue);
    }

    /**
     * Returns true if this entry will never be merged.
     * 
     * @return {@code true} if this entry will never be merged.
     */
    public boolean isDoNotMerge() {

        return doNotMerge;
    }

    /**
     * Gets icon resource.
     * 
     * @param context
     *            a context.
     * @return icon resource.
     */
    public int getIconResource(final Context context) {

        resolveResources(context);

        return intent.getIconResource();
    }

    /**
     * Returns a copy of the intent associated with this object.
     * 
     * @return copy of the associated {@code Intent}
     */
    public Intent copyIntent() {

        return new Intent(intent);
    }

    /**
     * Get label resource.
     * 
     * @param context
     *            a context.
     * @return label resource.
     */
    public int getLabelResource(final Context context) {

        resolveResources(context);

        return intent.getLabelResource();
    }

    /**
     * See {@link LabeledIntent#getLongExtra(String, long)}
     */
    public long getLongExtra(final String name, final long defaultValue) {

        return intent.getLongExtra(name, defaultValue);
    }

    /**
     * Get menu action.
     * 
     * @return menu action.
     */
    public int getMenuAction() {

        return menuAction;
    }

    /**
     * See {@link LabeledIntent#getNonLocalizedLabel()}
     */
    public CharSequence getNonLocalizedLabel() {

        return intent.getNonLocalizedLabel();
    }

    /**
     * Get the menu item listeners.
     * 
     * @return a list of listeners.
     */
    public List<MenuItemDetails.MenuItemCallback> getListeners() {

        return listeners.getListeners();
    }

    /**
     * Get a copy of the {@link ProfileValue} of this {@link MenuItemDetails}.
     * 
     * @return a {@link ProfileValue}, or null if none is set.
     */
    public ProfileValue getProfile() {

        if (profile == null) {

            return null;
        }

        return ProfileValue.fromSerialNumber(profile.serialNumber);
    }

    /**
     * See {@link MenuItem#getShowAsAction()}.
     * 
     * @return flags for displaying menu item as action item.
     */
    public int getShowAsAction() {

        return showAsAction;
    }

    /**
     * Gets source package.
     * 
     * @param context
     *            a context.
     * @return source package.
     */
    public String getSourcePackage(final Context context) {

        resolveResources(context);

        return intent.getSourcePackage();
    }

    /**
     * If true, menu intent will be started as a service. If false, menu intent will be started as an activity (using
     * startActivity(...)). Default is false.
     * 
     * @return true if started as a service.
     */
    public boolean isStartAsService() {
        return startAsService;
    }

    /**
     * If this details is of multiselect type, get a list of multi selected items.
     * 
     * @return {@link List} of {@link MenuItemDetails}.
     */
    public List<MenuItemDetails> getMultiSelectItems() {

        if (!isMultiSelect()) {
            return new ArrayList<MenuItemDetails>(0);
        }

        // Read the extras with this class's class loader.
        intent.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
        return intent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
    }

    /**
     * True if this is of multiselect type. False otherwise.
     * 
     * @return multiselect flag.
     */
    public boolean isMultiSelect() {

        return TextUtils.equals(intent.getAction(), "com.garrobex.menu.MultiIntent"); //$NON-NLS-1$
    }

    /**
     * <p>
     * Load the icon.
     * </p>
     * 
     * @param context
     *            a context.
     * @return the icon.
     */
    public Drawable loadIcon(final Context context) {

        resolveResources(context);

        return intent.loadIcon(context.getPackageManager());
    }

    /**
     * <p>
     * Load the label.
     * </p>
     * 
     * @param context
     *            a context.
     * @return the label.
     */
    public CharSequence loadLabel(final Context context) {

        resolveResources(context);

        return intent.loadLabel(context.getPackageManager());
    }

    /**
     * Write this {@link MenuItemDetails} to a parcel.
     * 
     * @param out
     *            a parcel.
     * @param flags
     *            write flags.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {

        final Bundle b = new Bundle();

        b.putInt("SHOW_AS_ACTION", showAsAction); //$NON-NLS-1$

        b.putInt("MENU_ACTION", menuAction); //$NON-NLS-1$

        b.putParcelable("MENU_INTENT", intent); //$NON-NLS-1$

        b.putInt("MTYPE", menuType); //$NON-NLS-1$

        b.putBoolean("M_START_AS_SERVICE", startAsService); //$NON-NLS-1$

        b.putChar("M_ALPHABETIC_SHORTCUT", alphabeticShortcut); //$NON-NLS-1$

        if (this.profile != null) { // NOTE This does not capture listeners
            b.putBoolean("HAS_PROFILE", true);
            b.putLong("PROFILE", this.profile.serialNumber); //$NON-NLS-1$
        }

        if (secondaryLabelResource != 0) {
            b.putInt("SECONDARY_LABEL_RESOURCE", secondaryLabelResource);
        }

        if (secondaryLabel != null) {
            b.putBoolean("HAS_SECONDARY_LABEL", true);
            b.putCharSequence("SECONDARY_LABEL", secondaryLabel);
        }

        if (doNotMerge) {
            b.putBoolean("DO_NOT_MERGE", true); //$NON-NLS-1$
        }

        out.writeBundle(b);
    }

    private boolean isBlank(final CharSequence cs) {

        return cs == null || cs.toString().trim().length() == 0;
    }

    private void resolveResources(final Context context) {
        if (isBlank(intent.getSourcePackage()) && isBlank(intent.getNonLocalizedLabel())) {
            final MenuResourceResolver resolver = MenuResourceResolver.getInstance(context);
            intent =
                    new LabeledIntent(intent, "com.garrobex.infrastructure", resolver.getLabelResource(context,
                            menuAction), resolver.getIconResource(context, menuAction));
            secondaryLabelResource = resolver.getSecondaryLabelResource(context, menuAction);
            boolean error = false;
            Resources resources = null;
            try {
                resources = context.getPackageManager().getResourcesForApplication(
                        "com.garrobex.infrastructure");

            } catch (final Exception ex) {
                // Ignore; if this occurs then no alphabetic shortcut will be set.
                error = true;
            }

            if (!error && resources != null) {
                final int alphabeticShortcutResource = resolver.getShortcutResource(context, menuAction);
                if (alphabeticShortcutResource > 0) {
                    final CharSequence charSequence = resources.getText(alphabeticShortcutResource);

                    if (charSequence != null && charSequence.length() > 0) {
                        setAlphabeticShortcut(charSequence.charAt(0));
                    } else {
                        setAlphabeticShortcut((char) 0);
                    }
                } else {
                    // No valid resource id, set to no shortcut.
                    setAlphabeticShortcut((char) 0);
                }
            }
        }
    }

    /**
     * Callback that is called when {@link MenuItemDetails} is selected.
     * 
     */
    public static interface MenuItemCallback {

    }

}
