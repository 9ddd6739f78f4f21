package app.notification;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.resources.ProviderAttrs;

/**
 * Maps package names to a minimum SDK level. In the list form, it can also map a package to an
 * optional extra string value.
 */
public final class PackageRules
{
    public boolean hasMultiplePackages;
    public boolean isPackageList;
    public HashMap<String, Integer> minSdkByPackage;
    public HashMap<String, String> valueByPackage;
    
    /**
     * Single-name or inline form. Every package gets min SDK 0 and no value. Repeated names
     * collapse, so hasMultiplePackages counts distinct names only. A null string becomes one null
     * key.
     */
    private PackageRules(final String... strings) {
        this.minSdkByPackage = new HashMap<>();
        this.valueByPackage = new HashMap<>();
        this.isPackageList = false;
        for (final String string : strings) {
            this.minSdkByPackage.put(string, 0);
        }
        this.hasMultiplePackages = (this.minSdkByPackage.keySet().size() > 1);
    }
    
    /**
     * Lists are matched by index. Packages and min SDKs must be the same length, or this throws.
     * If a package name repeats, the later entry replaces the earlier one.
     */
    private PackageRules(final List<String> list, final List<Integer> list2, final List<String> list3) {
        this.minSdkByPackage = new HashMap<>();
        this.valueByPackage = new HashMap<>();
        if (list.size() != list2.size()) {
            throw new IllegalArgumentException("Packages and minSdkVersions must be the same size");
        }
        this.isPackageList = true;
        for (int i = 0; i < list.size(); ++i) {
            this.minSdkByPackage.put(list.get(i), list2.get(i));
            // Packages without a value entry, or with "none", get no value
            if (i < list3.size() && !"none".equalsIgnoreCase(list3.get(i))) {
                this.valueByPackage.put(list.get(i), list3.get(i));
            }
        }
        this.hasMultiplePackages = (this.minSdkByPackage.keySet().size() > 1);
    }
    
    /**
     * Entries in the min SDK array that are missing or not integers read as 0. Package values are
     * optional; without them, no package gets a value.
     */
    private static PackageRules parseWithPackages(final Resources resources, final TypedArray typedArray, final int n, final String[] array) {
        final TypedArray obtainTypedArray = resources.obtainTypedArray(n);
        final Integer[] array2 = new Integer[obtainTypedArray.length()];
        for (int i = 0; i < obtainTypedArray.length(); ++i) {
            array2[i] = obtainTypedArray.getInt(i, 0);
        }
        // Each TypedArray is recycled only after all its entries have been copied out.
        obtainTypedArray.recycle();
        final int resourceId = typedArray.getResourceId(ProviderAttrs.packageValues, 0);
        if (resourceId != 0) {
            final TypedArray obtainTypedArray2 = resources.obtainTypedArray(resourceId);
            final String[] array3 = new String[obtainTypedArray2.length()];
            for (int j = 0; j < obtainTypedArray2.length(); ++j) {
                array3[j] = obtainTypedArray2.getString(j);
            }
            obtainTypedArray2.recycle();
            return new PackageRules(Arrays.asList(array), Arrays.asList(array2), Arrays.asList(array3));
        }
        return new PackageRules(Arrays.asList(array), Arrays.asList(array2), Arrays.asList(new String[0]));
    }
    
    /**
     * Returns null when the packages attribute is not a resource id. Without minSdkVersions, every
     * package gets min SDK 0.
     */
    private static PackageRules parseWithPackageArray(final Resources resources, final TypedArray typedArray) {
        final int resourceId = typedArray.getResourceId(ProviderAttrs.packages, 0);
        if (resourceId != 0) {
            final TypedArray obtainTypedArray = resources.obtainTypedArray(resourceId);
            final String[] array = new String[obtainTypedArray.length()];
            for (int i = 0; i < obtainTypedArray.length(); ++i) {
                array[i] = obtainTypedArray.getString(i);
            }
            obtainTypedArray.recycle();
            final int resourceId2 = typedArray.getResourceId(ProviderAttrs.minSdkVersions, 0);
            if (resourceId2 != 0) {
                return parseWithPackages(resources, typedArray, resourceId2, array);
            }
            return new PackageRules(array);
        }
        else {
            return null;
        }
    }
    
    public static PackageRules parse(final Resources resources, final TypedArray typedArray) {
        // Type 1 is a reference to an array of package names
        if (typedArray.getType(ProviderAttrs.packages) == 1) {
            return parseWithPackageArray(resources, typedArray);
        }
        // Any other type is read as a single package name string.
        final String string = typedArray.getString(ProviderAttrs.packages);
        return new PackageRules(string);
    }
}
