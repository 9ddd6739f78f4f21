/*
 * Builds, from a caller's TypedArray, a map from package name to minimum SDK level and an optional
 * map from package name to a string value. parse checks the type of the packages attribute. A
 * reference goes to parseWithPackageArray, which pairs the names with a minSdkVersions array and,
 * only when that array exists, with a packageValues array. Any other type is read as a single name
 * with minimum 0. The constructors fill both maps and fix both flags.
 */
package app.notification;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.resources.ProviderAttrs;

public final class PackageRules
{
    /**
     * Counts distinct keys, so duplicate names collapse: ["a", "a"] gives false.
     */
    public boolean hasMultiplePackages;
    /**
     * True only from the list constructor, which runs only when a min SDK array was found.
     */
    public boolean isPackageList;
    public HashMap<String, Integer> minSdkByPackage;
    public HashMap<String, String> valueByPackage;
    
    private PackageRules(final String... packageNames) {
        this.minSdkByPackage = new HashMap<>();
        this.valueByPackage = new HashMap<>();
        this.isPackageList = false;
        for (final String packageName : packageNames) {
            this.minSdkByPackage.put(packageName, 0);
        }
        this.hasMultiplePackages = (this.minSdkByPackage.keySet().size() > 1);
    }
    
    private PackageRules(final List<String> packages, final List<Integer> minSdks, final List<String> values) {
        this.minSdkByPackage = new HashMap<>();
        this.valueByPackage = new HashMap<>();
        // Only packages and minSdks must match in length. values may be shorter or longer, and
        // entries past packages.size() are ignored.
        if (packages.size() != minSdks.size()) {
            throw new IllegalArgumentException("Packages and minSdkVersions must be the same size");
        }
        this.isPackageList = true;
        // A repeated package name keeps the later entry in both maps. Example: packages [a, b],
        // minSdks [21, 26] and values ["x", "NONE"] give minSdkByPackage {a=21, b=26} and
        // valueByPackage {a="x"}.
        for (int i = 0; i < packages.size(); ++i) {
            this.minSdkByPackage.put(packages.get(i), minSdks.get(i));
            // Packages without a value entry, or with "none", get no value
            if (i < values.size() && !"none".equalsIgnoreCase(values.get(i))) {
                // A null entry is stored as null, since "none".equalsIgnoreCase(null) is false.
                this.valueByPackage.put(packages.get(i), values.get(i));
            }
        }
        this.hasMultiplePackages = (this.minSdkByPackage.keySet().size() > 1);
    }
    
    private static PackageRules parseWithPackages(final Resources resources, final TypedArray typedArray, final int minSdkArrayId, final String[] packages) {
        final TypedArray minSdkArray = resources.obtainTypedArray(minSdkArrayId);
        final Integer[] minSdks = new Integer[minSdkArray.length()];
        for (int i = 0; i < minSdkArray.length(); ++i) {
            // An undefined entry reads as the default 0.
            minSdks[i] = minSdkArray.getInt(i, 0);
        }
        // Each obtained array is recycled as soon as its values are copied into plain Java arrays.
        // The caller's typedArray is only read and never recycled.
        minSdkArray.recycle();
        final int valuesArrayId = typedArray.getResourceId(ProviderAttrs.packageValues, 0);
        if (valuesArrayId != 0) {
            final TypedArray valuesArray = resources.obtainTypedArray(valuesArrayId);
            final String[] values = new String[valuesArray.length()];
            for (int j = 0; j < valuesArray.length(); ++j) {
                values[j] = valuesArray.getString(j);
            }
            valuesArray.recycle();
            return new PackageRules(Arrays.asList(packages), Arrays.asList(minSdks), Arrays.asList(values));
        }
        // With no values array, the empty list makes the constructor store no values.
        return new PackageRules(Arrays.asList(packages), Arrays.asList(minSdks), Arrays.asList(new String[0]));
    }
    
    private static PackageRules parseWithPackageArray(final Resources resources, final TypedArray typedArray) {
        // Id 0 means no resource reference, and the method then returns null rather than empty
        // rules.
        final int packagesArrayId = typedArray.getResourceId(ProviderAttrs.packages, 0);
        if (packagesArrayId != 0) {
            final TypedArray packagesArray = resources.obtainTypedArray(packagesArrayId);
            final String[] packages = new String[packagesArray.length()];
            for (int i = 0; i < packagesArray.length(); ++i) {
                packages[i] = packagesArray.getString(i);
            }
            packagesArray.recycle();
            final int minSdkArrayId = typedArray.getResourceId(ProviderAttrs.minSdkVersions, 0);
            if (minSdkArrayId != 0) {
                return parseWithPackages(resources, typedArray, minSdkArrayId, packages);
            }
            // Without a minSdkVersions array, any packageValues array goes unread, and every
            // package gets minimum 0 through the varargs constructor.
            return new PackageRules(packages);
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
        // TypedArray.getString returns null for a missing attribute, which gives rules with a
        // single null key that HashMap accepts.
        final String packageName = typedArray.getString(ProviderAttrs.packages);
        return new PackageRules(packageName);
    }
}
